/*
 * Deploys a Cases solution with a second status, then a Task solution that attaches
 * SharedTaskCodeunit, builds a three-step pipeline table in live, and ties one task to the case as
 * step 1. The static IDs set in start are read by both tests, which then save tasks through the
 * server and check the rows that result. Finishing a task of step 1 must make tasks for steps 2
 * and 3 and must set the case's check field and status. Finishing step 2 must make nothing,
 * because no pipeline row names it as its parent.
 */
package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.count;
import static dk.p2e.blanket.SolutionCodeunits.save;
import static dk.p2e.blanket.SolutionCodeunits.sql;
import static dk.p2e.blanket.SolutionCodeunits.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tasks and pipelines (dk.lanlarex.task): the shared task solution attaches SharedTaskCodeunit,
 * which shows each user only their own tasks and, when a task of a pipeline step ends, makes the
 * tasks of the next steps and marks the task's parent record.
 */
public class TaskPipelineTest {

    static AppServer app;
    /**
     * Solution IDs, the two StatusIDs named "Done" and "Received", and the DataID of the one case,
     * filled once in start.
     */
    static int cases, tasks, done, received, caseID;
    static final String TASK = Install.LIVE + ".data_task";

    @BeforeClass
    public static void start() throws Exception {
        app = SolutionCodeunits.start(Map.of());
        // the parent records, with the check and the status a finished step sets
        cases = SolutionCodeunits.deploy(app, "Cases", "Title;Checked\nBroken roof;0\n", null, null,
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Received',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MIN(StatusID),MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d");
        // The highest StatusID of Cases is read as the "Received" status, which the flow insert
        // above also takes as its MAX.
        received = Integer.parseInt(value("MAX(StatusID)", Install.LIVE + ".formstatus", "SagID=" + cases));
        caseID = Integer.parseInt(value("DataID", Install.LIVE + ".data_cases", "TITLE='Broken roof'"));
        // the shared task solution: its parent record, pipeline step, previous task, people, deadline and weights
        tasks = SolutionCodeunits.deploy(app, "Task", "Title;Prevtask;Pipeline;Responsible;Accountable;Deadline;Urgency;Importance\n"
                + "Inspect roof;99;99;99;99;2027-03-01;99;99\nOther work;99;99;99;99;2027-03-01;99;99\n", "dk.lanlarex.task.SharedTaskCodeunit", null,
                "INSERT INTO %s.formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive) VALUES (%d,1,250,'Parent','PARENT',9,2,1)",
                "INSERT INTO %s.formstatus (SagID,Status,IsActive,IsEndstate) VALUES (%d,'Done',1,1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MIN(StatusID),MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d");
        // "Done" is also read as the highest StatusID, and it is the end state that triggers the
        // codeunit.
        done = Integer.parseInt(value("MAX(StatusID)", Install.LIVE + ".formstatus", "SagID=" + tasks));
        // the pipeline: receiving the case leads on to an inspection report and to a quote a week later
        sql("CREATE TABLE " + Install.LIVE + ".pipeline (PipelineID int NOT NULL PRIMARY KEY, parentPipelineID int NOT NULL DEFAULT 0, Pipeline varchar(255),"
                + " FieldResponsible varchar(80), FieldAccountable varchar(80), FieldDeadline varchar(80), DeadlineOffset int NOT NULL DEFAULT 0,"
                + " SetObjectCheck varchar(80), SetObjectStatus varchar(80))");
        // Steps 2 and 3 name step 1 as their parent, and step 3's offset of 7 turns the deadline
        // of 2027-03-01 into 2027-03-08. Only step 1 sets the parent's CHECKED field and its
        // Received status.
        sql("INSERT INTO " + Install.LIVE + ".pipeline (PipelineID,parentPipelineID,Pipeline,DeadlineOffset,SetObjectCheck,SetObjectStatus) VALUES"
                + " (1,0,'Receive case',0,'CHECKED','Received'), (2,1,'Write report',0,NULL,NULL), (3,1,'Send quote',7,NULL,NULL)");
        // This replaces the 99s from the CSV, giving Inspect roof its parent case, pipeline step
        // 1, people 1, and the urgency and importance that the next tasks must inherit.
        sql("UPDATE " + TASK + " SET PARENT_SagID=?, PARENT_DataID=?, PIPELINE=1, RESPONSIBLE=1, ACCOUNTABLE=1, URGENCY=2, IMPORTANCE=3 WHERE TITLE='Inspect roof'",
                cases, caseID);
        // All four people fields of Other work are 7, not 1, so it belongs to someone else and is
        // outside any pipeline.
        sql("UPDATE " + TASK + " SET CreatedBy=7, ModifiedBy=7, RESPONSIBLE=7, ACCOUNTABLE=7, PIPELINE=0 WHERE TITLE='Other work'");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void usersSeeOnlyTheirOwnTasks() throws Exception {
        // The list must show the task whose people are 1 and hide the other task.
        String list = app.get("main?command=list&SagID=" + tasks);
        assertTrue(list.contains("Inspect roof"));
        assertFalse(list.contains("Other work"));
        int other = Integer.parseInt(value("DataID", TASK, "TITLE='Other work'"));
        // Even a direct show by DataID must not reveal the other user's task.
        assertFalse(app.get("main?command=show&SagID=" + tasks + "&DataID=" + other).contains("Other work"));
    }

    @Test
    public void finishingAPipelineStepMakesTheNextTasksAndMarksTheParent() throws Exception {
        int inspect = Integer.parseInt(value("DataID", TASK, "TITLE='Inspect roof'"));
        // Saving the status as Done runs the codeunit for step 1.
        save(app, tasks, inspect, "DATA_StatusID", "" + done);
        assertEquals("" + done, value("StatusID", TASK, "DataID=" + inspect));
        // Every next task must carry the finished task as PREVTASK, along with its parent, people
        // and weights.
        String next = "PREVTASK=" + inspect + " AND PARENT_SagID=" + cases + " AND PARENT_DataID=" + caseID + " AND RESPONSIBLE=1 AND ACCOUNTABLE=1"
                + " AND URGENCY=2 AND IMPORTANCE=3";
        assertEquals(1, count(TASK, next + " AND PIPELINE=2 AND TITLE='Write report' AND DEADLINE='2027-03-01'"));
        assertEquals(1, count(TASK, next + " AND PIPELINE=3 AND TITLE='Send quote' AND DEADLINE='2027-03-08'"));
        assertEquals("1", value("CHECKED", Install.LIVE + ".data_cases", "DataID=" + caseID));
        assertEquals("" + received, value("StatusID", Install.LIVE + ".data_cases", "DataID=" + caseID));
        // a step without further steps ends there
        int report = Integer.parseInt(value("DataID", TASK, "TITLE='Write report'"));
        save(app, tasks, report, "DATA_StatusID", "" + done);
        // Still two, and none from the report, because step 2 has no child steps.
        assertEquals(2, count(TASK, "PREVTASK=" + inspect));
        assertEquals(0, count(TASK, "PREVTASK=" + report));
    }
}
