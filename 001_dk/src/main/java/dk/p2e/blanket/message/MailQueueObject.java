/*
 * One queued mail, either new or loaded from the queue table. New mails are stored with persist,
 * or sent at once with sendAndPersist, while loaded rows are retried with sendAndUpdate. The id
 * field chooses which of these paths acts: 0 for new, above 0 for loaded, and -1 once sent
 * directly.
 */
package dk.p2e.blanket.message;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.handler.SendMailInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class MailQueueObject {

    /**
     * 0 means not yet in the table, and a value above 0 is the row key read by MailQueueService.
     * sendAndPersist sets it to -1 so that a second call does nothing.
     */
    int id = 0;

    String mail;

    String subj;

    String body;

    /**
     * Failed send count as read from the row. sendAndUpdate raises it in memory, so the caller
     * sees the count after this attempt.
     */
    int fail;

    int sourceSagID;

    int sourceDataID;

    int failedStatusID;

    public MailQueueObject(String mail, String subj, String body) {
        this.mail = mail;
        this.subj = subj;
        // Every constructor passes the body through fixNewlines, so stored and sent text uses the
        // same line breaks.
        this.body = SendMailInterface.fixNewlines(body);
    }

    public MailQueueObject(String mail, String subj, String body, int sourceSagID,
            int sourceDataID, int failedStatusID) {
        this.mail = mail;
        this.subj = subj;
        this.body = SendMailInterface.fixNewlines(body);
        this.sourceSagID = sourceSagID;
        this.sourceDataID = sourceDataID;
        this.failedStatusID = failedStatusID;
    }

    public MailQueueObject(int id, int fail, String mail, String subj, String body,
            int sourceSagID, int sourceDataID, int failedStatusID) {
        this.id = id;
        this.fail = fail;
        this.mail = mail;
        this.subj = subj;
        this.body = SendMailInterface.fixNewlines(body);
        this.sourceSagID = sourceSagID;
        this.sourceDataID = sourceDataID;
        this.failedStatusID = failedStatusID;
    }

    public void persist(Connection conn) throws Exception {
        // The parameter order must match the placeholders of NamedQuery.mailSave: mail, subject,
        // body, then the three source ids.
        try (PreparedStatement ps = conn.prepareStatement(NamedQuery.mailSave)) {
            ps.setString(1, mail);
            ps.setString(2, subj);
            ps.setString(3, body);
            ps.setInt(4, sourceSagID);
            ps.setInt(5, sourceDataID);
            ps.setInt(6, failedStatusID);
            ps.execute();
        }
    }

    public void sendAndPersist(Connection conn) throws Exception {
        if (id == 0) {
            // The mail is sent before the row is written, so a send failure throws and writes
            // nothing.
            if (!SendMailInterface.sendMessage(mail, subj, body)) {
                throw new Exception("Mail to " + mail + " was not sent");
            }
            try (PreparedStatement ps = conn.prepareStatement(NamedQuery.mailSaveAndSend)) {
                ps.setString(1, mail);
                ps.setString(2, subj);
                ps.setString(3, body);
                ps.setInt(4, sourceSagID);
                ps.setInt(5, sourceDataID);
                ps.setInt(6, failedStatusID);
                ps.execute();
            }

            id = -1;
        }
    }

    /**
     * Only acts on rows loaded from the table. A send exception and a false result both fall
     * through to the fail update, and the method returns true only when the sent update also ran.
     */
    public boolean sendAndUpdate(Connection conn) {
        if (id > 0) {
            try {
                boolean sent = SendMailInterface.sendMessage(mail, subj, body);
                if (sent) {
                    DbConnection.executePreparedUpdate(NamedQuery.mailSent, id, conn);
                    return true;
                }
            } catch (Exception e) {
            }

            try {
                // Incremented before the update, so even if that update throws, the caller still
                // compares the new count with the retry limit.
                fail++;
                DbConnection.executePreparedUpdate(NamedQuery.mailFail, id, conn);
            } catch (Exception ee) {
            }
        }
        return false;
    }
}
