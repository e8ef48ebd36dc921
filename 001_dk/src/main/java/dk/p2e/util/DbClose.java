package dk.p2e.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Null-safe closing of JDBC objects; problems while closing are logged, never thrown.
 * Closing a ResultSet also closes the Statement that produced it, since most callers run
 * conn.createStatement().executeQuery(..) and keep only the ResultSet.
 */
public class DbClose {

    /**
     * Returns at once for null, so callers can close whatever they opened without checking.
     */
    public static void close(ResultSet rs) {
        if (rs == null) {
            return;
        }
        // The statement is fetched before the ResultSet is closed, because a closed ResultSet may
        // throw on getStatement; a null statement is skipped by close(Statement).
        Statement st = null;
        try {
            st = rs.getStatement();
        } catch (Exception e) {
            // result sets from metadata or already closed ones have no reachable statement
        }
        try {
            rs.close();
        } catch (Exception e) {
            Systemout.println("DbClose: closing ResultSet failed: " + e.getMessage());
        }
        // Reached even when closing the ResultSet failed, so the Statement is still released.
        close(st);
    }

    public static void close(Statement st) {
        if (st == null) {
            return;
        }
        try {
            st.close();
        } catch (Exception e) {
            Systemout.println("DbClose: closing Statement failed: " + e.getMessage());
        }
    }

    /**
     * Gives the connection back (to the pool or the driver). A connection left in manual commit
     * mode has its open transaction rolled back and auto commit switched on again, so the next
     * user of a pooled connection does not inherit it.
     */
    public static void close(Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            // Rollback comes before auto commit is switched on, since switching it on during a
            // transaction would commit the pending work.
            if (!conn.isClosed() && !conn.getAutoCommit()) {
                conn.rollback();
                conn.setAutoCommit(true);
            }
        } catch (Exception e) {
            Systemout.println("DbClose: resetting auto commit failed: " + e.getMessage());
        }
        // A failed reset does not stop the close.
        try {
            conn.close();
        } catch (Exception e) {
            Systemout.println("DbClose: closing Connection failed: " + e.getMessage());
        }
    }

    public static void close(Connection conn, Statement st) {
        // The statement is closed before its connection.
        close(st);
        close(conn);
    }

    public static void close(Connection conn, ResultSet rs) {
        close(rs);
        close(conn);
    }
}
