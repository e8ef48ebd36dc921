/*
 * Runs ResumeHandler.buildAll on the connection and turns any exception into a false result
 * instead of throwing it.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.form.ResumeHandler;

import java.sql.Connection;

public class UpgradeCodeBuildResume extends UpgradeCode
{
    @Override
    public boolean execute(Connection conn) throws Exception 
    {
        try
        {
            ResumeHandler.buildAll(conn);
            return true;
        }
        catch(Exception e){return false;}
    }
}
