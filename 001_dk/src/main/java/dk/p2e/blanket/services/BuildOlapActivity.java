/*
 * Fills the activity monitor table. It loads the SQL template named insert_monitor_activity and
 * runs it once per valid solution with DoHistoryLog=1, with the table token replaced by that
 * solution's data table. It then recalculates TimeID over the whole sharemonitoractivity table and
 * writes the processed SagIDs out through writeText.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Exports table <flowname> to activity monitor table
 */
public class BuildOlapActivity extends Service {

    String insertActivitySql = "";
    String insertActivityAndStatusSql = "";

    @Override
    public void execute() {
        this.insertActivitySql = DbConnection.dLookup("SqlScript", DbNames.SYSQUERY, "Name= 'insert_monitor_activity'",conn);
        // Packs MeasureDate into a yyyymmdd number as year*10000 + month*100 + day, so month 12,
        // day 31 ends in 1231.
        String updateTimeSql = "UPDATE sharemonitoractivity "
                + " SET TimeID = YEAR(MeasureDate)*10000 + MONTH(MeasureDate)*100 + DAY(MeasureDate)";
        ResultSet rs = null;
        StringBuilder details=new StringBuilder("Building for: ");
        try {
            rs = conn.createStatement().executeQuery(this.SQL_ALL_VALID_SOLUTIONS+" AND DoHistoryLog=1");
            while (rs.next()) {
                int SagID=rs.getInt("SagID");
                details.append(SagID+" ");
                buildActivityMonitor(SagID,rs.getString("SagSystemNavn"));
            }
        } catch (SQLException ex) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE,"Activity monitor build failed",this,ex);
        } finally {
            DbClose.close(rs);
            // Placed in finally so the processed IDs are reported even when the loop stops on an
            // error.
            writeText(details.toString());
        }
        // A separate try lets TimeID be recalculated even when the solution query failed.
        Statement st3 = null;
        try {
            st3 = conn.createStatement();
            st3.execute(updateTimeSql);
        } catch (SQLException ex) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE,"Activity monitor build failed",this,ex);
        } finally {
            DbClose.close(st3);
        }
    }

    private void buildActivityMonitor(int SagID, String tablename) {

        String tokentablename = "<TABLENAME>";
        // The data table name is DbNames.DATA_PREFIX followed by the solution's SagSystemNavn.
        String systemtablename = DbNames.DATA_PREFIX + tablename;
        String insertSql = insertActivitySql.replaceAll(tokentablename, systemtablename);
        // Insert build script
        Statement st = null;
        try {
            DbConnection.executeUpdate(insertSql,conn);
        } catch (SQLException ex) {
            // A failing solution is logged, and the loop in execute moves on to the next one.
            EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE,"Activity monitor build failed for "+tablename,this,ex);
        }

    }

}
