/*
 * Drives the builder classes, the batch importer and QuickInstaller against one freshly installed
 * server, then checks their effects both in the database and in pages fetched over HTTP. All tests
 * share the AppServer and installation set up once in install(), and they run in name order (a_,
 * b_, c_, z_); z_ runs last and leaves the user with UserID 1 inactive. Server-side classes are
 * called inside app.inApp so they run in the application's context. The helpers id and field
 * resolve, through a root connection, the IDs each step needs from the design (TEST) or live
 * (LIVE) schema.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.p2e.blanket.builder.AlterFieldLookup;
import dk.p2e.blanket.builder.CreateLookupValueHandler;
import dk.p2e.blanket.builder.CreateStatusHandler;
import dk.p2e.blanket.builder.CreateTemplateHandler;
import dk.p2e.blanket.builder.DeleteHandler;
import dk.p2e.blanket.builder.RelationBuilder;
import dk.p2e.blanket.builder.UpdateStatusHandler;
import dk.p2e.blanket.batch.BatchJob;
import dk.p2e.blanket.builder.persist.Persist;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.quick.QuickInstaller;
import dk.p2e.util.DbClose;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The parts of the programs outside this tree that call the builder library: the designer's
 * example (statuses with a flow, a lookup field, a relation to a second solution, a template and
 * a removed field, through the builder classes, then sync and the records in the browser), the
 * batch import of records (BatchJob), and the starter of QuickInstaller.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesignerProgramTest {

    /**
     * One server for the whole class; the session from the login in install() is used by every
     * later get and post.
     */
    static AppServer app;

    @BeforeClass
    public static void install() throws Exception {
        // Starts from a fresh installation, so names such as stock1 in c_ depend only on the
        // solutions these tests create.
        Install.fresh();
        // Overrides one policy value for this server: the system mail address used when the server
        // sends mail.
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.smtpSystemEmail", "wt15-system@example.com"));
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * Opens a new root connection for each lookup and returns the integer in column of the
     * matching row; the tests also pass aggregates such as COUNT(*) as the column.
     */
    static int id(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt(column, table, where, root);
        }
    }

    /**
     * Looks the field up in the design schema by its system name, which is the upper-case column
     * name such as NOTES or PRIORITY.
     */
    static int field(int SagID, String name) throws Exception {
        return id("FeltID", Install.TEST + ".formfield", "SagID=" + SagID + " AND FeltSystemNavn='" + name + "'");
    }

    @Test
    public void a_designerShapesAnImportedSolutionThatSyncDeploys() throws Exception {
        // Projects becomes the parent solution at 148, Tasks the child; both start with records
        // from their CSV text.
        int projects = SolutionImportTest.importAndDeploy(app, "Projects", "Project;Budget\nBridge;100\nTunnel;250\n");
        int tasks = SolutionImportTest.importAndDeploy(app, "Tasks", "Task;Priority;Notes\nDraw;High;x\nBuild;Low;y\nTest;High;z\n");
        // Read before Open and Done are created, so the lookup cannot return one of them; this is
        // the status the imported records carry.
        int imported = id("StatusID", Install.TEST + ".formstatus", "SagID=" + tasks);
        // the designer program's part, through the builder classes
        app.inApp(() -> {
            // The status and template handlers take the connection as an argument, so it is opened
            // here and closed before the handlers that take only IDs.
            Connection design = DbConnection.getConnectionDesign();
            CreateStatusHandler.createNewStatusFromList(design, tasks, "Open\nDone", false, true);
            // The template refers to fields by system name with the _value suffix; the
            // struck-through date becomes a field of its own, which the edit page later shows as
            // DATA_FIELD1 and which takes a date.
            CreateTemplateHandler.createFromDesigner(design, "<h2>Task {TASK_value}</h2><p>Priority {PRIORITY_value}</p><p>Project {PROJECTS_value}</p>"
                    + "<p>Status {StatusID_value}</p><p>Due <strike>2025-01-31</strike></p>", tasks);
            DbClose.close(design);
            // The FeltID is looked up before removal; after sync the live schema has no NOTES
            // field (checked at 164).
            DeleteHandler.removeField(tasks, field(tasks, "NOTES"));
            // Projects is made the parent of Tasks: the task's edit form gets DATA_PROJECTS and
            // the project's page later links to its task.
            RelationBuilder.addRelation(projects, tasks, true, true, false);
            // PRIORITY's existing text values, such as High, become lookup values, so the list
            // still shows High for Draw.
            AlterFieldLookup.changeTextToLookup(tasks, field(tasks, "PRIORITY"));
            // A new design connection, since the first was closed at 146.
            design = DbConnection.getConnectionDesign();
            // Adds Medium to PRIORITY's lookup list; the edit form later offers it by its
            // LookupID.
            CreateLookupValueHandler.createNewStatusFromList(design, tasks, field(tasks, "PRIORITY"), "Medium");
            DbClose.close(design);
            return null;
        });
        int open = id("StatusID", Install.TEST + ".formstatus", "SagID=" + tasks + " AND Status='Open'");
        // Sync copies the design to the live schema; the message shows the relation's Projects
        // field was added there.
        assertTrue(app.get("main?command=sync&SagID=" + tasks).contains("Updated field Projects"));
        app.inApp(() -> {
            // Moves the tasks from the imported status to Open, the first status of the new flow.
            UpdateStatusHandler.changeStatus(tasks, imported, open);
            return null;
        });
        String list = app.get("main?command=list&SagID=" + tasks);
        // the lookup shows its values, the records moved to the flow's first status, the removed field is gone
        assertTrue(list.replaceAll("\\s+", " ").contains("<td>Draw&nbsp;</td> <td>High&nbsp;</td> <td>Open&nbsp;</td>"));
        assertEquals(0, id("COUNT(*)", Install.LIVE + ".formfield", "SagID=" + tasks + " AND FeltSystemNavn='NOTES'"));
        // the records through the browser: the template's form, the lookup, the parent link and the flow
        int draw = id("DataID", Install.LIVE + ".data_tasks", "TASK='Draw'");
        int bridge = id("DataID", Install.LIVE + ".data_projects", "PROJECT='Bridge'");
        int medium = id("LookupID", Install.LIVE + ".formfieldlookup", "SagID=" + tasks + " AND Value='Medium'");
        int done = id("StatusID", Install.LIVE + ".formstatus", "SagID=" + tasks + " AND Status='Done'");
        String edit = app.get("main?command=edit&SagID=" + tasks + "&DataID=" + draw);
        // The template's {TASK_value} is replaced by the field's input, and the struck date field
        // appears as DATA_FIELD1.
        assertTrue(edit.contains("<h2>Task <div class='FieldValue' id='VB_DATA_TASK'><input") && edit.contains("name='DATA_FIELD1'"));
        // Medium is offered by its LookupID, Done is offered as a status the flow allows, and the
        // parent field DATA_PROJECTS is present.
        assertTrue(edit.contains("<option value='" + medium + "'>Medium</option>") && edit.contains(">Done</option>") && edit.contains("id='DATA_PROJECTS'"));
        // Saves the record as the edit form would, with DATA_ plus the system name for each field:
        // the lookup, parent and status by their IDs and FIELD1 in ISO form, which the shown page
        // prints as 28/2/2025.
        String show = app.post("main", Map.of("SagID", "" + tasks, "DataID", "" + draw, "command", "send", "DATA_UPDATE_ACTION", "1",
                "DATA_PRIORITY", "" + medium, "DATA_PROJECTS", "" + bridge, "DATA_StatusID", "" + done, "DATA_FIELD1", "2025-02-28",
                "DATA_Revision", "1")).body();
        assertTrue(show.contains("Medium") && show.contains("Done") && show.contains("Bridge") && show.contains("28/2/2025"));
        // The new status is stored in the live record, not only shown.
        assertEquals(done, id("StatusID", Install.LIVE + ".data_tasks", "DataID=" + draw));
        String project = app.get("main?command=show&SagID=" + projects + "&DataID=" + bridge);
        // the parent lists its child (the link to the task; which columns a child list shows is the designer's choice)
        assertTrue(project.contains("?SagID=" + tasks + "&DataID=" + draw + "&command=show"));
    }

    /** Runs a batch job on the CSV file as its starter does: parse, execute, write the response file */
    static BatchJob batch(int SagID, File csv, boolean insert, boolean update) throws Exception {
        return app.inApp(() -> {
            Connection conn = DbConnection.getConnectionLive();
            try {
                // The job runs as the system user on the live connection, which the finally block
                // closes even when parsing or executing fails.
                BatchJob job = new BatchJob(SagID, SecurityFactory.getSystemUser(), conn);
                job.doInsert = insert;
                job.doUpdate = update;
                // The steps run in the starter's order: parse, then execute on the connection,
                // then write the response file.
                job.parseFile(csv.getPath());
                job.executeChanges(conn);
                job.writeReponseFile();
                return job;
            } finally {
                DbClose.close(conn);
            }
        });
    }

    @Test
    public void b_batchJobInsertsAndUpdatesRecordsFromCsvFiles() throws Exception {
        // Members starts with one record, Anna, so the inserts below are the only Bo and Carl
        // rows.
        int SagID = SolutionImportTest.importAndDeploy(app, "Members", "Name;City\nAnna;Odense\n");
        File folder = new File(AppServer.CATALINA_BASE, "batch");
        // mkdirs has no effect when the folder already exists from an earlier run.
        folder.mkdirs();
        File insert = new File(folder, "insert.csv"), update = new File(folder, "update.csv");
        // The header uses the system names; of the three data lines the last has both values
        // empty, and the job counts 2 successes, so only Bo and Carl are stored.
        Files.writeString(insert.toPath(), "NAME;CITY\nBo;Aarhus\nCarl;Vejle\n;\n");
        BatchJob job = batch(SagID, insert, true, false);
        assertEquals(2, job.getFieldsMatched());
        assertEquals(2, job.getCountSucces());
        int bo = id("DataID", Install.LIVE + ".data_members", "NAME='Bo' AND CITY='Aarhus'");
        assertTrue(bo > 0);
        // the response file reports each line with its new DataID
        assertTrue(Files.readString(new File(job.getResultFile()).toPath()).contains(";\"" + bo + "\";\"Bo\";\"Aarhus\""));

        // an update names the records by DataID
        Files.writeString(update.toPath(), "DataID,CITY\n" + bo + ",Skive\n");
        // The update file is comma-separated, unlike the insert file, and still parses; its one
        // line gives one success.
        assertEquals(1, batch(SagID, update, false, true).getCountSucces());
        // The same DataID now has CITY Skive, so the update changed Bo's row instead of adding
        // one.
        assertEquals(bo, id("DataID", Install.LIVE + ".data_members", "NAME='Bo' AND CITY='Skive'"));
    }

    @Test
    public void c_removingASolutionLeavesTheTablesOfTheOneWhoseNameItPrefixes() throws Exception {
        int stock = SolutionImportTest.importAndDeploy(app, "Stock", "Item;Count\nBolt;10\n");
        // the second solution of that name is named stock1
        int stock1 = SolutionImportTest.importAndDeploy(app, "Stock", "Item;Count\nNut;20\nWasher;30\n");
        // The second import with the same name gets the system name stock1, which is also the
        // prefix of its data table.
        assertEquals(stock1, id("SagID", Install.LIVE + ".form", "SagSystemNavn='stock1'"));
        app.inApp(() -> {
            DeleteHandler.removeSolution(stock);
            return null;
        });
        assertEquals(0, id("COUNT(*)", Install.LIVE + ".form", "SagID=" + stock));
        // The tables of stock1 keep their two rows in both schemas, even though their name starts
        // with the removed solution's name.
        assertEquals(2, id("COUNT(*)", Install.LIVE + ".data_stock1", ""));
        assertEquals(2, id("COUNT(*)", Install.TEST + ".data_stock1", ""));
    }

    /** The text of the newest mail in the GreenMail mailbox of the address (POP3), or null */
    static String lastMail(String address) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        store.connect("127.0.0.1", 110, address, "any");
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            Message[] messages = inbox.getMessages();
            // The last message is taken as the newest; an empty mailbox gives null, which the
            // caller's polling loop treats as not yet arrived.
            String text = messages.length == 0 ? null : messages[messages.length - 1].getContent().toString();
            // Closing with false leaves the messages in the mailbox.
            inbox.close(false);
            return text;
        } finally {
            store.close();
        }
    }

    /** QuickInstaller's starter (the designer program's part): the boot values come from the host's metadata stand-in */
    @Test
    public void z_quickInstallerCreatesTheAdminAndInstallsTheBootPackage() throws Exception {
        int SagID = SolutionImportTest.importAndDeploy(app, "Leads", "Lead;Phone\nAcme;555\n");
        app.inApp(() -> {
            // The backup stores the solution's XML in the persistence table with OldReferenceID
            // set to SagID, which is read back at 263.
            Persist.backupSolution(SagID);
            return null;
        });
        // System.nanoTime makes the package UUID and the mail address unique to this run.
        String xml, uuid = "wt15-quick-" + System.nanoTime(), email = uuid + "@example.com";
        try (Connection root = Install.root()) {
            xml = DbConnection.dLookup("XmlContent", Install.LIVE + ".persistence", "OldReferenceID=" + SagID, root);
        }
        HttpClient http = HttpClient.newHttpClient();
        // The package is stored in the repository under the UUID that the boot values name as
        // solutionUUID.
        http.send(HttpRequest.newBuilder(URI.create(SolutionPackageTest.REPOSITORY + "packages/" + uuid)).PUT(BodyPublishers.ofString(xml)).build(),
                BodyHandlers.ofString());
        // the host hands the instance its boot password and package; the starter gives the admin
        http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:19151/latest/user-data/"))
                .PUT(BodyPublishers.ofString("bootPassword=wt15-boot\nsolutionUUID=" + uuid + "\n")).build(), BodyHandlers.ofString());
        // The four Policy values are saved here and restored in the finally block whatever the
        // outcome, since they are static and shared with the running server.
        boolean allow = Policy.allowQuickInstall, testMode = Policy.smtpTestMode;
        String server = Policy.applicationServer, testEmail = Policy.smtpTestEmail;
        try {
            // the setting guards it
            try {
                // Called outside app.inApp: with allowQuickInstall false it throws this Error.
                QuickInstaller.initializeQuickInstall("wt15-boot", "Quinn Admin", email, "", null);
                fail();
            } catch (Error e) {
                assertEquals("Illegal operation: QuickInstall is not enabled", e.getMessage());
            }
            Policy.allowQuickInstall = true;
            // a wrong boot password installs and changes nothing
            app.inApp(() -> {
                // A wrong boot password leaves user 1 active and records no package with this
                // UUID.
                QuickInstaller.initializeQuickInstall("wt15-wrong", "Quinn Admin", email, "", null);
                return null;
            });
            assertEquals(1, id("IsActive", Install.LIVE + ".user", "UserID=1"));
            assertEquals(0, id("COUNT(*)", Install.LIVE + ".persistence", "PackageUUID='" + uuid + "'"));
            app.inApp(() -> {
                QuickInstaller.initializeQuickInstall("wt15-boot", "Quinn Admin", email, "", null);
                return null;
            });
        } finally {
            Policy.allowQuickInstall = allow;
            Policy.smtpTestMode = testMode;
            Policy.applicationServer = server;
            Policy.smtpTestEmail = testEmail;
        }
        // The new administrator exists under the mail address, user 1 is inactive, the package is
        // recorded as a quick install and the solution is installed as a copy.
        assertEquals(1, id("IsAdministrator", Install.LIVE + ".user", "USERNAME='" + email + "'"));
        assertEquals(0, id("IsActive", Install.LIVE + ".user", "UserID=1"));
        assertEquals(1, id("COUNT(*)", Install.LIVE + ".persistence", "PackageUUID='" + uuid + "' AND IsQuickInstall=1"));
        assertEquals(1, id("COUNT(*)", Install.TEST + ".form", "SagNavn='Leads (copy)'"));
        String mail = null;
        // Polls up to 50 times, 200 ms apart (about 10 seconds), because the welcome mail may
        // arrive after the install call returns.
        for (int i = 0; i < 50 && mail == null; i++) {
            Thread.sleep(200);
            mail = lastMail(email);
        }
        // The greeting uses the first word of the name given, Quinn from Quinn Admin.
        assertTrue(mail.contains("Hello Quinn") && mail.contains("Username: " + email));
    }
}
