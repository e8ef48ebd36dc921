/*
 * Sets up one Tickets solution with four imported rows, then adds statuses, a status flow, a
 * status log, a deleted status and a two-step questionnaire by writing SQL into the design schema
 * and deploying it with sync. Each test then drives the running app over HTTP with the admin
 * session from setup. It reads the outcome back from the live data table and its status log
 * through root connections. Most tests take a different imported row by title, so each starts from
 * revision 1 in the imported status. Any design change made inside a test needs another sync, or a
 * cache clear when live rows are edited directly, before the app sees it.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.builder.RelationBuilder;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Status changes along the designer's status flow (with the status log), delete as the deleted
 * status, and the questionnaire steps that end in a status.
 */
public class StatusFlowTest {

    /**
     * One in-process server whose client keeps the admin login from install() for every test.
     */
    static AppServer app;
    /**
     * Status IDs of this solution, filled in by install() and compared with the StatusID column of
     * records.
     */
    static int SagID, imported, open, closed, deleted;
    /**
     * The live data table of the Tickets solution, queried directly to check what the app saved.
     */
    static final String TABLE = Install.LIVE + ".data_tickets";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // Four rows, one for each test that edits an imported record, so no test changes another's
        // starting status or revision.
        SagID = SolutionImportTest.importAndDeploy(app, "Tickets", "Title;Owner\nPrinter jam;Ann\nNo network;Ben\nBroken chair;Cy\nNew laptop;Dan\n");
        // The designer's statuses and flow: Data import > Open > Closed; Deleted is hidden and
        // reachable from any status; a status log; a questionnaire (Title, then Owner) ending in Open
        try (Connection root = Install.root()) {
            String status = Install.TEST + ".formstatus";
            // This runs before any status is inserted, so the only status of the solution at this
            // point is the one the import made, and the WHERE needs no status name.
            imported = DbConnection.dLookupInt("StatusID", status, "SagID=" + SagID, root);
            // These rows go into the design schema (Install.TEST); live gets them only from the
            // sync at the end of install().
            RecordTest.sql(root, "INSERT INTO " + status + " (SagID,Status,StatusMasterID,IsActive) VALUES (?,'Open',2,1),(?,'Closed',3,1)", SagID, SagID);
            RecordTest.sql(root, "INSERT INTO " + status + " (SagID,Status,StatusMasterID,IsActive,IsHidden,IsEndstate,IsGeneral) VALUES (?,'Deleted',4,1,1,1,1)", SagID);
            open = DbConnection.dLookupInt("StatusID", status, "Status='Open' AND SagID=" + SagID, root);
            closed = DbConnection.dLookupInt("StatusID", status, "Status='Closed' AND SagID=" + SagID, root);
            deleted = DbConnection.dLookupInt("StatusID", status, "Status='Deleted' AND SagID=" + SagID, root);
            // Only two edges, imported to Open and Open to Closed; there is no imported to Closed
            // edge, which statusChangeOutsideTheFlowIsRefused relies on.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatusflow (SagID,FromStatusID,ToStatusID) VALUES (?,?,?),(?,?,?)",
                    SagID, imported, open, SagID, open, closed);
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".form SET DoStatusLog=1, DeletedStatusID=?, Questionaire=1, QuestionairePreample='Welcome to the survey',"
                    + " QuestionaireResponse='Thank you for answering', QuestionaireSetStatusID=? WHERE SagID=?", deleted, open, SagID);
            // TITLE gets question 1 and every other field gets question 2, which makes the two
            // questionnaire steps.
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".formfield SET QuestionOrder=IF(FeltSystemNavn='TITLE',1,2) WHERE SagID=?", SagID);
        }
        // Deploys all the design changes above to live; without it the tests would run against the
        // solution as imported.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static int dataID(String title) throws Exception {
        try (Connection root = Install.root()) {
            // The title is put inside single quotes in the WHERE, so only the fixed row titles of
            // this class are passed.
            return DbConnection.dLookupInt("DataID", TABLE, "TITLE='" + title + "'", root);
        }
    }

    static int lookup(String column, int DataID) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt(column, TABLE, "DataID=" + DataID, root);
        }
    }

    /**
     * Counts rows of the solution's status log table (the data table name plus "_statuslog") that
     * match a raw WHERE clause.
     */
    static int logRows(String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt("COUNT(*)", TABLE + "_statuslog", where, root);
        }
    }

    /**
     * Extra fields come as name/value pairs, so an odd count throws when fields[i + 1] is read. A
     * pair whose name is already in the map replaces its value. The body is whatever page the
     * server answers the send with.
     */
    static String send(int DataID, String... fields) throws Exception {
        Map<String, String> form = new LinkedHashMap<>(Map.of("SagID", "" + SagID, "DataID", "" + DataID, "command", "send"));
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return app.post("main", form).body();
    }

    @Test
    public void statusChangesAlongTheFlowAndIsLogged() throws Exception {
        int DataID = dataID("Printer jam");
        String form = app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID);
        // From the imported status the flow leads only to Open, so Closed is not offered yet.
        assertTrue(form.contains("<option value='" + open + "' class='statusInProgress' >Open</option>"));
        assertFalse(form.contains(">Closed</option>"));
        // Revision 1 is the revision of an untouched imported row. DATA_UPDATE_ACTION 1 answers
        // with the record page rather than the list, so the new status can be read from it.
        String page = send(DataID, "DATA_UPDATE_ACTION", "1", "DATA_StatusID", "" + open, "DATA_Revision", "1");
        assertTrue(page.contains("id='VB_DATA_StatusID'>Open</div>"));
        assertEquals(open, lookup("StatusID", DataID));
        // Exactly one log row, from the imported status to Open, made by user 1 (the admin of this
        // session).
        assertEquals(1, logRows("DataID=" + DataID + " AND PreviousStatusID=" + imported + " AND AssignedStatusID=" + open + " AND AssignedBy=1"));
        // from Open the flow leads on to Closed
        assertTrue(app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID).contains(">Closed</option>"));
    }

    @Test
    public void aStatusActionTheDesignerAddsLaterRunsOnceDeployed() throws Exception {
        // The page for a new record links to it, and the first DataID in the page is that record's
        // ID.
        Matcher m = Pattern.compile("DataID=(\\d+)").matcher(app.get("main?command=new&SagID=" + SagID));
        assertTrue(m.find());
        int DataID = Integer.parseInt(m.group(1));
        // A new record starts at revision 0, and later sends read the current revision back,
        // because each save raises it.
        send(DataID, "DATA_TITLE", "Lost key", "DATA_Revision", "0");
        // a status change loads the status actions there are: none yet
        send(DataID, "DATA_UPDATE_ACTION", "1", "DATA_StatusID", "" + open, "DATA_Revision", "" + lookup("Revision", DataID));
        assertEquals(open, lookup("StatusID", DataID));
        // the designer: entering Closed moves a record on to Deleted; sync deploys it
        try (Connection root = Install.root()) {
            // The action runs when a record enters Closed, and with shiftActive it moves the
            // record on to the deleted status.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatusaction (SagID,StatusID,Title,IsActive,ActionTypeID,shiftActive,shiftStatusID)"
                    + " VALUES (?,?,'Archive',1,2,1,?)", SagID, closed, deleted);
        }
        // The action row is in the design schema, so it only runs after this sync has put it in
        // live.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        send(DataID, "DATA_UPDATE_ACTION", "1", "DATA_StatusID", "" + closed, "DATA_Revision", "" + lookup("Revision", DataID));
        // The record was sent to Closed but ends in Deleted, so the action ran after the status
        // change.
        assertEquals(deleted, lookup("StatusID", DataID));
    }

    @Test
    public void statusChangeOutsideTheFlowIsRefused() throws Exception {
        int DataID = dataID("No network");
        // Closed is not reachable from the imported status. The OWNER change in the same send is
        // refused with it: revision and status stay as imported, and nothing is logged.
        String page = send(DataID, "DATA_UPDATE_ACTION", "1", "DATA_StatusID", "" + closed, "DATA_OWNER", "Bea", "DATA_Revision", "1");
        assertTrue(page.contains("Error updating values"));
        assertEquals(imported, lookup("StatusID", DataID));
        assertEquals(1, lookup("Revision", DataID));
        assertEquals(0, logRows("DataID=" + DataID));
    }

    @Test
    public void deleteSetsTheDeletedStatus() throws Exception {
        int DataID = dataID("Broken chair");
        // the item menu's delete sets the form's status select to the deleted status and sends it
        String form = app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID);
        // The item menu's delete call carries the deleted status ID, which is the DeletedStatusID
        // set on the form in install().
        assertTrue(form.contains("tsFormDeleteRecord('Delete this record ?'," + deleted + ")"));
        assertTrue(form.contains("<option value='" + deleted + "'"));
        // DATA_UPDATE_ACTION 0 answers with the list, which leaves out records in the deleted
        // status but still shows the others.
        String list = send(DataID, "DATA_UPDATE_ACTION", "0", "DATA_StatusID", "" + deleted, "DATA_Revision", "1");
        assertTrue(list.contains("Printer jam"));
        assertFalse(list.contains("Broken chair"));
        assertEquals(deleted, lookup("StatusID", DataID));
        assertEquals(1, logRows("DataID=" + DataID + " AND AssignedStatusID=" + deleted));
    }

    @Test
    public void deleteCascadesThroughRecordsThatAreEachOthersParent() throws Exception {
        // a solution whose records link to a parent record of the same solution, deleted recursively
        int parts = SolutionImportTest.importAndDeploy(app, "Parts", "Part\nWheel\nAxle\n");
        String table = Install.LIVE + ".data_parts";
        app.inApp(() -> {
            // A relation from the Parts solution to itself; the PARTS column set further down
            // holds each row's link.
            RelationBuilder.addRelation(parts, parts, false, false, false);
            return null;
        });
        int gone, wheel, axle;
        try (Connection root = Install.root()) {
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatus (SagID,Status,StatusMasterID,IsActive,IsHidden,IsEndstate,IsGeneral) VALUES (?,'Deleted',4,1,1,1,1)", parts);
            gone = DbConnection.dLookupInt("StatusID", Install.TEST + ".formstatus", "Status='Deleted' AND SagID=" + parts, root);
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".form SET DoDeleteRecursive=1, DoStatusLog=1, DeletedStatusID=? WHERE SagID=?", gone, parts);
        }
        assertTrue(app.get("main?command=sync&SagID=" + parts).contains("Design-Live synchronization completed"));
        try (Connection root = Install.root()) {
            wheel = DbConnection.dLookupInt("DataID", table, "PART='Wheel'", root);
            axle = DbConnection.dLookupInt("DataID", table, "PART='Axle'", root);
            // Wheel's PARTS gets Axle's ID and Axle's gets Wheel's, so the two records are each
            // other's parent, a cycle.
            RecordTest.sql(root, "UPDATE " + table + " SET PARTS=IF(DataID=?,?,?)", wheel, axle, wheel);
        }
        // Policy.allowRecursiveDelete is static and the server runs in this JVM, so the test sets
        // it and restores the old value in finally, even when the post fails.
        boolean recursive = Policy.allowRecursiveDelete;
        Policy.allowRecursiveDelete = true;
        try {
            app.post("main", Map.of("SagID", "" + parts, "DataID", "" + wheel, "command", "send", "DATA_UPDATE_ACTION", "0",
                    "DATA_StatusID", "" + gone, "DATA_Revision", "1"));
        } finally {
            Policy.allowRecursiveDelete = recursive;
        }
        try (Connection root = Install.root()) {
            assertEquals(gone, DbConnection.dLookupInt("StatusID", table, "DataID=" + wheel, root));
            assertEquals(gone, DbConnection.dLookupInt("StatusID", table, "DataID=" + axle, root));
            // the child is deleted and logged once, though the links lead back to it
            assertEquals(1, DbConnection.dLookupInt("COUNT(*)", table + "_statuslog", "DataID=" + axle, root));
        }
    }

    @Test
    public void questionnaireSavesEachStepAndEndsInItsStatus() throws Exception {
        int DataID = dataID("New laptop");
        // Step 0 is the welcome text, and its form points on to step 1.
        String welcome = app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID + "&StepNumber=0");
        assertTrue(welcome.contains("Welcome to the survey"));
        assertTrue(welcome.contains("name='StepNumber' value='1'"));
        // Leaving the welcome step sends no data and no revision, because nothing is saved yet.
        String step1 = send(DataID, "StepNumber", "1", "StepNumberThis", "0");
        assertTrue(step1.contains("name='DATA_TITLE' value='New laptop'"));
        assertFalse(step1.contains("name='DATA_OWNER'"));
        // Saving step 1 writes TITLE and raises the revision from 1 to 2, as the next assertion
        // shows.
        String step2 = send(DataID, "StepNumber", "2", "StepNumberThis", "1", "DATA_TITLE", "Laptop for Dan", "DATA_Revision", "1");
        assertTrue(step2.contains("name='DATA_OWNER' value='Dan'"));
        assertFalse(step2.contains("name='DATA_TITLE'"));
        assertEquals(2, lookup("Revision", DataID));
        // A step number past the last question finishes the questionnaire: it saves OWNER at
        // revision 2 and shows the response text.
        String done = send(DataID, "StepNumber", "999999", "StepNumberThis", "2", "DATA_OWNER", "Dana", "DATA_Revision", "2");
        assertTrue(done.contains("Thank you for answering"));
        try (Connection root = Install.root()) {
            assertEquals("Laptop for Dan", DbConnection.dLookup("TITLE", TABLE, "DataID=" + DataID, root));
            assertEquals("Dana", DbConnection.dLookup("OWNER", TABLE, "DataID=" + DataID, root));
        }
        // Finishing sets the form's QuestionaireSetStatusID, which is Open.
        assertEquals(open, lookup("StatusID", DataID));
    }

    @Test
    public void questionnaireFinishWithAFailedStepRedrawsTheStep() throws Exception {
        Matcher m = Pattern.compile("DataID=(\\d+)").matcher(app.get("main?command=new&SagID=" + SagID));
        assertTrue(m.find());
        int DataID = Integer.parseInt(m.group(1));
        // The status of the new record before the finish, which a failed finish must leave
        // unchanged.
        int status = lookup("StatusID", DataID);
        try (Connection root = Install.root()) {
            // the designer makes the owner required
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".formfield SET ValidateActive=1, ValidateAllowNull=0 WHERE FeltSystemNavn='OWNER' AND SagID=?", SagID);
            app.get("service?CacheClear");
            try {
                // An empty OWNER fails the required-field rule, so the finish must not save or set
                // the status.
                String page = send(DataID, "StepNumber", "999999", "StepNumberThis", "2", "DATA_OWNER", "", "DATA_Revision", "" + lookup("Revision", DataID));
                assertEquals(status, lookup("StatusID", DataID));
                assertTrue(page.contains("name='DATA_OWNER'"));
                assertFalse(page.contains("Thank you for answering"));
            } finally {
                RecordTest.sql(root, "UPDATE " + Install.LIVE + ".formfield SET ValidateActive=0 WHERE FeltSystemNavn='OWNER' AND SagID=?", SagID);
                app.get("service?CacheClear");
            }
        }
    }
}
