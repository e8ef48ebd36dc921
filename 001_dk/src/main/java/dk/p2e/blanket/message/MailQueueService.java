/*
 * Sends every due queue row whose fail count is at or below Policy.smtpSendRetries, one by one,
 * and returns how many were sent. For each row it builds a MailQueueObject and calls
 * sendAndUpdate. When a failure brings the count to the limit, it sets the source data's status
 * through a system-user command, and it can pause between mails.
 */
package dk.p2e.blanket.message;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

public class MailQueueService {

    public static int sendQueue(Connection conn) throws Exception {
        // Example: with smtpSendRetries 3, rows with fail 0 to 3 are selected, so a mail gets up
        // to four attempts.
        String sql = "SELECT * FROM " + DbNames.QUEUEMAIL + " "
                + "WHERE sent IS NULL AND time < NOW() AND fail <= " + Policy.smtpSendRetries;

        ResultSet rs = null;
        MailQueueObject mailObject;
        int countMailsSent = 0;
        try {
            rs = conn.createStatement().executeQuery(sql);

            while (rs.next()) {
                mailObject = new MailQueueObject(rs.getInt("id"), rs.getInt("fail"),
                        rs.getString("mail"), rs.getString("subj"), rs.getString("body"),
                        rs.getInt("sourceSagID"), rs.getInt("sourceDataID"), rs.getInt("failedStatusID"));

                boolean succes = mailObject.sendAndUpdate(conn);

                if (!succes) {
                    // With a limit of 3, a row read with fail 2 fails again and reaches 3, so its
                    // source data gets the status. Rows with failedStatusID 0 are skipped.
                    if (mailObject.fail >= Policy.smtpSendRetries && mailObject.failedStatusID > 0) {
                        Security system = SecurityFactory.getSystemUser();
                        // The command is pointed at the source SagID and DataID before initialize,
                        // so the status change lands on the record that queued the mail.
                        Command command = CommandFactory.getDefaultCommand(true);
                        command.SagID = mailObject.sourceSagID;
                        command.DataID = mailObject.sourceDataID;
                        command.initialize();
                        FormViewSingleDatasave.updateDataStatus(command, system, mailObject.failedStatusID);
                    }
                } else {
                    countMailsSent++;
                }

                // The pause also follows the last mail and failed mails, so a run takes at least
                // rows times delay seconds.
                if (Policy.smtpMailDelaySec > 0) {
                    try {
                        Thread.sleep(Policy.smtpMailDelaySec * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Exception e) {
            // The exception is thrown again; the finally block still closes the result set.
            throw e;
        } finally {
            DbClose.close(rs);
        }

        return countMailsSent;
    }
}
