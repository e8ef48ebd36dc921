/*
 * Checks that the "Import CSV data" upload (fileimport) creates a solution in the test schema and
 * that main?command=sync deploys it to live, then adds records to it. All tests share one fresh
 * installation and one admin session, set up once in install(). importAndDeploy is the common
 * first step: it uploads with SagID 0, takes the newest SagID as the new solution and syncs it.
 * Each test uses its own solution name, so its tables and records do not clash with those of the
 * other tests.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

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
 * The "Import CSV data" window makes a solution in the test (design) schema, sync deploys it to
 * live and builds its tables there; an import with SagID adds records to that solution.
 */
public class SolutionImportTest {

    /**
     * Shared by every test; logged in once, so requests made through it carry the admin session.
     */
    static AppServer app;

    @BeforeClass
    public static void install() throws Exception {
        // Runs once for the whole class, so solutions made by earlier tests are still present in
        // later ones.
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        // Without this login, requests are refused; importNeedsADataHandlerSession shows an
        // anonymous fileimport request getting 403.
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** Imports the CSV as a new solution and deploys it to live; returns its SagID */
    static int importAndDeploy(AppServer app, String name, String csv) throws Exception {
        // SagID "0" together with SolutionName asks for a new solution, while a real SagID imports
        // into an existing one.
        assertTrue(app.upload("fileimport", Map.of("SagID", "0", "SolutionName", name), name + ".csv", csv).body()
                .contains("Import completed"));
        int SagID;
        try (Connection root = Install.root()) {
            // The new solution is taken to be the one with the highest SagID in test; this holds
            // because the tests run one after another and only the import just made adds a form.
            SagID = DbConnection.dLookupInt("MAX(SagID)", Install.TEST + ".form", "", root);
        }
        // The sync must run before any live table is queried; until then the definition exists
        // only in test.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        return SagID;
    }

    @Test
    public void csvBecomesASolutionThatSyncDeploysToLive() throws Exception {
        assertTrue(app.get("fileimport").contains("type='file'"));
        int SagID = importAndDeploy(app, "Customers", "Name;City;Age;Joined\nAnna;Odense;34;2020-01-05\nBo;Aarhus;51;2019-11-30\n");
        try (Connection root = Install.root()) {
            // the definition lives in test until sync copies it; both schemas hold the records
            assertEquals("customers", DbConnection.dLookup("SagSystemNavn", Install.LIVE + ".form", "SagID=" + SagID, root));
            // One field per CSV column (Name, City, Age, Joined) is expected with StateID 4, hence
            // 4.
            assertEquals(4, DbConnection.dLookupInt("COUNT(*)", Install.LIVE + ".formfield", "SagID=" + SagID + " AND StateID=4", root));
            // The two data lines of the CSV become two rows; the header line is not counted as a
            // record.
            assertEquals(2, DbConnection.dLookupInt("COUNT(*)", Install.LIVE + ".data_customers", "", root));
            // sync built the companion tables from the templates
            assertEquals(0, DbConnection.dLookupInt("COUNT(*)", Install.LIVE + ".data_customers_statuslog", "", root));
        }
        String list = app.get("main?command=list&SagID=" + SagID);
        assertTrue(list.contains("Odense") && list.contains("Aarhus"));

        // A non-zero SagID without SolutionName adds rows to the existing solution rather than
        // creating a new one.
        assertTrue(app.upload("fileimport", Map.of("SagID", "" + SagID), "more.csv", "Name;City;Age;Joined\nCarl;Vejle;40;2021-02-03\n")
                .body().contains("Import completed"));
        assertTrue(app.get("main?command=list&SagID=" + SagID).contains("Vejle"));
    }

    /**
     * Counts a table's rows for one solution; the caller passes the table with its schema prefix.
     */
    static int count(String table, int SagID) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt("COUNT(*)", table, "SagID=" + SagID, root);
        }
    }

    /**
     * Reads StatusID from a live data table, so the where clause should pick out a single record.
     */
    static int statusOf(String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt("StatusID", Install.LIVE + "." + table, where, root);
        }
    }

    @Test
    public void anImportIntoASolutionInsertsTheFileRowsAndLeavesTheRestAsItWas() throws Exception {
        int SagID = importAndDeploy(app, "Budgets", "Title;Amount\nAlpha;10\nBeta;20\n");
        // Alpha's status is recorded before the second import so it can be checked afterwards for
        // change.
        int alpha = statusOf("data_budgets", "TITLE='Alpha'");
        // "many" is not a number for the Amount column, so Delta fails while Gamma goes in: 1
        // inserted, 1 failed.
        assertTrue(app.upload("fileimport", Map.of("SagID", "" + SagID), "more.csv", "Title;Amount\nGamma;30\nDelta;many\n")
                .body().contains("Import completed: 1 records inserted, 1 failed"));
        // the solution's fields and statuses stay as they were, and so do its other records
        for (String schema : new String[] { Install.TEST, Install.LIVE }) {
            // Two fields (Title, Amount) and one status are expected in both schemas, so the
            // import must not redefine the solution.
            assertEquals(2, count(schema + ".formfield", SagID));
            assertEquals(1, count(schema + ".formstatus", SagID));
        }
        assertEquals(alpha, statusOf("data_budgets", "TITLE='Alpha'"));
        String list = app.get("main?command=list&SagID=" + SagID);
        // The row that failed must not show up in the list.
        assertTrue(list.contains("Gamma") && !list.contains("Delta"));
    }

    @Test
    public void aRecordImportedIntoASolutionGetsTheStatusOfTheNewRecordForm() throws Exception {
        int SagID = importAndDeploy(app, "Visits", "Place;Day\nMill;Monday\n");
        assertTrue(app.upload("fileimport", Map.of("SagID", "" + SagID), "more.csv", "Place;Day\nHarbour;Friday\n")
                .body().contains("1 records inserted"));
        // Reads the status preselected on the new-record form; the imported Harbour record must
        // carry that same StatusID.
        Matcher offered = Pattern.compile("name='DATA_StatusID'><option selected='selected' value='(\\d+)'").matcher(app.get("main?command=new&SagID=" + SagID));
        assertTrue(offered.find());
        assertEquals(Integer.parseInt(offered.group(1)), statusOf("data_visits", "PLACE='Harbour'"));
    }

    @Test
    public void anOlderSessionOfTheUserListsASolutionDeployedInANewerOne() throws Exception {
        // A second client built from app and logged in separately, so the same user now has an
        // older and a newer session.
        AppServer newer = new AppServer(app);
        newer.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        int SagID = importAndDeploy(newer, "Suppliers", "Name;Town\nAcme;Kolding\n");
        // The older session has to see the solution deployed by the newer one without logging in
        // again.
        assertTrue(app.get("main?command=list&SagID=" + SagID).contains("Kolding"));
    }

    @Test
    public void aSolutionWithoutReadPermissionIsRefused() throws Exception {
        int SagID = importAndDeploy(app, "Depots", "Name;Town\nNorth;Skagen\n");
        try (Connection root = Install.root()) {
            // Removing the solution's permission rows in live takes away every way to read it.
            DbConnection.executeUpdate("DELETE FROM " + Install.LIVE + ".formpermission WHERE SagID=" + SagID, root);
        }
        // The reload must come after the delete; otherwise the server would keep the permissions
        // it already loaded.
        assertTrue(app.get("service?ReloadPermissions").contains("Permissions reloaded"));
        // no status of it may be read: refused as a solution without access, not an SQL error
        assertTrue(app.get("main?command=list&SagID=" + SagID).contains("You do not have access to this ressource"));
    }

    @Test
    public void syncInATestSessionCopiesLiveWithTheTablesKeys() throws Exception {
        int SagID = importAndDeploy(app, "Shops", "Name;Town\nAlfa;Kolding\n");
        AppServer test = new AppServer(app);
        // The "test" flag gives a session working on the test schema.
        test.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD, "test", "1"));
        assertTrue(test.get("main?command=sync&SagID=" + SagID).contains("Live data copied succesfully"));
        // the copied tables still number new rows: every row of the next import is kept
        assertTrue(test.upload("fileimport", Map.of("SagID", "" + SagID), "more.csv", "Name;Town\nBeta;Vejle\nGamma;Horsens\n")
                .body().contains("Import completed"));
        try (Connection root = Install.root()) {
            // Three rows: Alfa copied from live, plus Beta and Gamma from the import.
            assertEquals(3, DbConnection.dLookupInt("COUNT(*)", Install.TEST + ".data_shops", "", root));
        }
    }

    @Test
    public void aFailedDefinitionSyncIsReportedAndLeavesTheDataStorageAlone() throws Exception {
        // Two solutions: the clashing status is placed in live under Senders while Parcels is the
        // one synced.
        int senders = importAndDeploy(app, "Senders", "Sender\nAcme\n");
        int parcels = importAndDeploy(app, "Parcels", "Code\nP1\n");
        try (Connection root = Install.root()) {
            // live holds a status of its own (the hidden one a recursive delete adds there) under the
            // id the designer's next status gets in test, so copying that status fails
            int next = Math.max(DbConnection.dLookupInt("MAX(StatusID)", Install.TEST + ".formstatus", "", root),
                    DbConnection.dLookupInt("MAX(StatusID)", Install.LIVE + ".formstatus", "", root)) + 1;
            // Example: with test max 12 and live max 14, next is 15; live gets status 15 for
            // Senders and test gets status 15 for Parcels, so copying Parcels' status to live
            // collides.
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".formstatus (StatusID,SagID,Status,IsHidden,IsEndstate,IsGeneral) VALUES (?,?,'DELETED',1,1,1)", next, senders);
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatus (StatusID,SagID,Status,IsActive) VALUES (?,?,'Open',1)", next, parcels);
        }
        String page = app.get("main?command=sync&SagID=" + parcels);
        assertTrue(page.contains("ERROR: Data structure synchronization failed"));
        // The failure has to stop the run before the table step, so no table is synchronized.
        assertFalse(page.contains("Synchronizing table"));
    }

    @Test
    public void importNeedsADataHandlerSession() throws Exception {
        // A new HttpClient sends no session cookie.
        HttpResponse<String> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app.url + "fileimport")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(403, anonymous.statusCode());
    }
}
