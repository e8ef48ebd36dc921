/*
 * Lists every incomplete message created within the last day, with the author's name and the form
 * name. It mails them as one plain-text message to the admin status address. execute passes the
 * inherited connection to the static sendTicketMessage.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.SendMailInterface;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Service for Blanket
 * Email the open support tickets of the last day to the Admin
 */
public class AdminTicketEmail extends Service {

    @Override
    public void execute() {
        try {
            this.sendTicketMessage(Policy.serviceAdminStatusEmail, conn);
        } catch (Exception ex) {
        }
    }

    public static void sendTicketMessage(String to, Connection conn) {
        int ticketCount=0;
        StringBuilder message = new StringBuilder("");
        ResultSet rs = null;
        try {
            String sql = "SELECT message.Message, user.Name, form.SagNavn FROM message "
                    + " JOIN user ON user.UserID = message.CreatedBy "
                    + " JOIN form ON form.SagID = message.SagID "
                    + " WHERE message.Complete=0 AND " + DbConnection.ageDayExpression("message.CreatedAt") + " < 1";
            rs = conn.createStatement().executeQuery(sql);

            while (rs.next()) {
                ticketCount++;
                message.append("User: ").append(rs.getString("Name")).append("\n");
                message.append("Form: ").append(rs.getString("SagNavn")).append("\n");
                message.append("Description:\n").append(rs.getString("Message")).append("\n");
                message.append("\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The builder stays empty only when no row was read, so nothing is sent when there are no
        // tickets or the query fails first. Rows read before a failure are still sent.
        if (message.length() > 0) { // if any tickets were found
            // ticketCount equals the number of rows appended; for example, three rows give "New
            // support tickets (3): " followed by the application name.
            String header = "New support tickets (" + ticketCount + "): " + Policy.applicationDisplayName;
            SendMailInterface.sendMessageThreaded(to, header, message.toString());
        }
    }

    public static void main(String[] args) {
        Policy.connectionPoolActive = false;
        DbConnection.setConnectionInformation(1, "localhost", "gruppenet", "gruppenettest", "lanlarex", "PASSWORD_PLACEHOLDER");
        sendTicketMessage("support@mail.example", DbConnection.getConnectionLive());
    }
 

}
