/*
 * Moves every record in one solution's data table from one status to another with a single UPDATE,
 * then logs a designer info event. The table name comes from the cached definition for the live or
 * test database; the three-argument form uses the live database.
 */
package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;

public class UpdateStatusHandler
{
    public static void changeStatus(int SagID, long StatusFrom, long StatusTo)
    {
        changeStatus(SagID, StatusFrom, StatusTo, true);
    }
    
    public static void changeStatus(int SagID, long StatusFrom, long StatusTo, boolean isLive)
    {
        String StatusWhere = "StatusID";
        // A from-status of 0 matches records with no status; e.g. from 0 builds "StatusID IS
        // null", while from 3 builds "StatusID = 3".
        if (StatusFrom == 0)
        {
            StatusWhere = StatusWhere + " IS null";
        }
        else
        {
            StatusWhere = StatusWhere + " = " + StatusFrom;
        }

        Connection conn = null;
        try
        {
            conn = DbConnection.getConnection(isLive);

            String dataTableName = DbNames.DATA_PREFIX + ServerRessources.getCache(isLive).getDefinition(SagID, conn).FORMSYSTEMNAME;

            String sql = 
                    "UPDATE " + dataTableName + " SET " + 
                    "StatusID" + " = " + StatusTo + 
                    " WHERE " + StatusWhere;

            // The event is logged only if the update does not throw; on failure the error is
            // printed and no event is added.
            DbConnection.execute(sql, conn);
            
            String message = dataTableName + " changed status " + StatusFrom + " -> " + StatusTo;
            EventHandler.addEvent(EventHandler.DOMAIN_DESIGNER, EventHandler.SEVERITY_INFO, message);
        }
        
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DbClose.close(conn);
        }
    }
}
