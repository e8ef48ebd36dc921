/*
 * Copies each record's Resume value from a form's data table into the share table, keyed by SagID
 * and DataID. buildAll walks every form in the FORM table and rebuilds its share rows by deleting
 * and reinserting them. getResumeUpdateSql only returns an UPDATE statement for a single record.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

public class ResumeHandler {

    /**
     * SagID 3, DataID 10 and table T give "UPDATE <SHAREID> SET Resume = ( SELECT Resume FROM T
     * WHERE DataID=10 ) WHERE SagID=3 AND DataID=10"; the caller must execute it.
     */
    public String getResumeUpdateSql(int SagID, int DataID, String solutionTable) {

        // Get data from source        
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(DbNames.SHAREID);
        sql.append(" SET Resume");
        sql.append(" = ");
        sql.append("( SELECT Resume FROM ");
        sql.append(solutionTable);
        sql.append(" WHERE DataID=");
        sql.append(DataID);
        sql.append(" )");

        // Put into share
        sql.append(" WHERE SagID=");
        sql.append(SagID);
        sql.append(" AND DataID=");
        sql.append(DataID);

        // Return the SQL
        return sql.toString();
    }

    public static void buildAll() throws Exception {

        Connection conn = null;
        try {

            // Open conn
            conn = DbConnection.getConnectionLive();

            // Build
            buildAll(conn);

        } catch (Exception e) {
            throw e;
        } finally {
            // The live connection is closed whether or not building fails, and failures are
            // rethrown to the caller.
            DbClose.close(conn);
        }

    }

    public static void buildAll(Connection conn) {

        // Find all forms
        String selectSql = "SELECT SagID, SagSystemNavn FROM " + DbNames.FORM;
        ResultSet rs = null;
        try {

            // Get
            rs = conn.createStatement().executeQuery(selectSql);

            // Process
            while (rs.next()) {

                // Get
                int SagID = rs.getInt("SagID");
                // The data table name is DATA_PREFIX followed by the form's system name.
                String solutionTable = DbNames.DATA_PREFIX + rs.getString("SagSystemNavn");

                // Build
                buildTable(SagID, solutionTable, conn);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Deleting first means a rebuild replaces the form's share rows instead of adding duplicates;
     * each data row is reinserted with isCreated set to 1.
     */
    public static void buildTable(int SagID, String solutionTable, Connection conn) {

        // Clear old
        String deleteSql = "DELETE FROM " + DbNames.SHAREID + " WHERE SagID=" + SagID;

        // Copy data
        String insertSql
                = "INSERT INTO " + DbNames.SHAREID + " (SagID,DataID,isCreated,Resume) "
                + "SELECT " + SagID + ",DataID,1,Resume"
                + " FROM " + solutionTable;

        // Update
        try {

            // Update
            DbConnection.execute(deleteSql, conn);
            DbConnection.execute(insertSql, conn);

            // Finish
            System.out.println("Updated share with: " + solutionTable);

        } catch (Exception e) {

            // Errors are only printed, so buildAll moves on to the next form.
            e.printStackTrace();

        }

    }

}
