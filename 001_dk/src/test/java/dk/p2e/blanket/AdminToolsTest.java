/*
 * Exercises the administration tools end to end against one running server: user cloning through
 * its web form, a database backup followed by an import, and tenant provisioning through a form
 * event. The install hook sets up a fresh installation, lets the application's database user
 * create and grant, starts the shared server and logs in as admin. The methods run in name order,
 * so a_ and b_ come before the provisioning tests y_ and z_, and each checks its results in the
 * database through root connections. The stop hook closes the server and drops every database and
 * user the provisioning tests could have made.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.lanlarex.solution.creator.InstanceCreatorDb;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.packages.CmdDatabaseBackup;
import dk.p2e.blanket.packages.CmdDatabaseImport;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Administration tools of the builder library: user cloning (UserCloningGUI at
 * Policy.serviceUserCloningURL), the database backup and import with MariaDB's mysqldump and mysql
 * clients (packages/CmdDatabase*), and tenant provisioning by the InstanceCreator form event
 * (new databases wt15tenant*, dropped afterwards).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminToolsTest {

    static AppServer app;
    /**
     * The suffix is the clock's nanoseconds modulo 1000, so a reading ending in 437 gives
     * wt15tenant437; the tenant's databases are that name plus base, test or live.
     */
    static final String TENANT = "wt15tenant" + (System.nanoTime() % 1000);
    static final File FOLDER = new File(AppServer.CATALINA_BASE, "instances");

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        // a provisioning host's application user may create databases and users
        try (Connection root = Install.root(); Statement s = root.createStatement()) {
            s.executeUpdate("GRANT ALL PRIVILEGES ON *.* TO 'ts" + AppServer.APP.toLowerCase() + "'@'127.0.0.1' WITH GRANT OPTION");
        }
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.smtpSystemEmail", "wt15-system@example.com",
                "Policy.instanceDbUserHost", "127.0.0.1", "Policy.fulltextFileSharedSchema", Install.LIVE));
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
        try (Connection root = Install.root(); Statement s = root.createStatement()) {
            // y_ tries TENANT+"x" and TENANT+"y" and z_ provisions TENANT; IF EXISTS lets each
            // drop pass where a failed provisioning never created the database or user.
            for (String tenant : new String[] { TENANT, TENANT + "x", TENANT + "y" }) {
                for (String db : new String[] { "base", "test", "live" }) {
                    s.executeUpdate("DROP DATABASE IF EXISTS " + tenant + db);
                }
                s.executeUpdate("DROP USER IF EXISTS 'ts" + tenant + "'@'127.0.0.1'");
            }
        }
    }

    /**
     * Opens a root connection per call and returns one column of the matching row as a string.
     */
    static String value(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, table, where, root);
        }
    }

    @Test
    public void a_userCloningCreatesAUserInTheAdministratorsGroups() throws Exception {
        String link = Policy.serviceUserCloningURL;
        // The link may be rendered with its ampersands escaped as &amp;, so either spelling on the
        // index page passes.
        assertTrue(app.get("main?command=index").contains(link.replace("&", "&amp;")) || app.get("main?command=index").contains(link));
        String form = app.get(link);
        assertTrue(form.contains("name='newUserGroups' value='1' checked='checked'"));
        String email = "wt15-clone-" + System.nanoTime() + "@example.com";
        // The command is the link's text after its first "=", so a link main?command=x posts
        // command=x.
        String page = app.post("main", Map.of("command", link.split("=")[1], "newUserName", "Clara Clone", "newUserEmail", email,
                "newUserGroups", "1")).body();
        assertTrue(page.contains("systemmessage"));
        // The lookup finds a row only if the user was stored active with both the given name and
        // address; its UserID then checks that group 1 was assigned.
        String userID = value("UserID", Install.LIVE + ".user", "EMAIL='" + email + "' AND Name='Clara Clone' AND IsActive=1");
        assertEquals("1", value("GroupID", Install.LIVE + ".usergroupmember", "UserID=" + userID));
        // only the cloner's own groups, and only a new address
        assertTrue(app.post("main", Map.of("command", link.split("=")[1], "newUserName", "Eve", "newUserEmail", "wt15-eve@example.com",
                "newUserGroups", "3")).body().contains("You can only assign groups that you are an member of"));
        assertTrue(app.post("main", Map.of("command", link.split("=")[1], "newUserName", "Clara", "newUserEmail", email,
                "newUserGroups", "1")).body().contains("User allready exists"));
    }

    @Test
    public void b_databaseBackupIsImportedAgain() throws Exception {
        String file = "wt15-backup-" + System.nanoTime() + ".sql";
        assertTrue(app.inApp(() -> new CmdDatabaseBackup().execute(file)));
        Path dump = Path.of(Policy.folderRoot, file);
        assertTrue(Files.readString(dump).contains("CREATE DATABASE /*!32312 IF NOT EXISTS*/ `" + Install.LIVE + "`"));
        try (Connection root = Install.root(); Statement s = root.createStatement()) {
            // Renaming group 2 after the dump makes the import observable: only restoring the
            // dumped row brings back "External users".
            s.executeUpdate("UPDATE " + Install.LIVE + ".usergroup SET Groupname='Changed' WHERE GroupID=2");
        }
        assertTrue(app.inApp(() -> new CmdDatabaseImport().execute(file)));
        assertEquals("External users", value("Groupname", Install.LIVE + ".usergroup", "GroupID=2"));
        Files.delete(dump);
    }

    /** A template folder that lacks the base schema's script, or whose script the database refuses: the provisioning fails, not leaves that schema empty */
    @Test
    public void y_aMissingOrRefusedTemplateScriptFailsTheProvisioning() throws Exception {
        // Only live.sql is copied here, so createAllDatabases must throw FileNotFoundException
        // naming base.sql; fail() raises an AssertionError, which this catch does not swallow.
        File scripts = new File(FOLDER, "partial");
        scripts.mkdirs();
        Files.copy(Path.of(AppServer.BASEDIR.getPath(), "001_dk/src/main/webapp/sql", "ts_live_create.sql"), new File(scripts, "live.sql").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try {
            app.inApp(() -> {
                new InstanceCreatorDb(TENANT + "x", scripts.getPath()).createAllDatabases();
                return null;
            });
            fail();
        } catch (FileNotFoundException missing) {
            assertTrue(missing.getMessage().contains("base.sql"));
        }
        // a statement of the script that the database refuses fails it too
        File broken = new File(FOLDER, "broken");
        broken.mkdirs();
        // Only base.sql is malformed; test.sql and live.sql are copies of the live script, so the
        // base script is the one the database refuses.
        Files.writeString(new File(broken, "base.sql").toPath(), "CREATE TABLE broken (;\n");
        for (String script : new String[] { "test.sql", "live.sql" }) {
            Files.copy(new File(scripts, "live.sql").toPath(), new File(broken, script).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            app.inApp(() -> {
                new InstanceCreatorDb(TENANT + "y", broken.getPath()).createAllDatabases();
                return null;
            });
            // An empty catch is the pass: any SQLException out of createAllDatabases ends the test
            // successfully.
            fail();
        } catch (SQLException refused) {
        }
    }

    /** The provisioning solution: its records name new instances; the form event provisions one when its status is set to "Create now" */
    @Test
    public void z_instanceCreatorProvisionsATenant() throws Exception {
        // One record names the tenant and leaves Adminpassword empty; the provisioning fills the
        // password in, as read back below.
        int SagID = SolutionImportTest.importAndDeploy(app, "Instances", "Applikation;Adminnavn;Adminemail;Adminpassword\n" + TENANT + ";Tina;wt15-tina@example.com;\n");
        // the scripts of a new installation, a context template, the folder of the context files
        File scripts = new File(FOLDER, "sql"), deploy = new File(FOLDER, "deploy"), template = new File(FOLDER, "context.template.xml");
        scripts.mkdirs();
        deploy.mkdirs();
        for (String[] copy : new String[][] { { "ts_base_restore.sql", "base.sql" }, { "ts_test_create.sql", "test.sql" }, { "ts_live_create.sql", "live.sql" } }) {
            Files.copy(Path.of(AppServer.BASEDIR.getPath(), "001_dk/src/main/webapp/sql", copy[0]), new File(scripts, copy[1]).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // The placeholders' substitution is checked at the end: @DBLIVE@ becomes the tenant name
        // plus live, @USERNAME@ "ts" plus the tenant name, @DOCBASE@ the applicationBase setting.
        Files.writeString(template.toPath(), "<Context docBase='@DOCBASE@'><Resource name='jdbc/LanlaRexLive' url='jdbc:mysql://127.0.0.1/@DBLIVE@'"
                + " username='@USERNAME@' password='@PASSWORD@'/><!-- @APPLICATION@ @DBTEST@ --></Context>");
        int imported, createNow, completed, failed;
        try (Connection root = Install.root()) {
            String status = Install.TEST + ".formstatus";
            // Read before the inserts below, while the import's status is the solution's only one,
            // so SagID alone finds it.
            imported = DbConnection.dLookupInt("StatusID", status, "SagID=" + SagID, root);
            RecordTest.sql(root, "INSERT INTO " + status + " (SagID,Status) VALUES (?,'Create now'),(?,'Completed'),(?,'Failed')", SagID, SagID, SagID);
            createNow = DbConnection.dLookupInt("StatusID", status, "Status='Create now' AND SagID=" + SagID, root);
            completed = DbConnection.dLookupInt("StatusID", status, "Status='Completed' AND SagID=" + SagID, root);
            failed = DbConnection.dLookupInt("StatusID", status, "Status='Failed' AND SagID=" + SagID, root);
            // Flows lead from the imported status to each new one, so the record may move to any
            // of them.
            RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formstatusflow (SagID,FromStatusID,ToStatusID) VALUES (?,?,?),(?,?,?),(?,?,?)",
                    SagID, imported, createNow, SagID, imported, completed, SagID, imported, failed);
            RecordTest.sql(root, "UPDATE " + Install.TEST + ".form SET Codeunit='dk.lanlarex.solution.creator.InstanceCreator' WHERE SagID=?", SagID);
            // Each setting is stored under the prefix "InstanceCreator."; the three status keys
            // take the IDs looked up above.
            String[][] config = { { "StatusCreateNow", "" + createNow }, { "StatusCompleted", "" + completed }, { "StatusFailSetup", "" + failed },
                    { "sqlTemplateFolder", scripts.getPath() }, { "contextTemplateFile", template.getPath() }, { "deploymentFolder", deploy.getPath() },
                    { "applicationBase", "/opt/LanlaRex.war" } };
            for (String[] c : config) {
                RecordTest.sql(root, "INSERT INTO " + Install.TEST + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,?,?)", SagID, "InstanceCreator." + c[0], c[1]);
            }
        }
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        String DataID = value("DataID", Install.LIVE + ".data_instances", "APPLIKATION='" + TENANT + "'");
        // Sending the record with DATA_StatusID set to Create now is what sets off the
        // provisioning.
        app.post("main", Map.of("SagID", "" + SagID, "DataID", DataID, "command", "send", "DATA_UPDATE_ACTION", "1",
                "DATA_StatusID", "" + createNow, "DATA_Revision", "1"));

        assertEquals("" + completed, value("StatusID", Install.LIVE + ".data_instances", "DataID=" + DataID));
        // The generated password stored on the record must equal user 1's PASSWORD in the tenant's
        // live schema, along with the imported name and address.
        String password = value("ADMINPASSWORD", Install.LIVE + ".data_instances", "DataID=" + DataID);
        assertEquals("wt15-tina@example.com", value("USERNAME", TENANT + "live.user", "UserID=1 AND PASSWORD='" + password + "' AND Name='Tina'"));
        // the pooled connection that ran the tenant's scripts: later requests, six at once, read the installation's own tables
        for (Future<String> list : Executors.newFixedThreadPool(6).invokeAll(Collections.nCopies(6, (Callable<String>) () -> app.get("main?command=list&SagID=" + SagID)))) {
            assertTrue(list.get(), list.get().contains(TENANT) && !list.get().contains("Error collecting list data"));
        }
        assertEquals(TENANT, value("PolicyValue", TENANT + "live.systempolicy", "PolicyName='applicationName'"));
        // Any count passes; the query only has to succeed, which shows the tenant's test schema
        // has a form table.
        assertTrue(Integer.parseInt(value("COUNT(*)", TENANT + "test.form", "")) >= 0);
        assertEquals("1", value("COUNT(*)", "mysql.user", "User='ts" + TENANT + "' AND Host='127.0.0.1'"));
        String context = Files.readString(new File(deploy, TENANT + ".xml").toPath());
        assertTrue(context.contains("jdbc:mysql://127.0.0.1/" + TENANT + "live' username='ts" + TENANT + "'") && context.contains("docBase='/opt/LanlaRex.war'"));
    }
}
