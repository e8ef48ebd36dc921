/*
 * Makes sure each table from TableAll.getSyncTableNames has a Timestamp column that the database
 * refreshes whenever a row is updated. execute checks the tables one by one. A table that cannot
 * be altered sets the result to false, while the loop goes on with the rest.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.tables.TableAll;
import dk.p2e.blanket.logging.EventHandler;

import java.sql.Connection;
import java.util.ArrayList;

public class UpgradeCodeAddTimestamps extends UpgradeCode
{
    @Override
    public boolean execute(Connection conn) throws Exception 
    {
        boolean ok = true;
        try
        {
            ArrayList<String> tablesToSync = TableAll.getSyncTableNames();
            
            for (int i=0; i<tablesToSync.size(); i++)
            {
                // Each table is tried on its own, so one failure does not stop the others.
                try {testAndAlterStructureIfNeeded(tablesToSync.get(i),conn);} catch (Exception e) {ok = false;}
            }

            return ok;
        }
        catch (Exception e) {return false;}
    }
    
    public static void testAndAlterStructureIfNeeded(String table, Connection conn) throws Exception
    {        
        try 
        { 
            // Any exception from this probe, whether the column or the whole table is missing, is
            // taken to mean the column must be added.
            conn.createStatement().executeQuery("SELECT Timestamp FROM "+ table + " WHERE 1=1 LIMIT 1"); 
            EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Found Timestamp in " + table);
        }
        catch (Exception e)
        {                
            try 
            {
                // The default and the ON UPDATE clause keep the column current for later inserts
                // and updates.
                String alter = "ALTER TABLE " + table + " ADD COLUMN `Timestamp` timestamp NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP"; 
                DbConnection.executeUpdate(alter, conn);

                try 
                {
                    // Rows that existed before the alter may hold NULL, so they are stamped with
                    // the current time. A failure here is logged but not thrown.
                    String fill = "UPDATE " + table + " SET Timestamp = CURRENT_TIMESTAMP WHERE Timestamp IS NULL";
                    DbConnection.executeUpdate(fill, conn); 
                }
                catch (Exception eee) {EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Error updating Timestamp for " + table, null, eee);}
            }
            catch (Exception ee) {EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Error adding Timestamp to " + table, null, ee); throw ee;}
        }
    }
}
