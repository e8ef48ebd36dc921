/*
 * Integration translator that maps a user name or email to its UserID in the user table, returning
 * an empty string when nothing matches.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitTranslator;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;

import java.sql.Connection;

public class IntegrationFieldLookupUser extends CodeunitTranslator {

    @Override
    public String execute(String config, String value, Connection conn) {
        String where = null;
        if (value.contains("@")) {
            where = "EMAIL = '"+DbConnection.escapeSQL(value)+"'";
        } else {
            where = "Name = '"+DbConnection.escapeSQL(value)+"'";
        }

        String UserID = DbConnection.dLookup("UserID", DbNames.USER, where, conn);
        if (UserID == null) {
            return "";
        } else {
            return UserID;
        }
    }
}
