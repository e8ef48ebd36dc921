/*
 * Deletes a whole solution, or one field, from the live database and then, unless
 * Policy.disableDesignerTestEnvironment is set, from the test database, using a separate
 * connection for each pass. Each pass builds the data table name from the cached definition's
 * system name plus DbNames.DATA_PREFIX. doBackup then chooses between renaming the data aside and
 * dropping it, by comparing the table's row count with Policy.deletionBackupRecordLimit.
 * backupDefinition may persist the definition before its metadata row is deleted. An error inside
 * a step is printed and the later steps still run; an error outside those steps ends the pass
 * silently.
 */
package dk.p2e.blanket.builder;

import dk.p2e.blanket.builder.persist.Persist;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructureNaming;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

public class DeleteHandler
{
    public static void removeSolution(int SagID)
    {
        // The live pass always runs first; the test pass runs only when the designer test
        // environment is enabled.
        removeSolution(SagID, true);

        if (!Policy.disableDesignerTestEnvironment)
        {
            removeSolution(SagID, false);
        }
    }
    
    private static void removeSolution(int SagID, boolean isLive)
    {
        // One timestamp per pass, so every table renamed in this pass gets the same "_<millis>_"
        // prefix, e.g. <prefix>orders becomes _<millis>_<prefix>orders.
        long timestamp = System.currentTimeMillis();

        Connection conn = null;
        try
        {
            conn = DbConnection.getConnection(isLive);
            
            // Resolved before anything is deleted, because it reads the solution's definition
            // through the cache.
            String dataTableName = dataTableName(SagID, isLive, conn);

            // Backup data
            boolean doBackup = doBackup(dataTableName, conn);
            
            ResultSet rs = null;
            // Matches every table whose name starts with the data-prefixed solution name; only the
            // data table itself and its "_"-suffixed sub-tables are removed, since solution names
            // hold no "_" and a longer name sharing the prefix belongs to another solution.
            String tablesUsingName = "SHOW TABLES LIKE '" + dataTableName + "%'";
            try
            {
                rs = conn.createStatement().executeQuery(tablesUsingName);
                while (rs.next()) 
                {
                    String tableName = rs.getString(1);
                    if (!tableName.equals(dataTableName) && !tableName.startsWith(dataTableName + "_"))
                    {
                        continue;
                    }
                    String changeScript = null;
                    if (doBackup)
                    {
                        // The renamed table starts with "_" rather than the data prefix, so it no
                        // longer matches this solution's table pattern.
                        changeScript = "ALTER TABLE " + tableName + " RENAME TO _" + timestamp + '_' + tableName;
                    }
                    else
                    {
                        changeScript = "DROP TABLE " + tableName;
                    }
                    DbConnection.executeUpdate(changeScript, conn);
                }
            }
            
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                DbClose.close(rs);
            }
    
            // Runs after the tables are handled but while the form row still exists.
            backupDefinition(SagID, conn);

            ServerRessources.getCache(isLive);
            ApplicationCache.clearCacheAll();
                
            try {
                String deleteDefintion = "DELETE FROM " + DbNames.FORM + " WHERE SagID=" + SagID;
                DbConnection.executeUpdate(deleteDefintion, conn);
            }
            
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        catch (Exception e)
        {
            // Ignore
        }
        finally
        {
            DbClose.close(conn);
        }
    }

    /**
     * Removes the field from the live database and, when the test environment is enabled, from the
     * test database as well.
     */
    public static void removeField(int SagID, int FeltID)
    {
        removeField(SagID, FeltID, true);
        
        if (!Policy.disableDesignerTestEnvironment)
        {
            removeField(SagID, FeltID, false);
        }
    }
    
    private static void removeField(int SagID, int FeltID, boolean isLive)
    {
        long timestamp = System.currentTimeMillis();
        
        Connection conn = null;
        try
        {
            conn = DbConnection.getConnection(isLive);
            String dataTableName = dataTableName(SagID, isLive, conn);
            // The name is looked up by both FeltID and SagID, so a field ID belonging to another
            // solution yields no name here.
            String fieldName = DbConnection.dLookup("FeltSystemNavn", DbNames.FORMFELT, "FeltID=" + FeltID + " AND SagID=" + SagID, conn);
        
            
            // Reserved fields are never removed
            if (DbStructureNaming.isFieldNameReserved(fieldName))
            {
                return;
            }
                
            // Backup data
            boolean doBackup = doBackup(dataTableName, conn);
                
            try
            {
                String changeScript = null;
                if (doBackup)
                {
                    // The kept column is renamed to a free name based on "<field>_old", chosen by
                    // CreateFieldHandler.getNextValidFieldName for this solution, and its type
                    // becomes varchar(255).
                    String newFieldName = fieldName + "_old";
                    newFieldName = CreateFieldHandler.getNextValidFieldName(conn, SagID, newFieldName);

                    changeScript = "ALTER TABLE " + dataTableName + " CHANGE COLUMN " + fieldName + " " + newFieldName + " varchar(255)";
                }
                else
                {
                    changeScript = "ALTER TABLE " + dataTableName + " DROP COLUMN " + fieldName;
                }
    
                DbConnection.executeUpdate(changeScript, conn);
            }
            
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // Like the solution case, the definition is backed up before its field row is deleted.
            backupDefinition(SagID, conn);

            try
            {
                String deleteDefintion = "DELETE FROM " + DbNames.FORMFELT + " WHERE FeltID=" + FeltID;
                DbConnection.executeUpdate(deleteDefintion, conn);
            }
            
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        catch (Exception e)
        {
            // Ignore
        }
        finally
        {
            DbClose.close(conn);            
        }
    }
    
    /**
     * Returns DbNames.DATA_PREFIX followed by the solution's system name, taken from the cached
     * definition for the chosen database.
     */
    private static String dataTableName(int SagID, boolean isLive, Connection conn)
    {
        return DbNames.DATA_PREFIX + ServerRessources.getCache(isLive).getDefinition(SagID, conn).FORMSYSTEMNAME;
    }
        
    /**
     * Returns true only when deletion backup is enabled and the table holds more rows than the
     * limit; e.g. with limit 100, a table of 100 rows is dropped and one of 101 rows is renamed.
     */
    private static boolean doBackup(String dataTableName, Connection conn)
    {
        // Use policy to decide if backup should be generated
        boolean doBackup = false;
        
        if (Policy.deletionBackup)
        {
            int recordCount = DbConnection.dLookupInt("COUNT(*)", dataTableName, "", conn);
            if (recordCount > Policy.deletionBackupRecordLimit)
            {
                doBackup = true;
            }
        }

        return doBackup;
    }
    
    /**
     * Persists the solution only when both deletion backup and definition backup are enabled.
     */
    private static void backupDefinition(int SagID, Connection conn)
    {
        // Build backup of deleted solutions
        if (Policy.deletionBackup && Policy.deletionBackupDefinition)
        {
            Persist.backupSolution(SagID, conn);
        }
    }
}
