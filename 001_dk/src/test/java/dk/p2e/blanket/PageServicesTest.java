/*
 * Installs a fresh database with a static page text and two chained stylesheets, then starts one
 * server logged in as the admin and requests pages through it. The tests share that session. Those
 * that change a session preference or a policy set it back before they end. Requests that must not
 * carry the admin's session go through visit with a client from newBrowser, whose own cookie store
 * starts out without a session.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Page codeunits run by class name, the preference servlet the menu calls, and the stylesheet
 * servlet the pages link to.
 */
public class PageServicesTest {

    static AppServer app;

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        try (Connection root = Install.root()) {
            // The page codeunit tested below shows this configuration value as its page content.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".systemconfig (Name,Value) VALUES ('StaticPageContent','<h2>Opening hours</h2>')", root);
            // Sheet 3's parent is 2, and 2's parent is 1. The variable @brand is defined in sheet
            // 2 and used in both sheets, so sheet 3 compiles only together with its parent's text.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".guistylesheet (StylesheetID,StylesheetName,CSS,parentStylesheetID) VALUES"
                    + " (2,'Brand','@brand: #336699;\n.menu { color: @brand; }',1), (3,'Wide','.page { border-color: @brand; }',2)", root);
        }
        // The server shares one session for all tests, which the login below makes an admin
        // session.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** A request from a browser of its own (own session cookie) */
    static HttpResponse<String> visit(AppServer app, HttpClient browser, String path) throws Exception {
        // The path is resolved against the server's base URL, and the body is read as text.
        return browser.send(HttpRequest.newBuilder(URI.create(app.url + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpClient newBrowser() {
        // Each call gives a new cookie store, so the first request has no session. Redirects are
        // followed, so a response's URI is the page the redirects end on.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    static String pageClasses() throws Exception {
        // The class attribute of the page's outer div carries the session's layout and menu level.
        // The assertion fails the test if the div is missing.
        Matcher m = Pattern.compile("<div id='LanlaRexPage' class='([^']*)'").matcher(app.get("main"));
        assertTrue(m.find());
        return m.group(1);
    }

    /** The admin changes a policy and reloads the policies */
    static void setPolicy(AppServer app, String name, String value) throws Exception {
        try (Connection root = Install.root()) {
            // The policy row is changed in the database, so the reload is what makes the running
            // server use it. The cache clear then drops anything built under the old value.
            DbConnection.executeUpdate("UPDATE " + Install.LIVE + ".systempolicy SET PolicyValue='" + value + "' WHERE PolicyName='" + name + "'", root);
        }
        assertTrue(app.get("service?ReloadPolicies").contains("Policies reloaded"));
        app.get("service?CacheClear");
    }

    @Test
    public void pageCodeunitRunsByItsClassName() throws Exception {
        // The command is a full class name rather than a built-in command.
        String page = app.get("main?command=dk.p2e.blanket.codeunit.common.PageStaticContent");
        assertTrue(page.contains("<h2>Opening hours</h2>"));
    }

    @Test
    public void aClassThatIsNoPageCodeunitIsNotRun() throws Exception {
        String page = app.get("main?command=java.lang.StringBuilder");
        // The page reports the class and the exception in place of running it.
        assertTrue(page.contains("Codeunit: java.lang.StringBuilder") && page.contains("Reason: ClassCastException"));
    }

    @Test
    public void preferenceSetsTheMenuLayoutAndLevelOfTheSession() throws Exception {
        // A new session starts with the classic layout and the simple menu.
        assertTrue(pageClasses().contains("layoutClassic menuSimple"));
        assertEquals("OK", app.get("preference?setMenuLayout=layoutRibbon&setMenuLevel=2"));
        String classes = pageClasses();
        assertTrue(classes.contains("layoutRibbon") && !classes.contains("menuSimple"));
        // only the listed layout names are taken, and level 1 is the simple menu again
        assertEquals("OK", app.get("preference?setMenuLayout=layoutRibbonWide&setMenuLevel=1"));
        classes = pageClasses();
        assertTrue(classes.contains("layoutRibbon menuSimple"));
        // Resets the layout for the shared session; level 1 was already restored above.
        app.get("preference?setMenuLayout=layoutClassic");
    }

    @Test
    public void preferenceIsRefusedForImpersonatedUsers() throws Exception {
        // a public form that runs its visitors as the admin, impersonated
        int SagID = RelatedListTest.deploy(app, "Survey", "Answer\nYes\n", AuditLogTest.TEMPLATE,
                "UPDATE %s.form SET DefaultTemplateID=LAST_INSERT_ID() WHERE SagID=%d");
        // The 'survey' interface lets visitors create records and runs them as user 1.
        try (Connection root = Install.root()) {
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".forminterface (SagID,InterfaceName,Impersonate,ImpersonateUserID,CreateAllow) VALUES (" + SagID + ",'survey',1,1,1)", root);
        }
        HttpClient visitor = newBrowser();
        HttpResponse<String> form = visit(app, visitor, "webinterface?survey=new");
        // Reaching the new-record page shows that the visitor's session was set up through the
        // interface.
        assertTrue(form.uri().toString().contains("command=new"));
        // the servlet's refusal ends in an empty page (the filter before it swallows the error)
        HttpResponse<String> refused = visit(app, visitor, "preference?setMenuLevel=2");
        assertEquals(200, refused.statusCode());
        assertEquals("", refused.body());
        // nor without a session
        assertEquals("", visit(app, newBrowser(), "preference?setMenuLevel=2").body());
    }

    @Test
    public void stylesheetServesTheCssWithItsParentsAndCompilesLess() throws Exception {
        // pages link the stylesheet when linked CSS is on
        setPolicy(app, "DoLinkedCSS", "true");
        // With linked CSS on, the page for stylesheet 3 links to the servlet URL for that sheet.
        assertTrue(app.get("main?Stylesheet=3").contains("href='stylesheet?Stylesheet=3'"));
        setPolicy(app, "DoLinkedCSS", "false");

        HttpResponse<String> css = visit(app, newBrowser(), "stylesheet?Stylesheet=3");
        assertEquals(200, css.statusCode());
        assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
        // The parent's rules come first: .menu from sheet 2 precedes .page from sheet 3. With
        // compiling off, the LESS variable passes through as written.
        assertTrue(css.body().indexOf(".menu") >= 0 && css.body().indexOf(".menu") < css.body().indexOf(".page"));
        assertTrue(css.body().contains("@brand"));

        // With compiling on, the variable is replaced by its value in both the parent's rule and
        // the child's rule.
        setPolicy(app, "cssCompileLessCode", "true");
        String compiled = visit(app, newBrowser(), "stylesheet?Stylesheet=3").body();
        // each sheet comes out the same whichever was asked first: the parent after its child,
        // the child after its parent
        String parent = visit(app, newBrowser(), "stylesheet?Stylesheet=2").body();
        // Clearing the cache lets the parent be built before the child, so the pairs compare each
        // sheet built in either order.
        app.get("service?CacheClear");
        String parentFirst = visit(app, newBrowser(), "stylesheet?Stylesheet=2").body();
        String childAfter = visit(app, newBrowser(), "stylesheet?Stylesheet=3").body();
        // The policy is switched off before any assertion, so a failing check still leaves the
        // shared server at its default.
        setPolicy(app, "cssCompileLessCode", "false");
        assertFalse(compiled.contains("@brand"));
        assertTrue(compiled.contains("color: #336699") && compiled.contains("border-color: #336699"));
        assertFalse(parent.contains("@brand"));
        assertEquals(parent, parentFirst);
        assertEquals(compiled, childAfter);
    }
}
