package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.address;
import static dk.p2e.blanket.SolutionCodeunits.data;
import static dk.p2e.blanket.SolutionCodeunits.dataID;
import static dk.p2e.blanket.SolutionCodeunits.deploy;
import static dk.p2e.blanket.SolutionCodeunits.save;
import static dk.p2e.blanket.SolutionCodeunits.sql;
import static dk.p2e.blanket.SolutionCodeunits.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The product documents solution (dk.lanlarex.solution.tpdocuments): a review accepted or failed
 * at headquarters is mailed to the members of the affiliate that owns the document.
 */
public class TpdocumentsSolutionTest {

    static AppServer app;

    @BeforeClass
    public static void start() throws Exception {
        app = SolutionCodeunits.start(Map.of());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void reviewResultsAreMailedToTheAffiliatesMembers() throws Exception {
        // With FilterMemberUser set, each affiliate has a _member table of users.
        deploy(app, "Affiliate", "Name\nNordic\nBaltic\n", null, null, "UPDATE %s.form SET FilterMemberUser=1 WHERE SagID=%d");
        int nordic = dataID("affiliate", "NAME='Nordic'"), baltic = dataID("affiliate", "NAME='Baltic'");
        SolutionCodeunits.login(app, "nora", 3);
        SolutionCodeunits.login(app, "bo", 3);
        // Nora becomes a member of Nordic and Bo a member of Baltic.
        sql("INSERT INTO " + data("affiliate") + "_member (DataID,UserID,IsDeleted) SELECT IF(USERNAME='nora',?,?),UserID,0 FROM " + Install.LIVE
                + ".user WHERE USERNAME IN ('nora','bo')", nordic, baltic);
        deploy(app, "Tpdocument", "Affiliate;Title\n" + nordic + ";Leaflet\n" + baltic + ";Label\n", null, null);
        int leaflet = dataID("tpdocument", "TITLE='Leaflet'");
        // Each status may go to the other one: every status is joined with every other status of
        // the same solution.
        int reviews = deploy(app, "Tpreview", "Document;Hqreviewmessage\n" + leaflet + ";none\n", "dk.lanlarex.solution.tpdocuments.NotifyParentMembers", null,
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Failed',1),(%2$d,'Accepted',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT i.SagID,i.StatusID,s.StatusID FROM %1$s.formstatus i"
                        + " JOIN %1$s.formstatus s ON s.SagID=i.SagID AND s.StatusID<>i.StatusID WHERE i.SagID=%2$d");
        int failed = Integer.parseInt(value("StatusID", Install.LIVE + ".formstatus", "SagID=" + reviews + " AND Status='Failed'"));
        int accepted = Integer.parseInt(value("StatusID", Install.LIVE + ".formstatus", "SagID=" + reviews + " AND Status='Accepted'"));
        // These settings tell NotifyParentMembers which status IDs count as failed and as
        // accepted.
        sql("INSERT INTO " + Install.LIVE + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,'NotifyParentMembers.failedStatusID',?),"
                + "(?,'NotifyParentMembers.acceptStatusID',?)", reviews, "" + failed, reviews, "" + accepted);
        // The settings were written straight to the database, so the cache is cleared before the
        // codeunit reads them.
        app.get("service?CacheClear");
        int review = dataID("tpreview", "DOCUMENT=" + leaflet);

        save(app, reviews, review, "DATA_StatusID", "" + failed, "DATA_HQREVIEWMESSAGE", "Font too small");
        save(app, reviews, review, "DATA_HQREVIEWMESSAGE", "Font ok now");
        save(app, reviews, review, "DATA_StatusID", "" + accepted);
        // The mails wait in the queue until this service sends them.
        SolutionCodeunits.runService(app, "dk.p2e.blanket.services.ExecuteEmailQueue");
        List<String> mails = SolutionCodeunits.mails(address("nora"), 2);
        assertEquals(2, mails.size());
        assertTrue(mails.get(0), mails.get(0).startsWith("TPD document review FAILED\nTPD document review FAILED<br><br>Notes from HQ:<br>Font too small<br><br>Click to view item:"));
        assertTrue(mails.get(0).contains("main?SagID=" + reviews + "&DataID=" + review));
        assertTrue(mails.get(1), mails.get(1).startsWith("TPD document accepted\nTPD document accepted<br><br>Click to view item:"));
        // Bo belongs only to Baltic, not to Nordic, which owns the Leaflet.
        assertEquals(0, SolutionCodeunits.mails(address("bo"), 0).size());
    }
}
