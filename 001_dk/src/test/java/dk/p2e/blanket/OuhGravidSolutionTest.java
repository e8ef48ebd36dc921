/*
 * Runs three codeunits of the pregnancy solution against solutions deployed from CSV text on one
 * shared server. They cover saving a mother's number of pregnancies, saving a child's details, and
 * a page that sets a status chosen by number. Each test deploys its own solutions with extra
 * status and flow rows, stores its configuration in formconfig, clears the cache, then saves or
 * requests records through the server. It checks the rows left in the data tables. statusOf reads
 * a record's status by name so the page test can check the state after each request.
 */
package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.count;
import static dk.p2e.blanket.SolutionCodeunits.data;
import static dk.p2e.blanket.SolutionCodeunits.dataID;
import static dk.p2e.blanket.SolutionCodeunits.deploy;
import static dk.p2e.blanket.SolutionCodeunits.save;
import static dk.p2e.blanket.SolutionCodeunits.sql;
import static dk.p2e.blanket.SolutionCodeunits.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hospital's pregnancy solution (dk.lanlarex.solution.ouh.gravid): a mother's record makes
 * the records of her pregnancies and completes them with her own; a child's record makes the
 * records of its siblings and leads through them; and the page that sets a record's status by the
 * action chosen.
 */
public class OuhGravidSolutionTest {

    /**
     * Ends in a dot, so appending a class name gives the full codeunit name passed to deploy and
     * to the page command.
     */
    static final String PACKAGE = "dk.lanlarex.solution.ouh.gravid.";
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
     * Returns the status name, not its ID: the correlated subquery looks up the record's StatusID
     * in formstatus.
     */
    static String statusOf(String solution, int DataID) throws Exception {
        return value("(SELECT Status FROM " + Install.LIVE + ".formstatus s WHERE s.StatusID=" + data(solution) + ".StatusID)", data(solution), "DataID=" + DataID);
    }

    @Test
    public void aMothersRecordMakesAndCompletesHerPregnancies() throws Exception {
        // The pregnancy solution gets one seed row for another mother (99), which no later step
        // touches, and a 'Closed' status with the highest ID.
        int pregnancies = deploy(app, "Oplysningsskematg", "Mor;Note\n99;none\n", null, null,
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Closed',1)");
        int closed = Integer.parseInt(value("MAX(StatusID)", Install.LIVE + ".formstatus", "SagID=" + pregnancies));
        // The mother is imported with 9 pregnancies, yet the count below shows that only the
        // codeunit's save makes rows. The flow from the starting status to 'Completed' lets that
        // status be saved later.
        int mothers = deploy(app, "Mor", "Navn;Antalgraviditeter\nAnna;9\n", PACKAGE + "OpretGraviditeter", null,
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Completed',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MIN(StatusID),MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d");
        int completed = Integer.parseInt(value("MAX(StatusID)", Install.LIVE + ".formstatus", "SagID=" + mothers));
        // Both config names are prefixed with the codeunit's class name and stored on the mothers'
        // solution.
        for (String[] config : new String[][] { { "completedStatusID", "" + completed }, { "childCompletedStatusID", "" + closed } }) {
            sql("INSERT INTO " + Install.LIVE + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,?,?)", mothers, "OpretGraviditeter." + config[0], config[1]);
        }
        app.get("service?CacheClear");
        int anna = dataID("mor", "NAVN='Anna'");
        // Saving 2 makes two pregnancy rows that point to her DataID, and the save ends in a
        // redirect to the dashboard.
        String page = save(app, mothers, anna, "DATA_ANTALGRAVIDITETER", "2");
        assertTrue(page.contains("Redirecting to <a href='main?command=dk.lanlarex.dashboard.DashboardViewer'>"));
        assertEquals(2, count(data("oplysningsskematg"), "MOR=" + anna));
        save(app, mothers, anna, "DATA_ANTALGRAVIDITETER", "3");
        // Raising the count to 3 adds just one row, so the total is 3, not 5.
        assertEquals(3, count(data("oplysningsskematg"), "MOR=" + anna));
        // her record completed completes her pregnancies
        save(app, mothers, anna, "DATA_StatusID", "" + completed);
        assertEquals(3, count(data("oplysningsskematg"), "MOR=" + anna + " AND StatusID=" + closed));
        // The other mother's seed row keeps its status, so exactly one row is not closed.
        assertEquals(1, count(data("oplysningsskematg"), "StatusID<>" + closed));
    }

    @Test
    public void aChildsRecordMakesItsSiblingsAndLeadsThroughThem() throws Exception {
        // The clone settings pair inputs with outputs by position: a DETALJER of 1001, 1002 or
        // 1003 means 1, 2 or 3 children. The five listed fields are copied to each new sibling.
        int children = deploy(app, "Barn", "Mor;Aar;Udkom;Detaljer;Fdested;Creatorid;Titel\n55;2026;Born;1001;Odense;99;none\n", PACKAGE + "SubformCreateAnother",
                new String[] { "SubformCreateAnother.fieldsToClone", "MOR,AAR,UDKOM,DETALJER,FDESTED", "SubformCreateAnother.inputValues", "1001,1002,1003",
                        "SubformCreateAnother.outputValues", "1,2,3" });
        // CREATORID is zeroed so that afterwards only the siblings made by the codeunit carry the
        // first record's DataID as creator.
        sql("UPDATE " + data("barn") + " SET CREATORID=0");
        int first = dataID("barn", "MOR=55");
        // triplets: the record is child 1, two more are made, and the user is led to the next
        String page = save(app, children, first, "DATA_DETALJER", "1003");
        // With 1003, two siblings titled 'Barn 2' and 'Barn 3' are made with the first record's
        // mother and birthplace, and with its DataID as creator.
        assertEquals("Barn 2|Barn 3", value("GROUP_CONCAT(TITEL ORDER BY DataID SEPARATOR '|')", data("barn"), "CREATORID=" + first + " AND MOR=55 AND FDESTED='Odense'"));
        int second = dataID("barn", "TITEL='Barn 2'"), third = dataID("barn", "TITEL='Barn 3'");
        // The saved record itself becomes child 1.
        assertEquals("Barn 1", value("TITEL", data("barn"), "DataID=" + first));
        // The page that follows is the form of the next sibling, recognised by its hidden DataID
        // field.
        assertTrue(page.contains("name='DataID' value='" + second + "'"));
        // Saving the second child leads on to the third.
        assertTrue(save(app, children, second, "DATA_UDKOM", "Born alive").contains("name='DataID' value='" + third + "'"));
        save(app, children, first, "DATA_UDKOM", "Born alive");
        // Saving the first record again, once its siblings exist, makes no more: the table still
        // holds three rows.
        assertEquals(3, count(data("barn"), "1=1"));
    }

    @Test
    public void thePageSetsTheStatusOfTheActionChosen() throws Exception {
        // Adds two more statuses, and the self-join adds one flow from the starting status 'Data
        // import' to each other status of this solution.
        int forms = deploy(app, "Svar", "Navn\nAnn\n", null, null, "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Accepted',1),(%2$d,'Declined',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT i.SagID,i.StatusID,s.StatusID FROM %1$s.formstatus i"
                        + " JOIN %1$s.formstatus s ON s.SagID=i.SagID AND s.StatusID<>i.StatusID WHERE i.SagID=%2$d AND i.Status='Data import'");
        int ann = dataID("svar", "NAVN='Ann'");
        for (String status : new String[] { "Accepted", "Declined" }) {
            // Action 1 maps to 'Accepted' and action 2 to 'Declined'. The SELECT takes each
            // status's SagID and ID by its name.
            sql("INSERT INTO " + Install.LIVE + ".formconfig (SagID,ConfigName,ConfigValue) SELECT SagID,?,StatusID FROM " + Install.LIVE + ".formstatus WHERE Status=?",
                    "PageTokenChangeStatusAndExit.StatusID-" + (status.equals("Accepted") ? 1 : 2), status);
        }
        // Only action 2 gets a message, written with a language prefix.
        sql("INSERT INTO " + Install.LIVE + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,'PageTokenChangeStatusAndExit.Message-2I18N','en:Sorry to hear')", forms);
        app.get("service?CacheClear");
        String page = "main?command=" + PACKAGE + "PageTokenChangeStatusAndExit&SagID=" + forms + "&DataID=" + ann;
        // A dry run shows action 2's message but leaves the status unchanged.
        assertTrue(app.get(page + "&ActionSelected=2&DryRun=1").contains("Sorry to hear"));
        assertEquals("Data import", statusOf("svar", ann));
        // Action 3 has no configured status, so the page names the action and changes nothing.
        assertTrue(app.get(page + "&ActionSelected=3").contains("(ActionSelected = 3)"));
        assertEquals("Data import", statusOf("svar", ann));
        // The same action without DryRun both shows the message and sets the status.
        assertTrue(app.get(page + "&ActionSelected=2").contains("Sorry to hear"));
        assertEquals("Declined", statusOf("svar", ann));
    }
}
