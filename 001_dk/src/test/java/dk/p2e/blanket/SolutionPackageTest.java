/*
 * Checks solution packages: Persist exports a solution into live persistence as XML, and the app
 * store installs that XML through service?PackageInstall with a hidden security challenge. Other
 * tests cover the XML backup, XSD and plain XML uploads of fileimport. The shared app is replaced
 * by start(true) whenever a test needs an empty installation. Packages are PUT to the repository
 * at REPOSITORY and then fetched back by the app. exportSolution reuses
 * SolutionImportTest.importAndDeploy with this class's session, and refusing blocks inserts with a
 * temporary trigger to force failures.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.builder.CreateStatusHandler;
import dk.p2e.blanket.builder.persist.Persist;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Solution packages: the export to the persist XML kept in the persistence table, its import into
 * an empty installation through the app store (service?PackageInstall with its challenge step,
 * from the repository stand-in stubs/tsar_repository.py), the XML backup path and the XSD import
 * of the "Import CSV data" window (fileimport).
 */
public class SolutionPackageTest {

    static AppServer app;
    /**
     * Base URL of the package repository; tests PUT packages under packages/<uuid> and expect
     * links to it on the install page.
     */
    static final String REPOSITORY = "http://127.0.0.1:19150/";

    @BeforeClass
    public static void install() throws Exception {
        start(true);
    }

    /**
     * Replaces the static app with a new logged-in session; with fresh true the installation is
     * reset first.
     */
    static void start(boolean fresh) throws Exception {
        if (fresh) {
            Install.fresh();
        }
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** A solution made by the CSV import with a status flow (the designer's part), exported by Persist; returns its XML */
    static String exportSolution(String name) throws Exception {
        // Calls the helper with this class's app, so the import runs in this class's admin
        // session.
        int SagID = SolutionImportTest.importAndDeploy(app, name, "Title;Budget\nBridge;100\nTunnel;250\n");
        // app.inApp runs the lambda and returns its result; null is returned because only its side
        // effects matter.
        app.inApp(() -> {
            Connection conn = DbConnection.getConnectionDesign();
            // Adds Planned and Built to the design statuses; with the import's own status, a
            // package carries three statuses.
            CreateStatusHandler.createNewStatusFromList(conn, SagID, "Planned\nBuilt", false, true);
            DbClose.close(conn);
            // The backup must run after the statuses are added so the XML includes them, including
            // the Built status checked later.
            Persist.backupSolution(SagID);
            return null;
        });
        try (Connection root = Install.root()) {
            // PersistenceTypeID 1 together with the solution's SagID picks its backup; each call
            // uses a new solution, so only one backup is expected.
            return DbConnection.dLookup("XmlContent", Install.LIVE + ".persistence", "OldReferenceID=" + SagID + " AND PersistenceTypeID=1", root);
        }
    }

    static int count(String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt("COUNT(*)", table, where, root);
        }
    }

    @Test
    public void exportedPackageInstallsFromTheAppStoreIntoAnEmptyInstallation() throws Exception {
        String xml = exportSolution("Projects");
        assertTrue(xml.contains("<solution>") && xml.contains("<SagNavn>Projects</SagNavn>"));
        assertTrue(xml.contains("<FeltSystemNavn>BUDGET</FeltSystemNavn>") && xml.contains("<Status>Built</Status>"));
        assertTrue(xml.contains("<formstatusflowList>") && xml.contains("<formpermissionList>"));
        // nanoTime keeps the uuid unique, so an earlier run's package in the repository is not
        // found again.
        String uuid = "wt15-" + System.nanoTime();
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(REPOSITORY + "packages/" + uuid))
                .PUT(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString());

        // an empty installation
        app.close();
        // Closes the old session and resets the installation; the count below confirms that no
        // form remains.
        start(true);
        assertEquals(0, count(Install.TEST + ".form", ""));
        String choose = app.get("service?PackageInstall");
        // The chooser page must link into the repository; Pattern.quote keeps the dots and slashes
        // of the URL literal.
        Matcher link = Pattern.compile("href='(" + Pattern.quote(REPOSITORY) + "[^']+)'").matcher(choose);
        assertTrue(link.find());
        // the repository lists the package, linked back to this installation's install page
        String list = app.send(HttpRequest.newBuilder(URI.create(link.group(1))).build()).body();
        assertTrue(list.contains("service?PackageInstall=" + uuid + "'>Projects</a>"));

        // The first request only shows the confirmation form with a hex challenge; nothing is
        // installed yet.
        String verify = app.get("service?PackageInstall=" + uuid);
        Matcher challenge = Pattern.compile("name='securitychallenge' type='hidden' value='([0-9a-f]+)'").matcher(verify);
        assertTrue(challenge.find());
        // a wrong answer to the challenge installs nothing and asks again, with a new challenge
        String again = app.get("service?PackageInstall=" + uuid + "&securitychallenge=0badc0de");
        // A wrong answer produces no "<li>Package" line and no persistence row, and the page
        // carries a challenge for the next try.
        assertFalse(again.contains("<li>Package"));
        assertEquals(0, count(Install.LIVE + ".persistence", "PackageUUID='" + uuid + "'"));
        challenge = Pattern.compile("name='securitychallenge' type='hidden' value='([0-9a-f]+)'").matcher(again);
        assertTrue(challenge.find());

        String result = app.get("service?PackageInstall=" + uuid + "&securitychallenge=" + challenge.group(1));
        assertTrue(result.contains("<li>Package downloaded") && result.contains("<li>Package installed"));
        assertEquals(1, count(Install.LIVE + ".persistence", "PackageUUID='" + uuid + "' AND Description='Projects'"));
        int SagID;
        try (Connection root = Install.root()) {
            SagID = DbConnection.dLookupInt("SagID", Install.TEST + ".form", "SagNavn='Projects'", root);
        }
        // Three statuses and two flows come from the package, so installing must restore the
        // status flow as well as the fields.
        assertEquals(3, count(Install.TEST + ".formstatus", "SagID=" + SagID)); // with the import's own
        assertEquals(2, count(Install.TEST + ".formstatusflow", "SagID=" + SagID));
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        // Two fields, Title and Budget, from the CSV header.
        assertEquals(2, count(Install.LIVE + ".formfield", "SagID=" + SagID + " AND StateID=4"));
        String form = app.get("main?command=new&SagID=" + SagID);
        assertTrue(form.contains("name='DATA_TITLE'") && form.contains("name='DATA_BUDGET'"));
    }

    /** Installs the package from the app store, the challenge answered */
    static String install(String uuid) throws Exception {
        // Fetches the install form and answers with the challenge it offers; both requests go
        // through the same session.
        Matcher challenge = Pattern.compile("name='securitychallenge' type='hidden' value='([0-9a-f]+)'").matcher(app.get("service?PackageInstall=" + uuid));
        assertTrue(challenge.find());
        return app.get("service?PackageInstall=" + uuid + "&securitychallenge=" + challenge.group(1));
    }

    /** Runs the job while the database refuses every new row of the table */
    static <T> T refusing(String table, Callable<T> job) throws Exception {
        // A BEFORE INSERT trigger that raises SQLSTATE 45000 makes the database refuse every
        // insert into the table while the job runs.
        try (Connection root = Install.root(); Statement s = root.createStatement()) {
            s.executeUpdate("CREATE TRIGGER " + table + "_wt32 BEFORE INSERT ON " + table + " FOR EACH ROW SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT='refused'");
            try {
                return job.call();
            } finally {
                // Dropped in finally so a failing job does not leave the table refusing inserts
                // for later tests.
                s.executeUpdate("DROP TRIGGER " + table + "_wt32");
            }
        }
    }

    @Test
    public void aPackageTheDatabaseRefusesIsReportedAsFailedAndInstallsOnASecondTry() throws Exception {
        String uuid = "wt32-" + System.nanoTime();
        // The package is read from a file under the server's base directory instead of being
        // exported first.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(REPOSITORY + "packages/" + uuid)).PUT(HttpRequest.BodyPublishers
                .ofFile(Path.of(AppServer.BASEDIR.getPath(), "stubs/tsar/3f6c2b1e-7a4d-4e8b-9c21-5d0a7e9b4f12.xml"))).build(), HttpResponse.BodyHandlers.ofString());
        int solutions = count(Install.TEST + ".form", "");
        // With persistence refused, the downloaded package cannot be stored, which is reported as
        // a failed download.
        assertTrue(refusing(Install.LIVE + ".persistence", () -> install(uuid)).contains("<li>Package download FAILED"));
        // the design schema refuses the solution's fields: the whole solution is rolled back
        String refused = refusing(Install.TEST + ".formfield", () -> install(uuid));
        assertTrue(refused, refused.contains("<li>Package downloaded") && refused.contains("<li>Package install FAILED"));
        assertEquals(solutions, count(Install.TEST + ".form", ""));
        // Once no trigger is in place, the same uuid installs, adding exactly one form.
        assertTrue(install(uuid).contains("<li>Package installed"));
        assertEquals(solutions + 1, count(Install.TEST + ".form", ""));

        // a restore of the solution from its backup, done or failed, leaves the solution whole
        int SagID = newestSolution();
        app.inApp(() -> {
            Persist.backupSolution(SagID);
            return null;
        });
        try (Connection root = Install.root()) {
            int backup = DbConnection.dLookupInt("MAX(PersistenceID)", Install.LIVE + ".persistence", "OldReferenceID=" + SagID, root);
            app.inApp(() -> {
                Persist.restoreSolution(SagID, backup);
                return null;
            });
        } catch (RuntimeException failedRestore) {
        }
        // Either way the solution must still have its two fields.
        assertEquals(2, count(Install.TEST + ".formfield", "SagID=" + SagID));
    }

    @Test
    public void anInstallChallengeIsAcceptedOnceThoughAnotherFormWasShownMeanwhile() throws Exception {
        // No package exists for this uuid, yet the form and challenge are still issued.
        String uuid = "wt15-none-" + System.nanoTime();
        Matcher first = Pattern.compile("name='securitychallenge' type='hidden' value='([0-9a-f]+)'").matcher(app.get("service?PackageInstall=" + uuid));
        assertTrue(first.find());
        // Showing the form again must not invalidate the challenge handed out first.
        app.get("service?PackageInstall=" + uuid); // the form again, e.g. in a second tab
        // "<li>Package" appears on a download attempt, successful or not, so the first answer is
        // accepted; the same answer used again must be rejected.
        assertTrue(app.get("service?PackageInstall=" + uuid + "&securitychallenge=" + first.group(1)).contains("<li>Package"));
        assertFalse(app.get("service?PackageInstall=" + uuid + "&securitychallenge=" + first.group(1)).contains("<li>Package"));
    }

    @Test
    public void xmlDataWithoutWhitespaceKeepsEveryRecordAndField() throws Exception {
        // No whitespace between elements, so records and fields have to be found from elements
        // alone; each member is a record and Name and City are fields.
        String xml = "<crew><member><Name>Anna</Name><City>Odense</City></member><member><Name>Bo</Name><City>Aarhus</City></member></crew>";
        assertTrue(app.upload("fileimport", Map.of("SagID", "0", "SolutionName", "Crew"), "crew.xml", xml).body().contains("Import completed"));
        int SagID = newestSolution();
        // Field system names are stored in upper case, hence NAME and CITY.
        assertEquals(2, count(Install.TEST + ".formfield", "SagID=" + SagID + " AND FeltSystemNavn IN ('NAME','CITY')"));
        assertEquals(2, count(Install.TEST + ".data_crew", "NAME IN ('Anna','Bo')"));
    }

    /** The SagID of the newest solution in the design schema */
    static int newestSolution() throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt("MAX(SagID)", Install.TEST + ".form", "", root);
        }
    }

    @Test
    public void xmlBackupFileBecomesANewSolution() throws Exception {
        // The exported XML is uploaded as a file; SagID 0 with no SolutionName takes the name from
        // the backup and adds " (copy)".
        String xml = exportSolution("Sites");
        int original = newestSolution();
        assertTrue(app.upload("fileimport", Map.of("SagID", "0"), "sites.xml", xml).body().contains("Import completed"));
        int SagID = newestSolution();
        assertTrue(SagID > original);
        try (Connection root = Install.root()) {
            assertEquals("Sites (copy)", DbConnection.dLookup("SagNavn", Install.TEST + ".form", "SagID=" + SagID, root));
        }
        assertEquals(2, count(Install.TEST + ".formfield", "SagID=" + SagID));
        // Three statuses, as in the export: the import's own plus Planned and Built.
        assertEquals(3, count(Install.TEST + ".formstatus", "SagID=" + SagID));
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        assertTrue(app.get("main?command=new&SagID=" + SagID).contains("name='DATA_BUDGET'"));
    }

    @Test
    public void xsdBecomesASolutionWithItsElementsAsFields() throws Exception {
        // The repeating person element defines the records, and its children Name and Born become
        // the fields NAME and BORN.
        String xsd = "<?xml version='1.0'?><xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='persons'><xs:complexType><xs:sequence><xs:element name='person' maxOccurs='unbounded'>"
                + "<xs:complexType><xs:sequence><xs:element name='Name' type='xs:string'/><xs:element name='Born' type='xs:date'/>"
                + "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>";
        assertTrue(app.upload("fileimport", Map.of("SagID", "0", "SolutionName", "Persons"), "persons.xsd", xsd).body().contains("Import completed"));
        int SagID = newestSolution();
        assertEquals(2, count(Install.TEST + ".formfield", "SagID=" + SagID + " AND FeltSystemNavn IN ('NAME','BORN')"));
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        // The Born field must be on the deployed form after the sync.
        assertTrue(app.get("main?command=new&SagID=" + SagID).contains("name='DATA_BORN'"));
    }
}
