/*
 * Starts one server for every test with the bootstrap policy naming BootstrapAddBootEvent, then
 * checks three kinds of codeunit through it. The checks cover the boot event written at start, a
 * status action that turns approved records into users with groups and a welcome mail, and two
 * page codeunits reached with main?command=. All tests share the static app. The records, widgets
 * and users they add stay in the database for the tests after them.
 */
package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.count;
import static dk.p2e.blanket.SolutionCodeunits.save;
import static dk.p2e.blanket.SolutionCodeunits.sql;
import static dk.p2e.blanket.SolutionCodeunits.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The codeunits of dk.lanlarex.codeunit.common: the bootstrap codeunit run at the server's start,
 * the status action that makes users of a solution's records (with their welcome mail), and the
 * page codeunits of custom queries and memory statistics.
 */
public class LanlarexCodeunitTest {

    /**
     * Ends in a dot so that a class name can be appended directly, both in the bootstrap policy
     * and in command= parameters.
     */
    static final String PACKAGE = "dk.lanlarex.codeunit.common.";
    /**
     * Set once in start and closed once in stop, so every test talks to the same running server
     * and sees its accumulated state.
     */
    static AppServer app;

    @BeforeClass
    public static void start() throws Exception {
        // The bootstrap class is named by policy before the server starts, because the codeunit
        // runs while the server boots.
        app = SolutionCodeunits.start(Map.of("Policy.codeunitBootstrap", "true", "Policy.codeunitBootstrapClass", PACKAGE + "BootstrapAddBootEvent"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void bootstrapCodeunitLogsTheStart() throws Exception {
        // Exactly one matching event shows that the bootstrap ran once for this server start.
        assertEquals(1, count(Install.LIVE + ".event", "Message='Server was booted'"));
    }

    @Test
    public void statusActionMakesAUserOfTheRecord() throws Exception {
        String address = SolutionCodeunits.address("applicant");
        // Bo has an empty Mail column, which later shows that a record without an address makes no
        // user. The three SQL strings are format templates; %1$s and %2$d reuse the first two
        // arguments, so every statement targets the same schema and SagID. The action row binds
        // CreateUserFromRecords to the highest StatusID of the solution, with the field-name
        // settings pointing it at FULLNAME and MAIL.
        int SagID = SolutionCodeunits.deploy(app, "Applicants", "Fullname;Mail\nAnna Holm;" + address + "\nBo;\n", null, new String[] {
                "CreateUserFromRecords.FieldName.Name", "FULLNAME", "CreateUserFromRecords.FieldName.Email", "MAIL", "CreateUserFromRecords.ListOfGroups", "2 3" },
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Approved',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT SagID,MIN(StatusID),MAX(StatusID) FROM %1$s.formstatus WHERE SagID=%2$d",
                "INSERT INTO %s.formstatusaction (SagID,StatusID,Title,ActionTypeID,executeActive,executeHandler) SELECT SagID,MAX(StatusID),'Make user',2,1,"
                        + "'" + PACKAGE + "CreateUserFromRecords' FROM %1$s.formstatus WHERE SagID=%2$d");
        String table = Install.LIVE + ".data_applicants";
        // Same MAX(StatusID) the action row was bound to, so moving a record to it triggers the
        // action.
        int approved = Integer.parseInt(value("MAX(StatusID)", Install.LIVE + ".formstatus", "SagID=" + SagID));
        int anna = Integer.parseInt(value("DataID", table, "FULLNAME='Anna Holm'")), bo = Integer.parseInt(value("DataID", table, "FULLNAME='Bo'"));
        // Both records are moved to the approved status, but only Anna has an address to become a
        // username.
        save(app, SagID, anna, "DATA_StatusID", "" + approved);
        save(app, SagID, bo, "DATA_StatusID", "" + approved);
        assertEquals("" + approved, value("StatusID", table, "DataID=" + anna));
        // the user, their groups and the welcome mail with their password; a record without an address makes none
        int UserID = Integer.parseInt(value("UserID", Install.LIVE + ".user", "USERNAME='" + address + "'"));
        assertEquals("Anna Holm", value("Name", Install.LIVE + ".user", "UserID=" + UserID));
        // GROUP_CONCAT ordered by GroupID yields "2 3", matching the ListOfGroups setting
        // regardless of insertion order.
        assertEquals("2 3", value("GROUP_CONCAT(GroupID ORDER BY GroupID SEPARATOR ' ')", Install.LIVE + ".usergroupmember", "UserID=" + UserID));
        assertEquals(0, count(Install.LIVE + ".user", "Name='Bo'"));
        List<String> mails = SolutionCodeunits.mails(address, 1);
        assertEquals(1, mails.size());
        // The mail text is the failure message, so a failing run shows what was sent.
        assertTrue(mails.get(0), mails.get(0).contains(address));
    }

    @Test
    public void pageCodeunitsListTheCustomQueriesAndTheMemory() throws Exception {
        sql("INSERT INTO " + Install.LIVE + ".widgetview (WidgetViewID,ViewName) VALUES (1,'Queries')");
        // Admins has SortOrder 1 and Groups 2, the reverse of the insertion order, so the check on
        // its order below shows that the page follows SortOrder.
        sql("INSERT INTO " + Install.LIVE + ".widget (Title,Content,SortOrder) VALUES ('Groups','SELECT Groupname AS Group_name FROM usergroup WHERE GroupID<3 ORDER BY 1',2),"
                + " ('Admins','SELECT USERNAME AS Login_name, Name FROM user WHERE IsAdministrator=1',1)");
        String queries = app.get("main?command=" + PACKAGE + "CustomQueryList");
        // The column alias Login_name is expected as the header "Login name", so underscores in
        // aliases become spaces.
        assertTrue(queries.contains("<h3>Admins</h3>\n<table class='table table-striped'>\n\t<tr>\n\t\t<th>Login name</th>\n\t\t<th>Name</th>\n\t</tr>\n"
                + "\t<tr>\n\t\t<td>admin</td>\n\t\t<td>Administrator</td>\n\t</tr>\n</table>"));
        assertTrue(queries.indexOf("<h3>Admins</h3>") < queries.indexOf("<h3>Groups</h3>"));
        assertTrue(queries.contains("<td>Administrators</td>") && queries.contains("<td>External users</td>"));

        // (?s) lets .* span line breaks. At least one row must show a label and a whole number
        // with a mB, kB or gB unit.
        assertTrue(app.get("main?command=" + PACKAGE + "MemoryStatistics").matches("(?s).*<h3>Memory statistics</h3><table>.*<tr><th>[^<]+</th><td>\\d+ [mkg]B</td>.*"));
        // for administrators only
        HttpClient eve = SolutionCodeunits.login(app, "eve", 3);
        assertTrue(SolutionCodeunits.get(app, eve, "main?command=" + PACKAGE + "MemoryStatistics").contains("Administrators only"));
    }
}
