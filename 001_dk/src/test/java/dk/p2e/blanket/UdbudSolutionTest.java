package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.address;
import static dk.p2e.blanket.SolutionCodeunits.count;
import static dk.p2e.blanket.SolutionCodeunits.data;
import static dk.p2e.blanket.SolutionCodeunits.dataID;
import static dk.p2e.blanket.SolutionCodeunits.deploy;
import static dk.p2e.blanket.SolutionCodeunits.save;
import static dk.p2e.blanket.SolutionCodeunits.sql;
import static dk.p2e.blanket.SolutionCodeunits.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tender solution (dk.p2e.blanket.solution.udbud): a tender marked for sending mails an
 * invitation, later an update, to the members of the tender, or to the firms related to it (with
 * token links to the tender and, in the Plus variant, to each firm's answer).
 */
public class UdbudSolutionTest {

    static final String PACKAGE = "dk.p2e.blanket.solution.udbud.";
    static AppServer app;

    @BeforeClass
    public static void start() throws Exception {
        app = SolutionCodeunits.start(Map.of());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static String queued(String column, String address) throws Exception {
        // Every value queued for the address, joined with '|' in id order, so the second mail
        // comes after the first.
        return value("GROUP_CONCAT(" + column + " ORDER BY id SEPARATOR '|')", Install.LIVE + ".queuemail", "mail='" + address + "'");
    }

    @Test
    public void theMembersOfATenderAreInvitedThenUpdated() throws Exception {
        // In the content, '@' is replaced with the tender's title, e.g. "Tender: New roads".
        int tenders = deploy(app, "Tender", "Title;Sendemail;Datosendt\nNew roads;0;2020-01-01\n", PACKAGE + "SendUpdatesToMembers",
                new String[] { "emailInviteHeader", "Invitation to tender", "emailInviteContent", "Tender: @", "emailUpdateHeader", "Tender changed",
                        "emailUpdateContent", "Changes to: @" },
                "UPDATE %s.form SET FilterMemberUser=1 WHERE SagID=%d");
        int roads = dataID("tender", "TITLE='New roads'");
        sql("UPDATE " + data("tender") + " SET DATOSENDT=NULL");
        // the members: the admin who sends, and two more
        SolutionCodeunits.login(app, "anna", 3);
        SolutionCodeunits.login(app, "bent", 3);
        sql("INSERT INTO " + data("tender") + "_member (DataID,UserID,IsDeleted) SELECT ?,UserID,0 FROM " + Install.LIVE + ".user WHERE USERNAME IN ('admin','anna','bent')", roads);
        save(app, tenders, roads, "DATA_SENDEMAIL", "1");
        assertEquals("Invitation to tender", queued("subj", address("anna")));
        assertTrue(queued("body", address("bent")).startsWith("Tender: New roads<br><br>"));
        // Sending resets the mark to 0 and stamps today's date.
        assertEquals("0 " + LocalDate.now(), value("CONCAT(SENDEMAIL,' ',DATOSENDT)", data("tender"), "DataID=" + roads));
        // saved without the mark: no mail; marked again: the update
        save(app, tenders, roads, "DATA_TITLE", "New roads north");
        save(app, tenders, roads, "DATA_SENDEMAIL", "1");
        // The second sending uses the update header and content instead of the invitation.
        assertEquals("Invitation to tender|Tender changed", queued("subj", address("anna")));
        assertTrue(queued("body", address("anna")).contains("|Changes to: New roads north<br>"));
    }

    @Test
    public void theFirmsOfATenderGetTokenLinks() throws Exception {
        String acmeMail = address("acme");
        deploy(app, "Apudbudfirma", "Name;Email\nAcme;" + acmeMail + "\nBolt;\n", null, null);
        int acme = dataID("apudbudfirma", "NAME='Acme'"), bolt = dataID("apudbudfirma", "NAME='Bolt'");
        deploy(app, "Apudbudsvar", "Firma;Udbud;Answer\n99;99;none\n", null, null);
        String[] config = { "emailDefault", address("nomail"), "emailInviteHeader", "Invitation: @TITEL@", "emailInviteContent", "Tender @TITEL@ @BESKED@ by @DEADLINE@: @LINK@ answer: @TILMELD@" };
        int udbud = deploy(app, "Udbud", "Titel;Sendemail;Datosendt;Kommentarer\nBridge;0;2020-01-01;none\n", PACKAGE + "SendUpdatesToRecords", config);
        int plus = deploy(app, "Udbudplus", "Titel;Sendemail;Datosendt;Kommentarer;Svarfrist;Kontakt\nTunnel;0;2020-01-01;none;2027-05-01;Carl\n",
                PACKAGE + "SendUpdatesToRecordsPlus", config);
        int bridge = dataID("udbud", "TITEL='Bridge'"), tunnel = dataID("udbudplus", "TITEL='Tunnel'");
        sql("UPDATE " + data("udbud") + " SET DATOSENDT=NULL");
        sql("UPDATE " + data("udbudplus") + " SET DATOSENDT=NULL");
        sql("INSERT INTO " + data("apudbudsvar") + " (DataID,FIRMA,UDBUD,ANSWER,StatusID) VALUES (9001,?,?,'',0),(9002,?,?,'',0),(9003,?,?,'',0)",
                acme, bridge, bolt, bridge, acme, tunnel);

        save(app, udbud, bridge, "DATA_SENDEMAIL", "1", "DATA_KOMMENTARER", "Bring a boat");
        String body = value("body", Install.LIVE + ".queuemail", "mail='" + acmeMail + "'");
        // In the plain variant only @TITEL@ and @BESKED@ (the Kommentarer) are filled in. The
        // other placeholders stay as written, and the token link to the tender is added after
        // them.
        assertTrue(body, body.startsWith("Tender Bridge <br>Bring a boat<br> by @DEADLINE@: @LINK@ answer: @TILMELD@<br><br><a href='http://localhost:8080/"
                + AppServer.APP + "/webinterface?apvisudbud=" + bridge + "-0-"));
        assertEquals(1, count(Install.LIVE + ".queuemail", "mail='Bolt <" + address("nomail") + ">'"));
        assertEquals("0", value("SENDEMAIL", data("udbud"), "DataID=" + bridge));

        save(app, plus, tunnel, "DATA_SENDEMAIL", "1");
        // Acme's first mail is the Bridge invitation, so the Tunnel mail is the second entry.
        String plusBody = queued("body", acmeMail).split("\\|")[1];
        assertEquals("Invitation: Tunnel", queued("subj", acmeMail).split("\\|")[1]);
        // The Plus variant fills @DEADLINE@ from Svarfrist, @LINK@ with the tender link and
        // @TILMELD@ with a link to the firm's answer 9003.
        assertTrue(plusBody, plusBody.startsWith("Tender Tunnel <br><br> by 2027-05-01: <a href='http://localhost:8080/" + AppServer.APP + "/webinterface?apvisudbud="
                + tunnel + "-0-") && plusBody.contains(" answer: <a href='http://localhost:8080/" + AppServer.APP + "/webinterface?apudbudfirma=9003-0-"));
    }
}
