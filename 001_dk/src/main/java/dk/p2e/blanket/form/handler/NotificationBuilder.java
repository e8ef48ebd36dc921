/*
 * Front end for a NotificationBatch tied to one record. Callers add user, group or flag-based
 * notifications by title, then call saveNotifications to write them. The public add methods pass
 * an empty message, and addNotificationFlagAlerts reads the userflag table for users who asked to
 * hear of status changes on this record.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NotificationBuilder {

    private int SagID;
    private int DataID;
    private Connection conn;
    public NotificationBatch tn;

    public NotificationBuilder(int SagID, int DataID, Connection conn) {
        this.SagID = SagID;
        this.DataID = DataID;
        this.conn = conn;
        tn = new NotificationBatch(SagID, DataID, conn);
    }

    private void addGroupNotification(String title, String message, int GroupID) {
        tn.notifyGroup(title, message, GroupID);
    }

    private void addUserNotification(String title, String message, int UserID) {
        tn.notifyUser(title, message, UserID);
    }

    public void addGroupNotification(String title, int GroupID) {
        String message = "";
        addGroupNotification(title, message, GroupID);
    }

    public void addUserNotification(String title, int UserID) {
        String message = "";
        addUserNotification(title, message, UserID);
    }

    /**
     * Adds a note titled "Alert: " plus the title for each user flagged with
     * DoNotifyOnStatusChange on this SagID and DataID. The body is empty, so hasHeader is always
     * false. SQL errors are printed, and under JDBC, closing the statement also closes its result
     * set.
     */
    public void addNotificationFlagAlerts(String title) {
        String sql = "SELECT UserID, Comment FROM userflag WHERE SagID=? AND DataID=? AND DoNotifyOnStatusChange=1";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, SagID);
            ps.setInt(2, DataID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String messageTitle = "Alert: " + title;
                String messageBody = "";
                boolean hasHeader = !Parser.isEmpty(messageBody);

                tn.notifyUser(messageTitle, messageBody, hasHeader, rs.getInt("UserID"));
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            DbClose.close(ps);
        }
    }

    /**
     * Persists any builded notifications and emails immediately if relevant
     * @param itemResume resume of the item the notifications concern
     */
    public void saveNotifications(String itemResume) {
        // The success flag returned by executeStatements is discarded.
        tn.executeStatements(itemResume);
    }
}
