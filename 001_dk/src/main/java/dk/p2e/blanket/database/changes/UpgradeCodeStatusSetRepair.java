/*
 * Rebuilds StatusSetAt and StatusSetBy from the status log in the data table of each form with
 * DoStatusLog=1. For each table the timestamp update runs first. The user update runs only after
 * it succeeds, because the user query matches log rows on the new StatusSetAt. Per-table failures
 * are printed and logged and do not change the result; only a failed form query returns false.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

public class UpgradeCodeStatusSetRepair extends UpgradeCode
{
    /**
     * These hold the last SQL built, so the catch blocks can print the statement that failed.
     */
    String sqlSetBy;
    String sqlSetAt;

    @Override
    public boolean execute(Connection conn) throws Exception 
    {
        String sql = "SELECT SagSystemNavn FROM form WHERE DoStatusLog=1";
        
        ResultSet rs = null; 
        
        try 
        {
            rs = conn.prepareStatement(sql).executeQuery();
                    
            while (rs.next()) 
            {
                boolean isOk = true;
                String tablename = DbNames.DATA_PREFIX+rs.getString(1);
                
                try 
                {
                    // This must run before the StatusSetBy update, which relies on StatusSetAt
                    // already equalling a logged AssignedDate.
                    sqlSetAt = getUpdateTimestamp(tablename);
                    conn.createStatement().executeUpdate(sqlSetAt);
                    
                    try 
                    {
                        sqlSetBy = getUpdateUserID(tablename);
                        conn.createStatement().executeUpdate(sqlSetBy);
                        EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE,"StatusSet rebuilt in ["+tablename+"]");
                    }
                    catch (Exception e)
                    {
                        System.out.println("-------------------------------------");
                        System.out.println(sqlSetBy);
                        System.out.println("-------------------------------------");
                        EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE,"StatusSetBy update FAILED in ["+tablename+"]",null,e);
                    }
                }
                catch (Exception e)
                {
                    System.out.println("-------------------------------------");
                    System.out.println(sqlSetAt);
                    System.out.println("-------------------------------------");
                    EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE,"StatusSetAt update FAILED in ["+tablename+"]",null,e);
                }                
            }
        } 
        catch (Exception e) {return false;}
        finally
        {
            DbClose.close(rs);
        }
        
        return true;
    }
    
    public static String getUpdateTimestamp(String tablename)
    {
        // Sets StatusSetAt to the latest AssignedDate logged for the row. Because MAX over no rows
        // is NULL, COALESCE keeps the old value for rows without log entries. For example, log
        // dates 3 and 5 for DataID 7 give 5.
        return "UPDATE "+tablename+" SET StatusSetAt = "+
            "COALESCE( "+
            "( "+
            "   SELECT MAX(AssignedDate) "+    
            "   FROM "+tablename+"_statuslog "+    
            "   WHERE "+tablename+"_statuslog.DataID = "+tablename+".DataID "+
            ") "+
            ",StatusSetAt);";
    }
    
    public static String getUpdateUserID(String tablename)
    {
        // Takes AssignedBy from a log row whose AssignedDate equals StatusSetAt. LIMIT 1 picks one
        // of them when several share that date, and COALESCE keeps the old value when none match.
        return  "UPDATE "+tablename+" SET StatusSetBy = "+
                "COALESCE( "+
                "( "+ 
                "   SELECT AssignedBy "+
                "   FROM "+tablename+"_statuslog "+
                "   WHERE "+tablename+"_statuslog.DataID = "+tablename+".DataID "+
                "         AND "+tablename+"_statuslog.AssignedDate = "+tablename+".StatusSetAt "+
                "   LIMIT 1"+
                ") "+
                ",StatusSetBy);";
    }
}
