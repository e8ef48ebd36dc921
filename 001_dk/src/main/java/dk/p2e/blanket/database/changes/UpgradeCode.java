/*
 * Defines one upgrade step that runs against a connection and reports success.
 */
package dk.p2e.blanket.database.changes;

import java.sql.Connection;

public abstract class UpgradeCode
{
    public abstract boolean execute(Connection conn) throws Exception;
}
