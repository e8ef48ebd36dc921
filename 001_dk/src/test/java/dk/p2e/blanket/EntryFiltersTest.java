package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.form.Policy;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filters on the way in, as web.xml maps them: CountryBlocker asking the IP-to-country
 * stand-in of stubs/ (a visitor from 127.0.0.2 counts as abroad), SearchRedirectFilter letting a
 * crawler with HTTP Basic into search; and mainpublic refusing public codeunits unless policy
 * allows them.
 */
public class EntryFiltersTest {

    static AppServer app;

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.ipBlockerActive", "true", "Policy.ipBlockerAllowedCountries", "DK SE",
                "Policy.ipBlockerOverridePassphrase", "wt11-pass"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void countryBlockerAdmitsTheAllowedCountries() throws Exception {
        assertTrue(app.get("login").contains("name='password'"));
        String abroad = WebInterfaceTest.rawFrom127002(app, "GET", "login", "", "");
        assertTrue(abroad.contains("IP is blocked"));
        assertFalse(abroad.contains("name='password'"));
        // the passphrase in the URL lets one in from anywhere
        assertTrue(WebInterfaceTest.rawFrom127002(app, "GET", "login/wt11-pass", "", "").contains("404"));
        assertTrue(WebInterfaceTest.rawFrom127002(app, "GET", "login?wt11-pass", "", "").contains("IP is blocked"));
    }

    static HttpResponse<String> search(String agent, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(app.url + "search?command=list")).header("User-Agent", agent);
        if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        return app.send(request.build());
    }

    @Test
    public void searchLetsInOnlyTheCrawlerWithItsLogin() throws Exception {
        app.get("login?logout=1");
        // a browser goes to main, which asks it to log in
        HttpResponse<String> browser = search("Mozilla/5.0", null);
        assertFalse(browser.uri().toString(), browser.uri().getPath().endsWith("/search"));
        assertTrue(browser.body().contains("name='password'"));
        assertEquals(401, search("Apache-HttpClient/4.5", null).statusCode());
        assertEquals(401, search("Apache-HttpClient/4.5", "admin:wrong").statusCode());
        HttpResponse<String> crawler = search("Apache-HttpClient/4.5", "admin:" + Install.ADMIN_PASSWORD);
        assertEquals(200, crawler.statusCode());
        // the search-indexing session of the crawler's user: the list page, printable
        assertTrue(crawler.body().contains("IsAdministrator ExclusiveGroup1 listCommand"));
        assertTrue(crawler.body().contains("printlist.css"));
    }

    @Test
    public void searchRefusesAChangedPasswordOnceTheCachedLoginIsDue() throws Exception {
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".user (Name,USERNAME,PASSWORD,IsAdministrator) VALUES ('Carl','carl','Carl-Secret-1',1)");
        }
        assertEquals(200, search("Apache-HttpClient/4.5", "carl:Carl-Secret-1").statusCode());
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".user SET PASSWORD='Carl-Secret-2' WHERE USERNAME='carl'");
        }
        // the session check interval has passed since the login was cached
        Policy.sessionCheckInterval = -1;
        try {
            assertEquals(401, search("Apache-HttpClient/4.5", "carl:Carl-Secret-1").statusCode());
        } finally {
            Policy.sessionCheckInterval = 5;
        }
    }

    @Test
    public void searchDropsAFailedLoginOnceItIsDue() throws Exception {
        assertEquals(401, search("Apache-HttpClient/4.5", "admin:wrong-1").statusCode());
        // the session check interval has passed when the next login is cached
        Policy.sessionCheckInterval = -1;
        try {
            assertEquals(401, search("Apache-HttpClient/4.5", "admin:wrong-2").statusCode());
        } finally {
            Policy.sessionCheckInterval = 5;
        }
        java.lang.reflect.Field cache = dk.p2e.filter.AuthenticationCache.class.getDeclaredField("credentials");
        cache.setAccessible(true);
        assertFalse(((Map<?, ?>) cache.get(null)).containsKey("admin.wrong-1"));
    }

    @Test
    public void mainpublicRefusesCodeunitsUnlessPolicyAllowsThem() throws Exception {
        String page = app.get("mainpublic?command=dk.lanlarex.codeunit.common.PagePublicPasswordReset");
        assertTrue(page.contains("Public codeunit execution is disabled"));
        assertFalse(page.contains("ResetEmail"));
    }
}
