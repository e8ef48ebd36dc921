/*
 * Exercises the service console through the admin session of a single shared AppServer. Install
 * deploys a two-row Customers solution readable by group 3 and adds a clerk account that belongs
 * to no group. Tests read the heading of each console page through message(), change the live
 * schema directly through sql() and rename(), and check the effect through lookup() or the pages
 * the app then serves. Because the server and database are shared and JUnit promises no test
 * order, tests that change a policy, the cache or the solution's name mostly set it back before
 * they end. Visits from separate clients (clerk(), newBrowser) show what a user without admin
 * rights, or with no login, gets.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.HttpNames;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service console (service) as an administrator uses it: its menu, the refusals (no login, a
 * user who is no administrator), the admin tools (security token, SqlStatements with its challenge,
 * monitor page), the information pages, cache control and the functions behind the password
 * parameters (health report, OLAP schema, cache reset).
 */
public class ServiceConsoleTest {

    static AppServer app;
    static int SagID;
    /**
     * Set as Policy.folderImportFile at startup; informationPages writes a file here for
     * ListFolderContents to show.
     */
    static final File IMPORT_FOLDER = new File(AppServer.CATALINA_BASE, "import");

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        // Only the import folder is overridden; every other policy keeps its installed value.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.folderImportFile", IMPORT_FOLDER.getAbsolutePath()));
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // The SagID is kept for the permission row, the sync, the token and the renames below.
        SagID = SolutionImportTest.importAndDeploy(app, "Customers", "Name;City\nAnna;Odense\nBo;Aarhus\n");
        try (Connection root = Install.root()) {
            // a clerk, not in any group yet; the internal users may read Customers
            DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formpermission (SagID,GroupID,AllowRead,AllowWrite) VALUES (" + SagID + ",3,1,0)", root);
            // The clerk is put in no group here; reloadPoliciesAndPermissions adds it later to
            // show that permissions reload.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".user (USERNAME,PASSWORD,Name,EMAIL,AcceptedTerms,ExclusiveGroup) VALUES ('clerk','Clerk-Secret-1','Clerk','clerk@example.com',1,0)", root);
        }
        // Run after the design-schema permission row is written and before any test.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** The heading the console shows after running a function */
    static String message(String page) {
        // DOTALL lets the heading span lines, and the non-greedy group stops at the first closing
        // tag; a page with no h1 gives the empty string.
        Matcher m = Pattern.compile("<h1>(.*?)</h1>", Pattern.DOTALL).matcher(page);
        return m.find() ? m.group(1) : "";
    }

    static String sql(String sql) throws Exception {
        try (Connection root = Install.root()) {
            DbConnection.executeUpdate(sql, root);
        }
        // Returns the statement text, not a row count.
        return sql;
    }

    static String lookup(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, table, where, root);
        }
    }

    static HttpClient clerk() throws Exception {
        HttpClient clerk = PageServicesTest.newBrowser();
        // The login must reach a page with logout, so a failed clerk login stops the test here
        // rather than letting later refusals pass for the wrong reason.
        assertTrue(clerk.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(app.url + "login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("login=clerk&password=Clerk-Secret-1")).build(), HttpResponse.BodyHandlers.ofString()).body().contains("logout"));
        return clerk;
    }

    @Test
    public void menuListsEveryFunctionAndOnlyAdministratorsGetIn() throws Exception {
        // The bare console runs nothing, so its heading is the no-action text.
        String console = app.get("service");
        assertEquals("No actions executed", message(console));
        // Every public SERVICE_ constant of HttpNames must appear as a menu link built from its
        // value, so new constants are checked without editing the test.
        for (Field f : HttpNames.class.getFields()) {
            // the indexers are listed only where full-text indexing is on
            if (f.getName().startsWith("SERVICE_") && !f.getName().matches("SERVICE_(CONFIRM_ACTION|INDEXPROCESS|INDEXFILES)")) {
                assertTrue(f.getName(), console.contains("<a href=\"?" + f.get(null) + "\">"));
            }
        }
        // without a login: the login page, and nothing is run
        HttpResponse<String> anonymous = PageServicesTest.visit(app, PageServicesTest.newBrowser(), "service?SignalEmergency");
        assertTrue(anonymous.uri().getPath().endsWith("/login"));
        // a user who is no administrator gets no console, and nothing is run
        String refused = PageServicesTest.visit(app, clerk(), "service?SignalEmergency").body();
        // Neither the console's marker nor the emergency message appears.
        assertFalse(refused.contains("tsServerFunctions") || refused.contains("logins disabled"));
        // The shared server shows no banner afterwards, so the clerk's request ran nothing.
        assertFalse(app.get("main").contains("Server will be unavailable"));
    }

    @Test
    public void securityTokenOpensTheRecordThroughTheWebInterface() throws Exception {
        // An interface named card on Customers that impersonates user 1, as whom the token then
        // opens the record.
        sql("INSERT INTO " + Install.LIVE + ".forminterface (SagID,InterfaceName,Impersonate,ImpersonateUserID) VALUES (" + SagID + ",'card',1,1)");
        String DataID = lookup("DataID", Install.LIVE + ".data_customers", "NAME='Anna'");
        // The token is built for this DataID and revision 1, giving a link of the form
        // card=DataID-1-hex.
        String page = app.get("service?BuildSecurityToken=1&SagID=" + SagID + "&DataID=" + DataID + "&Revision=1&InterfaceName=card");
        assertEquals("Security token generator", message(page));
        // The path after the last slash is captured so it can be visited from a client with no
        // login.
        Matcher link = Pattern.compile("<a href='[^']*/(webinterface\\?card=" + DataID + "-1-[0-9a-f]+)'>").matcher(page);
        assertTrue(link.find());
        String record = PageServicesTest.visit(app, PageServicesTest.newBrowser(), link.group(1)).body();
        assertTrue(record.contains("id='VB_DATA_NAME'>Anna</div>"));
        // a forged token does not
        String forged = PageServicesTest.visit(app, PageServicesTest.newBrowser(), link.group(1).replaceAll("-[0-9a-f]+$", "-0123456789abcdef0123456789abcdef")).body();
        // Only the hex part was replaced, by 32 hex digits, keeping the DataID and revision.
        assertFalse(forged.contains("Anna"));
    }

    @Test
    public void sqlStatementsRunSelectsAndAskTheChallengeForOtherSql() throws Exception {
        // Off by default, so the console shows only the disabled heading.
        assertEquals("SQL statements diabled", message(app.get("service?SqlStatements")));
        PageServicesTest.setPolicy(app, "allowSqlStatements", "true");
        try {
            String form = app.get("service?SqlStatements");
            assertTrue(form.contains("Authorization challenge: ") && form.contains("name='statement'"));
            // A SELECT runs without the challenge; the bare table name finds the clerk row, which
            // lives in the live schema.
            String select = "SELECT USERNAME FROM user WHERE USERNAME='clerk'";
            String result = app.get("service?SqlStatements=1&statement=" + URLEncoder.encode(select, StandardCharsets.UTF_8));
            assertTrue(result.contains("<td>clerk</td>"));
            // Each statement run is logged, and the newest systemsqllog row holds its text.
            assertEquals(select, lookup("statement", Install.LIVE + ".systemsqllog", "ID=(SELECT MAX(ID) FROM " + Install.LIVE + ".systemsqllog)"));
            // other SQL needs the response to the challenge: missing or wrong, it is refused
            String delete = URLEncoder.encode("DELETE FROM user WHERE USERNAME='clerk'", StandardCharsets.UTF_8);
            assertTrue(app.get("service?SqlStatements=1&statement=" + delete).contains("Statement authorization failed"));
            // A wrong response is refused just like a missing one.
            assertTrue(app.get("service?SqlStatements=1&response=1a2b3c4d&statement=" + delete).contains("Statement authorization failed"));
            // The clerk row survives both refused deletes.
            assertEquals("clerk", lookup("USERNAME", Install.LIVE + ".user", "USERNAME='clerk'"));
        } finally {
            PageServicesTest.setPolicy(app, "allowSqlStatements", "false");
        }
    }

    @Test
    public void informationPages() throws Exception {
        // The admin's session is listed by name.
        assertTrue(app.get("service?UsersOnline").contains("<td>Administrator</td>"));
        // Using a class name as the command provokes a cast error, which RecentErrors then shows.
        app.get("main?command=java.lang.StringBuilder");

        assertTrue(app.get("service?RecentErrors").contains("java.lang.StringBuilder cannot be cast"));
        String status = app.get("service?ServerStatus");
        // At least one login, the admin's in install, falls within the last hour.
        assertTrue(status.contains("Logins last hour: ") && !status.contains("Logins last hour: 0"));
        // Holds only when the server runs on Java 17.
        assertTrue(app.get("service?ServerEnvironment").contains("java.specification.version: 17"));
        assertTrue(app.get("service?MemoryUsage").contains("<th>Used</th>"));
        assertTrue(app.get("service?DatabaseVariables").contains("<td>version</td>"));
        String usage = app.get("service?UsageInformation");
        // Customers is the single deployed form.
        assertTrue(usage.contains("Active forms</td><td nowrap>1</td>"));
        // 1800 seconds is also shown in minutes: 1800 / 60 = 30.
        assertEquals("Session lifetime is 1800 seconds (30 min)", message(app.get("service?SessionTimeout")));

        IMPORT_FOLDER.mkdirs();
        // A file put in the import folder, to be listed under the folder's absolute path.
        Files.writeString(new File(IMPORT_FOLDER, "waiting.csv").toPath(), "Name\n");
        String folders = app.get("service?ListFolderContents");
        assertTrue(folders.contains("<h3>" + IMPORT_FOLDER.getAbsolutePath() + "</h3><li>") && folders.contains("<li>waiting.csv"));

        // With the schema as installed, no ALTER TABLE is proposed.
        assertFalse(app.get("service?DatabaseChanges").contains("ALTER TABLE"));
        // Dropping a column makes DatabaseChanges propose the statement that restores it; the
        // finally block puts the column back for later tests.
        sql("ALTER TABLE " + Install.LIVE + ".sharenews DROP COLUMN ContentLink");
        try {
            assertTrue(app.get("service?DatabaseChanges").contains("ALTER TABLE sharenews ADD COLUMN ContentLink varchar(256);"));
        } finally {
            sql("ALTER TABLE " + Install.LIVE + ".sharenews ADD COLUMN ContentLink varchar(256) NULL AFTER ContentBody");
        }
    }

    /** Renames the solution in the live schema behind the application's back */
    static void rename(String name) throws Exception {
        // Direct SQL bypasses the application, so cached definitions keep the old name until the
        // cache is cleared or off.
        sql("UPDATE " + Install.LIVE + ".form SET SagNavn='" + name + "' WHERE SagID=" + SagID);
    }

    @Test
    public void cacheControl() throws Exception {
        // Loads the definitions into the cache before the rename.
        assertTrue(app.get("main").contains("Customers"));
        rename("Clients");
        // The cached name is still shown.
        assertFalse(app.get("main").contains("Clients"));
        assertEquals("Cache cleared", message(app.get("service?CacheClear")));
        assertTrue(app.get("main").contains("Clients"));
        // without the cache each page reads the definitions anew
        assertEquals("Cache DISABLED", message(app.get("service?CacheDisable")));
        rename("Patrons");
        assertTrue(app.get("main").contains("Patrons"));
        // With the cache on again, the next main fills it, so the following rename stays hidden
        // until CacheClear.
        assertEquals("Cache ENABLED", message(app.get("service?CacheEnable")));
        app.get("main");
        // Back to the original name, shown only after the clear, so the test leaves name and cache
        // as it found them.
        rename("Customers");
        assertFalse(app.get("main").contains("Customers"));
        app.get("service?CacheClear");
        assertTrue(app.get("main").contains("Customers"));
    }

    @Test
    public void reloadPoliciesAndPermissions() throws Exception {
        // The row changes, but the running application keeps its policy until the reload.
        sql("UPDATE " + Install.LIVE + ".systempolicy SET PolicyValue='true' WHERE PolicyName='allowSqlStatements'");
        assertEquals("SQL statements diabled", message(app.get("service?SqlStatements")));
        String reloaded = app.get("service?ReloadPolicies");
        assertEquals("Policies reloaded", message(reloaded));
        // the folders are set again from the reloaded rows (empty: the default), not left empty (the filesystem root)
        assertEquals(new File(System.getProperty("java.io.tmpdir"), AppServer.APP), new File(Policy.folderRoot));
        // The page lists the overloaded policies, those set as Policy.* when the app was started.
        assertTrue(reloaded.contains("The following policies are overloaded<li>Policy."));
        // After the reload allowSqlStatements is on, so the statement form's heading replaces the
        // disabled one.
        assertEquals("Define statement", message(app.get("service?SqlStatements")));
        // Switched off again for the other tests.
        PageServicesTest.setPolicy(app, "allowSqlStatements", "false");

        // the clerk joins the internal users while logged in
        HttpClient clerk = clerk();
        // Before joining group 3, the clerk's list lacks the Aarhus row.
        assertFalse(PageServicesTest.visit(app, clerk, "main?command=list&SagID=" + SagID).body().contains("Aarhus"));
        sql("INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID,CreatedBy) SELECT UserID,3,1 FROM " + Install.LIVE + ".user WHERE USERNAME='clerk'");
        // The clerk stays logged in, so the reload alone lets the same session read the list.
        assertEquals("Permissions reloaded", message(app.get("service?ReloadPermissions")));
        assertTrue(PageServicesTest.visit(app, clerk, "main?command=list&SagID=" + SagID).body().contains("Aarhus"));
    }

    @Test
    public void passwordParametersWorkWithoutLoginOnlyWithTheRightName() throws Exception {
        HttpClient outsider = PageServicesTest.newBrowser();
        // The password is the whole query string; the report is served to a client with no login.
        PageServicesTest.setPolicy(app, "healthMonitorPassword", "wt-health-7");
        String report = PageServicesTest.visit(app, outsider, "service?wt-health-7").body();
        // The report is XML, not an HTML console page.
        assertTrue(report.startsWith("<?xml version='1.0' encoding='ISO-8859-1'?><serverstatus>"));
        assertTrue(report.contains("<flag name='Database motor'>OK</flag>") && report.contains("<flag name='DB schema LIVE'>" + Install.LIVE + "</flag>"));
        // Any other value is an ordinary console visit without login and is sent to the login
        // page.
        assertTrue(PageServicesTest.visit(app, outsider, "service?wt-health-8").uri().getPath().endsWith("/login"));
        // The monitor page opens the report with the configured password.
        assertTrue(app.get("service?ServerMonitorPage").contains("window.open('?wt-health-7');"));

        // the cache reset, when allowed
        PageServicesTest.setPolicy(app, "cacheResetNowPassword", "wt-reset-7");
        // Fills the cache first so that the rename stays hidden until a reset.
        app.get("main");
        rename("Buyers");
        // With allowRemoteCacheReset still off, the password is not taken and the cache is kept.
        assertTrue(PageServicesTest.visit(app, outsider, "service?wt-reset-7").uri().getPath().endsWith("/login"));
        assertFalse(app.get("main").contains("Buyers"));
        PageServicesTest.setPolicy(app, "allowRemoteCacheReset", "true");
        app.get("main");
        rename("Buyers");
        // Now allowed, the reset answers 200 with an empty body, and the next main shows the new
        // name.
        HttpResponse<String> reset = PageServicesTest.visit(app, outsider, "service?wt-reset-7");
        assertEquals(200, reset.statusCode());
        assertEquals("", reset.body());
        assertTrue(app.get("main").contains("Buyers"));
        // Name and cache are put back for the other tests.
        rename("Customers");
        app.get("service?CacheClear");

        // the OLAP schema, when allowed: served from the cube file, which RebuildCubes writes (OLAP issue)
        PageServicesTest.setPolicy(app, "olapSchemaPassword", "wt-olap-7");
        // The password alone is not enough while allowRemoteOlapSchema is off.
        assertTrue(PageServicesTest.visit(app, outsider, "service?wt-olap-7").uri().getPath().endsWith("/login"));
        PageServicesTest.setPolicy(app, "allowRemoteOlapSchema", "true");
        HttpResponse<String> olap = PageServicesTest.visit(app, outsider, "service?wt-olap-7");
        assertEquals(200, olap.statusCode());
        // Only that the login page is skipped is checked, not the schema's content.
        assertFalse(olap.uri().getPath().endsWith("/login"));
    }

    @Test
    public void systemFieldNameJumpsToTheDesignersFieldPage() throws Exception {
        // The FeltID of the field whose system name is CITY.
        String FeltID = lookup("FeltID", Install.LIVE + ".formfield", "SagID=" + SagID + " AND FeltSystemNavn='CITY'");
        // Sent through app's admin client; the response URI shows where the redirects ended.
        HttpResponse<String> jump = app.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(app.url + "service?SystemFieldName=NB_DATA_CITY&SagID=" + SagID)).build());
        // NB_DATA_CITY leads to the designer's page for the CITY field of this solution.
        assertTrue(jump.uri().toString().endsWith("/FormFieldSingle.do?SagID=" + SagID + "&FeltID=" + FeltID));
    }

    @Test
    public void packageInstallOffersTheStoreAndAPackageId() throws Exception {
        String page = app.get("service?PackageInstall");
        assertEquals("Choose package to install", message(page));
        // Only the form is checked; no package is installed.
        assertTrue(page.contains("<input name='PackageInstall'") && page.contains("name='securitychallenge'"));
    }
}
