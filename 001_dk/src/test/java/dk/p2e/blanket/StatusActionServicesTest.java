package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Timed status actions, run by the service daemon (ExecuteStatusActions): for each record that
 * has been long enough in the action's status, the action sends (a queued mail to the record's
 * address, a notification to a user), makes tasks, exports the record, runs a status-action
 * codeunit and shifts the record to another status; each record once.
 */
public class StatusActionServicesTest {

    static AppServer app;
    static int SagID, imported, reminded;
    static final String TABLE = Install.LIVE + ".data_orders";
    /**
     * The folder is named per run, so files from earlier runs do not count toward the two exports
     * expected below.
     */
    static final File EXPORTS = new File(BackgroundServices.FILES, "exports-" + BackgroundServices.RUN);

    @BeforeClass
    public static void start() throws Exception {
        app = BackgroundServices.start(Map.of("Policy.smtpSystemEmail", BackgroundServices.address("system")));
        // Anna and Bo are due in 2020, so 30 days after Due has long passed for them. Carl is due
        // in 2099, so the action must leave him alone.
        SagID = SolutionImportTest.importAndDeploy(app, "Orders", "Customer;Email;Due\nAnna;" + BackgroundServices.address("anna")
                + ";2020-01-01\nBo;" + BackgroundServices.address("bo") + ";2020-02-01\nCarl;" + BackgroundServices.address("carl") + ";2099-01-01\n");
        EXPORTS.mkdirs();
        // The designer's task field, second status and flow, timed action (30 days after Due) and the
        // configuration of the action's codeunit
        String test = Install.TEST;
        // This must run before the insert below: until then the imported status is the solution's
        // only formstatus row, so the lookup by SagID finds exactly that row.
        imported = Integer.parseInt(BackgroundServices.lookup("StatusID", test + ".formstatus", "SagID=" + SagID));
        BackgroundServices.sql("INSERT INTO " + test + ".formstatus (SagID,Status,StatusMasterID,IsActive) VALUES (?,'Reminded',2,1)", SagID);
        reminded = Integer.parseInt(BackgroundServices.lookup("StatusID", test + ".formstatus", "Status='Reminded'"));
        BackgroundServices.sql("INSERT INTO " + test + ".formstatusflow (SagID,FromStatusID,ToStatusID) VALUES (?,?,?)", SagID, imported, reminded);
        BackgroundServices.sql("INSERT INTO " + test + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive)"
                + " VALUES (?,1,110,'Tasks','TASKS',9,2,1)", SagID);
        // The record qualifies once DUE plus 30 days has passed. taskSolveAtOffset 3 gives tasks
        // due today + 3. The shift moves the record from the imported status to Reminded.
        BackgroundServices.sql("INSERT INTO " + test + ".formstatusaction (SagID,StatusID,Title,ActionTypeID,timedField,timedDelay,"
                + "sendActive,sendMessageSubject,sendMessageBody,sendFieldEmail,sendUserID,taskActive,taskTitle,taskField,taskSolveAtOffset,"
                + "exportActive,exportTemplateID,exportLocation,executeActive,executeHandler,shiftActive,shiftStatusID)"
                + " VALUES (?,?,'Reminder',1,'DUE',30, 1,'Payment reminder','Dear {CUSTOMER}, please pay.','EMAIL',1, 1,'Call the customer','TASKS',3,"
                + " 1,0,?, 1,'dk.lanlarex.codeunit.common.CreateUserFromRecords', 1,?)", SagID, imported, EXPORTS.getAbsolutePath(), reminded);
        BackgroundServices.sql("INSERT INTO " + test + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,'CreateUserFromRecords.FieldName.Name','CUSTOMER'),"
                + "(?,'CreateUserFromRecords.FieldName.Email','EMAIL'),(?,'CreateUserFromRecords.ListOfGroups','3')", SagID, SagID, SagID);
        // The rows above are in the design schema; the service only sees them once sync has
        // deployed them to live.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static int count(String table, String where) throws Exception {
        return Integer.parseInt(BackgroundServices.lookup("COUNT(*)", table, where));
    }

    @Test
    public void timedActionSendsMakesTasksExportsRunsTheCodeunitAndShiftsTheStatus() throws Exception {
        BackgroundServices.run("dk.p2e.blanket.services.ExecuteStatusActions");
        // shift: the two records due, not the third
        assertEquals(reminded + "", BackgroundServices.lookup("StatusID", TABLE, "CUSTOMER='Anna'"));
        assertEquals(reminded + "", BackgroundServices.lookup("StatusID", TABLE, "CUSTOMER='Bo'"));
        assertEquals(imported + "", BackgroundServices.lookup("StatusID", TABLE, "CUSTOMER='Carl'"));
        // send: a queued mail to the record's address, a notification to user 1
        String anna = BackgroundServices.address("anna");
        String body = BackgroundServices.lookup("body", Install.LIVE + ".queuemail", "mail='" + anna + "' AND subj='Payment reminder'");
        assertTrue(body, body.startsWith("Dear Anna, please pay.<br>http") && body.contains("command=show"));
        // One notification per record acted on, so two.
        assertEquals(2, count(Install.LIVE + ".usernotification", "UserID=1 AND SagID=" + SagID + " AND MessageTitle LIKE '%Payment reminder'"));
        // tasks, due in three days, counted on the record
        String tasks = TABLE + "_task";
        assertEquals(2, count(tasks, "TaskTitle='Call the customer' AND AutoCreated=1 AND TaskSolveAt='" + LocalDate.now().plusDays(3) + "'"));
        // The TASKS field holds the record's task count: Bo has his one task.
        assertEquals("1", BackgroundServices.lookup("TASKS", TABLE, "CUSTOMER='Bo'"));
        // the codeunit made users of the records
        assertEquals("Anna", BackgroundServices.lookup("Name", Install.LIVE + ".user", "EMAIL='" + anna + "'"));
        assertEquals(0, count(Install.LIVE + ".user", "EMAIL='" + BackgroundServices.address("carl") + "'"));
        // export: the records as XML files (written in a thread of their own)
        for (int i = 0; i < 50 && EXPORTS.list().length < 2; i++) {
            Thread.sleep(200);
        }
        String[] files = EXPORTS.list();
        assertEquals(2, files.length);
        // File.list gives no order, so the check must hold for either file.
        assertTrue(Files.readString(new File(EXPORTS, files[0]).toPath()).contains("<orders><DataID>"));
        // each record once
        assertEquals(2, count(TABLE + "_actionlog", ""));
        // Bo is put back in the action's status. The action log must stop a second run from acting
        // on him again: the log stays at two rows and Bo is not shifted.
        BackgroundServices.sql("UPDATE " + TABLE + " SET StatusID=? WHERE CUSTOMER='Bo'", imported);
        BackgroundServices.again();
        assertEquals(2, count(TABLE + "_actionlog", ""));
        assertEquals(imported + "", BackgroundServices.lookup("StatusID", TABLE, "CUSTOMER='Bo'"));
    }
}
