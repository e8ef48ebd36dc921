/*
 * Integration translator that runs the configured SQL with @VALUE@ replaced by the escaped value
 * and returns the first column of the first row, or null when there is no row or an error occurs.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitTranslator;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;

public class IntegrationFieldLookupKey extends CodeunitTranslator {

    @Override
    public String execute(String config, String value, Connection conn) {
        // literal replacement, so '$' and '\' in the escaped value are kept as they are
        String sql = config.replace("@VALUE@", DbConnection.escapeSQL(value));
        Systemout.printsql(sql);
        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(sql);
            // Only the first row counts; any further rows are ignored.
            if (!rs.next()) return null;
            return rs.getString(1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
        return null;
    }


}
