/*
 * Deploys a firm solution and a customer solution whose rows point to firms, gives the customers a
 * second status with flows in both directions, and drives two move2market pages over HTTP. Both
 * tests use the server and the status IDs set in start. Each test writes its own configuration
 * rows straight into the live formconfig table and clears the cache before it requests its page.
 * It then checks the HTML and the status IDs stored in the data table.
 */
package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.data;
import static dk.p2e.blanket.SolutionCodeunits.dataID;
import static dk.p2e.blanket.SolutionCodeunits.deploy;
import static dk.p2e.blanket.SolutionCodeunits.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The move2market solution (dk.p2e.blanket.solution.move2market): the page that moves a firm's
 * customers from one status to the next, and back with REVERSE.
 */
public class Move2marketSolutionTest {

    /**
     * Set once in start and shared by both tests.
     */
    static AppServer app;
    /**
     * These are the SagIDs of the two deployed solutions, the DataIDs of the two firms, and the
     * IDs of the customers' two statuses.
     */
    static int firms, acme, bolt, customers, imported, released;

    @BeforeClass
    public static void start() throws Exception {
        app = SolutionCodeunits.start(Map.of());
        firms = deploy(app, "Firm", "Name\nAcme\nBolt\n", null, null);
        acme = dataID("firm", "NAME='Acme'");
        bolt = dataID("firm", "NAME='Bolt'");
        // Two customers belong to the first firm and one to the second, so moving the first firm's
        // children must leave the third customer where it was. The two flow rows run from the
        // lowest status to the highest and back again, and the REVERSE request needs the second
        // one.
        customers = deploy(app, "Kunde", "Name;Firma\nAnn;" + acme + "\nBen;" + acme + "\nCy;" + bolt + "\n", null, null,
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Released',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MIN(StatusID),MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MAX(StatusID),MIN(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d");
        // The status inserted at deploy gets a higher ID than the one the import made. MIN is
        // therefore the starting status, which the page shows as 'Data import', and MAX is
        // 'Released'. value returns text, hence the parse.
        imported = Integer.parseInt(value("MIN(StatusID)", Install.LIVE + ".formstatus", "SagID=" + customers));
        released = Integer.parseInt(value("MAX(StatusID)", Install.LIVE + ".formstatus", "SagID=" + customers));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void childRecordsAreMovedToTheNextStatusAndBack() throws Exception {
        // Config names carry the codeunit's class name as a prefix and are stored on the parent
        // (firm) solution, not on the customers.
        for (String[] config : new String[][] { { "PrevStatusID", "" + imported }, { "NextStatusID", "" + released } }) {
            SolutionCodeunits.sql("INSERT INTO " + Install.LIVE + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,?,?)", firms,
                    "ChangeChildRecordStatus." + config[0], config[1]);
        }
        // The rows were written straight into the database, and the cache clear lets the page read
        // them.
        app.get("service?CacheClear");
        String page = "main?command=dk.p2e.blanket.solution.move2market.ChangeChildRecordStatus&SagID=" + firms + "&DataID=" + acme;
        String moved = app.get(page);
        assertTrue(moved.contains("<h3>Subitems moved from 'Data import' to 'Released'</h3>") && moved.contains("<li>Ann") && moved.contains("<li>Ben"));
        // Ordered by name, the three customers come out as released, released, imported: only the
        // two customers of the first firm moved.
        assertEquals(released + " " + released + " " + imported,
                value("GROUP_CONCAT(StatusID ORDER BY NAME SEPARATOR ' ')", data("kunde"), "1=1"));
        String back = app.get(page + "&REVERSE=1");
        assertTrue(back.contains("<h3>Subitems moved from 'Released' to 'Data import'</h3>") && back.contains("<li>Ann"));
        // After the reverse move, both customers of the first firm are back, so all three sit at
        // the starting status again. The summary test's count of 3 therefore holds whichever test
        // runs first.
        assertEquals(2, SolutionCodeunits.count(data("kunde"), "StatusID=" + imported + " AND FIRMA=" + acme));
    }

    @Test
    public void statusSummaryCountsTheStatusesOfEachLevel() throws Exception {
        // levels 1 and 3 list 'Data import' (all three customers), level 2 'Released' (none)
        for (String[] config : new String[][] { { "statusLevel1", "" + imported }, { "statusLevel2", "" + released }, { "statusLevel3", "" + imported } }) {
            SolutionCodeunits.sql("INSERT INTO " + Install.LIVE + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,?,?)", customers, config[0], config[1]);
        }
        app.get("service?CacheClear");
        String page = app.get("main?command=dk.p2e.blanket.solution.move2market.ReportStatusSummary&SagID=" + customers);
        // Levels 1 and 3 both name the starting status, which holds all 3 customers, hence 3 and
        // 100% on each row. Level 3's row is indented by four non-breaking spaces. No row for
        // level 2 may stand between the two rows.
        assertTrue(page.contains("<table><tr><th>" + imported + "</th><td>3</td><td>100%</td></tr>\n<tr><th>&nbsp;&nbsp;&nbsp;&nbsp;" + imported
                + "</th><td>3</td><td>100%</td></tr>\n</table>"));
    }
}
