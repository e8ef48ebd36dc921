/*
 * Adds flow-step measurements for each valid solution with DoStatusLog=1. The
 * insert_monitor_flowsteps template receives the solution's data table and the last day already
 * recorded for that SagID in sharemonitorflowsteps. TimeID is then recomputed for the whole table,
 * and the processed SagIDs are written out through writeText.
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
 * Run insert SQL scripts for all valid flows with flag 'DoStatusLog' enabled
 */
public class BuildOlapFlowsteps extends Service {

    String insertFlowstepsSql = "";
    String insertActivityAndStatusSql = "";

    @Override
    public void execute() {
        this.insertFlowstepsSql = DbConnection.dLookup("SqlScript", DbNames.SYSQUERY, "Name= 'insert_monitor_flowsteps'",conn);
        String updateTimeSql = "UPDATE sharemonitorflowsteps"
                + " SET TimeID = YEAR(MeasureDate)*10000 + MONTH(MeasureDate)*100 + DAY(MeasureDate)";
        ResultSet rs = null;
        Statement stUpdate=null;
        StringBuilder details=new StringBuilder("Building for: ");
        try {
            rs = conn.createStatement().executeQuery(this.SQL_ALL_VALID_SOLUTIONS+" AND DoStatusLog=1");
            while (rs.next()) {
                int SagID=rs.getInt("SagID");
                details.append(SagID+" ");
                buildFlowtimeMonitor(SagID,rs.getString("SagSystemNavn"));
            }

            // This sits in the same try as the query, so a failing solution query also skips the
            // TimeID update.
            stUpdate=conn.createStatement();
            stUpdate.execute(updateTimeSql);

        } catch (SQLException ex) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE,"Flowtime monitor build failed",this,ex);
        } finally {
            DbClose.close(rs);
            DbClose.close(stUpdate);
            writeText(details.toString());
        }

    }

    private void buildFlowtimeMonitor(int SagID, String tablename) {

        String tokentablename = "<TABLENAME>";
        String systemtablename = DbNames.DATA_PREFIX + tablename;
        // The token is replaced by DbNames.DATA_PREFIX plus SagSystemNavn, the solution's data
        // table.
        String insertSql = insertFlowstepsSql.replaceAll(tokentablename, systemtablename);

        // The latest MeasureDate is read per SagID; when the solution has no rows yet, the fixed
        // default on the next line is used.
        String lastEntry = DbConnection.dLookup("MAX(MeasureDate)","sharemonitorflowsteps","SagID="+SagID,conn);
        if (lastEntry==null) lastEntry = "1970-01-01";
        // Appending 23:59:59 hands the template the last second of that day; for example, a latest
        // day D becomes "D 23:59:59".
        insertSql = insertSql.replaceAll("<LASTENTRY>", lastEntry+" 23:59:59");

        // Insert build script
        try {
            DbConnection.executeUpdate(insertSql,conn);
        } catch (SQLException ex) {
            // Errors are logged per solution, and the loop in execute continues with the next one.
            EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE,"Flowtime monitor build failed for "+tablename,this,ex);
        }
    }

}
