/*
 * Checks a form's audit logs end to end. Setup installs fresh, starts the embedded server and logs
 * in as admin. It deploys a "Tickets" form with all four log flags on and a 'Closed' status
 * reachable by a status flow, then creates one record over HTTP. Each test drives pages through
 * the shared admin session and checks both the page HTML and the log tables read as root. Most
 * tests reuse that one record and add saves to it, so assertions count only what a test itself
 * adds or use "at least".
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The audit logs of a record (access, measure, status, revision, timeline): the designer turns
 * the form's log flags on and sync builds the log tables; a user's show and send fill them.
 */
public class AuditLogTest {

    static AppServer app;
    /**
     * The deployed form's SagID, the StatusID of its 'Closed' status, and the DataID of the record
     * made during setup.
     */
    static int SagID, closedID, DataID;
    /**
     * The qualified data table of the form; the log tables are named by a suffix on it, such as
     * _accesslog, _statuslog, _revisionlog and _measure.
     */
    static String data;

    /** A form layout as the designer's template editor saves it; fields without a tag of their own get the default block */
    static final String TEMPLATE = "INSERT INTO %s.formtemplate (SagID,FormatID,Name,TextContent) VALUES (%d,1,'design',"
            + "'{header}\\n{pageselector}\\n<table>\\n{default_start}<tr><td>{default_name}</td><td>{default_value}{default_help}</td></tr>{default_end}\\n"
            + "{defaultField}\\n</table>\\n{updatesection_start}{updatebutton}{updatesection_end}\\n{footer}')";

    @BeforeClass
    public static void install() throws Exception {
        Install.fresh();
        app = new AppServer(AppServer.CONTEXT_FILE, Map.of());
        // The client keeps the session cookie, so every later app.get and app.post runs as the
        // admin, which the access log test expects to be UserID 1.
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // The extra SQL makes the template the default and turns on the access, measure, status
        // and revision logs. It adds 'Closed' with StatusMasterID 3 and a flow from the form's
        // lowest StatusID to its highest. %1$s and %2$d reuse the schema and SagID arguments.
        SagID = RelatedListTest.deploy(app, "Tickets", "Title;Hours\nPrinter;2\n", TEMPLATE,
                "UPDATE %s.form SET DefaultTemplateID=LAST_INSERT_ID(),DoAccessLog=1,DoMeasureTime=1,DoStatusLog=1,DoRevisionLog=1 WHERE SagID=%d",
                "INSERT INTO %s.formstatus (SagID,Status,StatusMasterID) VALUES (%d,'Closed',3)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MIN(StatusID),MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d");
        data = Install.LIVE + ".data_tickets";
        try (Connection root = Install.root()) {
            closedID = DbConnection.dLookupInt("StatusID", Install.LIVE + ".formstatus", "Status='Closed'", root);
        }
        // a user makes a record: new gives it a DataID, send saves it
        Matcher m = Pattern.compile("DataID=(\\d+)").matcher(app.get("main?command=new&SagID=" + SagID));
        // The "new" page links to its record with DataID=n; the first match is taken as the
        // record's id.
        assertTrue(m.find());
        DataID = Integer.parseInt(m.group(1));
        send(Map.of("DATA_TITLE", "Scanner jam", "DATA_HOURS", "1"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * The fixed fields are put after the caller's values, so command, SagID and DataID always
     * override anything the caller passes.
     */
    static String send(Map<String, String> values) throws Exception {
        Map<String, String> form = new java.util.HashMap<>(values);
        form.putAll(Map.of("command", "send", "SagID", "" + SagID, "DataID", "" + DataID));
        return app.post("main", form).body();
    }

    @Test
    public void accessLogListsWhoOpenedTheRecord() throws Exception {
        app.get("main?command=show&SagID=" + SagID + "&DataID=" + DataID);
        try (Connection root = Install.root()) {
            // Checked with ">= 1" because setup and other tests may also open this record.
            assertTrue(DbConnection.dLookupInt("COUNT(*)", data + "_accesslog", "UserID=1 AND DataID=" + DataID, root) >= 1);
        }
        String page = app.get("main?command=access&SagID=" + SagID + "&DataID=" + DataID);
        assertTrue(page.contains(">Administrator<") && page.contains("PublicUserCard.do?UserID=1"));
    }

    @Test
    public void statusLogShowsTheStatusChange() throws Exception {
        // Only this test moves the record to Closed, so exactly one status log row assigns that
        // status.
        send(Map.of("DATA_StatusID", "" + closedID));
        try (Connection root = Install.root()) {
            assertEquals(closedID, DbConnection.dLookupInt("StatusID", data, "DataID=" + DataID, root));
            assertEquals(1, DbConnection.dLookupInt("COUNT(*)", data + "_statuslog", "AssignedStatusID=" + closedID + " AND DataID=" + DataID, root));
        }
        assertTrue(app.get("main?command=status&SagID=" + SagID + "&DataID=" + DataID).contains("Closed"));
    }

    @Test
    public void revisionLogKeepsEachSavedVersion() throws Exception {
        send(Map.of("DATA_TITLE", "Scanner fixed"));
        int revision;
        try (Connection root = Install.root()) {
            // MAX(Revision) is the newest row, the one written by the send above. Its FieldList
            // names the changed field, TITLE.
            revision = DbConnection.dLookupInt("MAX(Revision)", data + "_revisionlog", "DataID=" + DataID, root);
            assertTrue(DbConnection.dLookup("FieldList", data + "_revisionlog", "Revision=" + revision + " AND DataID=" + DataID, root).contains("TITLE"));
        }
        String list = app.get("main?command=revision&SagID=" + SagID + "&DataID=" + DataID);
        assertTrue(list.contains("QUERY_Revision=" + revision));
        String version = app.get("main?command=revision&SagID=" + SagID + "&DataID=" + DataID + "&QUERY_Revision=" + revision);
        assertTrue(version.contains("Revision nr " + revision));
        // the changed field is marked in the saved version
        assertTrue(version.contains("<span style='color:red'>Scanner fixed</span>"));
    }

    @Test
    public void measureLogSumsTheTimePerStatus() throws Exception {
        // time measures come from the pages' time-spent pings; the rows stand in for them
        try (Connection root = Install.root()) {
            // Two rows under Closed give 60+30 = 90 s active and 3600+60 = 3660 s total. The page
            // shows them as "0 0:1:30" and "0 1:1:0", that is days, then hours:minutes:seconds.
            DbConnection.executeUpdate("INSERT INTO " + data + "_measure (SagID,DataID,UserID,StatusID,TimeActive,TimeTotal) VALUES"
                    + " (" + SagID + "," + DataID + ",1," + closedID + ",60,3600), (" + SagID + "," + DataID + ",1," + closedID + ",30,60)", root);
        }
        String page = app.get("main?command=measure&SagID=" + SagID + "&DataID=" + DataID);
        assertTrue(page.contains("Closed"));
        assertTrue(page.contains("0 0:1:30") && page.contains("0 1:1:0"));
    }

    @Test
    public void timelineJoinsTheLogsOfTheRecord() throws Exception {
        // A show and then a send give the timeline an access entry and a modification of HOURS.
        app.get("main?command=show&SagID=" + SagID + "&DataID=" + DataID);
        send(Map.of("DATA_HOURS", "3"));
        String page = app.get("main?command=timeline&SagID=" + SagID + "&DataID=" + DataID);
        assertTrue(page.contains("Created") && page.contains("Modified"));
        assertTrue(page.contains("HOURS"));
        assertTrue(page.contains("First access") && page.contains("Last access"));
    }

    @Test
    public void timelineAgeCountsTheTimeOfDay() throws Exception {
        // A second record of its own, so that rewriting its timestamps leaves the shared record's
        // timeline untouched.
        Matcher m = Pattern.compile("DataID=(\\d+)").matcher(app.get("main?command=new&SagID=" + SagID));
        assertTrue(m.find());
        app.post("main", Map.of("command", "send", "SagID", "" + SagID, "DataID", m.group(1), "DATA_TITLE", "Toner"));
        try (Connection root = Install.root()) {
            // 08:00 to 13:30 on the same day is 5.5 hours, which the timeline shows as "5 hours".
            DbConnection.executeUpdate("UPDATE " + data + " SET CreatedAt='2024-03-05 08:00:00', ModifiedAt='2024-03-05 13:30:00' WHERE DataID=" + m.group(1), root);
        }
        // modified five and a half hours after it was created, the same day
        assertTrue(app.get("main?command=timeline&SagID=" + SagID + "&DataID=" + m.group(1)).contains("<td>5 hours</td>"));
    }

    @Test
    public void logsStayEmptyWhenTheFormFlagsAreOff() throws Exception {
        // No log flags are set, and the data has a single row, so that record is DataID 1.
        int plain = RelatedListTest.deploy(app, "Notes", "Text\nHello\n", TEMPLATE, "UPDATE %s.form SET DefaultTemplateID=LAST_INSERT_ID() WHERE SagID=%d");
        app.get("main?command=show&SagID=" + plain + "&DataID=1");
        try (Connection root = Install.root()) {
            // The escaped underscore makes LIKE match only tables named data_notes_ plus a suffix,
            // so a count of 0 means sync built no log tables.
            assertEquals(0, DbConnection.dLookupInt("COUNT(*)", "information_schema.TABLES",
                    "TABLE_SCHEMA='" + Install.LIVE + "' AND TABLE_NAME LIKE 'data_notes\\_%'", root));
        }
        // the access log is shown with its header and no row
        assertTrue(app.get("main?command=access&SagID=" + plain + "&DataID=1").contains("<th>Last access</th>\n</tr>\n</table>"));
    }

    @Test
    public void logsAreDeniedToImpersonatedUsersWhenThePolicySaysSo() throws Exception {
        try (Connection root = Install.root()) {
            // The 'ticket' interface impersonates user 1 and allows creating records, so a visitor
            // who never logs in gets a session acting as that user.
            DbConnection.executeUpdate("INSERT INTO " + Install.LIVE + ".forminterface (SagID,InterfaceName,Impersonate,ImpersonateUserID,CreateAllow) VALUES (" + SagID + ",'ticket',1,1,1)", root);
        }
        // A separate client with its own cookie store, so its session is apart from the admin's.
        java.net.http.HttpClient visitor = PageServicesTest.newBrowser();
        PageServicesTest.visit(app, visitor, "webinterface?ticket=new");
        String log = "main?command=access&SagID=" + SagID + "&DataID=" + DataID;
        assertTrue(PageServicesTest.visit(app, visitor, log).body().contains("First access"));
        // The policy is set back to false before the assertions, so a failing check doesn't leave
        // it on for the other tests.
        PageServicesTest.setPolicy(app, "securityImpersonationDenyLogs", "true");
        String denied = PageServicesTest.visit(app, visitor, log).body();
        PageServicesTest.setPolicy(app, "securityImpersonationDenyLogs", "false");
        assertTrue(denied.contains("You do not have access to this ressource") && !denied.contains("First access"));
        // the admin's own session still sees the log
        assertTrue(app.get(log).contains("First access"));
    }
}
