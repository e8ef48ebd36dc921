/*
 * Adapts the dialect to DB2. The constructor swaps the inherited MySQL-style strings for DB2
 * identity columns, types and a registry-variable query. It blanks features with no counterpart
 * here, such as the foreign-key toggles, unsigned and the table footer. Date helpers pass numeric
 * interval codes to TIMESTAMPDIFF, the last inserted id always comes from IDENTITY_VAL_LOCAL()
 * whatever table or column is named, and translateLimit rewrites a two-value LIMIT into nested
 * selects.
 */
package dk.p2e.blanket.database;

import dk.p2e.util.Parser;

import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.DB2Codec;

public class DbConnectionDB2 extends DbConnectionAbstract {

    @Override
    public Codec getCodec() {
        return new DB2Codec();
    }

    public DbConnectionDB2() {
        // The base class field initializers have already run, so these assignments replace their
        // defaults.
        needsLimitTranslation = true;
        DB_GET_INSERT_ID = "SELECT IDENTITY_VAL_LOCAL()";
        DB_CONSTRAINTS_ENABLE = "";
        DB_CONSTRAINTS_DISABLE = "";
        DB_IDENTITY_10 = "INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1, NO CACHE)";
        DB_IDENTITY_20 = "BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1, NO CACHE)";
        DB_CREATE_FOOTER = "";
        DB_VARIABLES = "SELECT SUBSTR(REG_VAR_NAME, 1, 25) AS \"REG_VAR_NAME\", SUBSTR(REG_VAR_VALUE, 1, 15) AS \"REG_VAR_VALUE\" FROM TABLE(SYSPROC.REG_LIST_VARIABLES()) AS REGISTRYINFO";
        DB_UNSIGNED = "";
        DB_TYPE_BOOLEAN = "smallint";
        DB_TYPE_SHORT = "smallint";
        DB_TYPE_INTEGER = "integer";
        // Copies the value assigned just above, so this line must stay after it.
        DB_TYPE_INTEGER2 = DB_TYPE_INTEGER;
        DB_TYPE_LONG = "bigint";
        DB_TYPE_DECIMAL = "decimal(";
        DB_TYPE_DATE = "date";
        DB_TYPE_DATETIME = "timestamp";
        DB_TYPE_CLOB = "clob";
        DB_TYPE_CLOBLONG = "clob";
        DB_TYPE_BLOB = "blob";
        DB_TYPE_BLOBLONG = "blob";
        DB_OPTION_UPDATE = "";
    }

    public String buildDbUrl(String uri, String database) {
        return "jdbc:db2:" + database;
    }

    public String getDriverName() {
        return "com.ibm.db2.jdbc.app.DB2Driver";
    }

    @Override
    String yearExpression(String field) {
        return "YEAR(" + field + ")";
    }

    @Override
    String ageDaysExpression(String field, String field2) {
        return "TIMESTAMPDIFF(2," + field + "," + field2 + ")";
    }

    @Override
    String ageMinutesExpression(String field, String field2) {
        return "TIMESTAMPDIFF(4," + field + "," + field2 + ")";
    }

    @Override
    String ageSecondsExpression(String field, String field2) {
        return "TIMESTAMPDIFF(16," + field + "," + field2 + ")";
    }

    @Override
    public String translateLimit(String sql) {
        int limitStart = sql.indexOf("LIMIT");
        // Also returns early when LIMIT sits at index 0; a single-value LIMIT later falls through
        // unchanged.
        if (limitStart<= 0){
            return sql; // no limit statement in the sql
        }
        // For "LIMIT 10,20" this leaves "10,20"; the first value is read as the row count and the
        // second as the offset.
        String limitSql = sql.substring(limitStart + 6); // skips "LIMIT "
        String[] limitParts = limitSql.split(",");
        int limit = Parser.getInteger(limitParts[0]);
        if (limitParts.length == 2) {
            int offset = Parser.getInteger(limitParts[1]);
            int orderStart = sql.indexOf("ORDER BY");
            if (orderStart < 0) {
                // Without ORDER BY there is no order to reverse, so the pair becomes LIMIT 10
                // OFFSET 20.
                return sql.substring(0, limitStart) + "LIMIT " + limit + " OFFSET " + offset;
            }
            String orderbySql = sql.substring(orderStart + 9, limitStart);
            String selectfromwhereSql = sql.substring(0, orderStart);
            String innersql = selectfromwhereSql;
            innersql += " ORDER BY " + orderbySql;
            innersql += " LIMIT " + (limit + offset);

            // Tracing "SELECT * FROM T ORDER BY A ASC LIMIT 10,20": the inner query keeps the
            // first 30 rows, the middle one sorts by A DESC and keeps the last 10, and the outer
            // one restores A ASC.
            sql = "SELECT * FROM (SELECT * FROM (" + innersql + ") ORDER BY " + reverseSortOrder(orderbySql);
            sql += " LIMIT " + (limit) + ") ORDER BY " + orderbySql;
        }
        return sql;
    }

    @Override
    public String getIndexListSql(String tablename) {
      return "describe indexes for table "+tablename;
    }

    @Override
    public int getIndexListNameColumnNumber() {
        return 2;
    }

    @Override
    public String getLastInsertId(String tablename) {
      return "SELECT IDENTITY_VAL_LOCAL()";
    }

    @Override
    public String getLastInsertId(String tablename, String column) {
      return "SELECT IDENTITY_VAL_LOCAL()";
    }
}
