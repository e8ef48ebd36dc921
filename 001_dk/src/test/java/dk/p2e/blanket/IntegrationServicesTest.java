/*
 * Integration tests of the integration jobs and of the satellite synchronization, all run against
 * one server from BackgroundServices.start. The server holds a deployed "Customers" solution with
 * one seed record. Setup also builds a remote schema on the same MariaDB holding two CRM
 * customers. Each integration test inserts its integration, source and field-map rows and runs
 * them through runIntegration, which activates that integration alone, then checks data_customers
 * and the integrationlog. The satellite test builds a second schema from live's tables other than
 * data tables, points the satellite Policy statics at it and runs the synchronize services. The
 * integration IDs 1, 2 and 3 are fixed, one set per test.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import dk.p2e.blanket.form.Policy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The integrations that the service daemon runs from the integration table: DatabaseReader (rows
 * of a remote database, here another schema of the same MariaDB, created and then updated by
 * key, a field passing through a translator codeunit) and XMLFileReader (a folder of XML files,
 * each moved on as read or failed); and the satellite synchronization, which copies the
 * definitions, the data tables and the records in a status marked for it to a satellite's schema.
 */
public class IntegrationServicesTest {

    static AppServer app;
    static int SagID;
    /**
     * The deployed solution's live data table that every integration writes into.
     */
    static final String TABLE = Install.LIVE + ".data_customers";
    /**
     * Built from the install's prefix, so the names follow the same prefix as live, test and base.
     */
    static final String REMOTE = Install.PREFIX + "remote";
    static final String SATELITE = Install.PREFIX + "satelite";

    @BeforeClass
    public static void start() throws Exception {
        app = BackgroundServices.start(Map.of());
        // Semicolon-separated import with one record, Seed; its status serves as the status of
        // records created by the integrations.
        SagID = SolutionImportTest.importAndDeploy(app, "Customers", "Number;Name;City;Owner\n100;Seed;Skagen;Nobody\n");
        try (Connection root = Install.root(); Statement s = root.createStatement()) {
            // Dropped first, so each run starts from the two rows inserted below.
            s.executeUpdate("DROP DATABASE IF EXISTS " + REMOTE);
            s.executeUpdate("CREATE DATABASE " + REMOTE);
            s.executeUpdate("CREATE TABLE " + REMOTE + ".crm_customers (id int, name varchar(80), city varchar(80), owner varchar(80))");
            // Bo's owner "nobody" matches no local user's e-mail.
            s.executeUpdate("INSERT INTO " + REMOTE + ".crm_customers VALUES (1,'Anna','Odense','admin@example.com'),(2,'Bo','Aarhus','nobody')");
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** Only this integration active */
    static void runIntegration(int IntegrationID) throws Exception {
        // IsActive becomes the result of IntegrationID=?, that is 1 for the given integration and
        // 0 for every other, so earlier tests' jobs do not run in this cycle.
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".integration SET IsActive=(IntegrationID=?)", IntegrationID);
        BackgroundServices.runIntegrations();
    }

    @Test
    public void databaseReaderCreatesAndUpdatesRecordsFromARemoteDatabase() throws Exception {
        // The remote connection points at the REMOTE schema on this server, logging in as root.
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".remotedatabase (RemoteDatabaseID,DatabaseTitle,RemoteDatabaseDriverID,DbHostname,DbDatabase,DbUsername,DbPassword)"
                + " VALUES (1,'CRM',1,'127.0.0.1',?,'root','')", REMOTE);
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integration (IntegrationID,IntegrationTypeID,JobName,MinutesInterval,IsActive) VALUES (1,1,'CRM customers',0,1)");
        // An empty WhereClause takes every remote row; doCreate and doUpdate allow both new and
        // changed records.
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationdatabase (IntegrationID,RemoteDatabaseID,FromClause,WhereClause,TargetTable,doCreate,doUpdate)"
                + " VALUES (1,1,'crm_customers','','data_customers',1,1)");
        // the owner's e-mail becomes the local user's id (a translator codeunit of the program)
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationfieldmap (IntegrationID,LocalFieldName,FieldExpression,IsKey,IsValue,CodeunitName) VALUES"
                + " (1,'NUMBER','id',1,1,NULL),(1,'NAME','name',0,1,NULL),(1,'CITY','city',0,1,NULL),(1,'OWNER','owner',0,1,'dk.p2e.blanket.codeunit.common.IntegrationFieldLookupUser')");
        // no remote column: the default is the value, here the status of new records
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationfieldmap (IntegrationID,LocalFieldName,FieldExpression,IsValue,DefaultOnNull) VALUES (1,'StatusID','',1,?)",
                BackgroundServices.lookup("StatusID", TABLE, "NAME='Seed'"));
        runIntegration(1);
        assertEquals("Odense", BackgroundServices.lookup("CITY", TABLE, "NUMBER='1' AND NAME='Anna'"));
        assertEquals("1", BackgroundServices.lookup("OWNER", TABLE, "NAME='Anna'"));
        assertEquals(BackgroundServices.lookup("StatusID", TABLE, "NAME='Seed'"), BackgroundServices.lookup("StatusID", TABLE, "NAME='Anna'"));
        // "nobody" resolves to no user, so OWNER stays NULL.
        assertNull(BackgroundServices.lookup("OWNER", TABLE, "NAME='Bo'"));
        // Two remote rows give two operations.
        assertEquals("2 operations completed", BackgroundServices.lookup("Message", Install.LIVE + ".integrationlog", "IntegrationID=1"));
        // changed and new remote rows: updated by the key, created
        BackgroundServices.sql("UPDATE " + REMOTE + ".crm_customers SET city='Vejle' WHERE id=1");
        BackgroundServices.sql("INSERT INTO " + REMOTE + ".crm_customers VALUES (3,'Carl','Ribe','')");
        // A second cycle with integration 1 still the only one active.
        BackgroundServices.again();
        assertEquals("Vejle", BackgroundServices.lookup("CITY", TABLE, "NAME='Anna'"));
        assertEquals("Ribe", BackgroundServices.lookup("CITY", TABLE, "NAME='Carl'"));
        // Seed, Anna, Bo and Carl make 4 rows; Anna is updated through the key, not added twice.
        assertEquals("4", BackgroundServices.lookup("COUNT(*)", TABLE, ""));
        // with a timestamp field and no key: each cycle takes only the rows newer than the newest it read
        BackgroundServices.sql("CREATE TABLE " + REMOTE + ".crm_leads (name varchar(80), modified datetime)");
        BackgroundServices.sql("INSERT INTO " + REMOTE + ".crm_leads VALUES ('Lead One','2024-01-01 10:00:00'),('Lead Two','2024-01-02 10:00:00')");
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integration (IntegrationID,IntegrationTypeID,JobName,MinutesInterval,IsActive) VALUES (3,1,'CRM leads',0,1)");
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationdatabase (IntegrationID,RemoteDatabaseID,FromClause,WhereClause,TargetTable,doCreate,doUpdate,FieldUpdateTimestamp)"
                + " VALUES (3,1,'crm_leads','','data_customers',1,1,'modified')");
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationfieldmap (IntegrationID,LocalFieldName,FieldExpression,IsValue,DefaultOnNull) VALUES (3,'NAME','name',1,NULL),(3,'StatusID','',1,?)",
                BackgroundServices.lookup("StatusID", TABLE, "NAME='Seed'"));
        // The first run reads both leads and stores the newest timestamp.
        runIntegration(3);
        // This second cycle finds nothing newer, so Lead One is not created again even though no
        // key is mapped.
        BackgroundServices.again();
        assertEquals("1", BackgroundServices.lookup("COUNT(*)", TABLE, "NAME='Lead One'"));
        assertEquals("2024-01-02 10:00:00", BackgroundServices.lookup("LastUpdateTimestamp", Install.LIVE + ".integrationdatabase", "IntegrationID=3"));
        BackgroundServices.sql("INSERT INTO " + REMOTE + ".crm_leads VALUES ('Lead Three','2024-01-03 10:00:00')");
        BackgroundServices.again();
        // Only Lead Three is newer than the stored timestamp, so the lead count becomes 3.
        assertEquals("3", BackgroundServices.lookup("COUNT(*)", TABLE, "NAME LIKE 'Lead %'"));
    }

    @Test
    public void xmlFileReaderMakesRecordsOfTheFilesInAFolder() throws Exception {
        // A folder per run, under the BackgroundServices files area.
        File folder = new File(BackgroundServices.FILES, "xml-" + BackgroundServices.RUN);
        folder.mkdirs();
        Files.writeString(new File(folder, "new.xml").toPath(), "<customers><customer><id>7</id><name>Dita</name><city>Ribe</city></customer>"
                + "<customer><id>8</id><name>Eva</name><city>Skive</city></customer></customers>");
        // A malformed file, which should end in the failure folder.
        Files.writeString(new File(folder, "broken.xml").toPath(), "<customers><customer>");
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integration (IntegrationID,IntegrationTypeID,JobName,MinutesInterval,IsActive) VALUES (2,2,'Customer files',0,1)");
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationxml (IntegrationID,LocationURI,xPathNodes,TargetTable,doCreate,doUpdate)"
                + " VALUES (2,?,'/customers/customer','data_customers',1,1)", folder.getAbsolutePath());
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationfieldmap (IntegrationID,LocalFieldName,FieldExpression,IsKey,IsValue) VALUES"
                + " (2,'NUMBER','id',1,1),(2,'NAME','name',0,1),(2,'CITY','city',0,1)");
        runIntegration(2);
        assertEquals("Ribe", BackgroundServices.lookup("CITY", TABLE, "NUMBER='7' AND NAME='Dita'"));
        assertEquals("Skive", BackgroundServices.lookup("CITY", TABLE, "NUMBER='8' AND NAME='Eva'"));
        // Both records come from new.xml; the broken file adds none.
        assertEquals("2 operations completed", BackgroundServices.lookup("Message", Install.LIVE + ".integrationlog", "IntegrationID=2"));
        // each file moved on: read, or failed
        assertEquals(0, folder.listFiles(File::isFile).length);
        // The read file is kept under a name that starts "new_".
        assertEquals(1, new File(folder, "succes").list().length);
        assertTrue(new File(folder, "succes").list()[0].startsWith("new_"));
        assertEquals(1, new File(folder, "failure").list().length);
    }

    @Test
    public void sateliteSynchronizationCopiesDefinitionsTablesAndRecordsToTheSatelite() throws Exception {
        // The satellite: another installation's schema (its tables without rows), that says it is one
        try (Connection root = Install.root(); Statement s = root.createStatement()) {
            s.executeUpdate("DROP DATABASE IF EXISTS " + SATELITE);
            s.executeUpdate("CREATE DATABASE " + SATELITE);
            List<String> tables = new ArrayList<>();
            // The underscore in the LIKE pattern is escaped, so only tables starting with "data_"
            // are left out.
            try (ResultSet rs = s.executeQuery("SELECT TABLE_NAME, TABLE_TYPE FROM information_schema.TABLES WHERE TABLE_SCHEMA='" + Install.LIVE + "' AND TABLE_NAME NOT LIKE 'data\\_%'")) {
                while (rs.next()) {
                    // Each entry is a CREATE body, for example "form LIKE <LIVE>.form" for a
                    // table, or "x AS SELECT * FROM <LIVE>.x" for a view.
                    tables.add(rs.getString(1) + (rs.getString(2).equals("VIEW") ? " AS SELECT * FROM " : " LIKE ") + Install.LIVE + "." + rs.getString(1));
                }
            }
            for (String table : tables) {
                // the base schema's tables are seen through views, as in an installation
                s.executeUpdate("CREATE " + (table.contains(" AS SELECT ") ? "VIEW " : "TABLE ") + SATELITE + "." + table);
            }
            // This policy row is how the satellite schema says it is a satellite.
            s.executeUpdate("INSERT INTO " + SATELITE + ".systempolicy (PolicyName,PolicyValue) VALUES ('serverSateliteSlave','true')");
        }
        // The designer's satellite flag on the solution, and a status whose records go to the satellite
        BackgroundServices.sql("UPDATE " + Install.TEST + ".form SET DoSatelite=1 WHERE SagID=?", SagID);
        BackgroundServices.sql("UPDATE " + Install.TEST + ".formstatus SET SateliteModeID=1 WHERE SagID=?", SagID);
        // The sync carries the design flags to live before the satellite services read them.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        // The satellite connection comes from these Policy statics, set before the service runs.
        Policy.serverSateliteMaster = true;
        Policy.sateliteDatabaseHost = "127.0.0.1:3306";
        Policy.sateliteDatabaseJDBC = SATELITE;
        Policy.sateliteDatabaseUser = "root";
        Policy.sateliteDatabasePass = "";
        BackgroundServices.run("dk.p2e.blanket.services.SateliteSynchronize");
        // The solution's system name is stored in lower case.
        assertEquals("customers", BackgroundServices.lookup("SagSystemNavn", SATELITE + ".form", "SagID=" + SagID));
        // Every formfield row in live is copied, so the counts match.
        assertEquals(BackgroundServices.lookup("COUNT(*)", Install.LIVE + ".formfield", ""), BackgroundServices.lookup("COUNT(*)", SATELITE + ".formfield", ""));
        assertEquals("Skagen", BackgroundServices.lookup("CITY", SATELITE + ".data_customers", "NAME='Seed'"));
        // held by the satellite now, on both sides
        assertEquals("1", BackgroundServices.lookup("IsRemote", TABLE, "NAME='Seed'"));
        assertEquals("1", BackgroundServices.lookup("IsRemote", SATELITE + ".data_customers", "NAME='Seed'"));
        String log = BackgroundServices.lookup("Message", Install.LIVE + ".servicelog", "ServiceID=21");
        assertTrue(log, log.contains("Satelite data synchronization:<br>* SUCCES: Customers"));
        // the data alone: a new record goes to the satellite
        BackgroundServices.sql("INSERT INTO " + TABLE + " (DataID,StatusID,NAME,CITY) SELECT 99,StatusID,'Finn','Vejen' FROM " + TABLE + " WHERE NAME='Seed'");
        BackgroundServices.run("dk.p2e.blanket.services.SateliteSynchronizeData");
        assertEquals("Vejen", BackgroundServices.lookup("CITY", SATELITE + ".data_customers", "DataID=99"));
    }
}
