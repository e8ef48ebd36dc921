/*
 * Loads language data through Language.loadFromDatabase with argument 1, returning true when no
 * exception is thrown.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.form.objects.Language;

import java.sql.Connection;

public class UpgradeCodeLoadLanguage extends UpgradeCode
{
    @Override
    public boolean execute(Connection conn) throws Exception 
    {
        Language.loadFromDatabase(1, conn);
        return true;
    }
}
