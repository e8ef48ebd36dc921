/*
 * Tests three codeunits of the pregnancy-scheme solution on one running server, started once and
 * closed after all tests. Each test deploys a solution from CSV rows with a codeunit name, its
 * configuration pairs and extra SQL. It then saves records through the application and reads the
 * live schema to see what was kept. status() turns a record's StatusID into the status name, so
 * the assertions compare readable names.
 */
package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.data;
import static dk.p2e.blanket.SolutionCodeunits.dataID;
import static dk.p2e.blanket.SolutionCodeunits.deploy;
import static dk.p2e.blanket.SolutionCodeunits.save;
import static dk.p2e.blanket.SolutionCodeunits.sql;
import static dk.p2e.blanket.SolutionCodeunits.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.p2e.util.AeSimpleMD5;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pregnancy-scheme solution (dk.p2e.blanket.solution.gravidskema): scans and bookings that
 * refuse a second record of a person within the date interval, bookings whose status follows
 * whether the e-mail is filled, and the page that sets a record's status, also for the visitor of
 * a token link.
 */
public class GravidskemaSolutionTest {

    /**
     * Codeunit class names are this prefix plus the simple name, both in deploy calls and in the
     * page command.
     */
    static final String PACKAGE = "dk.p2e.blanket.solution.gravidskema.";
    static AppServer app;

    @BeforeClass
    public static void start() throws Exception {
        app = SolutionCodeunits.start(Map.of());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * Correlated subquery: table is both the table value reads and the alias the subquery refers
     * to, so callers pass the same name, e.g. data("booking").
     */
    static String status(String table, int DataID) throws Exception {
        return value("(SELECT Status FROM " + Install.LIVE + ".formstatus s WHERE s.StatusID=" + table + ".StatusID)", table, "DataID=" + DataID);
    }

    @Test
    public void aScanOfTheSamePersonWithinTheIntervalIsRefused() throws Exception {
        // Two rows of the same CPR: 2026-01-10 and 2025-01-01; the test moves the older one.
        int scans = deploy(app, "Scan", "Cpr;Scandate\n010190-1111;2026-01-10\n010190-1111;2025-01-01\n", PACKAGE + "RejectDateIntervalDuplicates",
                new String[] { "RejectDateIntervalDuplicates.fieldIdentity", "CPR", "RejectDateIntervalDuplicates.fieldDateAge", "SCANDATE",
                        "RejectDateIntervalDuplicates.ageRange", "90" });
        int old = dataID("scan", "SCANDATE='2025-01-01'");
        // 2026-02-01 lies 22 days from the other record's 2026-01-10, inside the ageRange of 90,
        // so the save is refused.
        assertTrue(save(app, scans, old, "DATA_SCANDATE", "2026-02-01").contains("Error updating values"));
        // A refused save leaves the stored date as it was.
        assertEquals("2025-01-01", value("SCANDATE", data("scan"), "DataID=" + old));
        // 2026-06-01 lies 142 days from 2026-01-10, outside the range, so it is kept.
        save(app, scans, old, "DATA_SCANDATE", "2026-06-01");
        assertEquals("2026-06-01", value("SCANDATE", data("scan"), "DataID=" + old));
    }

    @Test
    public void bookingsRefuseDuplicatesAndTakeTheirStatusFromTheEmail() throws Exception {
        // In the SQL, %s is the schema and %d the SagID, reused by %2$d; the flow links the 'Data
        // import' status to every other status, so a record can move to Booked or Missing email.
        int bookings = deploy(app, "Booking", "Cpr;Bookingdato;Email\n020290-2222;2026-03-01;ann@example.com\n030390-3333;2026-03-01;ben@example.com\n"
                + "030390-3333;2025-01-01;ben@example.com\n", PACKAGE + "RejectDuplicateIntervalAndSetStatusByEmptyValue",
                new String[] { "RejectDuplicateIntervalAndSetStatusByEmptyValue.fieldIdentity", "CPR", "RejectDuplicateIntervalAndSetStatusByEmptyValue.StatusFilter",
                        "Data import", "RejectDuplicateIntervalAndSetStatusByEmptyValue.StatusPositive", "Booked",
                        "RejectDuplicateIntervalAndSetStatusByEmptyValue.StatusNegative", "Missing email" },
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Booked',1),(%2$d,'Missing email',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT i.SagID,i.StatusID,s.StatusID FROM %1$s.formstatus i"
                        + " JOIN %1$s.formstatus s ON s.SagID=i.SagID AND s.StatusID<>i.StatusID WHERE i.SagID=%2$d AND i.Status='Data import'");
        int ann = dataID("booking", "CPR='020290-2222'"), ben = dataID("booking", "CPR='030390-3333' AND BOOKINGDATO='2025-01-01'");
        // Clearing the e-mail moves Ann to the negative status.
        save(app, bookings, ann, "DATA_EMAIL", "");
        assertEquals("Missing email", status(data("booking"), ann));
        // 2026-04-01 is 31 days from Ben's other booking on 2026-03-01, so it counts as a
        // duplicate.
        assertTrue(save(app, bookings, ben, "DATA_BOOKINGDATO", "2026-04-01").contains("Duplicate record found"));
        // The refused save does not change the status either.
        assertEquals("Data import", status(data("booking"), ben));
        // 2026-09-01 is 184 days away, accepted, and Ben's e-mail is filled, so he becomes Booked.
        save(app, bookings, ben, "DATA_BOOKINGDATO", "2026-09-01");
        assertEquals("Booked", status(data("booking"), ben));
    }

    @Test
    public void thePageSetsTheStatusOfTheRecordAlsoForATokenVisitor() throws Exception {
        // One flow runs from the lowest StatusID to the highest, and the page's target is that
        // highest ID, which the assertions expect to be Answered.
        int forms = deploy(app, "Consent", "Name;Answer\nAnn;yes\nBen;no\n", null, null,
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Answered',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MIN(StatusID),MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d",
                "INSERT INTO %s.formconfig (SagID,ConfigName,ConfigValue) SELECT SagID,'PageTokenChangeStatusAndExit.StatusID',MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d",
                "INSERT INTO %s.formconfig (SagID,ConfigName,ConfigValue) VALUES (%d,'PageTokenChangeStatusAndExit.MessageI18N','en:Thank you, the form is sent')");
        int ann = dataID("consent", "NAME='Ann'"), ben = dataID("consent", "NAME='Ben'");
        String page = app.get("main?command=" + PACKAGE + "PageTokenChangeStatusAndExit&SagID=" + forms + "&DataID=" + ann);
        assertTrue(page.contains("Thank you, the form is sent"));
        assertEquals("Answered", status(data("consent"), ann));
        // the visitor of a token link to the record: the page takes the record of the token
        sql("INSERT INTO " + Install.LIVE + ".forminterface (SagID,InterfaceName,UpdateAllow,Impersonate,ImpersonateUserID) VALUES (?,'consent',1,1,1)", forms);
        // A second client, apart from the admin's session.
        HttpClient visitor = PageServicesTest.newBrowser();
        // The link value is DataID-0-token, the token being computed from SagID, DataID and 0.
        assertTrue(SolutionCodeunits.get(app, visitor, "webinterface?consent=" + ben + "-0-" + AeSimpleMD5.SecurityTokenAnonoumous(forms, ben, 0)).contains("name='DATA_ANSWER'"));
        assertTrue(SolutionCodeunits.get(app, visitor, "main?command=" + PACKAGE + "PageTokenChangeStatusAndExit").contains("Thank you, the form is sent"));
        assertEquals("Answered", status(data("consent"), ben));
    }
}
