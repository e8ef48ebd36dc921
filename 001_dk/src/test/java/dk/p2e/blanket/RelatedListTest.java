/*
 * Installs a fresh database, logs in as the admin and deploys one two-record solution with related
 * lists turned on and four fields, one per kind of companion table. Setup then fills those tables
 * with rows directly in SQL. The tests read each kind's list page through the server and check
 * which rows appear. The deploy helper, which makes a solution from CSV text, is shared with other
 * test classes. Rows that a test adds stay for the tests after it. No other assertion depends on
 * their absence.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The related lists of a solution's records (files, contacts, tasks, mails): sync builds their
 * companion tables from the templates for the fields of those types that the designer adds; the
 * rows stand in for what the upload, the inline tables and the mail import write.
 */
public class RelatedListTest {

    /**
     * The server and admin session shared by all tests.
     */
    static AppServer app;
    /**
     * The solution's SagID, set once in install.
     */
    static int SagID;
    /**
     * The live data table of the solution. Its companion tables add _file, _contact, _task and
     * _mail to this name.
     */
    static String data;

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // DoSubtableLists turns the related lists on. Each of the four inserted fields gets a
        // companion table of its own at sync.
        SagID = deploy(app, "Projects", "Title;Budget\nAlpha;10\nBeta;20\n",
                "UPDATE %s.form SET DoSubtableLists=1 WHERE SagID=%d",
                "INSERT INTO %s.formfield (SagID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder) VALUES (%d,50,'Documents','DOCUMENTS',10),"
                        + "(%2$d,130,'People','PEOPLE',11),(%2$d,110,'Todo','TODO',12),(%2$d,160,'Letters','LETTERS',13)");
        data = Install.LIVE + ".data_projects";
        try (Connection root = Install.root()) {
            // A subquery prefix: appending a quoted system name gives that field's FeltID, so each
            // row points to its list field.
            String fields = "SELECT FeltID FROM " + Install.LIVE + ".formfield WHERE FeltSystemNavn=";
            // Three files: an endorsed file on the first record, and on the second one file that
            // is not endorsed and one that is endorsed but deleted. Only the first may be listed.
            DbConnection.executeUpdate("INSERT INTO " + data + "_file (SagID,DataID,FeltID,UserID,FileDate,FileName,FileSize,IsEndorsed,IsDeleted) VALUES"
                    + " (" + SagID + ",1,(" + fields + "'DOCUMENTS'),1,NOW(),'plan.pdf',2048,1,0),"
                    + " (" + SagID + ",2,(" + fields + "'DOCUMENTS'),1,NOW(),'draft.doc',100,0,0),"
                    + " (" + SagID + ",2,(" + fields + "'DOCUMENTS'),1,NOW(),'old.txt',10,1,1)", root);
            // One contact per record, so the filter test can tell them apart.
            DbConnection.executeUpdate("INSERT INTO " + data + "_contact (DataID,FeltID,ContactName,ContactEmail) VALUES"
                    + " (1,(" + fields + "'PEOPLE'),'Anna Berg','anna@example.com'), (2,(" + fields + "'PEOPLE'),'Bo Dahl','bo@example.com')", root);
            // A task with status 1 and a due date on the first record, and one with status 3 on
            // the second. Only the first is expected in the task list.
            DbConnection.executeUpdate("INSERT INTO " + data + "_task (DataID,FeltID,TaskStatus,TaskTitle,TaskSolveAt) VALUES"
                    + " (1,(" + fields + "'TODO'),1,'Order paper','2027-01-15'), (2,(" + fields + "'TODO'),3,'Done already',NULL)", root);
            DbConnection.executeUpdate("INSERT INTO " + data + "_mail (DataID,FeltID,MailFrom,MailToCC,MailSubj,MailDate) VALUES"
                    + " (2,(" + fields + "'LETTERS'),'carl@example.com','projects@example.com','Budget question',NOW())", root);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** Imports the CSV as a new solution, runs the designer's SQL (%s = test schema, %d = SagID) and syncs it to live */
    static int deploy(AppServer app, String name, String csv, String... designSql) throws Exception {
        // SagID 0 asks the import for a new solution, and the upload must report completion.
        assertTrue(app.upload("fileimport", Map.of("SagID", "0", "SolutionName", name), name + ".csv", csv).body().contains("Import completed"));
        int SagID;
        try (Connection root = Install.root()) {
            // The new solution is taken to be the highest SagID in the test schema, which relies
            // on this import having made the newest form row.
            SagID = DbConnection.dLookupInt("MAX(SagID)", Install.TEST + ".form", "", root);
            // Each statement is formatted with the schema first and the SagID second. Templates
            // can reuse them by position as %1$s and %2$d.
            for (String sql : designSql) {
                DbConnection.executeUpdate(String.format(sql, Install.TEST, SagID), root);
            }
        }
        // Sync copies the design to live, and this builds the data table and its companion tables.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        return SagID;
    }

    @Test
    public void syncBuildsTheCompanionTablesAndTheListMenuLinksToThem() throws Exception {
        try (Connection root = Install.root()) {
            // Each companion table must exist exactly once in the live schema.
            for (String table : new String[] { "_file", "_contact", "_task", "_mail" }) {
                assertEquals(table, 1, DbConnection.dLookupInt("COUNT(*)", "information_schema.TABLES",
                        "TABLE_SCHEMA='" + Install.LIVE + "' AND TABLE_NAME='data_projects" + table + "'", root));
            }
        }
        String list = app.get("main?command=list&SagID=" + SagID);
        // The list page links every related list by its command; contacts use 'name'.
        for (String command : new String[] { "file", "name", "task", "mail" }) {
            assertTrue(command, list.contains("SagID=" + SagID + "&command=" + command));
        }
    }

    @Test
    public void fileListShowsTheEndorsedFilesThatAreNotDeleted() throws Exception {
        String page = app.get("main?command=file&SagID=" + SagID);
        // The file is shown together with the title of the record it belongs to.
        assertTrue(page.contains("plan.pdf") && page.contains("Alpha"));
        assertFalse(page.contains("draft.doc"));
        assertFalse(page.contains("old.txt"));
    }

    @Test
    public void fileListLinksAFileWithAnAtSignInItsName() throws Exception {
        try (Connection root = Install.root()) {
            DbConnection.executeUpdate("INSERT INTO " + data + "_file (SagID,DataID,FeltID,UserID,FileDate,FileName,FileSize,IsEndorsed,IsDeleted) SELECT "
                    + SagID + ",1,FeltID,1,NOW(),'minutes@board.pdf',10,1,0 FROM " + Install.LIVE + ".formfield WHERE FeltSystemNavn='DOCUMENTS'", root);
        }
        assertTrue(app.get("main?command=file&SagID=" + SagID).contains("minutes@board.pdf"));
    }

    @Test
    public void taskLineInfoKeepsAQuoteInTheCreatorsName() throws Exception {
        try (Connection root = Install.root()) {
            // The apostrophe is doubled to escape it in SQL.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".user (USERNAME,Name) VALUES ('obrien','Ann O''Brien')", root);
            DbConnection.executeUpdate("INSERT INTO " + data + "_task (DataID,FeltID,TaskStatus,TaskTitle,CreatedBy,CreatedAt,ModifiedBy,ModifiedAt) SELECT 1,FeltID,1,'Call roofer',"
                    + "(SELECT UserID FROM " + Install.LIVE + ".user WHERE USERNAME='obrien'),NOW(),1,NOW() FROM " + Install.LIVE + ".formfield WHERE FeltSystemNavn='TODO'", root);
        }
        // The creator's name must appear with its apostrophe as the HTML entity &#39;.
        assertTrue(app.get("main?command=show&SagID=" + SagID + "&DataID=1").contains("Ann O&#39;Brien"));
    }

    @Test
    public void contactListShowsTheContactsOfTheRecords() throws Exception {
        String page = app.get("main?command=name&SagID=" + SagID);
        assertTrue(page.contains("Anna Berg") && page.contains("anna@example.com"));
        assertTrue(page.contains("Bo Dahl") && page.contains("Beta"));
    }

    @Test
    public void taskListShowsOnlyOpenTasks() throws Exception {
        String page = app.get("main?command=task&SagID=" + SagID);
        assertTrue(page.contains("Order paper"));
        assertFalse(page.contains("Done already"));
    }

    @Test
    public void mailListShowsTheMailsOfTheRecords() throws Exception {
        String page = app.get("main?command=mail&SagID=" + SagID);
        assertTrue(page.contains("Budget question") && page.contains("carl@example.com") && page.contains("Beta"));
    }

    @Test
    public void relatedListsFollowTheFilterOfTheLastList() throws Exception {
        // Filtering the list to Beta is remembered by the session, so the contacts list then shows
        // only the second record's contact.
        assertFalse(app.get("main?command=list&SagID=" + SagID + "&QUERY_FIELD_1=TITLE&QUERY_OPERATOR_1=1&QUERY_VALUE_1=Beta").contains("Alpha"));
        String page = app.get("main?command=name&SagID=" + SagID);
        assertTrue(page.contains("Bo Dahl"));
        assertFalse(page.contains("Anna Berg"));
        // a new list query lifts the filter again
        app.get("main?command=list&SagID=" + SagID + "&QUERY_NEW=1");
        // Both records are listed again for the tests that follow, whatever their order.
        assertTrue(app.get("main?command=name&SagID=" + SagID).contains("Anna Berg"));
    }
}
