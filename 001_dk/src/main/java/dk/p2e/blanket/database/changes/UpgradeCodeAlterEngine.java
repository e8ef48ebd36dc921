/*
 * Switches the data table of each form row to the MyISAM engine, but only when the database type
 * is MySQL. Each table is altered separately, and an error on one is logged without changing the
 * result. Only a failure to read the form list returns false.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

public class UpgradeCodeAlterEngine extends UpgradeCode
{
    @Override
    public boolean execute(Connection conn) throws Exception 
    {
        // On other database types the step is skipped, yet it still counts as successful.
        if (DbConnection.getDatabaseType() != DbConnection.DATABASE_MYSQL)
        {
            EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "MyISAM changes ignored");
            return true;
        }
        
        String sql = "SELECT SagSystemNavn FROM form";
    
        ResultSet rs = null; 
        
        try 
        {
            rs = conn.prepareStatement(sql).executeQuery();
                    
            while (rs.next()) 
            {
                // The data table name is the data prefix followed by the form's system name.
                String tablename = DbNames.DATA_PREFIX+rs.getString(1);
                
                try 
                {
                    String sqlAlter = "ALTER TABLE "+tablename+" ENGINE = MyISAM;";
                    conn.createStatement().executeUpdate(sqlAlter);
                    EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE,"Changed ["+tablename+"] to MyISAM");
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                    EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE,"Error changing engine for ["+tablename+"]",null,e);
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace(); 
            return false;
        }
        finally
        {
            DbClose.close(rs);
        }
        
        return true;
    }
}
