/*
 * Integration tests that log in through the running application and check what it puts above a
 * page's content. install() builds a fresh database, stores the usage terms in systemconfig,
 * starts one AppServer for the whole class and logs it in as admin. Tests that need an account add
 * their own user with addUser. Each login runs in a new browser from PageServicesTest.newBrowser,
 * so no session carries over between cases. Policies and maintenance signals that a test switches
 * on are switched off again in finally blocks, because the server is shared with later tests.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parts main puts above a page's content: the test-session banner, the request to change a
 * new or expiring password, the usage terms to accept, and the maintenance notice.
 */
public class HeaderPartsTest {

    /**
     * Started once in install() and closed in stop(); every test sends its requests to this
     * server.
     */
    static AppServer app;
    /**
     * The clear-text password that addUser stores for each user and that login sends for them.
     */
    static final String PASSWORD = "Eva-Secret-2";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        try (Connection root = Install.root()) {
            // The text holds a line break and a leading asterisk; the terms test expects them
            // rendered as "<br>\n" and "<li>", so a change here needs the same change in that
            // assertion.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".systemconfig (Name,Value) VALUES ('Content.UsageAndLegalTerms','Use it kindly.\n*No spam')", root);
        }
        // Boots from the datasource file that Install.fresh wrote, with no extra context
        // parameters.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** A user account as the user editor makes it (the install allows clear-text passwords) */
    static void addUser(String login, String changes) throws Exception {
        try (Connection root = Install.root()) {
            // The row starts with PasswordChange at NOW() and AcceptedTerms=1, so a plain user
            // gets neither a password prompt nor a terms prompt.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".user (USERNAME,PASSWORD,EMAIL,Name,ExclusiveGroup,PasswordChange,AcceptedTerms) VALUES ('"
                    + login + "','" + PASSWORD + "','" + login + "@example.com','" + login + "',0,NOW(),1)", root);
            // Puts the new user in group 3 with CreatedBy 1; the SELECT by USERNAME finds the row
            // inserted just above.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID,CreatedBy) SELECT UserID,3,1 FROM " + Install.LIVE + ".user WHERE USERNAME='" + login + "'", root);
            // changes is a SET fragment, for example "PasswordIsNew=1" or "AcceptedTerms=0". It
            // runs last, so it overrides the defaults above.
            DbConnection.executeUpdate("UPDATE " + Install.LIVE + ".user SET " + changes + " WHERE USERNAME='" + login + "'", root);
        }
    }

    /** Logs in from a browser of its own; returns the browser and the first page in body */
    static HttpResponse<String> login(HttpClient browser, String login, String password, boolean test) throws Exception {
        // Only the password is URL-encoded; the login goes into the form as it is. The test=1
        // field asks for a test session.
        String form = "login=" + login + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + (test ? "&test=1" : "");
        // The body returned is the page the login leads to, and the tests search it for the header
        // parts.
        return browser.send(HttpRequest.newBuilder(URI.create(app.url + "login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void testSessionShowsTheTestBanner() throws Exception {
        // Both logins use the same admin account, each in a new browser, so the test flag is the
        // only difference.
        assertTrue(login(PageServicesTest.newBrowser(), "admin", Install.ADMIN_PASSWORD, true).body().contains("TEST SESSION IN PROGRESS"));
        assertFalse(login(PageServicesTest.newBrowser(), "admin", Install.ADMIN_PASSWORD, false).body().contains("TEST SESSION IN PROGRESS"));
    }

    @Test
    public void newPasswordIsToBeChangedOnTheWelcomePage() throws Exception {
        addUser("eva", "PasswordIsNew=1");
        HttpClient browser = PageServicesTest.newBrowser();
        String welcome = login(browser, "eva", PASSWORD, false).body();
        // The welcome page opens the profile page in a window titled with the request.
        assertTrue(welcome.contains("openWindowUrl('Please change your password','AreaProfile.do"));
        // The next page in the same session no longer shows the request, so it appears only on the
        // welcome page.
        assertFalse(PageServicesTest.visit(app, browser, "main").body().contains("Please change your password"));
        // once the profile page has saved a new password, the welcome page asks no more
        try (Connection root = Install.root()) {
            DbConnection.executeUpdate("UPDATE " + Install.LIVE + ".user SET PasswordIsNew=0 WHERE USERNAME='eva'", root);
        }
        assertFalse(login(PageServicesTest.newBrowser(), "eva", PASSWORD, false).body().contains("Please change your password"));
    }

    @Test
    public void expiringPasswordIsAnnouncedWithTheDaysLeft() throws Exception {
        // The password was last changed 80 days ago. The expected "10 days" below means the expiry
        // period is 90 days (80 + 10).
        addUser("finn", "PasswordChange=NOW() - INTERVAL 80 DAY");
        // With the expiry policy still off, an old password raises no request.
        assertFalse(login(PageServicesTest.newBrowser(), "finn", PASSWORD, false).body().contains("Please change your password"));
        PageServicesTest.setPolicy(app, "passwordExpiry", "true");
        String welcome = login(PageServicesTest.newBrowser(), "finn", PASSWORD, false).body();
        // Switched back before the assertion, so a failing check does not leave expiry on for
        // other tests.
        PageServicesTest.setPolicy(app, "passwordExpiry", "false");
        assertTrue(welcome.contains("Please change your password: Your password will expire in 10 days"));
    }

    @Test
    public void termsMustBeAcceptedBeforeThePagesShow() throws Exception {
        addUser("gry", "AcceptedTerms=0");
        PageServicesTest.setPolicy(app, "userRequireAcceptTerms", "true");
        try {
            HttpClient browser = PageServicesTest.newBrowser();
            String first = login(browser, "gry", PASSWORD, false).body();
            // The newline becomes "<br>\n" and the leading "*" becomes "<li>"; the CSS rule hides
            // the page's own content until the terms are accepted.
            assertTrue(first.contains("Use it kindly.<br>\n<li>No spam") && first.contains("#LanlaRexPage { display: none; }"));
            String accept = "main?command=dk.p2e.blanket.form.handler.contentpart.ContentPartAcceptTermsOK";
            // The page offers two ways on: accepting through the command link, or logging out.
            assertTrue(first.contains(accept) && first.contains("login?logout=true"));
            // every page asks until the terms are accepted
            assertTrue(PageServicesTest.visit(app, browser, "main").body().contains("Use it kindly."));

            // Visiting the accept command in the same browser records the acceptance, and the page
            // it returns no longer shows the terms.
            String accepted = PageServicesTest.visit(app, browser, accept).body();
            assertFalse(accepted.contains("Use it kindly."));
            try (Connection root = Install.root()) {
                // The acceptance is stored in the user's AcceptedTerms column.
                assertEquals(1, DbConnection.dLookupInt("AcceptedTerms", Install.LIVE + ".user", "USERNAME='gry'", root));
            }
            assertFalse(PageServicesTest.visit(app, browser, "main").body().contains("Use it kindly."));
        } finally {
            PageServicesTest.setPolicy(app, "userRequireAcceptTerms", "false");
        }
    }

    @Test
    public void maintenanceNoticeShowsOnEveryPageUntilCleared() throws Exception {
        // The signal request itself answers with the notice text.
        assertTrue(app.get("service?SignalMaintence").contains("Server will be unavailable"));
        try {
            assertTrue(app.get("main").contains("Server will be unavailable in"));
            // A new browser that is not logged in also sees the notice on the login page.
            assertTrue(PageServicesTest.visit(app, PageServicesTest.newBrowser(), "login").body().contains("Server will be unavailable in"));
        } finally {
            // Cleared in finally, so a failing assertion does not leave the notice on for later
            // tests.
            app.get("service?SignalClear");
        }
        assertFalse(app.get("main").contains("Server will be unavailable"));
    }

    @Test
    public void emergencyNoticeClosesTheLoginUntilCleared() throws Exception {
        // While the emergency signal is set, the login is refused.
        app.get("service?SignalEmergency");
        String refused;
        try {
            // The body is kept and checked only after the signal is cleared, so the signal is
            // cleared even if the login throws.
            refused = login(PageServicesTest.newBrowser(), "admin", Install.ADMIN_PASSWORD, false).body();
        } finally {
            app.get("service?SignalClear");
        }
        assertTrue(refused.contains("The site is currently not avaiable"));
        // After clearing, the same login reaches a page with the logout menu item.
        assertTrue(login(PageServicesTest.newBrowser(), "admin", Install.ADMIN_PASSWORD, false).body().contains("id='menuLogout'"));
    }
}
