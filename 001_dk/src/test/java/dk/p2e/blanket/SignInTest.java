/*
 * Drives the sign-in paths other than the plain login form against one server shared by the whole
 * class: the shared-secret challenge of loginsso, the OAuth buttons of the login page followed
 * through the provider's dialog, and the password reset mailed from mainpublic. install builds a
 * fresh database, starts the server with the policies that switch these paths on and seeds two
 * users, and stop shuts the server down after all tests. Each test logs out first, so a session
 * left by another test does not decide its outcome. Results are read from the returned pages and,
 * through root connections, from the live user and userlogin tables.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.AeSimpleMD5;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Other ways to log in: loginsso (shared-secret challenge and response), the OAuth buttons of the
 * login page with their callback servlets (SignInGoogle, SignInFB, SignInLinkedin) against
 * the provider stand-in of stubs/, and the password reset by mail through mainpublic.
 */
public class SignInTest {

    static AppServer app;

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again before the server
        // starts, and the number is handed on as the application port policy.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Map.of gives an immutable map, so it is copied into a HashMap before putAll adds the
        // provider entries; the SSO secret set here is the one the SSO test hashes into its check.
        Map<String, String> policy = new HashMap<>(Map.of("Policy.applicationlPort", "" + port, "Policy.ssoCryptoTokenActive", "true",
                "Policy.ssoCryptoTokenSecret", "wt11-sso-secret", "Policy.oauthLoginDisplay", "true", "Policy.smtpSystemEmail", "wt11-system@example.com",
                "Policy.securityResetPasswordWithoutLogin", "true", "Policy.doPasswordReset", "true", "Policy.securityAllowPublicCodeunits", "true"));
        for (String provider : new String[] { "Google", "Facebook", "Linkedin" }) {
            // Each provider gets allow, client and secret keys built from its name, e.g.
            // Policy.oauthGoogleClient = wt11-Google.
            policy.putAll(Map.of("Policy.oauth" + provider + "Allow", "true", "Policy.oauth" + provider + "Client", "wt11-" + provider,
                    "Policy.oauth" + provider + "Secret", "secret-" + provider));
        }
        app = new AppServer(AppServer.CONTEXT_FILE, policy);
        try (Connection root = Install.root()) {
            // Olga's user name is her email, which the OAuth test looks her up by; Rita has user
            // name rita and clear-text password Old-Secret-1, which the reset test expects to stop
            // working.
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".user (Name,EMAIL,USERNAME,PASSWORD) VALUES ('Olga','wt11-olga@example.com','wt11-olga@example.com','x'),"
                    + " ('Rita','wt11-rita@example.com','rita','Old-Secret-1')");
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * Reads one integer from a live table, opening and closing its own root connection on each
     * call.
     */
    static int lookup(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt(column, Install.LIVE + "." + table, where, root);
        }
    }

    @Test
    public void loginSsoTakesTheResponseToItsChallenge() throws Exception {
        app.get("login?logout=1");
        String challenge = app.get("loginsso").trim();
        // The check is the MD5 of login, challenge and secret joined by dots; with a wrong secret
        // the server refuses.
        String wrong = app.get("loginsso?login=admin&securitychallenge=" + challenge + "&securitycheck=" + AeSimpleMD5.RawMD5("admin." + challenge + ".guess"));
        assertTrue(wrong.contains("Acces denied"));
        // a challenge is good once: the refused one is spent
        String check = AeSimpleMD5.RawMD5("admin." + challenge + ".wt11-sso-secret");
        assertFalse(app.get("loginsso?login=admin&securitychallenge=" + challenge + "&securitycheck=" + check).contains("Solutions overview"));
        challenge = app.get("loginsso").trim();
        check = AeSimpleMD5.RawMD5("admin." + challenge + ".wt11-sso-secret");
        assertTrue(app.get("loginsso?login=admin&securitychallenge=" + challenge + "&securitycheck=" + check).contains("Solutions overview"));
        app.get("login?logout=1");
    }

    /** Clicks the provider's button on the login page and signs in on the stand-in's page as the identity */
    static HttpResponse<String> oauth(String provider, String first, String last, String email) throws Exception {
        app.get("login?logout=1");
        String login = app.get("login");
        // The button's href must point at the provider service on port 19111 and contain the
        // provider name exactly as the test passes it; the first match is used.
        Matcher button = Pattern.compile("<a class='tsOauthButton' href='(http://127.0.0.1:19111/[^']*" + provider + "[^']*)'").matcher(login);
        assertTrue(button.find());
        // The href is HTML-escaped in the page, so &amp; is turned back into & before the dialog
        // is requested.
        HttpResponse<String> dialog = app.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(button.group(1).replace("&amp;", "&"))).build());
        StringBuilder form = new StringBuilder("first=" + first + "&last=" + last + "&email=" + email);
        // Every hidden input of the dialog is echoed back, unescaped and URL-encoded, so its
        // values reach the sign-in post along with the chosen identity.
        Matcher hidden = Pattern.compile("type='hidden' name='(\\w+)' value='([^']*)'").matcher(dialog.body());
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(java.net.URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
        }
        return app.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:19111/signin"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(java.net.http.HttpRequest.BodyPublishers.ofString(form.toString())).build());
    }

    @Test
    public void oauthLogsInTheUserOfTheEmailOrCreatesOne() throws Exception {
        HttpResponse<String> google = oauth("google", "Olga", "Berg", "wt11-olga@example.com");
        assertTrue(google.uri().getPath().endsWith("/main"));
        // One userlogin row for Olga after her first OAuth sign-in, since the provider's email
        // matched her existing user.
        assertEquals(1, lookup("COUNT(*)", "userlogin", "UserID=" + lookup("UserID", "user", "USERNAME='wt11-olga@example.com'")));
        // unknown to the program: created as a user with its own group, then logged in
        assertTrue(oauth("facebook", "Finn", "Holm", "wt11-finn@example.com").uri().getPath().endsWith("/main"));
        int finn = lookup("UserID", "user", "USERNAME='wt11-finn@example.com'");
        // The new user's name joins first and last name, Finn + Holm = Finn Holm.
        assertEquals("Finn Holm", DbConnectionLookup("Name", "user", "UserID=" + finn));
        assertTrue(lookup("ExclusiveGroup", "user", "UserID=" + finn) > 0);
        assertTrue(oauth("linkedin", "Olga", "Berg", "wt11-olga@example.com").uri().getPath().endsWith("/main"));
        // Another provider with the same email signs in the same user, so her userlogin count goes
        // from 1 to 2 and no second user is made.
        assertEquals(2, lookup("COUNT(*)", "userlogin", "UserID=" + lookup("UserID", "user", "USERNAME='wt11-olga@example.com'")));
        // a code the provider did not issue logs nobody in
        app.get("login?logout=1");
        // Being shown the password field again means the forged code left the visitor logged out.
        assertTrue(app.get("SignInGoogle?code=forged").contains("name='password'"));
    }

    /**
     * Text counterpart of lookup, for columns such as Name.
     */
    static String DbConnectionLookup(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, Install.LIVE + "." + table, where, root);
        }
    }

    @Test
    public void passwordResetMailsANewPassword() throws Exception {
        app.get("login?logout=1");
        Matcher link = Pattern.compile("class='loginForgotPasswordLink' target='_blank' href='([^']+)'").matcher(app.get("login"));
        assertTrue(link.find());
        String form = app.get(link.group(1));
        // The reset form names its command in a hidden value; the test sends that same command
        // back with the email.
        Matcher command = Pattern.compile("name='command' value='([^']+)'").matcher(form);
        assertTrue(command.find() && form.contains("name='ResetEmail'"));
        WebInterfaceTest.lastMail("wt11-rita@example.com");
        String done = app.get("mainpublic?command=" + command.group(1) + "&ResetEmail=wt11-rita@example.com");
        assertTrue(done.contains("tsPasswordResetResult"));
        String mail = null;
        // The mail may arrive after the page, so the mailbox is polled up to 50 times at 200 ms,
        // about 10 s, until a mail for Rita shows up.
        for (int i = 0; i < 50 && mail == null; i++) {
            Thread.sleep(200);
            mail = WebInterfaceTest.lastMail("wt11-rita@example.com");
        }
        // The lazy \S+? stops at the first <br>, so the tag is not part of the captured password.
        Matcher password = Pattern.compile("The new password is: (\\S+?)<br>").matcher(mail);
        assertTrue(password.find());
        // The old password now returns the login form, while the mailed one reaches /main.
        assertTrue(app.post("login", Map.of("login", "rita", "password", "Old-Secret-1")).body().contains("name='password'"));
        assertTrue(app.post("login", Map.of("login", "rita", "password", password.group(1))).uri().getPath().endsWith("/main"));
    }
}
