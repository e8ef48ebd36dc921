package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service console's rebuild functions and server actions, each run as an administrator does
 * and its effect checked: language overwrite, folders, cubes, base data, views, template cache,
 * resumes, the indexers, test mail (read back from the mail server), measures, events, password
 * encryption, external libraries and the maintenance and emergency signals.
 */
public class ServiceActionsTest {

    static AppServer app;
    static int SagID;
    static final File FILES = new File(AppServer.CATALINA_BASE, "files");
    static final File JARS = new File(AppServer.CATALINA_BASE, "jars");
    /** A web server of the test's own: the jar repository and the file indexer's trigger URL */
    static HttpServer web;
    static final AtomicInteger indexerCalls = new AtomicInteger();
    static final byte[] JAR = "PK\u0003\u0004 codeunit library".getBytes(StandardCharsets.ISO_8859_1);

    @BeforeClass
    public static void install() throws Exception {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/repository/wt-codeunits.jar", x -> {
            x.sendResponseHeaders(200, JAR.length);
            x.getResponseBody().write(JAR);
            x.close();
        });
        web.createContext("/indexer", x -> {
            byte[] answer = ("Files indexed: " + indexerCalls.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of("Policy.folderRoot", FILES.getAbsolutePath(),
                "Policy.eventDelayWrite", "true", "Policy.eventDelayWriteItemMaximum", "1000",
                "Policy.codeunitLibraryUrl", base + "/repository/", "Policy.codeunitLibraryFileList", "wt-codeunits.jar",
                "Policy.codeunitPathJarFile", JARS.getAbsolutePath() + "/", "Policy.fulltextFileHandlerURL", base + "/indexer"));
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        SagID = RelatedListTest.deploy(app, "Customers", "Name;City\nAnna;Odense\nBo;Aarhus\n", AuditLogTest.TEMPLATE,
                "UPDATE %s.form SET DefaultTemplateID=LAST_INSERT_ID(),DoMeasureTime=1 WHERE SagID=%d");
        sql("INSERT INTO " + Install.LIVE + ".user (USERNAME,PASSWORD,Name,EMAIL,AcceptedTerms,ExclusiveGroup) VALUES ('clerk','Clerk-Secret-1','Clerk','clerk@example.com',1,0)");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
        web.stop(0);
    }

    static void sql(String sql) throws Exception {
        try (Connection root = Install.root()) {
            DbConnection.executeUpdate(sql, root);
        }
    }

    static String lookup(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, table, where, root);
        }
    }

    static String message(String function) throws Exception {
        return ServiceConsoleTest.message(app.get("service?" + function));
    }

    /** The first page after a login from a browser of its own */
    static String login(String user, String password) throws Exception {
        return PageServicesTest.newBrowser().send(HttpRequest.newBuilder(URI.create(app.url + "login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("login=" + user + "&password=" + password)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void languageOverwriteAsksForConfirmationFirst() throws Exception {
        sql("UPDATE " + Install.LIVE + ".guilanguage SET LoginHeader='<h3>Changed</h3>' WHERE LanguageID=1");
        String ask = app.get("service?LanguageOverwrite");
        assertEquals("Please confirm langauge reset", ServiceConsoleTest.message(ask));
        assertTrue(ask.contains("href='service?LanguageOverwrite=1&ConfirmAction=1'"));
        assertEquals("<h3>Changed</h3>", lookup("LoginHeader", Install.LIVE + ".guilanguage", "LanguageID=1"));
        assertEquals("Langauge reset complete", message("LanguageOverwrite=1&ConfirmAction=1"));
        assertEquals("<h3>Login</h3>", lookup("LoginHeader", Install.LIVE + ".guilanguage", "LanguageID=1"));
    }

    @Test
    public void rebuildFoldersViewsBaseDataAndCubes() throws Exception {
        File csv = new File(FILES, "CsvIntegration");
        assertTrue(csv.isDirectory() && csv.delete());
        assertEquals("System folders recreated", message("RebuildFolders"));
        assertTrue(csv.isDirectory());

        sql("DROP VIEW " + Install.TEST + ".widget");
        assertEquals("Views rebuilt succesfully !", message("RebuildViews"));
        assertEquals("0", lookup("COUNT(*)", Install.TEST + ".widget", ""));

        sql("DELETE FROM " + Install.BASE + ".systemformat WHERE FormatID=14");
        assertEquals("Base data reinstalled !", message("RefreshBaseData"));
        assertEquals("docm", lookup("FileExtension", Install.BASE + ".systemformat", "FormatID=14"));
        // the pooled connections are left in the live schema
        for (int i = 0; i < 3; i++) {
            assertTrue(app.get("main?command=list&SagID=" + SagID).contains("Aarhus"));
        }

        // the cube file itself belongs to the OLAP issue; the console runs the builder
        String cubes = app.get("service?RebuildCubes");
        assertEquals("Cubes rebuilt succesfully !", ServiceConsoleTest.message(cubes));
        assertTrue(cubes.contains("Contents of tsCubeDefinitions.xml"));
    }

    @Test
    public void refreshTemplatesRemovesTheCachedTemplateFiles() throws Exception {
        sql("INSERT INTO " + Install.LIVE + ".formtemplate (SagID,FormatID,Name,FileContent) VALUES (" + SagID + ",1,'Card','<html><body>Customer card</body></html>')");
        String TemplateID = lookup("MAX(TemplateID)", Install.LIVE + ".formtemplate", "");
        String DataID = lookup("DataID", Install.LIVE + ".data_customers", "NAME='Anna'");
        assertTrue(app.get("main?command=export&SagID=" + SagID + "&DataID=" + DataID + "&Template=" + TemplateID).contains("Customer card"));
        File folder = new File(FILES, "Template/Load");
        assertEquals(1, folder.list((d, n) -> n.startsWith("template" + TemplateID + ".")).length);
        assertEquals("All template cache files removed", message("RefreshTemplates"));
        assertEquals(0, folder.list((d, n) -> n.startsWith("template" + TemplateID + ".")).length);
    }

    @Test
    public void rebuildResumeCopiesTheResumesToTheShare() throws Exception {
        sql("UPDATE " + Install.LIVE + ".share SET Resume='' WHERE SagID=" + SagID);
        assertEquals("All Resume replicated to share", message("RebuildResume"));
        assertEquals("Anna", lookup("Resume", Install.LIVE + ".share", "SagID=" + SagID + " AND DataID=(SELECT DataID FROM " + Install.LIVE + ".data_customers WHERE NAME='Anna')"));
    }

    @Test
    public void indexersRunWhenFullTextIndexingIsOn() throws Exception {
        assertEquals("No actions executed", message("IndexFiles"));
        assertEquals(0, indexerCalls.get());
        PageServicesTest.setPolicy(app, "fulltextIndexFile", "true");
        try {
            // the file indexer is called at its URL and its answer shown
            assertEquals("Files indexed: 1", message("IndexFiles"));
            assertEquals("Blob indexer started", message("IndexBlobs"));
        } finally {
            PageServicesTest.setPolicy(app, "fulltextIndexFile", "false");
        }
    }

    @Test
    public void sendTestMailReachesTheTestAddress() throws Exception {
        String to = "wt12-testmail-" + System.currentTimeMillis() + "@example.com";
        PageServicesTest.setPolicy(app, "smtpSystemEmail", "wt12-system@example.com");
        PageServicesTest.setPolicy(app, "smtpTestEmail", to);
        assertEquals("Sent mail to [" + to + "]: SUCCES", message("SendTestMail"));
        String mailbox = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18025/api/user/" + to + "/messages")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(mailbox.contains("\"subject\":\"Testing connection\"") && mailbox.contains("From: wt12-system@example.com"));
        assertTrue(mailbox.contains("The test was a succes !"));
    }

    @Test
    public void saveMeasureWritesTheTimeMeasured() throws Exception {
        String DataID = lookup("DataID", Install.LIVE + ".data_customers", "NAME='Bo'");
        Matcher m = Pattern.compile("timedInitialize\\('(timespent\\?[^']+)'").matcher(app.get("main?command=edit&SagID=" + SagID + "&DataID=" + DataID));
        assertTrue(m.find());
        assertEquals("ALONE", app.post(m.group(1), Map.of("secActive", "30", "secTotal", "45")).body());
        String measures = Install.LIVE + ".data_customers_measure";
        assertNull(lookup("SUM(TimeActive)", measures, "DataID=" + DataID));
        assertEquals("All measurements saved to database", message("SaveMeasure"));
        assertEquals("30", lookup("SUM(TimeActive)", measures, "DataID=" + DataID));
    }

    @Test
    public void saveEventsWritesTheEventsHeldBack() throws Exception {
        app.get("main?command=java.lang.StringBuilder");
        String where = "Message='java.lang.StringBuilder'";
        assertEquals("0", lookup("COUNT(*)", Install.LIVE + ".event", where));
        assertEquals("All events saved to database", message("SaveEvents"));
        assertEquals("1", lookup("COUNT(*)", Install.LIVE + ".event", where));
    }

    @Test
    public void encryptPasswordsHashesTheClearTextOnes() throws Exception {
        assertEquals("Clerk-Secret-1", lookup("PASSWORD", Install.LIVE + ".user", "USERNAME='clerk'"));
        assertTrue(message("EncryptPasswords").startsWith("Passwords encrypted ("));
        String hash = lookup("PASSWORD", Install.LIVE + ".user", "USERNAME='clerk'");
        assertNotEquals("Clerk-Secret-1", hash);
        assertEquals(64, hash.length());
        assertTrue(login("clerk", "Clerk-Secret-1").contains("logout"));
        assertEquals("Passwords encrypted (0)", message("EncryptPasswords"));
    }

    @Test
    public void loadExternalLibrariesFetchesTheJarsFromTheRepository() throws Exception {
        File jar = new File(JARS, "wt-codeunits.jar");
        jar.delete();
        String page = app.get("service?LoadExternalLibraries");
        assertTrue(page.contains("Loading jar librarys from online repository") && page.contains("<li>wt-codeunits.jar"));
        assertEquals(new String(JAR, StandardCharsets.ISO_8859_1), new String(Files.readAllBytes(jar.toPath()), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void maintenanceAndEmergencySignals() throws Exception {
        assertTrue(message("SignalMaintence").startsWith("Message active: "));
        assertTrue(app.get("main").contains("Server will be unavailable in"));
        assertTrue(message("SignalEmergency").startsWith("User logins disabled."));
        assertTrue(login("clerk", "Clerk-Secret-1").contains("The site is currently not avaiable"));
        assertEquals("Messages cleared !", message("SignalClear"));
        assertFalse(app.get("main").contains("Server will be unavailable in"));
        assertTrue(login("clerk", "Clerk-Secret-1").contains("logout"));
    }
}
