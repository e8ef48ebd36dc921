/*
 * Appends access and status-change rows to per-form log tables, named after the form table plus a
 * postfix. Both updaters treat any SQL failure on insert as a missing table: they log it, create
 * the table through SynchronizeForm and retry once, and log an error if the retry also fails.
 * Neither throws to the caller.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.SynchronizeForm;
import dk.p2e.blanket.logging.EventHandler;

import java.sql.Connection;
import java.sql.SQLException;

public class HistoryLog {
    public static void updateAccesslog(String tablename, int UserID, int DataID, Connection conn) {
        // Stores the database's current timestamp as AccessedAt, with both ids written as quoted
        // literals.
        String sql = "INSERT INTO " + tablename + DbNames.ACCESSLOG_POSTFIX + " (UserID,DataID,AccessedAt) VALUES ('" + UserID + "','" + DataID + "'," + DbConnection.DB_TIMESTAMP + ")";
        try {
            DbConnection.executeUpdate(sql, conn);
        } catch (SQLException ex) {
            try {
                EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Build accesslog missing for: " + tablename);
                SynchronizeForm.createAccessLogTable(tablename, conn);
                DbConnection.executeUpdate(sql, conn);
            } catch (SQLException ex2) {
                EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Error building accesslog table", sql, ex2);
            }
        }
    }
 
    /**
     * The SQL is built before the insert runs, so the waiting-time lookup sees only this DataID's
     * earlier rows.
     */
    public static void updateStatuslog(String tablename, int UserID, int DataID, int StatusFrom, int StatusTo, Connection conn) {
        String sql = getUpdateStatuslogSql(tablename, UserID, DataID, StatusFrom, StatusTo, conn);
        try {
            DbConnection.executeUpdate(sql, conn);
        } catch (SQLException ex) {
            try {
                EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Build statuslog missing for: " + tablename);
                SynchronizeForm.createStatusLogTable(tablename, conn);
                DbConnection.executeUpdate(sql, conn);
            } catch (SQLException ex2) {
                EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Error building statuslog table", sql, ex2);
            }
        }
    }

    /**
     * Builds, but does not run, the insert for one status change from StatusFrom to StatusTo,
     * stamped with the database timestamp and assigned to UserID.
     */
    public static String getUpdateStatuslogSql(String tablename, int UserID, int DataID, int StatusFrom, int StatusTo, Connection conn) {
        String logtable = tablename + DbNames.STATUSLOG_POSTFIX;
        // Takes the smallest value of the age-in-minutes expression on AssignedDate over this
        // DataID's existing rows and stores it in the new row's PreviousWaitingTime.
        int previousWaitingTime = DbConnection.dLookupInt("MIN(" + DbConnection.ageMinutesExpression("AssignedDate") + ")", logtable, "DataID=" + DataID, conn);

        String sql = "INSERT INTO " + logtable + " (DataID,PreviousStatusID,AssignedStatusID,AssignedBy,AssignedDate,PreviousWaitingTime)"
                + " VALUES ('"
                + DataID + "','"
                + StatusFrom + "','"
                + StatusTo + "','"
                + UserID + "',"
                + DbConnection.DB_TIMESTAMP + ","
                + previousWaitingTime
                + ")";

        return sql;
    }

}
