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
 * The fire inspection solution (dk.lanlarex.solution.brandkontrol): an installation saved with
 * its inspection type gets the inspection points of that type; the scheduled builder, run as a
 * service by the service daemon and by its page, makes each point's next inspection one frequency
 * after the last.
 */
public class BrandkontrolSolutionTest {

    static final String PACKAGE = "dk.lanlarex.solution.brandkontrol.";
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
    public void inspectionPointsAreBuiltAndTheirInspectionsScheduled() throws Exception {
        // %1$s and %2$d reuse the schema and SagID arguments, so one template sets the initial
        // status to the solution's lowest status ID.
        String initial = "UPDATE %s.form SET InitialStatusID=(SELECT MIN(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d) WHERE SagID=%2$d";
        deploy(app, "Brtasktypeelement", "Kontroltype;Kontroltitel;Anbefaletfrekvens\n7;Sprinkler;30\n7;Alarm;90\n8;Doors;10\n", null, null);
        // The single row in each of these CSV files only shapes the columns; the rows are deleted
        // right after deploy so that every count below sees only the rows the codeunits built.
        deploy(app, "Brtasktemplate", "Anlg;Titel;Frekvens;Sidstedato;Ansvarlig\n99;none;99;2020-01-01;99\n", null, null, initial);
        // Inspections start in 'To do'; the scheduler later compares against both status IDs.
        int instances = deploy(app, "Brtaskinstance", "Anlg;Kontrolpunkt;Deadline;Ansvarlig\n99;99;2020-01-01;99\n", null, null,
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'To do',1),(%2$d,'Done',1)",
                "UPDATE %s.form SET InitialStatusID=(SELECT StatusID FROM %1$s.formstatus WHERE SagID=%2$d AND Status='To do') WHERE SagID=%2$d");
        sql("DELETE FROM " + data("brtasktemplate"));
        sql("DELETE FROM " + data("brtaskinstance"));
        int todo = Integer.parseInt(value("StatusID", Install.LIVE + ".formstatus", "SagID=" + instances + " AND Status='To do'"));
        int done = Integer.parseInt(value("StatusID", Install.LIVE + ".formstatus", "SagID=" + instances + " AND Status='Done'"));
        // Type 99 matches no inspection element, so deploying the installation builds no points.
        int installations = deploy(app, "Anlaeg", "Navn;Kontroltype\nStation north;99\n", PACKAGE + "BuildrelatedTypeChildRecords", null);
        int station = dataID("anlaeg", "NAVN='Station north'");

        // the installation's type gives its inspection points, once
        save(app, installations, station, "DATA_KONTROLTYPE", "7");
        // Type 7 gives its two elements with their recommended frequencies; type 8's Doors stays
        // out.
        assertEquals("Alarm 90|Sprinkler 30", value("GROUP_CONCAT(TITEL,' ',FREKVENS ORDER BY TITEL SEPARATOR '|')", data("brtasktemplate"), "ANLG=" + station));
        // A second save that leaves the type alone must not build the points again: still 2.
        save(app, installations, station, "DATA_NAVN", "Station N");
        assertEquals(2, count(data("brtasktemplate"), "1=1"));

        // the inspector fills in the first date and the responsible user; the service makes the first inspections
        sql("UPDATE " + data("brtasktemplate") + " SET SIDSTEDATO='2027-01-01', ANSVARLIG=1");
        // The scheduler reads the instance solution and the status for new inspections from
        // systemconfig.
        sql("INSERT INTO " + Install.LIVE + ".systemconfig (Name,Value) VALUES ('InstanceSagID',?),('InstanceUnsolvedStatusID',?)", "" + instances, "" + todo);
        sql("INSERT INTO " + Install.LIVE + ".service (JobName,ClassName,IsActive,MinutesInterval) VALUES ('Inspections',?,1,0)", PACKAGE + "ScheduledRelatedRecordBuilder");
        // The cache is cleared so that the new systemconfig and service rows are read before the
        // service runs.
        app.get("service?CacheClear");
        SolutionCodeunits.runService(app, PACKAGE + "ScheduledRelatedRecordBuilder");
        int sprinkler = dataID("brtasktemplate", "TITEL='Sprinkler'"), alarm = dataID("brtasktemplate", "TITEL='Alarm'");
        String instance = "ANLG=" + station + " AND ANSVARLIG=1 AND StatusID=" + todo + " AND KONTROLPUNKT=";
        // The first inspection's deadline is the point's SIDSTEDATO itself.
        assertEquals(1, count(data("brtaskinstance"), instance + sprinkler + " AND DEADLINE='2027-01-01'"));
        assertEquals(1, count(data("brtaskinstance"), instance + alarm + " AND DEADLINE='2027-01-01'"));

        // an open inspection holds the next one back; once done, the page makes the next one a frequency later
        sql("UPDATE " + data("brtaskinstance") + " SET StatusID=? WHERE KONTROLPUNKT=?", done, sprinkler);
        // Alarm's inspection is still open, so only Sprinkler gets a new line.
        assertTrue(app.get("main?command=" + PACKAGE + "BuildRecordInstancesFromTemplate").contains("Der blev oprettet 1 nye linjer"));
        // 2027-01-01 plus Sprinkler's 30 days gives 2027-01-31.
        assertEquals(1, count(data("brtaskinstance"), instance + sprinkler + " AND DEADLINE='2027-01-31'"));
        // The two first inspections plus the one new line.
        assertEquals(3, count(data("brtaskinstance"), "1=1"));
    }
}
