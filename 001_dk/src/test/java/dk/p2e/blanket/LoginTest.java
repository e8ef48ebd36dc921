/*
 * Drives the login, logout and session handling through the real servlets on one fresh install,
 * using the server's own client and cookie store. Methods run in name order because the last one
 * locks the admin account and then the whole login. The login helper posts the admin name with a
 * given password, optionally adding test=1 to ask for a session on the test schema.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

import java.net.CookieManager;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Login at /LanlaRex/login with the admin password given at install, through the servlets as
 * web.xml joins them. The lock-out test runs last (name order): it locks the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    /**
     * One server for the class; its cookie store carries the session between calls.
     */
    static AppServer app;

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * With test set the post adds test=1, which the test-schema test uses to get a session where
     * test-only solutions are visible.
     */
    static HttpResponse<String> login(String password, boolean test) throws Exception {
        return app.post("login", test ? Map.of("login", "admin", "password", password, "test", "1")
                : Map.of("login", "admin", "password", password));
    }

    @Test
    public void loginShowsTheMainMenuAndLogoutEndsTheSession() throws Exception {
        HttpResponse<String> menu = login(Install.ADMIN_PASSWORD, false);
        assertTrue(menu.uri().getPath().endsWith("/main"));
        assertTrue(menu.body().contains("Solutions overview"));
        assertTrue(menu.body().contains("id='menuLogout'"));

        // Logout answers with the login form, shown by the password field.
        assertTrue(app.get("login?logout=1").contains("name='password'"));
        // the session is gone: main sends the browser back to the login form
        String page = app.get("main");
        assertTrue(page.contains("name='password'"));
        assertFalse(page.contains("Solutions overview"));
    }

    /**
     * Reads JSESSIONID from the client's CookieManager; get() throws if no such cookie exists.
     */
    static String sessionId() {
        return ((CookieManager) app.client.cookieHandler().get()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals("JSESSIONID")).findFirst().get().getValue();
    }

    @Test
    public void loginGivesTheSessionANewId() throws Exception {
        // Fetching the login page first makes sure a session ID exists before logging in, so there
        // is a before value to compare.
        app.get("login");
        String before = sessionId();
        assertTrue(login(Install.ADMIN_PASSWORD, false).body().contains("Solutions overview"));
        // A changed ID shows that login replaces the session rather than keeping the one from
        // before.
        assertFalse(before.equals(sessionId()));
        app.get("login?logout=1");
    }

    @Test
    public void testLoginOpensASessionOnTheTestSchema() throws Exception {
        try (Connection root = Install.root()) {
            // SagID 7 exists only in the test schema, with read and write for group 1, so only a
            // test login can list it.
            DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".form (SagID,SagNavn,SagSystemNavn,StateID) VALUES (7,'OnlyInTest','onlyintest',3)", root);
            DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formpermission (SagID,GroupID,AllowRead,AllowWrite) VALUES (7,1,1,1)", root);
        }
        assertTrue(login(Install.ADMIN_PASSWORD, true).body().contains("OnlyInTest"));
        app.get("login?logout=1");
        assertFalse(login(Install.ADMIN_PASSWORD, false).body().contains("OnlyInTest"));
        app.get("login?logout=1");
    }

    @Test
    public void wrongPasswordIsRefusedAndCountedTowardTheLockouts() throws Exception {
        String refused = login("wrong", false).body();
        assertTrue(refused.contains("Cannot log in using provided username/password"));
        assertFalse(refused.contains("Solutions overview"));
        try (Connection root = Install.root()) {
            // The single wrong password above has already been stored as one failure for the
            // admin.
            assertEquals(1, DbConnection.dLookupInt("LoginCountFailed", Install.LIVE + ".user", "UserID=1", root));
        }
        // the account locks after securityLoginFailedAttempts failures: then the right password fails too
        for (int i = 1; i < Policy.securityLoginFailedAttempts; i++) {
            login("wrong", false);
        }
        // The correct password is refused too once the account is locked.
        assertTrue(login(Install.ADMIN_PASSWORD, false).body().contains("Cannot log in using provided username/password"));
        // more than bruteforceMaxBadLogins failures in one period close the login for everyone
        for (int i = Policy.securityLoginFailedAttempts + 1; i <= Policy.bruteforceMaxBadLogins; i++) {
            login("wrong", false);
        }
        // Once the maximum is passed, the login answers with the site-unavailable message instead
        // of the credentials error.
        assertTrue(login("wrong", false).body().contains("The site is currently not avaiable"));
    }
}
