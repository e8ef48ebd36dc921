/*
 * Deploys a task-area solution and the setup and task solutions that refer to it, then runs two
 * pairs of accounting codeunits. One pair copies task areas into a company's setup, and the other
 * copies a company's setup into an annual account's tasks. Each pair is reached two ways: by the
 * codeunit button on the record's page (pressButton), and by a status action that runs when a
 * record is saved into its added status. The checks read the rows made back as ordered lists of
 * area and deadline.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The accounting solution (dk.lanlarex.solution.regnskab): a company's task setup is made from
 * the task areas with the deadline of its complexity, and an annual account's tasks from the
 * company's setup, counted back from the general meeting; each by the button on the record's page
 * and by the status action.
 */
public class RegnskabSolutionTest {

    static final String PACKAGE = "dk.lanlarex.solution.regnskab.";
    static AppServer app;
    /**
     * Design SQL that turns the OPGAVE field of a deployed solution into a reference to the
     * task-area solution; deploy fills in the test schema and the SagID.
     */
    static final String AREA = "UPDATE %s.formfield SET FeltTypeID=201, Configuration1='opgaveomrder' WHERE SagID=%d AND FeltSystemNavn='OPGAVE'";

    @BeforeClass
    public static void start() throws Exception {
        app = SolutionCodeunits.start(Map.of());
        // Each task area carries one deadline per complexity: bookkeeping 30, 40 and 50, and tax
        // return 5, 10 and 15, for complexities 1 to 3.
        deploy(app, "Opgaveomrder", "Opgave;Nr;Deadlinetype1;Deadlinetype2;Deadlinetype3\nBookkeeping;10;30;40;50\nTax return;20;5;10;15\n", null, null);
        // the companies' task setup and the annual accounts' tasks refer to the task areas
        deploy(app, "Selskabopstning", "Selskab;Opgave;Ansvarlig;Deadline\n99;99;99;99\n", null, null, AREA);
        // The seed row only served the import. Emptying the table lets the tests count exactly the
        // rows the codeunits make.
        sql("DELETE FROM " + data("selskabopstning"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** The user presses the codeunit's button on the record's page */
    static String pressButton(int SagID, int DataID) throws Exception {
        // Finds the first link with the codeunitButton class on the record's show page; the test
        // fails if there is none.
        Matcher button = Pattern.compile("<a href='([^']+)' class='codeunitButton[^']*'>").matcher(app.get("main?command=show&SagID=" + SagID + "&DataID=" + DataID));
        assertTrue(button.find());
        // the link is relative to the page, main
        return app.get("main" + button.group(1));
    }

    /**
     * Builds design SQL that adds a status action titled 'Tasks' on the solution's highest status,
     * the one its deploy has just added, with the given codeunit as handler.
     */
    static String flowAndAction(String codeunit) {
        return "INSERT INTO %s.formstatusaction (SagID,StatusID,Title,ActionTypeID,executeActive,executeHandler) SELECT SagID,MAX(StatusID),'Tasks',2,1,'"
                + PACKAGE + codeunit + "' FROM %1$s.formstatus WHERE SagID=%2$d";
    }

    @Test
    public void aCompanysTaskSetupComesFromTheTaskAreas() throws Exception {
        int companies = deploy(app, "Selskab", "Navn;Kompleksitet\nAcme;2\nBolt;3\n", PACKAGE + "OpgaveskabelonTilTemplateFE", null,
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Active',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MIN(StatusID),MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d",
                flowAndAction("OpgaveskabelonTilTemplateSA"));
        int acme = dataID("selskab", "NAVN='Acme'"), bolt = dataID("selskab", "NAVN='Bolt'");
        int bookkeeping = dataID("opgaveomrder", "NR=10"), tax = dataID("opgaveomrder", "NR=20");
        // the button on the company's page, pressed twice, makes one setup line per task area
        pressButton(companies, acme);
        pressButton(companies, acme);
        // The first company has complexity 2, so it gets 40 for bookkeeping and 10 for tax return.
        // The second press added no duplicates.
        assertEquals(bookkeeping + " 40|" + tax + " 10", value("GROUP_CONCAT(OPGAVE,' ',DEADLINE ORDER BY OPGAVE SEPARATOR '|')", data("selskabopstning"), "SELSKAB=" + acme));
        // the status action does the same for another company
        int active = Integer.parseInt(value("MAX(StatusID)", Install.LIVE + ".formstatus", "SagID=" + companies));
        // Saving the second company into 'Active' runs the status action.
        save(app, companies, bolt, "DATA_StatusID", "" + active);
        // Complexity 3 picks 50 and 15.
        assertEquals(bookkeeping + " 50|" + tax + " 15", value("GROUP_CONCAT(OPGAVE,' ',DEADLINE ORDER BY OPGAVE SEPARATOR '|')", data("selskabopstning"), "SELSKAB=" + bolt));
        // Two lines per company in all.
        assertEquals(4, count(data("selskabopstning"), "SELSKAB IN (" + acme + "," + bolt + ")"));
    }

    @Test
    public void anAnnualAccountsTasksComeFromItsCompanysSetup() throws Exception {
        deploy(app, "Firma", "Navn\nCarl\n", null, null);
        int carl = dataID("firma", "NAVN='Carl'");
        int bookkeeping = dataID("opgaveomrder", "NR=10"), tax = dataID("opgaveomrder", "NR=20");
        // The setup rows are written directly with fixed DataIDs: bookkeeping with 30 and tax
        // return with 5, both with ANSVARLIG 1.
        sql("INSERT INTO " + data("selskabopstning") + " (DataID,SELSKAB,OPGAVE,ANSVARLIG,DEADLINE,StatusID) VALUES (9001,?,?,1,30,0),(9002,?,?,1,5,0)", carl, bookkeeping, carl, tax);
        deploy(app, "Selskabregnskabopgaver", "Selskabregnskab;Opgave;Ansvarlig;Deadline\n99;99;99;2020-01-01\n", null, null, AREA);
        // As above, the seed row is removed so that only the tasks made by the codeunits remain.
        sql("DELETE FROM " + data("selskabregnskabopgaver"));
        // Two annual accounts for the same company, with general meetings a year apart.
        int accounts = deploy(app, "Selskabregnskab", "Selskab;Gfafholdelse\n" + carl + ";2027-04-30\n" + carl + ";2028-04-30\n", PACKAGE + "TemplateTilOpgaveInstansFE", null,
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Open',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MIN(StatusID),MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d",
                flowAndAction("TemplateTilOpgaveInstansSA"));
        int y2027 = dataID("selskabregnskab", "GFAFHOLDELSE='2027-04-30'"), y2028 = dataID("selskabregnskab", "GFAFHOLDELSE='2028-04-30'");
        pressButton(accounts, y2027);
        pressButton(accounts, y2027);
        String tasks = "GROUP_CONCAT(OPGAVE,' ',DEADLINE ORDER BY OPGAVE SEPARATOR '|')";
        // Deadlines are counted back from the meeting date: 2027-04-30 less 30 days is 2027-03-31,
        // and less 5 days is 2027-04-25. ANSVARLIG is copied from the setup. The second press
        // added nothing, or the list would repeat.
        assertEquals(bookkeeping + " 2027-03-31|" + tax + " 2027-04-25", value(tasks, data("selskabregnskabopgaver"), "SELSKABREGNSKAB=" + y2027 + " AND ANSVARLIG=1"));
        int open = Integer.parseInt(value("MAX(StatusID)", Install.LIVE + ".formstatus", "SagID=" + accounts));
        // The status action gives the second account the same offsets from its own meeting date.
        save(app, accounts, y2028, "DATA_StatusID", "" + open);
        assertEquals(bookkeeping + " 2028-03-31|" + tax + " 2028-04-25", value(tasks, data("selskabregnskabopgaver"), "SELSKABREGNSKAB=" + y2028));
    }
}
