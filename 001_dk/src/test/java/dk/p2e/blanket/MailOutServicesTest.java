/*
 * Runs the service daemon's mail-out jobs from start to finish. Each test sets up rows or policy
 * values, then runs one service class by name through BackgroundServices.run. It then reads what
 * was delivered to one address through BackgroundServices.mails and checks rows in the live
 * schema. One server is started for the whole class with a system sender address, and one imported
 * Tickets solution supplies the SagID shared by the ticket and notification tests. Policy fields
 * are static and shared by all tests, so each test sets the ones its service reads just before
 * running it. Each test mails its own address from BackgroundServices.address, so deliveries of
 * different tests are not mixed.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.NotificationBatch;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.message.MailQueueObject;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mail out, run by the service daemon: the mail queue (ExecuteEmailQueue) with its retry count,
 * direct sends in a thread (the admin status mail), the open-tickets mail, the users' notification
 * digests and the licence report; and the message handlers that pick the channel by the
 * recipient: e-mail to the mail server, a phone number to the SMS gateway stand-in, a CPR number as
 * a PDF to the document-delivery stand-in.
 */
public class MailOutServicesTest {

    static AppServer app;
    static int SagID;

    @BeforeClass
    public static void start() throws Exception {
        // The system sender address is passed as a policy override at start, so every job below
        // has a sender to mail from.
        app = BackgroundServices.start(Map.of("Policy.smtpSystemEmail", BackgroundServices.address("system")));
        // The one record imported here is titled Printer jam, which the notification digest later
        // quotes.
        SagID = SolutionImportTest.importAndDeploy(app, "Tickets", "Title\nPrinter jam\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void queuedMailIsSentByTheQueueServiceAndAFailureIsCounted() throws Exception {
        String to = BackgroundServices.address("queue");
        String direct = BackgroundServices.address("direct-queue");
        try (Connection conn = DbConnection.getConnectionLive()) {
            // the statements made on the connection, which must all be closed again
            List<Statement> made = new ArrayList<>();
            // A dynamic proxy forwards every Connection call to the real connection and records
            // each Statement it returns. This lets the test see whether the mail code closes what
            // it opens.
            Connection spy = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (p, method, args) -> {
                Object result = method.invoke(conn, args);
                if (result instanceof Statement) made.add((Statement) result);
                return result;
            });
            SendMailInterface.sendMessageQueued(to, "Queued hello", "line one\nline two", spy);
            // This call uses the raw connection, not the proxy, so its statements are not counted
            // in the assertion below. The row it queues is what the fail count later checks.
            SendMailInterface.sendMessageQueued("not an address@", "Never sent", "body", conn);
            new MailQueueObject(direct, "Sent at once", "body").sendAndPersist(spy);
            // The two counted statements come from the two calls made on the proxy, one each.
            assertEquals(2, made.size());
            for (Statement s : made) assertTrue(s.isClosed());
        }
        BackgroundServices.run("dk.p2e.blanket.services.ExecuteEmailQueue");
        List<String> mails = BackgroundServices.mails(to, 1);
        assertEquals(1, mails.size());
        // A mail reads back as subject, newline, then body, and the body's newline is turned into
        // a br tag: "line one\nline two" becomes "line one<br>line two".
        assertTrue(mails.get(0), mails.get(0).startsWith("Queued hello\nline one<br>line two"));
        // The queue row gets a sent value, so the queue service does not pick it up again.
        assertNotNull(BackgroundServices.lookup("sent", Install.LIVE + ".queuemail", "mail='" + to + "'"));
        // One run of the queue gives the invalid address a fail count of exactly 1.
        assertEquals("1", BackgroundServices.lookup("fail", Install.LIVE + ".queuemail", "subj='Never sent'"));
        // The log counts only one sent mail, so the message sent with sendAndPersist is not sent
        // again by the queue run.
        assertEquals("Sent 1 emails", BackgroundServices.lookup("Message", Install.LIVE + ".servicelog", "ServiceID=1"));
    }

    @Test
    public void adminStatusMailIsSentDirectly() throws Exception {
        // The address is set on the static policy before the run, because the service reads it
        // when it runs.
        Policy.serviceAdminStatusEmail = BackgroundServices.address("status");
        BackgroundServices.run("dk.p2e.blanket.services.AdminStatusEmail");
        List<String> mails = BackgroundServices.mails(Policy.serviceAdminStatusEmail, 1);
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).startsWith("Status: " + Policy.applicationDisplayName + "\nStatus for http"));
        assertTrue(mails.get(0), mails.get(0).contains("<li>Logins last 24 h: 1</li>"));
    }

    @Test
    public void openTicketsOfTheLastDayAreMailedToTheAdmin() throws Exception {
        Policy.serviceAdminStatusEmail = BackgroundServices.address("tickets");
        // Two tickets are added, one open (Complete=0) and one complete, so the header count "(1)"
        // below shows that only the open one is mailed.
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".message (MessageTypeID,SagID,Message,Complete,CreatedBy) VALUES"
                + " (1,?,'The list is empty',0,1),(1,?,'Solved already',1,1)", SagID, SagID);
        BackgroundServices.run("dk.p2e.blanket.services.AdminTicketEmail");
        List<String> mails = BackgroundServices.mails(Policy.serviceAdminStatusEmail, 1);
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).startsWith("New support tickets (1): "));
        assertTrue(mails.get(0), mails.get(0).contains("Form: Tickets<br>Description:<br>The list is empty"));
    }

    @Test
    public void notificationsAreMailedAsOneDigestPerUser() throws Exception {
        String to = BackgroundServices.address("digest");
        // The user is given this test's address and a last-notified time one hour back, so the
        // first run below finds the user due for a digest.
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".user SET EMAIL=?, NotifyFrequency=5, NotifyTimestamp=NOW() - INTERVAL 1 HOUR WHERE UserID=1", to);
        try (Connection conn = DbConnection.getConnectionLive()) {
            NotificationBatch batch = new NotificationBatch(SagID, 1, conn);
            batch.notifyUser("Action: Overdue", "Please look at it", 1);
            // An empty body is sent on purpose. The digest fills it with the solution name, the
            // title passed to executeStatements and a link to show the record.
            batch.notifyUser("Action: Reminder", "", 1);
            assertTrue(batch.executeStatements("Printer jam"));
        }
        BackgroundServices.run("dk.p2e.blanket.services.SendUserNotifications");
        List<String> mails = BackgroundServices.mails(to, 1);
        assertEquals(1, mails.size());
        String mail = mails.get(0);
        assertTrue(mail, mail.contains("<b>Action: Overdue</b><br>Please look at it<br><hr>"));
        assertTrue(mail, mail.contains("<b>Action: Reminder</b><br>Tickets: Printer jam<br>http") && mail.contains("command=show"));
        // After the run, no notification row is left with IsSent=0, so every queued notification
        // went into the digest.
        assertEquals(0, DbConnection.dLookupInt("COUNT(*)", Install.LIVE + ".usernotification", "IsSent=0", Install.root()));
        // the next run waits for the user's frequency
        try (Connection conn = DbConnection.getConnectionLive()) {
            NotificationBatch batch = new NotificationBatch(SagID, 1, conn);
            batch.notifyUser("Action: Later", "Not yet", 1);
            batch.executeStatements("Printer jam");
        }
        BackgroundServices.run("dk.p2e.blanket.services.SendUserNotifications");
        // Still one mail for the address: the notification added after the first digest is not
        // mailed by this second run.
        assertEquals(1, BackgroundServices.mails(to, 0).size());
    }

    @Test
    public void aNotificationMailedDirectlyIsStoredAsSent() throws Exception {
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".user SET EMAIL=? WHERE UserID=1", BackgroundServices.address("direct"));
        // This static flag makes executeStatements mail at once instead of queueing. The finally
        // block resets it so the other tests keep the queued path.
        Policy.serviceStatusActionSendDirectly = true;
        try (Connection conn = DbConnection.getConnectionLive()) {
            NotificationBatch batch = new NotificationBatch(SagID, 1, conn);
            batch.notifyUser("Action: Direct", "Sent at once", 1);
            assertTrue(batch.executeStatements("Printer jam"));
        } finally {
            Policy.serviceStatusActionSendDirectly = false;
        }
        // The direct send still stores its notification row, marked as already sent.
        assertEquals(1, DbConnection.dLookupInt("COUNT(*)", Install.LIVE + ".usernotification", "IsSent=1 AND MessageTitle='Action: Direct'", Install.root()));
    }

    @Test
    public void licenceReportIsMailedToTheAdministrator() throws Exception {
        Policy.serviceAdminStatusEmail = BackgroundServices.address("licence");
        // The report is mailed only with this flag set, to the same admin address set just above.
        Policy.licenseReportAdministrator = true;
        BackgroundServices.run("dk.p2e.blanket.services.LicenseReporting");
        List<String> mails = BackgroundServices.mails(Policy.serviceAdminStatusEmail, 1);
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).startsWith("License report: "));
    }

    @Test
    public void phoneNumbersGoToTheSmsGatewayAndCprNumbersToTheDocumentDelivery() throws Exception {
        // A ten-digit number unique to the run: for RUN 1234567 the remainder is 234567, giving
        // "4513234567". It is sent with a leading plus, but the gateway is queried without it.
        String number = String.format("4513%06d", BackgroundServices.RUN % 1000000);
        assertTrue(SendMailInterface.sendMessage("+" + number, "Hello", "Your <b>parcel</b> is here"));
        // The bold tags are stripped before the SMS leaves, so the gateway holds the plain text.
        assertTrue(get("http://127.0.0.1:18090/messages?number=" + number).contains("\"text\": \"Your parcel is here\""));

        // The delivery endpoint is read from systemconfig, so it is inserted before the send that
        // needs it.
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".systemconfig (Name,Value) VALUES ('eboksIntegrationEndpoint',?)",
                "http://127.0.0.1:19130/wt13/documents");
        // "0101" plus six digits gives a ten-digit number, which is routed as a letter rather than
        // an SMS.
        String cpr = String.format("0101%06d", BackgroundServices.RUN % 1000000);
        assertTrue(SendMailInterface.sendMessage(cpr, "Your letter", "Dear reader\nhttp://example.com/LanlaRex/main\nRegards"));
        String deliveries = get("http://127.0.0.1:19130/messages");
        // "%PDF-" is the standard start of a PDF file, so the delivered document really is a PDF.
        assertTrue(deliveries, deliveries.contains("\"CPR\": \"" + cpr + "\"") && deliveries.contains("\"documentStart\": \"%PDF-"));
    }

    /**
     * Opens a new HttpClient on each call and returns the body whatever the status code.
     */
    static String get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
