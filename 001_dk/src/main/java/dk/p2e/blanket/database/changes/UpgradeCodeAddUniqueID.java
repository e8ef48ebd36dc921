/*
 * Rebuilds the UUID field by dropping it, creating it again and filling surrogate keys, in that
 * order. It reports success unless an exception propagates.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.form.synchronize.uuid.UuidFieldBuilder;

import java.sql.Connection;

public class UpgradeCodeAddUniqueID extends UpgradeCode
{
    @Override
    public boolean execute(Connection conn) throws Exception 
    {
        UuidFieldBuilder u = new UuidFieldBuilder(conn);
        u.dropUuidField();
        u.createUuidField();
        u.buildSurrogateKeys();
        
        return true;
    }
}
