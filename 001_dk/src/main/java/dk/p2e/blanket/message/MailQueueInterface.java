/*
 * Static helpers for the mail queue: the two addToQueue overloads wrap the arguments in a
 * MailQueueObject and store it as a pending row, and executeQueue hands the connection to
 * MailQueueService to send what is due. Each helper catches every exception and only prints its
 * stack trace, so callers never learn of a failure.
 */
package dk.p2e.blanket.message;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

import java.sql.Connection;

public class MailQueueInterface {

    /**
     * The three source ids are stored with the mail so that MailQueueService can set the source
     * data's status if sending keeps failing.
     */
    public static void addToQueue(String mail, String subj, String body, int sourceSagID,
            int sourceDataID, int failedStatusID, Connection conn) {
        MailQueueObject mailObject = new MailQueueObject(mail, subj, body, sourceSagID, sourceDataID, failedStatusID);
        try {
            mailObject.persist(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without source ids, the fields default to 0, so a failed mail never triggers a status
     * change.
     */
    public static void addToQueue(String mail, String subj, String body, Connection conn) {
        MailQueueObject mailObject = new MailQueueObject(mail, subj, body);
        try {
            mailObject.persist(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void executeQueue(Connection conn) {
        try {
            MailQueueService.sendQueue(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs the queue once against a directly configured database, with the pool off and real SMTP
     * sending enabled before the run.
     */
    public static void main(String[] args) {
        Policy.connectionPoolActive = false;
        DbConnection.setConnectionInformation(1, "localhost", "gruppenet", "gruppenettest",
                "lanlarex", "CHANGE_ME");

        Connection conn = DbConnection.getConnection(true);
        Policy.smtpTestMode = false;
        executeQueue(conn);
    }
}
