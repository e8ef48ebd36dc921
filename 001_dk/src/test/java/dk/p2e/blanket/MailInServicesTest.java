package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.form.Policy;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mail in, run by the service daemon against the mail server: ImportEmails attaches a POP3
 * mailbox's mails to the records they are addressed to, the attachment fetcher saves the files of
 * accredited senders from an IMAPS mailbox, and the MailReader integration makes records of a
 * mailbox's mails.
 */
public class MailInServicesTest {

    /**
     * The server started in start and shared by every test.
     */
    static AppServer app;
    /**
     * SagID of Requests and the live FeltID of its MAILS field; both are fixed in start and go
     * into every record alias.
     */
    static int SagID, MailFieldID;
    /**
     * The live data table of Requests; the mail and file rows are read from tables named after it
     * with _mail and _file.
     */
    static final String TABLE = Install.LIVE + ".data_requests";

    /**
     * Runs once; the trust store properties are set before the services start, because the default
     * SSL context reads them when it is first created.
     */
    @BeforeClass
    public static void start() throws Exception {
        // the JVM that runs the program trusts the mail server's certificate (stubs/start.sh)
        System.setProperty("javax.net.ssl.trustStore", System.getenv().getOrDefault("STUBS_DIR", "/tmp/lanlarex-stubs") + "/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Starts the server with no extra settings; the sync call below goes through it.
        app = BackgroundServices.start(Map.of());
        // One request row with sender Anna; it is the record the ImportEmails tests address.
        SagID = SolutionImportTest.importAndDeploy(app, "Requests", "Sender;Subject;Body\nAnna;Printer;It jams\n");
        // the designer's mail list field and files field
        BackgroundServices.sql("INSERT INTO " + Install.TEST + ".formfield (SagID,BlockID,FeltTypeID,FeltNavn,FeltSystemNavn,SortOrder,StateID,IsActive)"
                + " VALUES (?,1,160,'Mails','MAILS',9,2,1),(?,1,50,'Files','FILES',10,2,1)", SagID, SagID);
        // The two new fields exist only in TEST until this sync.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        // The FeltID is read from LIVE, so the aliases carry the id of the live field.
        MailFieldID = Integer.parseInt(BackgroundServices.lookup("FeltID", Install.LIVE + ".formfield", "FeltSystemNavn='MAILS'"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** Sends a mail over SMTP to the envelope recipient, with the header recipient given (a mailbox's alias) and a file */
    static void send(String from, String headerTo, String envelopeTo, String subject, String text, String fileName) throws Exception {
        // The session has empty properties; the SMTP host and port are given to connect in deliver
        // instead.
        Session session = Session.getInstance(new Properties());
        MimeMessage m = new MimeMessage(session);
        m.setFrom(new InternetAddress(from));
        // The To header may differ from the envelope recipient, so a mail can land in one mailbox
        // while its header names a record alias.
        m.setRecipients(Message.RecipientType.TO, headerTo);
        m.setSubject(subject);
        // Always multipart: the text part first, then an optional attachment whose content is
        // "contents of" plus its name, so a saved file can be compared with a known text.
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText(text);
        parts.addBodyPart(body);
        // A null fileName sends the text part only.
        if (fileName != null) {
            MimeBodyPart file = new MimeBodyPart();
            file.setText("contents of " + fileName);
            file.setFileName(fileName);
            file.setDisposition(MimeBodyPart.ATTACHMENT);
            parts.addBodyPart(file);
        }
        m.setContent(parts);
        deliver(session, m, envelopeTo);
    }

    static void deliver(Session session, MimeMessage m, String envelopeTo) throws Exception {
        // Stamps the Date header just before sending; it has whole-second resolution, which the
        // same-second test relies on.
        m.setSentDate(new java.util.Date());
        Transport transport = session.getTransport("smtp");
        // Plain SMTP to the local server on port 25, without user or password.
        transport.connect("127.0.0.1", 25, null, null);
        // sendMessage delivers to the address given here, not to the To header, as the envelope
        // recipient.
        transport.sendMessage(m, new Address[] { new InternetAddress(envelopeTo) });
        transport.close();
    }

    @Test
    public void importEmailsAttachesMailsToTheRecordTheyAreAddressedTo() throws Exception {
        // The ImportEmails settings are set as static Policy fields before the service runs.
        Policy.mailDomain = "wt13mail.example";
        Policy.mailUsername = BackgroundServices.address("inbox");
        Policy.mailPassword = "secret";
        int DataID = Integer.parseInt(BackgroundServices.lookup("DataID", TABLE, "SENDER='Anna'"));
        // The alias x.SagID.FeltID.DataID at the mail domain names the form, the mail field and
        // the record; for example, form 12, field 34 and record 1 give x.12.34.1 at that domain.
        String alias = "x." + SagID + "." + MailFieldID + "." + DataID + "@wt13mail.example";
        // Both mails are delivered to the inbox; the first names the alias in its header, and the
        // second names an address with no record.
        send("Anna <wt13-anna@example.com>", alias, Policy.mailUsername, "Still jamming", "Paper everywhere", "photo.txt");
        send("wt13-bo@example.com", "someone@elsewhere.example", Policy.mailUsername, "Lost mail", "For nobody", null);
        // Runs the service once, and the tables are read as soon as it returns.
        BackgroundServices.run("dk.p2e.blanket.services.ImportEmails");
        String mails = TABLE + "_mail";
        assertEquals("Still jamming", BackgroundServices.lookup("MailSubj", mails, "DataID=" + DataID + " AND FeltID=" + MailFieldID));
        assertEquals("Anna <wt13-anna@example.com>", BackgroundServices.lookup("MailFrom", mails, "DataID=" + DataID));
        String body = BackgroundServices.lookup("MailBody", mails, "DataID=" + DataID);
        // The stored body starts with the mail text and ends with the attachment's name and a
        // newline.
        assertTrue(body, body.startsWith("Paper everywhere") && body.endsWith("photo.txt\n"));
        // One mail row in all: the mail without an alias produced none.
        assertEquals("1", BackgroundServices.lookup("COUNT(*)", mails, ""));
        // the stored mail is deleted from the mailbox, the one without a record is kept (as seen)
        assertEquals(1, BackgroundServices.mails(Policy.mailUsername, 0).size());
        assertTrue(BackgroundServices.mails(Policy.mailUsername, 0).get(0).startsWith("Lost mail"));
    }

    @Test
    public void importEmailsTakesTheMailOfAUserWhoseGroupHasPermission() throws Exception {
        // Each ImportEmails test sets these values itself, because JUnit runs tests in no fixed
        // order.
        Policy.mailDomain = "wt13mail.example";
        Policy.mailUsername = BackgroundServices.address("inbox");
        Policy.mailPassword = "secret";
        // A new mailbox address becomes the EMAIL of the new user, so the sender of the mail below
        // is that user.
        String member = BackgroundServices.address("member");
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".user (Name,USERNAME,PASSWORD,EMAIL) VALUES ('Carl','carl','Carl-Secret-1',?)", member);
        // the admin's group, which has permission on the imported solution
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID,CreatedBy) SELECT UserID,1,1 FROM " + Install.LIVE + ".user WHERE USERNAME='carl'");
        // With PERMISSION in the mail field's Configuration1, the mail is taken because its
        // sender, found by EMAIL, belongs to group 1, which has permission on the solution.
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".formfield SET Configuration1='PERMISSION' WHERE FeltID=?", MailFieldID);
        String mails = TABLE + "_mail";
        // The finally block restores the field and deletes the row, so the other ImportEmails test
        // still counts exactly one mail.
        try {
            int DataID = Integer.parseInt(BackgroundServices.lookup("DataID", TABLE, "SENDER='Anna'"));
            send(member, "x." + SagID + "." + MailFieldID + "." + DataID + "@wt13mail.example", Policy.mailUsername, "From a member", "Toner is low", null);
            BackgroundServices.run("dk.p2e.blanket.services.ImportEmails");
            assertEquals("1", BackgroundServices.lookup("COUNT(*)", mails, "MailSubj='From a member'"));
        } finally {
            BackgroundServices.sql("UPDATE " + Install.LIVE + ".formfield SET Configuration1=NULL WHERE FeltID=?", MailFieldID);
            BackgroundServices.sql("DELETE FROM " + mails + " WHERE MailSubj='From a member'");
        }
    }

    /** Points the attachment fetcher at its mail account, its folder and the accredited domain */
    static File attachmentFolder() {
        // The folder name includes BackgroundServices.RUN; mkdirs leaves an existing folder as it
        // is.
        File folder = new File(BackgroundServices.FILES, "attachments-" + BackgroundServices.RUN);
        folder.mkdirs();
        // Only mail from the accredited domain has its attachments saved into this folder, as the
        // next test checks.
        Policy.attatchmentImapUsername = BackgroundServices.address("attachments");
        Policy.attatchmentImapPassword = "secret";
        Policy.attatchmentSaveFolder = folder.getAbsolutePath();
        Policy.attatchmentAccreditedDomain = "wt13trusted.example";
        return folder;
    }

    @Test
    public void attachmentFetcherSavesTheFilesOfAccreditedSenders() throws Exception {
        File folder = attachmentFolder();
        // Header and envelope name the same mailbox; the first sender is in the accredited domain
        // and the second is not.
        send("Scanner <scanner@wt13trusted.example>", Policy.attatchmentImapUsername, Policy.attatchmentImapUsername, "Scan", "Scanned", "scan-1.txt");
        send("wt13-stranger@example.com", Policy.attatchmentImapUsername, Policy.attatchmentImapUsername, "Look", "Open me", "stranger.txt");
        // Runs the email handler once against the IMAPS mailbox.
        BackgroundServices.run("dk.p2e.blanket.services.email.EmailHandlerThread");
        // The saved file keeps the attachment's name and its text content.
        assertEquals("contents of scan-1.txt", Files.readString(new File(folder, "scan-1.txt").toPath()));
        // The stranger's attachment is never written to the folder.
        assertFalse(new File(folder, "stranger.txt").exists());
    }

    @Test
    public void attachmentFetcherTakesTwoMailsSentInTheSameSecond() throws Exception {
        File folder = attachmentFolder();
        // Waits for the next whole second, so both sends very likely share one Date second; at
        // 12.300 s it sleeps 700 ms. Both files must still be saved.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the Date header counts whole seconds
        send("Scanner <scanner@wt13trusted.example>", Policy.attatchmentImapUsername, Policy.attatchmentImapUsername, "Scan", "Scanned", "scan-2.txt");
        send("Scanner <scanner@wt13trusted.example>", Policy.attatchmentImapUsername, Policy.attatchmentImapUsername, "Scan", "Scanned", "scan-3.txt");
        BackgroundServices.run("dk.p2e.blanket.services.email.EmailHandlerThread");
        assertTrue(new File(folder, "scan-2.txt").exists());
        assertTrue(new File(folder, "scan-3.txt").exists());
    }

    @Test
    public void mailReaderIntegrationMakesRecordsOfMails() throws Exception {
        // Integration 1 reads a new mailbox into data_requests.
        String account = mailReader(1, "reader");
        // The From header has a display name, but SENDER holds only the address, as the lookup
        // below shows.
        send("Carl <wt13-carl@example.com>", account, account, "New chair", "Mine is broken", null);
        // Runs every active integration once.
        BackgroundServices.runIntegrations();
        assertEquals("New chair", BackgroundServices.lookup("SUBJECT", TABLE, "SENDER='wt13-carl@example.com'"));
        assertEquals("Mine is broken", BackgroundServices.lookup("BODY", TABLE, "SENDER='wt13-carl@example.com'"));
        // The integration log of id 1 reports the one mail handled.
        assertEquals("1 operations completed", BackgroundServices.lookup("Message", Install.LIVE + ".integrationlog", "IntegrationID=1"));
        // DoDeleteMails set by mailReader empties the mailbox after the import.
        assertEquals(0, BackgroundServices.mails(account, 0).size());
        // Switching every integration off keeps later runIntegrations calls to the integration
        // each test adds.
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".integration SET IsActive=0");
    }

    @Test
    public void mailReaderTakesAMailWithAnHtmlAlternative() throws Exception {
        // Integration 2 with its own mailbox, so it reads no mail of other tests.
        String account = mailReader(2, "htmlreader");
        // a mail client's usual mail: the text and its HTML form as alternatives, in a mixed mail
        Session session = Session.getInstance(new Properties());
        MimeMessage m = new MimeMessage(session);
        m.setFrom(new InternetAddress("wt13-dora@example.com"));
        m.setSubject("New desk");
        // A multipart/alternative with plain text first, then HTML, nested as the only part of a
        // multipart/mixed mail.
        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Too small");
        alternative.addBodyPart(text);
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>Too small</p>", "text/html");
        alternative.addBodyPart(html);
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        MimeMultipart parts = new MimeMultipart();
        parts.addBodyPart(body);
        m.setContent(parts);
        // The mail has no To header; delivery goes by the envelope recipient alone.
        deliver(session, m, account);
        BackgroundServices.runIntegrations();
        // Switched off before the checks, so a failing assertion still leaves it inactive.
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".integration SET IsActive=0");
        assertEquals("New desk", BackgroundServices.lookup("SUBJECT", TABLE, "SENDER='wt13-dora@example.com'"));
        // Only the start is compared, so any text after the plain part does not matter.
        assertTrue(BackgroundServices.lookup("BODY", TABLE, "SENDER='wt13-dora@example.com'").startsWith("Too small"));
    }

    @Test
    public void mailReaderStoresTheAttachedFileWithTheNewRecord() throws Exception {
        String account = mailReader(3, "filereader");
        // Adds a fourth mapping to the three that mailReader made: the FILE expression goes to the
        // FILES field.
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationfieldmap (IntegrationID,LocalFieldName,FieldExpression,IsValue) VALUES (3,'FILES','FILE',1)");
        send("wt13-eva@example.com", account, account, "New lamp", "See the photo", "lamp.txt");
        BackgroundServices.runIntegrations();
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".integration SET IsActive=0");
        // The file row in the _file table carries the DataID of the record made from the same
        // mail.
        assertEquals(BackgroundServices.lookup("DataID", TABLE, "SENDER='wt13-eva@example.com'"), BackgroundServices.lookup("DataID", TABLE + "_file", "FileName='lamp.txt'"));
    }

    /** An active MailReader integration (id) of a new mailbox (name) into data_requests: sender, subject and body. Returns the mailbox. */
    static String mailReader(int id, String name) throws Exception {
        String account = BackgroundServices.address(name);
        // Active, with an interval of 0 minutes; the id goes into JobName, so each integration
        // gets its own name.
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integration (IntegrationID,IntegrationTypeID,JobName,MinutesInterval,IsActive) VALUES (?,3,?,0,1)", id, "Requests by mail " + id);
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationmail (IntegrationID,MailServer,MailAccount,MailPassword,DomainFilter,DoDeleteMails,TargetTable)"
                + " VALUES (?,'127.0.0.1',?,'secret','',1,'data_requests')", id, account);
        // The three IsValue rows copy each mail's MAIL, SUBJ and BODY into SENDER, SUBJECT and
        // BODY.
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".integrationfieldmap (IntegrationID,LocalFieldName,FieldExpression,IsValue) VALUES"
                + " (?,'SENDER','MAIL',1),(?,'SUBJECT','SUBJ',1),(?,'BODY','BODY',1)", id, id, id);
        return account;
    }
}
