/*
 * Copies status-action log rows into a per-form action log table for each active form that has
 * status actions. execute lists those forms, creates each form's log table and then moves that
 * form's rows out of the shared log. A failure for one form is printed and turns the result false,
 * but the loop goes on with the remaining forms.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.SynchronizeForm;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;

public class UpgradeCodeActionLogs extends UpgradeCode
{
    @Override
    public boolean execute(Connection conn) throws Exception 
    {
        // DISTINCT yields one row per form even when the form has many status actions.
        String sql = "SELECT DISTINCT form.SagID, form.SagSystemNavn FROM formstatusaction JOIN form ON formstatusaction.SagID = form.SagID WHERE form.IsActive=1";
        boolean ok = true;
    
        ResultSet rs = null; 
        
        try 
        {
            rs = conn.prepareStatement(sql).executeQuery();
                    
            while (rs.next()) 
            {
                int SagID = rs.getInt(1);
                String tablename = DbNames.DATA_PREFIX+rs.getString(2);
                
                try 
                {
                    // The table must exist before moveActionData inserts into it. The
                    // StringBuilder passed here is not read afterwards.
                    SynchronizeForm.createActionLogTable(tablename,new StringBuilder(),conn);
                    moveActionData(SagID,tablename,conn);
                }
                catch (Exception e) {e.printStackTrace(); ok = false;}
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace(); 
            // When the form query itself fails, the step reports failure.
            return false;
        }
        finally
        {
            DbClose.close(rs);
        }
        
        return ok;
    }
    
    public void moveActionData(int SagID, String tablename, Connection conn) throws Exception
    {
        // The target is the form table name plus the action log postfix. shareactionlog.* has to
        // supply exactly two columns, in the order DataID and StatusActionID, for the insert to
        // match.
        String sql = "INSERT INTO "+tablename+DbNames.ACTIONLOG_POSTFIX+" (DataID,StatusActionID) " +
                     "SELECT shareactionlog.* FROM shareactionlog " +
                     "JOIN formstatusaction ON shareactionlog.StatusActionID = formstatusaction.StatusActionID " +
                     "WHERE formstatusaction.SagID="+SagID;

        Systemout.printsql(sql);
        DbConnection.executeUpdate(sql, conn);
    }
}
