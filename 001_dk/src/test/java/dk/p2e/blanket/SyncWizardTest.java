package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote-database wizard of sync (main?command=sync&amp;StepNumber=0): an administrator picks a
 * remotedatabase row, a deployed solution there and a local target, and the solution's definition
 * is copied into this server's design schema, where the redeploy link (sync) takes it to live; a
 * later run backs that copy up and overwrites it.
 * The remote database is the live schema of a second installation on the same MariaDB.
 */
public class SyncWizardTest {

    /** The other installation: another context name, so other schemas */
    static final String SOURCE_APP = AppServer.APP + "Src";
    static final String SOURCE_LIVE = SOURCE_APP.toLowerCase() + "live", SOURCE_TEST = SOURCE_APP.toLowerCase() + "test";

    static AppServer app;
    static int staging, stagingDesign, ownLive, ownCustomers;

    @BeforeClass
    public static void install() throws Exception {
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process source = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dbasedir=" + AppServer.BASEDIR.getAbsolutePath(), "-Dlanlarex.app=" + SOURCE_APP, "-cp", classpath,
                SourceInstall.class.getName()).directory(AppServer.BASEDIR).inheritIO().start();
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // a solution of this server's own, with the system name one of the remote's has too
        ownCustomers = SolutionImportTest.importAndDeploy(app, "Customers", "Name;City\nAnna;Odense\n");
        if (!source.waitFor(10, TimeUnit.MINUTES) || source.exitValue() != 0) {
            throw new IllegalStateException("the source installation failed");
        }
        // the rows the designer writes for remote databases; "jdbc" names one of this server's pools
        staging = remoteDatabase("Staging server", "127.0.0.1:3306", SOURCE_LIVE);
        stagingDesign = remoteDatabase("Staging design", "127.0.0.1:3306", SOURCE_TEST);
        ownLive = remoteDatabase("This server", "jdbc", "LanlaRexLive");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** The other installation, made as a user makes it: install mode, then solutions from CSV files deployed to live */
    public static class SourceInstall {
        public static void main(String[] args) {
            try {
                Install.fresh();
                try (AppServer src = new AppServer(AppServer.CONTEXT_FILE, Map.of()); Connection root = Install.root()) {
                    src.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
                    // this context keeps its files in a folder tree of its own
                    assertTrue(src.get("service?ListFolderContents").contains("/" + AppServer.APP + "/ServletUpload/Import</h3>"));
                    int SagID = SolutionImportTest.importAndDeploy(src, "Orders", "Product;Quantity;Shipped\nChair;4;2021-03-01\n");
                    SolutionImportTest.importAndDeploy(src, "Customers", "Name;Phone\nBo;12345678\n");
                    // the designer adds a status and a flow to Orders, then deploys it again
                    DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formstatus (SagID,Status) VALUES (" + SagID + ",'Shipped')", root);
                    DbConnection.executeUpdate("INSERT INTO " + Install.TEST + ".formstatusflow (SagID,FromStatusID,ToStatusID) SELECT " + SagID
                            + ",MIN(StatusID),MAX(StatusID) FROM " + Install.TEST + ".formstatus WHERE SagID=" + SagID, root);
                    assertTrue(src.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
                }
                System.exit(0);
            } catch (Throwable t) {
                t.printStackTrace();
                System.exit(1);
            }
        }
    }

    static int remoteDatabase(String title, String host, String database) throws Exception {
        try (Connection root = Install.root()) {
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".remotedatabase (DatabaseTitle,RemoteDatabaseDriverID,DbHostname,DbDatabase,DbUsername,DbPassword)"
                    + " VALUES ('" + title + "',1,'" + host + "','" + database + "','root','')", root);
            return DbConnection.dLookupInt("MAX(RemoteDatabaseID)", Install.LIVE + ".remotedatabase", "", root);
        }
    }

    static String live(String field, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(field, Install.LIVE + "." + table, where, root);
        }
    }

    static String design(String field, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(field, Install.TEST + "." + table, where, root);
        }
    }

    static int sourceSagID(String name) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt("SagID", SOURCE_LIVE + ".form", "SagSystemNavn='" + name + "'", root);
        }
    }

    /** Submits the wizard's form as a browser does: its hidden fields, the selected options, then the user's choices */
    static String submit(String page, Map<String, String> choices) throws Exception {
        Matcher form = Pattern.compile("<form method='get' >((?:(?!</form>).)*name='StepNumber'(?:(?!</form>).)*)</form>", Pattern.DOTALL).matcher(page);
        assertTrue(page, form.find());
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher select = Pattern.compile("<select[^>]* name='([^']*)'>(.*?)</select>", Pattern.DOTALL).matcher(form.group(1));
        while (select.find()) {
            Matcher selected = Pattern.compile("<option selected='selected' value='([^']*)'").matcher(select.group(2));
            Matcher first = Pattern.compile("<option value='([^']*)'").matcher(select.group(2));
            fields.put(select.group(1), selected.find() ? selected.group(1) : first.find() ? first.group(1) : "");
        }
        Matcher hidden = Pattern.compile("<input type='hidden' id='[^']*' name='([^']*)' value='([^']*)'").matcher(form.group(1));
        while (hidden.find()) {
            fields.put(hidden.group(1), hidden.group(2));
        }
        fields.putAll(choices);
        StringBuilder query = new StringBuilder("main?");
        fields.forEach((k, v) -> query.append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&'));
        return app.get(query.toString());
    }

    /** Steps 1 and 2: the remote database and the solution there */
    static String chooseSource(int remote, int sourceSagID) throws Exception {
        String page = submit(app.get("main?command=sync&StepNumber=0"), Map.of("RemoteConnectionID", "" + remote));
        assertTrue(page.contains("Step 2: Define remote solution to READ from"));
        return submit(page, Map.of("sourceSagID", "" + sourceSagID));
    }

    @Test
    public void copiesARemoteSolutionAndLaterOverwritesTheCopy() throws Exception {
        String page = app.get("main?command=sync&StepNumber=0");
        assertTrue(page.contains("Step 1: Define remote database source") && page.contains(">Staging server"));
        int source = sourceSagID("orders");
        page = chooseSource(staging, source);
        assertTrue(page.contains("Step 3: Define local solution to WRITE to") && page.contains("<td>Orders (orders)</td>"));
        assertTrue(page.contains("<option selected='selected' value='0'>*** NEW ***"));
        page = submit(page, Map.of());
        assertTrue(page, page.contains("Succes: Synchronization complete") && !page.contains("Error with"));
        Matcher created = Pattern.compile("Created new solution with SagID = (\\d+)").matcher(page);
        assertTrue(created.find());
        String SagID = created.group(1);
        assertTrue(page.contains("<a href='main?command=sync&SagID=" + SagID + "'>Click to redeploy now</a>"));
        // the copy lands in the design schema, where the designer's work is; live has it after the redeploy
        assertEquals("Orders", design("SagNavn", "form", "SagID=" + SagID));
        assertNull(live("SagNavn", "form", "SagID=" + SagID));
        Matcher redeploy = Pattern.compile("href='(main\\?command=sync&SagID=\\d+)'").matcher(page);
        assertTrue(redeploy.find());
        String built = app.get(redeploy.group(1));
        assertTrue(built, built.contains("Design-Live synchronization completed") && built.contains("Synchronizing table data_orders")
                && built.contains("Created field Product"));

        // the definition arrived with its references turned into this server's IDs
        assertEquals("Orders", live("SagNavn", "form", "SagID=" + SagID));
        assertEquals(live("UUID", "form", "SagID=" + SagID), sourceUUID(source));
        assertEquals("Product,Quantity,Shipped", live("GROUP_CONCAT(FeltNavn ORDER BY FeltID)", "formfield", "SagID=" + SagID));
        assertEquals("Data import>Shipped", live("CONCAT(f.Status,'>',t.Status)", "formstatusflow JOIN " + Install.LIVE + ".formstatus f ON f.StatusID=FromStatusID JOIN "
                + Install.LIVE + ".formstatus t ON t.StatusID=ToStatusID", "formstatusflow.SagID=" + SagID));
        assertEquals("Administrators", live("Groupname", "formpermission JOIN " + Install.LIVE + ".usergroup USING (GroupID)", "SagID=" + SagID));
        // the shared rows the copy wrote through the design schema's views of live tables are in live
        assertEquals("Undefined", live("s.Section", "section s JOIN " + SOURCE_LIVE + ".section USING (UUID)", ""));
        assertEquals("Administrators", live("g.Groupname", "usergroup g JOIN " + SOURCE_LIVE + ".usergroup USING (UUID)", ""));
        assertEquals("Staging server", live("RemoteDatabaseName", "remotedatabasesynclog", "SagID=" + SagID + " AND RemoteSagID=" + source));

        // the solution changes in the remote's live schema (a deploy there would give its rows new
        // UUIDs, since the design schema keeps none); the second run finds the copy and overwrites it
        // the compare report goes by the rows' Timestamp (whole seconds): the change must be newer than the copy
        Thread.sleep(1100);
        try (Connection root = Install.root()) {
            DbConnection.executeUpdate("UPDATE " + SOURCE_LIVE + ".formfield SET FeltNavn='Item' WHERE SagID=" + source + " AND FeltSystemNavn='PRODUCT'", root);
        }
        page = submit(submit(page, Map.of()), Map.of());
        assertTrue(page.contains("<option selected='selected' value='" + SagID + "'>Orders"));
        page = submit(page, Map.of());
        assertTrue(page, page.contains("Step 4: Check source/target comparison") && page.contains("formfield.orders.PRODUCT"));
        page = submit(page, Map.of());
        assertTrue(page, page.contains("Existing solution backed up") && page.contains("Updated 3 records") && !page.contains("Error with"));
        assertEquals("Item,Quantity,Shipped", design("GROUP_CONCAT(FeltNavn ORDER BY FeltID)", "formfield", "SagID=" + SagID));
        // the backup holds the copy as it was before
        assertTrue(live("XmlContent", "persistence", "OldReferenceID=" + SagID).contains("<FeltNavn>Product</FeltNavn>"));
        assertEquals("1", design("COUNT(*)", "form", "SagSystemNavn LIKE 'orders%'"));
    }

    @Test
    public void onlyDeployedSolutionsAreOffered() throws Exception {
        // the remote's design schema holds the same solutions, not deployed there (StateID 1)
        String design = submit(app.get("main?command=sync&StepNumber=0"), Map.of("RemoteConnectionID", "" + stagingDesign));
        assertTrue(design, design.contains("<td>Staging design</td>") && design.contains("<th>Source</th><td></td>"));
        String deployed = submit(app.get("main?command=sync&StepNumber=0"), Map.of("RemoteConnectionID", "" + staging));
        assertTrue(deployed.contains(">Orders </option>") && deployed.contains(">Customers </option>"));
    }

    @Test
    public void aJdbcHostNamesAPoolOfThisServer() throws Exception {
        String page = submit(app.get("main?command=sync&StepNumber=0"), Map.of("RemoteConnectionID", "" + ownLive));
        assertTrue(page.contains("<td>This server</td>") && page.contains(">Customers </option>"));
        assertFalse(page.contains("Error connecting"));
    }

    @Test
    public void aNewCopyDoesNotTakeTheNameOfALocalSolution() throws Exception {
        String ownFields = design("GROUP_CONCAT(FeltNavn)", "formfield", "SagID=" + ownCustomers);
        // only earlier copies of the remote solution (the same UUID) are offered as targets
        String page = chooseSource(staging, sourceSagID("customers"));
        assertTrue(page.contains("<option selected='selected' value='0'>*** NEW ***") && !page.contains(">Customers </option>"));
        page = submit(page, Map.of());
        Matcher created = Pattern.compile("Created new solution with SagID = (\\d+)").matcher(page);
        assertTrue(page, created.find());
        assertNotEquals("customers", design("SagSystemNavn", "form", "SagID=" + created.group(1)));
        assertEquals("Name,Phone", design("GROUP_CONCAT(FeltNavn ORDER BY FeltID)", "formfield", "SagID=" + created.group(1)));
        assertEquals(ownFields, design("GROUP_CONCAT(FeltNavn)", "formfield", "SagID=" + ownCustomers));
        assertEquals("customers", design("SagSystemNavn", "form", "SagID=" + ownCustomers));
    }

    @Test
    public void aTableTheTargetRefusesLeavesNoHalfCopy() throws Exception {
        String page = SolutionPackageTest.refusing(Install.TEST + ".formstatus", () -> submit(chooseSource(staging, sourceSagID("customers")), Map.of()));
        try (Connection root = Install.root()) {
            Matcher created = Pattern.compile("Created new solution with SagID = (\\d+)").matcher(page);
            assertTrue(page, created.find() && page.contains("Synchronization failed: refused"));
            assertEquals("0", design("COUNT(*)", "formfield", "SagID=" + created.group(1)));
            // the empty solution row the run made first, so later copies are made anew
            DbConnection.executeUpdate("DELETE FROM " + Install.TEST + ".form WHERE SagID=" + created.group(1), root);
        }
    }

    static String sourceUUID(int sourceSagID) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup("UUID", SOURCE_LIVE + ".form", "SagID=" + sourceSagID, root);
        }
    }
}
