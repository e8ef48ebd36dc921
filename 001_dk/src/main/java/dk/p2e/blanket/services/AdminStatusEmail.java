/*
 * Builds an HTML list of recent error and login counts plus the last recorded server start and
 * stop times. It mails the list to the address in Policy.serviceAdminStatusEmail and prints a
 * plain-text copy. execute is the service entry point and passes the connection held by Service.
 * The static methods can also be called with any open connection.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.util.Systemout;

import java.sql.Connection;

/**
 * Service for Blanket
 * Email an overview of status information to the Admin
 */
public class AdminStatusEmail extends Service {

    @Override
    public void execute() {
        try {
            this.sendStatusMessage(Policy.serviceAdminStatusEmail, conn);
        } catch (Exception ex) {
        }
    }

    public static void sendStatusMessage(String to, Connection conn) {
        String header="Status: "+Policy.applicationDisplayName;
        String status = getStatusMessage(conn);
        // The mail goes out on a separate thread. The console copy turns each <li> into a line
        // break and drops </li>.
        SendMailInterface.sendMessageThreaded(to, header, status);
        Systemout.println(status.replaceAll("<li>", "\n").replace("</li>", ""));
    }

    public static String getStatusMessage(Connection conn) {
        StringBuilder s = new StringBuilder("");

        // server details
        s.append("Status for ");
        s.append(ServletURL.getServerBaseUrl());
        s.append("<ul>");
        s.append("<li>Errors last hour: ").append(getRecentErrors(1,conn)).append("</li>");
        s.append("<li>Errors last 24 h: ").append(getRecentErrors(24,conn)).append("</li>");
        s.append("<li>Logins last hour: ").append(getRecentUsers(1,conn)).append("</li>");
        s.append("<li>Logins last 24 h: ").append(getRecentUsers(24,conn)).append("</li>");

        // Both timestamps are read from the row named for that event in the server table.
        String tStart = DbConnection.dLookup("Timestamp",DbNames.SERVER,"Name='serverStarted'",conn);
        s.append("<li>Last server boot: ").append(tStart).append("</li>");
        String tStop = DbConnection.dLookup("Timestamp",DbNames.SERVER,"Name='serverShutdown'",conn);
        s.append("<li>Last server stop: ").append(tStop).append("</li>");

        s.append("</ul>");
        return s.toString();
    }

    public static int getRecentUsers(int hours, Connection conn) {
        // Age in minutes is compared with hours*60, so 24 hours counts users whose LastLogin is
        // under 1440 minutes old.
        String lWhere = DbConnection.ageMinutesExpression("LastLogin") + " < " + (60*hours);
        return DbConnection.dLookupInt("COUNT(*)",DbNames.USER, lWhere,conn);
    }

    public static int getRecentErrors(int hours, Connection conn) {
        // Counts the events in the same window whose EventSeverityID is above 1.
        String eWhere = DbConnection.ageMinutesExpression("Timestamp") + " < " + (60*hours) +" AND EventSeverityID > 1";
        return DbConnection.dLookupInt("COUNT(*)",DbNames.EVENT,eWhere,conn);
    }

    public static void main(String[] args) {
        // Sets the connection details directly with the pool switched off, so the status mail can
        // be sent from a standalone run.
        Policy.connectionPoolActive=false;
        DbConnection.setConnectionInformation(1, "localhost", "gruppenet", "gruppenettest", "lanlarex","PASSWORD_PLACEHOLDER");
        sendStatusMessage("admin@mail.example",DbConnection.getConnectionLive());
    }
}
