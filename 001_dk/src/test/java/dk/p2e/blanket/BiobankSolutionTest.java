/*
 * Checks two biobank codeunits against one application server that the whole class shares. Setup
 * deploys a cohort solution whose records carry member lists, and it keeps the DataIDs of its two
 * cohorts in static fields. The first test writes those IDs into the subject rows to filter
 * personal fields by cohort membership. The second test writes them into person rows so that
 * samples can pick up cohort and group keys. The tests only read the cohorts, so their order does
 * not matter.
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

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The biobank solution (dk.p2e.blanket.solution.biobank): subjects whose personal fields only the
 * members of their cohort and the administrators see, and samples that keep the keys of their
 * subject's cohort and cohort group.
 */
public class BiobankSolutionTest {

    static final String PACKAGE = "dk.p2e.blanket.solution.biobank.";
    static AppServer app;
    /**
     * DataIDs of the two cohort records, read once in setup and used by both tests as the parent
     * keys written into imported rows.
     */
    static int north, south;

    @BeforeClass
    public static void start() throws Exception {
        // An empty map passes no extra settings to the started server.
        app = SolutionCodeunits.start(Map.of());
        // cohorts with member lists
        deploy(app, "Bbcohort", "Cohort\nNorth study\nSouth study\n", null, null, "UPDATE %s.form SET FilterMemberUser=1 WHERE SagID=%d");
        north = dataID("bbcohort", "COHORT='North study'");
        south = dataID("bbcohort", "COHORT='South study'");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void personalFieldsAreShownToTheMembersOfTheParentCohort() throws Exception {
        // The subjects' Cohort column holds the cohort DataIDs, so Ann belongs to North and Ben to
        // South. The settings name the parent solution, the space-separated fields to hide (NAME1
        // and CPR) and administrator group 1. The SQL gives group 3 read and write on the form.
        int subjects = deploy(app, "Bbsubject", "Name1;Cpr;Cohort;Note\nAnn;010101-1111;" + north + ";north note\nBen;020202-2222;" + south + ";south note\n",
                PACKAGE + "FilterFieldsUsingParentMemberlist", new String[] { "FilterFieldsUsingParentMemberlist.parentSolution", "bbcohort",
                        "FilterFieldsUsingParentMemberlist.specialFieldNames", "NAME1 CPR", "FilterFieldsUsingParentMemberlist.administratorGroupID", "1" },
                "INSERT INTO %s.formpermission (SagID,GroupID,AllowRead,AllowWrite) VALUES (%d,3,1,1)");
        // The group number 3 matches the GroupID granted on the subject form, so eve can list and
        // show the subjects.
        HttpClient eve = SolutionCodeunits.login(app, "eve", 3);
        // The membership row is keyed by the North cohort's DataID with IsDeleted=0, so eve counts
        // as a member of North only.
        sql("INSERT INTO " + data("bbcohort") + "_member (DataID,UserID,IsDeleted) SELECT ?,UserID,0 FROM " + Install.LIVE + ".user WHERE USERNAME='eve'", north);
        String list = SolutionCodeunits.get(app, eve, "main?command=list&SagID=" + subjects);
        assertTrue(list.contains("010101-1111") && list.contains("Ann") && list.contains("north note"));
        // Ben's row is still listed with its note; only the special fields NAME1 and CPR are left
        // out for a non-member.
        assertTrue(list.contains("south note") && !list.contains("020202-2222") && !list.contains("Ben"));
        String ann = SolutionCodeunits.get(app, eve, "main?command=show&SagID=" + subjects + "&DataID=" + dataID("bbsubject", "NAME1='Ann'"));
        String ben = SolutionCodeunits.get(app, eve, "main?command=show&SagID=" + subjects + "&DataID=" + dataID("bbsubject", "NAME1='Ben'"));
        assertTrue(ann.contains("010101-1111"));
        assertTrue(ben.contains("south note") && !ben.contains("020202-2222"));
        // the administrators see every subject's fields
        String all = app.get("main?command=list&SagID=" + subjects);
        assertTrue(all.contains("010101-1111") && all.contains("020202-2222"));
    }

    @Test
    public void samplesKeepTheKeysOfTheirSubjectsCohortAndGroup() throws Exception {
        deploy(app, "Bbgroup", "Groupname\nYoung\nOld\n", null, null);
        int young = dataID("bbgroup", "GROUPNAME='Young'"), old = dataID("bbgroup", "GROUPNAME='Old'");
        deploy(app, "Bbperson", "Name;Cohort;Subgroup\nAnn;" + north + ";" + young + "\nBen;" + south + ";" + old + "\n", null, null);
        int ann = dataID("bbperson", "NAME='Ann'"), ben = dataID("bbperson", "NAME='Ben'");
        // The Cohort and Cohortgroup columns are imported as 99 for both samples; the assertions
        // expect the codeunit to replace them with the person's cohort and group. The settings
        // name the parent table and the two grandparent tables the keys come from.
        int samples = deploy(app, "Bbsample", "Subjectno;Cohort;Cohortgroup;Tube\n" + ann + ";99;99;A1\n" + ben + ";99;99;B1\n", PACKAGE + "GrandParentMaintainence",
                new String[] { "GrandParentMaintainence.tableParent", "data_bbperson", "GrandParentMaintainence.tableGrandParent", "data_bbcohort",
                        "GrandParentMaintainence.tableGrandParent2", "data_bbgroup" });
        // Changing the tube from A1 to A2 saves the record through the page, and the lookup below
        // finds the sample by its new tube.
        save(app, samples, dataID("bbsample", "TUBE='A1'"), "DATA_TUBE", "A2");
        // The expected value joins the two keys with a space; for example, if north were 1 and
        // young were 3, it would be "1 3".
        assertEquals(north + " " + young, value("CONCAT(COHORT,' ',COHORTGROUP)", data("bbsample"), "TUBE='A2'"));
        // B1 is never saved through the page here, yet it is expected to hold South's and Old's
        // keys as well.
        assertEquals(south + " " + old, value("CONCAT(COHORT,' ',COHORTGROUP)", data("bbsample"), "TUBE='B1'"));
    }
}
