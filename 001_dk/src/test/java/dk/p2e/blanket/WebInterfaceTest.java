/*
 * Installs a fresh Applicants solution from an uploaded CSV, sets up its questionnaire and deploys
 * it, then logs out so every test acts as an anonymous visitor. Setup also inserts interface rows
 * straight into the live forminterface table. Tests reach the record form through webinterface
 * links and send it with the shared client, whose cookies keep the session. Tokens are built with
 * AeSimpleMD5, the captcha answer is read from the server's Tomcat session, and IP filtering is
 * tested from raw sockets bound to 127.0.0.2. Mailed links are fetched by POP3 from the local mail
 * server. The sign-in tests use the service stub at the address given in the policy overrides.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.util.AeSimpleMD5;

import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.catalina.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.apiclub.captcha.Captcha;

/**
 * The public web-interface (webinterface?<InterfaceName>=...): a new record without login, with
 * the captcha image (captcha.png); editing through the token link, refused when wrong or expired;
 * the IP filter; questionnaire mode; and the sign-ins of webauthenticate (the NemID-style service
 * of stubs/, and the double token by mail).
 */
public class WebInterfaceTest {

    static AppServer app;
    static int SagID;
    static final String TABLE = Install.LIVE + ".data_applicants";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        int port;
        // Binding port 0 lets the OS choose a free port, which is closed again and handed to the
        // server as Policy.applicationlPort.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Policy overrides for this run: the sign-in service points at a local stub, and a shared
        // token secret and a system sender address are set for the mailed links.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.applicationlPort", "" + port,
                "Policy.authenticationNemidService", "http://127.0.0.1:19110/", "Policy.ssoCryptoTokenSecret", "wt11-shared-secret",
                "Policy.smtpSystemEmail", "wt11-system@example.com"));
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // SagID 0 with a solution name makes the upload create a new solution from the CSV.
        assertTrue(app.upload("fileimport", Map.of("SagID", "0", "SolutionName", "Applicants"), "a.csv",
                "Navn;Email;City\nAnna;wt11-anna@example.com;Odense\nBo;wt11-bo@example.com;Aarhus\nCy;wt11-cy@example.com;Vejle\n")
                .body().contains("Import completed"));
        try (Connection root = Install.root()) {
            // The highest SagID in the design schema is the solution the upload just made.
            SagID = DbConnection.dLookupInt("MAX(SagID)", Install.TEST + ".form", "", root);
            // the designer's questionnaire: a welcome text, then Navn and City
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".form SET Questionaire=1, QuestionairePreample='Welcome applicant' WHERE SagID=?", SagID);
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".formfield SET QuestionOrder=IF(FeltSystemNavn='NAVN',1,2) WHERE SagID=?", SagID);
        }
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        // Logging out makes the tests below anonymous, which the interfaces and the login-form
        // check rely on.
        app.get("login?logout=1");
        // the interfaces, all but Lobby acting as the admin (impersonation)
        String columns = " (SagID,InterfaceName,Impersonate,ImpersonateUserID,CreateAllow,UpdateAllow,TokenExpiryDays,Captcha,FilterIP,FilterAdressList,Questionaire,AuthenticationType)";
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".forminterface" + columns + " VALUES"
                    + " (?,'Apply',1,1,1,0,0,1,0,NULL,0,0), (?,'Update',1,1,0,1,30,0,0,NULL,0,0),"
                    + " (?,'Office',1,1,1,0,0,0,1,'10.9. 192.168.',0,0), (?,'Local',1,1,1,0,0,0,1,'10.9. 127.0.0.2',0,0),"
                    + " (?,'Survey',1,1,1,0,0,0,0,NULL,1,0), (?,'Citizen',1,1,1,1,0,0,0,NULL,0,3), (?,'Mailcheck',1,1,0,1,0,0,0,NULL,0,2),"
                    + " (?,'Lobby',0,0,0,0,0,0,1,'10.9.',0,0)",
                    SagID, SagID, SagID, SagID, SagID, SagID, SagID, SagID);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static String lookup(String column, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, TABLE, where, root);
        }
    }

    static int dataID(String name) throws Exception {
        return Integer.parseInt(lookup("DataID", "NAVN='" + name + "'"));
    }

    /**
     * DATA_UPDATE_ACTION 1 answers with the record page. Pairs given later replace base fields of
     * the same name.
     */
    static String send(String DataID, String... fields) throws Exception {
        Map<String, String> form = new LinkedHashMap<>(Map.of("SagID", "" + SagID, "DataID", DataID, "command", "send", "DATA_UPDATE_ACTION", "1"));
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return app.post("main", form).body();
    }

    /**
     * The DataID the server put in the form's hidden field, which is the record a new-record page
     * made.
     */
    static String formDataID(String page) {
        Matcher m = Pattern.compile("name='DataID' value='(\\d+)'").matcher(page);
        assertTrue(m.find());
        return m.group(1);
    }

    /** The answer of the captcha that captcha.png kept on this client's session (a person reads it off the image) */
    static String captchaAnswer() throws Exception {
        // Fetching the image is what puts a Captcha object on this client's session.
        HttpResponse<byte[]> image = app.client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(app.url + "captcha.png")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/png", image.headers().firstValue("Content-Type").get());
        String id = null;
        // The loop keeps the value of the last JSESSIONID cookie found; that value is used to find
        // the server-side session.
        for (HttpCookie c : ((CookieManager) app.client.cookieHandler().get()).getCookieStore().getCookies()) {
            id = c.getName().equals("JSESSIONID") ? c.getValue() : id;
        }
        Context ctx = (Context) app.tomcat.getHost().findChild("/" + AppServer.APP);
        return ((Captcha) ctx.getManager().findSession(id).getSession().getAttribute(SessionNames.SESSION_CAPTCHA)).getAnswer();
    }

    @Test
    public void newRecordWithoutLoginNeedsTheCaptcha() throws Exception {
        String form = app.get("webinterface?Apply=new");
        assertTrue(form.contains("name='DATA_NAVN'"));
        assertTrue(form.contains("<IMG src='captcha.png'/>"));
        String DataID = formDataID(form);
        String answer = captchaAnswer();
        // Appending "x" makes the answer always wrong, so the record must not be saved.
        String refused = send(DataID, "DATA_NAVN", "Dora", "DATA_CITY", "Ribe", "DATA_Revision", "0", "DATA_CaptchaUserInputValidation", answer + "x");
        assertTrue(refused.contains("The entered value did not match the picture"));
        // Removing zeros turns a count of 0 into an empty string, while any other count keeps a
        // nonzero digit and fails.
        assertEquals("", lookup("COUNT(*)", "NAVN='Dora'").replace("0", ""));
        // the letters come as the browser sends them: UTF-8, no charset in the form's Content-Type
        send(DataID, "DATA_NAVN", "Dora", "DATA_CITY", "Ærøskøbing", "DATA_Revision", "0", "DATA_CaptchaUserInputValidation", answer);
        assertEquals("Ærøskøbing", lookup("CITY", "NAVN='Dora'"));
    }

    @Test
    public void tokenLinkOpensTheRecordForEditing() throws Exception {
        int DataID = dataID("Bo");
        // The link is DataID-0-token, and the token is built from the same SagID, DataID and 0.
        String edit = app.get("webinterface?Update=" + DataID + "-0-" + AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, 0));
        assertTrue(edit.contains("name='DATA_CITY' value='Aarhus'"));
        send("" + DataID, "DATA_CITY", "Aalborg", "DATA_Revision", "1");
        assertEquals("Aalborg", lookup("CITY", "DataID=" + DataID));
    }

    @Test
    public void wrongOrExpiredTokenIsRefused() throws Exception {
        int DataID = dataID("Cy");
        // A token made for DataID + 1 does not match the DataID in the link.
        String wrong = app.get("webinterface?Update=" + DataID + "-0-" + AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID + 1, 0));
        assertFalse(wrong.contains("name='DATA_CITY'"));
        assertTrue(wrong.contains("Error creating session"));
        // a token issued 40 days ago, past the interface's TokenExpiryDays (30)
        Method issue = AeSimpleMD5.class.getDeclaredMethod("BuildExpirableMD5", String.class, long.class);
        issue.setAccessible(true);
        // 40L makes the product long: 40 * 24 * 3600 * 1000 = 3,456,000,000 ms, which is more than
        // the int maximum of about 2.1 billion.
        String old = (String) issue.invoke(null, SagID + "-" + DataID + "-0", System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        assertFalse(app.get("webinterface?Update=" + DataID + "-0-" + old).contains("name='DATA_CITY'"));
        // The refused links left the session without a login, so the main edit page shows the
        // login form.
        assertTrue(app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID).contains("name='password'"));
    }

    /** The response to a request sent from 127.0.0.2 (the program always admits 127.0.0.1 to an interface) */
    static String rawFrom127002(AppServer app, String method, String path, String headers, String form) throws Exception {
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress("127.0.0.2", 0));
            s.connect(new InetSocketAddress("127.0.0.1", app.tomcat.getConnector().getLocalPort()));
            // HTTP/1.0 makes the server close the connection, so readAllBytes ends. Content-Length
            // uses the character count, which equals the byte count only for ASCII form data.
            s.getOutputStream().write((method + " /" + AppServer.APP + "/" + path + " HTTP/1.0\r\nHost: localhost\r\n" + headers
                    + (form.isEmpty() ? "" : "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n")
                    + "\r\n" + form).getBytes());
            return new String(s.getInputStream().readAllBytes());
        }
    }

    @Test
    public void ipFilterAdmitsOnlyTheListedAddresses() throws Exception {
        String refused = rawFrom127002(app, "GET", "webinterface?Office=new", "", "");
        // An admitted request is redirected to the record page, so a response with no Location
        // header means it was refused.
        assertFalse(refused.contains("Location"));
        assertTrue(rawFrom127002(app, "GET", "webinterface?Local=new", "", "").contains("main?SagID=" + SagID + "&command=new"));
    }

    @Test
    public void ipFilterAlsoGuardsAnInterfaceWithoutImpersonation() throws Exception {
        assertFalse(rawFrom127002(app, "GET", "webinterface?Lobby=list", "", "").contains("Location"));
    }

    @Test
    public void questionnaireModeStartsWithTheWelcome() throws Exception {
        String welcome = app.get("webinterface?Survey=new");
        assertTrue(welcome.contains("Welcome applicant"));
        assertTrue(welcome.contains("name='StepNumber' value='1'"));
    }

    static HttpResponse<String> postTo(String absoluteUrl, String form) throws Exception {
        // Posts a form-encoded body to an absolute URL, such as the stub service's address, rather
        // than one under app.url.
        return app.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(absoluteUrl)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(form)).build());
    }

    /** Signs in at the NemID-style service of stubs/ the way its page's form does it */
    static String signIn(String interfaceLink, String name) throws Exception {
        app.get("login?logout=1");
        // not signed in: webauthenticate sends the browser to the sign-in service
        HttpResponse<String> service = app.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(app.url + interfaceLink)).build());
        assertTrue(service.uri().toString().startsWith("http://127.0.0.1:19110/?returnUrl="));
        assertTrue(service.body().contains("name='returnUrl'"));
        // The posted fields are the identity the stub signs; the final response is the interface
        // page the sign-in returns to.
        return postTo(service.uri().toString(), "type=POCES&pid=9208-2002-2-111&name=" + name).body();
    }

    @Test
    public void nemidSignInFindsOrCreatesTheRecordOfTheIdentity() throws Exception {
        String page = signIn("webinterface?Citizen=me", "Anna");
        assertTrue(page.contains("name='DATA_CITY' value='Odense'"));
        assertEquals("" + dataID("Anna"), formDataID(page));
        // an identity without a record gets a new one
        page = signIn("webinterface?Citizen=me", "Eva");
        assertEquals("" + dataID("Eva"), formDataID(page));
        assertTrue(page.contains("name='DATA_NAVN' value='Eva'"));
        // a token not signed with the program's password is refused
        assertTrue(app.get("webauthenticate?token=" + "A".repeat(80)).contains("Error handling token"));
    }

    @Test
    public void doubleTokenLinkIsMailedToTheRecordsAddress() throws Exception {
        int DataID = dataID("Anna");
        // Empties the mailbox first, so a mail found later is the one this link sends.
        lastMail("wt11-anna@example.com");
        String link = "webinterface?Mailcheck=" + DataID + "-0-" + AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, 0);
        String page = app.get(link);
        assertTrue(page.contains("Extra security check"));
        assertFalse(page.contains("name='DATA_CITY'"));
        String mail = null;
        // Polls for up to 50 * 200 ms = 10 s, because the mail is sent after the page has
        // answered.
        for (int i = 0; i < 50 && mail == null; i++) {
            Thread.sleep(200);
            mail = lastMail("wt11-anna@example.com");
        }
        Matcher m = Pattern.compile("(http://\\S+)").matcher(mail);
        assertTrue(m.find());
        // Drops the scheme and host of the mailed link and keeps the path from webinterface
        // onward, relative to this client's app.url.
        assertTrue(app.get(m.group(1).substring(m.group(1).indexOf("webinterface"))).contains("name='DATA_CITY' value='Odense'"));
        // the second token is checked
        assertFalse(app.get(m.group(1).substring(m.group(1).indexOf("webinterface")).replaceAll(".$", "x")).contains("name='DATA_CITY'"));
    }

    /** Takes the mails of the GreenMail mailbox of the address, by POP3: the newest one's text, or null */
    static String lastMail(String address) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        store.connect("127.0.0.1", 110, address, "any");
        try {
            Folder inbox = store.getFolder("INBOX");
            // READ_WRITE is needed so close(true) can expunge the messages flagged as deleted,
            // which leaves the mailbox empty for the next call.
            inbox.open(Folder.READ_WRITE);
            Message[] messages = inbox.getMessages();
            String text = messages.length == 0 ? null : messages[messages.length - 1].getContent().toString();
            for (Message m : messages) {
                m.setFlag(javax.mail.Flags.Flag.DELETED, true);
            }
            inbox.close(true);
            return text;
        } finally {
            store.close();
        }
    }
}
