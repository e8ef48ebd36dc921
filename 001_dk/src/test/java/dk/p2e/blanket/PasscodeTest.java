/*
 * Drives the login flow of a fresh install through one AppServer whose session carries over from
 * request to request. The passcode, trusted-IP and IP-history policies are switched on at start.
 * The login helper logs out and posts the credentials; lastSms then reads the newest code the
 * gateway got for a number, and a GET of main with UserCheck2 submits it. The admin is given a
 * mobile number and two users are created without one, so both the send path and the
 * ask-for-a-number path are reached. One test ages a code by setting the filter's private
 * timestamp through reflection.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.core.ApplicationFilterConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMS passcode after login (SmsVerificationFilter on main): the code goes to the user's mobile
 * through the SMS gateway stand-in of stubs/; the right code lets the user in, a wrong or expired
 * one doesn't; a user without a mobile number is asked for one; trusted IPs and the IP history
 * skip the passcode. A request without a logged-in user, and the public web-interface's visitor, get no
 * passcode.
 */
public class PasscodeTest {

    static AppServer app;
    /**
     * Each user who gets a code has a number of their own, so lastSms for one user never returns
     * another user's code.
     */
    static final String PHONE = "4520110011", PHONE2 = "4520110022", PHONE3 = "4520110033";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        // The trusted list holds two addresses separated by a space. The history count of 3 is
        // what the known-address test relies on.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.passcodeDisabled", "false", "Policy.passcodeTrustedIp", "true",
                "Policy.passcodeTrustedIpList", "10.9.9.9 127.0.0.2", "Policy.passcodeUserIpHistory", "true", "Policy.passcodeUserIpHistoryCount", "3"));
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".user SET InfoMobile=? WHERE UserID=1", PHONE);
            // Both users are created without InfoMobile, which is what sends them to the
            // ask-for-a-number page.
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".user (Name,USERNAME,PASSWORD,IsAdministrator) VALUES ('Nora','nora','Nora-Secret-1',1), ('Tom','tom','Tom-Secret-1',1)");
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** The text of the newest SMS that the gateway stand-in got for the number */
    static String lastSms(String number) throws Exception {
        // The gateway's list for the number is fetched as plain JSON text.
        String list = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18090/messages?number=" + number)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Only all-digit texts match, so other SMS sent to the same number are ignored.
        Matcher m = Pattern.compile("\"text\": \"(\\d+)\"").matcher(list);
        String text = null;
        // The loop keeps the last match, which is the newest code. The result is null when the
        // number has no code.
        while (m.find()) {
            text = m.group(1);
        }
        return text;
    }

    static String login(String user, String password) throws Exception {
        // Logging out first makes every login start without a verified passcode left over from an
        // earlier test.
        app.get("login?logout=1");
        return app.post("login", Map.of("login", user, "password", password)).body();
    }

    @Test
    public void theCodeSentBySmsLetsTheUserIn() throws Exception {
        String form = login("admin", Install.ADMIN_PASSWORD);
        assertTrue(form.contains("Enter passcode") && form.contains("name='UserCheck2'"));
        assertFalse(form.contains("Solutions overview"));
        String code = lastSms(PHONE);
        // a wrong code is refused and voids the code sent: a new one is sent
        String wrong = app.get("main?UserCheck2=" + (code.equals("1") ? "2" : "1"));
        assertTrue(wrong.contains("Enter passcode"));
        // The first code is refused here because the wrong attempt voided it.
        assertTrue(app.get("main?UserCheck2=" + code).contains("Enter passcode"));
        assertTrue(app.get("main?UserCheck2=" + lastSms(PHONE)).contains("Solutions overview"));
        // Once verified, the session is not asked again on the next request.
        assertTrue(app.get("main").contains("Solutions overview"));
    }

    @Test
    public void anExpiredCodeIsRefused() throws Exception {
        login("admin", Install.ADMIN_PASSWORD);
        String code = lastSms(PHONE);
        // the code is 181 s old: past PassCodeHandler's 180 s
        Context ctx = (Context) app.tomcat.getHost().findChild("/" + AppServer.APP);
        Object filter = ((org.apache.catalina.core.StandardContext) ctx).findFilterConfig("SmsVerificationFilter");
        Field f = ApplicationFilterConfig.class.getDeclaredField("filter");
        f.setAccessible(true);
        filter = f.get(filter);
        f = filter.getClass().getDeclaredField("passcodeHandler");
        f.setAccessible(true);
        Object handler = f.get(filter);
        f = handler.getClass().getDeclaredField("passcodesRegistry");
        f.setAccessible(true);
        // The registry is read with the Integer key 1, which is the admin's UserID given the
        // mobile in install.
        Object instance = ((Map<?, ?>) f.get(handler)).get(1);
        f = instance.getClass().getDeclaredField("timestamp");
        f.setAccessible(true);
        // The timestamp is in milliseconds, so 181000 sets the code 181 s in the past.
        f.setLong(instance, System.currentTimeMillis() - 181000);
        assertTrue(app.get("main?UserCheck2=" + code).contains("Enter passcode"));
    }

    @Test
    public void aUserWithoutMobileIsAskedForOne() throws Exception {
        assertTrue(login("nora", "Nora-Secret-1").contains("We need your mobile number"));
        // The number posted as CellPhone is stored on the user, as the lookup below checks, and a
        // code is sent to it.
        assertTrue(app.get("main?CellPhone=" + PHONE2).contains("Enter passcode"));
        try (Connection root = Install.root()) {
            assertEquals(PHONE2, DbConnection.dLookup("InfoMobile", Install.LIVE + ".user", "USERNAME='nora'", root));
        }
        assertTrue(app.get("main?UserCheck2=" + lastSms(PHONE2)).contains("Solutions overview"));
    }

    @Test
    public void knownAndTrustedAddressesNeedNoCode() throws Exception {
        // the third login from the same address: known by its history
        assertTrue(login("tom", "Tom-Secret-1").contains("We need your mobile number"));
        assertTrue(login("tom", "Tom-Secret-1").contains("We need your mobile number"));
        // The user still has no mobile, yet the third login goes straight in. The IP history is
        // therefore checked before the user is asked for a number.
        assertTrue(login("tom", "Tom-Secret-1").contains("Solutions overview"));
        // 127.0.0.2 is on the trusted list
        String head = WebInterfaceTest.rawFrom127002(app, "POST", "login", "", "login=nora&password=Nora-Secret-1");
        Matcher cookie = Pattern.compile("JSESSIONID=(\\w+)").matcher(head);
        assertTrue(cookie.find());
        assertTrue(WebInterfaceTest.rawFrom127002(app, "GET", "main", "Cookie: JSESSIONID=" + cookie.group(1) + "\r\n", "").contains("Solutions overview"));
    }

    @Test
    public void aRequestWithoutUserIsSentToLogin() throws Exception {
        app.get("login?logout=1");
        // With no user logged in, a deep link to a record also gets the login form, not a passcode
        // page.
        assertTrue(app.get("main").contains("name='password'"));
        assertTrue(app.get("main?command=show&SagID=1&DataID=1").contains("name='password'"));
    }

    @Test
    public void thePublicWebInterfaceAsksNoCode() throws Exception {
        try (Connection root = Install.root()) {
            // This user has a mobile and is added to group 1, so the solution import below can run
            // in a verified session.
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".user (Name,USERNAME,PASSWORD,IsAdministrator,IsDataHandler,InfoMobile) VALUES ('Ivan','ivan','Ivan-Secret-1',1,1,?)", PHONE3);
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID,CreatedBy) SELECT UserID,1,1 FROM " + Install.LIVE + ".user WHERE USERNAME='ivan'");
        }
        login("ivan", "Ivan-Secret-1");
        // The code is entered so that the session is verified before the solution is imported.
        app.get("main?UserCheck2=" + lastSms(PHONE3));
        int SagID = SolutionImportTest.importAndDeploy(app, "Visitors", "Navn;City\nAnna;Odense\n");
        app.get("login?logout=1");
        try (Connection root = Install.root()) {
            // The interface impersonates UserID 1, the admin, whose phone is PHONE.
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".forminterface (SagID,InterfaceName,Impersonate,ImpersonateUserID,CreateAllow) VALUES (?,'Visit',1,1,1)", SagID);
        }
        // The admin's newest SMS before the visit is kept, so the final check can show that no new
        // code was sent.
        String sms = lastSms(PHONE);
        // the visitor acts as the admin, whose phone gets no code
        String form = app.get("webinterface?Visit=new");
        assertTrue(form.contains("name='DATA_NAVN'"));
        // The post carries the DataID that the new-record form reserved, read back with
        // formDataID.
        app.post("main", Map.of("SagID", "" + SagID, "DataID", WebInterfaceTest.formDataID(form), "command", "send", "DATA_UPDATE_ACTION", "1",
                "DATA_NAVN", "Dora", "DATA_CITY", "Ribe", "DATA_Revision", "0"));
        try (Connection root = Install.root()) {
            assertEquals("Ribe", DbConnection.dLookup("CITY", Install.LIVE + ".data_visitors", "NAVN='Dora'", root));
        }
        assertEquals(sms, lastSms(PHONE));
    }
}
