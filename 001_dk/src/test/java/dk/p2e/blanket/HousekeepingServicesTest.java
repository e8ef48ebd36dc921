/*
 * Integration tests of the service daemon's housekeeping classes and of the server daemon, all run
 * against one server from BackgroundServices.start. Setup imports and deploys a "Visits" solution
 * with two records, switches on its access log in the design schema and syncs design to live. Each
 * test seeds rows with SQL, sets the Policy statics the service reads, runs the service by class
 * name through BackgroundServices.run (or again to repeat it), then checks the database, the
 * servicelog, the mails or the SMS messages. Policy fields are statics that outlive a test, so
 * several tests restore them at the end.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerDaemonInterface;
import dk.p2e.blanket.form.server.UserOnlineList;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Housekeeping by the service daemon: the mail queue and event log cleanups, the access log
 * consolidation, the sensitive-data cleanup count, idle users' deactivation, the resource warning
 * mail and the website monitor (a page of this server up; a site that is down warns by SMS after
 * two failures); and the server daemon's expiry of the Java API's sessions and of idle online
 * users.
 */
public class HousekeepingServicesTest {

    static AppServer app;
    /**
     * Id of the imported solution, used to change its form and status rows in the design and live
     * schemas.
     */
    static int SagID;
    /**
     * The solution's live data table; its access log table is this name plus "_accesslog".
     */
    static String table;

    @BeforeClass
    public static void start() throws Exception {
        app = BackgroundServices.start(Map.of("Policy.smtpSystemEmail", BackgroundServices.address("system"),
                "Policy.apiSessionMaxLifetime", "0"));
        // "Guest" is the header line, so the table gets two records, Anna and Bo.
        SagID = SolutionImportTest.importAndDeploy(app, "Visits", "Guest\nAnna\nBo\n");
        table = Install.LIVE + ".data_visits";
        // the designer's access log
        BackgroundServices.sql("UPDATE " + Install.TEST + ".form SET DoAccessLog=1 WHERE SagID=?", SagID);
        // The sync carries the DoAccessLog flag from the design schema to live.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static int count(String table, String where) throws Exception {
        // BackgroundServices.lookup returns text, so the count is parsed; the tests pass an empty
        // where to count every row.
        return Integer.parseInt(BackgroundServices.lookup("COUNT(*)", table, where));
    }

    @Test
    public void mailQueueAndEventLogKeepOneYear() throws Exception {
        // The two mails lie 400 and 300 days back, one on each side of a one-year limit.
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".queuemail (mail,subj,time,sent) VALUES ('old@example.com','Old',NOW() - INTERVAL 400 DAY,NOW()),"
                + "('new@example.com','New',NOW() - INTERVAL 300 DAY,NOW())");
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".event (Message,Timestamp) VALUES ('wt13 old',NOW() - INTERVAL 400 DAY),('wt13 new',NOW() - INTERVAL 300 DAY)");
        BackgroundServices.run("dk.p2e.blanket.services.CleanupEmailQueue");
        assertEquals(0, count(Install.LIVE + ".queuemail", "subj='Old'"));
        assertEquals(1, count(Install.LIVE + ".queuemail", "subj='New'"));
        // Only the 400-day mail was removed, so service 2 logs "1 items processed".
        assertEquals("1 items processed", BackgroundServices.lookup("Message", Install.LIVE + ".servicelog", "ServiceID=2"));
        BackgroundServices.run("dk.p2e.blanket.services.CleanupEvents");
        assertEquals(0, count(Install.LIVE + ".event", "Message='wt13 old'"));
        assertEquals(1, count(Install.LIVE + ".event", "Message='wt13 new'"));
    }

    @Test
    public void accessLogsAreConsolidatedAndAgedOut() throws Exception {
        // Four accesses: record 1 at 10, 5 and 1 days back, and record 2 at 100 days back.
        BackgroundServices.sql("INSERT INTO " + table + "_accesslog (DataID,UserID,AccessedAt) VALUES (1,1,NOW() - INTERVAL 10 DAY),"
                + "(1,1,NOW() - INTERVAL 5 DAY),(1,1,NOW() - INTERVAL 1 DAY),(2,1,NOW() - INTERVAL 100 DAY)");
        Policy.serviceLogentriesConsolidate = true;
        // Both Policy values are set before the run, because the service reads them when it runs.
        Policy.serviceLogentriesMaximumAge = 30;
        BackgroundServices.run("dk.p2e.blanket.services.CleanupLoggingData");
        // the first and last access of each user and record, of the last 30 days
        assertEquals(2, count(table + "_accesslog", ""));
        // Record 2's 100-day row is past the 30-day age, and record 1 keeps its 10-day and 1-day
        // rows while the 5-day row goes, which leaves 2 rows.
        assertEquals(2, count(table + "_accesslog", "DataID=1 AND (DATEDIFF(NOW(),AccessedAt) IN (1,10))"));
    }

    @Test
    public void sensitiveDataCleanupCountsTheRecordsItsPolicySelects() throws Exception {
        // Anna's status becomes the one that triggers the cleanup.
        int status = Integer.parseInt(BackgroundServices.lookup("StatusID", table, "GUEST='Anna'"));
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".form SET CleanupPolicy=3 WHERE SagID=?", SagID);
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".formstatus SET CleanupStatusTrigger=1 WHERE StatusID=?", status);
        BackgroundServices.run("dk.p2e.blanket.services.CleanupSensitiveData");
        String log = BackgroundServices.lookup("Message", Install.LIVE + ".servicelog",
                "ServiceID=(SELECT ServiceID FROM " + Install.LIVE + ".service WHERE ClassName LIKE '%CleanupSensitiveData')");
        // The count of 2 covers both imported records, Anna and Bo.
        assertEquals("Deleted 2 records (data_visits)\n", log);
        // a dry run: the records stay
        assertEquals(2, count(table, ""));
    }

    @Test
    public void idleUsersAreDeactivated() throws Exception {
        // Users are made with only a name and LastLogin; 60 and 2 days fall on either side of the
        // 30-day limit.
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".user (USERNAME,Name,LastLogin) VALUES ('wt13idle','Idle',NOW() - INTERVAL 60 DAY),"
                + "('wt13busy','Busy',NOW() - INTERVAL 2 DAY)");
        Policy.serviceDeactivateUsersAfterDays = 30;
        BackgroundServices.run("dk.p2e.blanket.services.UserDeactivateAccount");
        assertEquals("0", BackgroundServices.lookup("IsActive", Install.LIVE + ".user", "USERNAME='wt13idle'"));
        assertEquals("1", BackgroundServices.lookup("IsActive", Install.LIVE + ".user", "USERNAME='wt13busy'"));
        // UserID 1 stays active as well.
        assertEquals("1", BackgroundServices.lookup("IsActive", Install.LIVE + ".user", "UserID=1"));
    }

    @Test
    public void lowResourcesAreMailedToTheAdmin() throws Exception {
        // The warning address is set before the first run; no warning is expected at that point.
        Policy.serviceAdminStatusEmail = BackgroundServices.address("resources");
        BackgroundServices.run("dk.p2e.blanket.services.WatchRessources");
        assertEquals(0, BackgroundServices.mails(Policy.serviceAdminStatusEmail, 0).size());
        Policy.warnFilestorageLeft = 101; // whatever is left is too little
        BackgroundServices.run("dk.p2e.blanket.services.WatchRessources");
        List<String> mails = BackgroundServices.mails(Policy.serviceAdminStatusEmail, 1);
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).startsWith("Action required: Ressources running low") && mails.get(0).contains("Filesystem storage left is at"));
        // Restores the storage limit for later tests.
        Policy.warnFilestorageLeft = 10;
    }

    @Test
    public void websiteMonitorWarnsBySmsWhenASiteIsDownTwice() throws Exception {
        // The number comes from the run id, so this run's SMS messages can be told apart; for
        // example, RUN 1234567 gives 234567 and the number "4514234567".
        String number = String.format("4514%06d", BackgroundServices.RUN % 1000000);
        Policy.adminWarningSmsList = "+" + number;
        // this server's login page, with its good word
        Policy.serviceWebsiteMonitorURL = app.url + "login";
        Policy.serviceWebsiteMonitorGW = "password";
        // First cycle: this server's login page answers and contains the good word, so the site
        // counts as up.
        BackgroundServices.run("dk.p2e.blanket.services.WebsiteMonitor");
        BackgroundServices.again();
        // a site that does not answer, with no good word: down, not up
        Policy.serviceWebsiteMonitorURL = "http://127.0.0.1:19139/";
        Policy.serviceWebsiteMonitorGW = "";
        BackgroundServices.again();
        // After one failure, no SMS has been sent yet.
        assertEquals("[]", MailOutServicesTest.get("http://127.0.0.1:18090/messages?number=" + number));
        BackgroundServices.again();
        // The second failure in a row sends the SMS naming the site.
        assertTrue(MailOutServicesTest.get("http://127.0.0.1:18090/messages?number=" + number).contains("ERROR AT: http://127.0.0.1:19139/"));
        assertEquals("Failed: http://127.0.0.1:19139/", BackgroundServices.lookup("Message", Install.LIVE + ".servicelog", "ServiceID=6"));
        // Service 6 has a single log entry, the failure.
        assertEquals(1, count(Install.LIVE + ".servicelog", "ServiceID=6"));
    }

    @Test
    public void serverDaemonClosesForgottenApiSessionsAndIdleUsers() throws Exception {
        Session session = SessionFactory.getSession(this);
        Connection conn = session.getConnection();
        // An online user is present before the daemon runs.
        assertTrue(UserOnlineList.countUsersOnline() > 0);
        // An admin LastLogout still at the epoch is the "never logged out" value that the check
        // below expects to change.
        assertTrue(BackgroundServices.lookup("LastLogout", Install.LIVE + ".user", "UserID=1").startsWith("1970-01-01"));
        // More than a second passes before the daemon runs, with the API session lifetime set to
        // 0.
        Thread.sleep(1100);
        // Both limits are set below zero; after this run the assertions expect the API connection
        // closed and no user online.
        Policy.sessionLifetimeMaximum = -1;
        Policy.sessionCheckInterval = -1;
        ServerDaemonInterface.execute();
        assertTrue(conn.isClosed());
        assertEquals(0, UserOnlineList.countUsersOnline());
        assertFalse(BackgroundServices.lookup("LastLogout", Install.LIVE + ".user", "UserID=1").startsWith("1970-01-01"));
        // Restores the session limits for later tests.
        Policy.sessionLifetimeMaximum = 60;
        Policy.sessionCheckInterval = 5;
    }
}
