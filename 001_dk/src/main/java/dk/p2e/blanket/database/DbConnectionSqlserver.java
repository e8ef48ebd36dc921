package dk.p2e.blanket.database;

import dk.p2e.util.Parser;

import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.OracleCodec;

/**
 * SQL Server dialect; LIMIT is rewritten as TOP.
 */
public class DbConnectionSqlserver extends DbConnectionAbstract
{
    public DbConnectionSqlserver()
    {
        needsLimitTranslation = true;
        
        DB_GET_INSERT_ID="SELECT @@IDENTITY";
        // The ? is a table-name placeholder, filled in per table.
        DB_CONSTRAINTS_ENABLE = "ALTER TABLE ? CHECK CONSTRAINT ALL";
        DB_CONSTRAINTS_DISABLE = "ALTER TABLE ? NOCHECK CONSTRAINT ALL";
        
        DB_IDENTITY_10 = "IDENTITY(1,1)";
        DB_IDENTITY_20 = DB_IDENTITY_10;
        DB_CREATE_FOOTER = "";
        // Returns only the server name, as one N/V row.
        DB_VARIABLES = "select 'ServerName' as 'N', @@servername as 'V'";

        DB_UNSIGNED="";
        DB_TYPE_BOOLEAN = "bit";
        DB_TYPE_SHORT = "tinyint";
        DB_TYPE_INTEGER = "int";
        DB_TYPE_INTEGER2 = DB_TYPE_INTEGER;
        DB_TYPE_LONG = "bigint";
        DB_TYPE_DECIMAL = "decimal(";
        DB_TYPE_DATE = "datetime";
        DB_TYPE_DATETIME = "datetime";
        DB_TYPE_CLOB = "varchar(max)";
        DB_TYPE_CLOBLONG = "varchar(max)";
        DB_TYPE_BLOB = "varbinary(max)";
        DB_TYPE_BLOBLONG = "varbinary(max)";
        DB_OPTION_UPDATE = "ON UPDATE CASCADE";
    }
    @Override
    public Codec getCodec()
    {
        // Doubles each single quote, as a SQL Server string literal needs.
        return new OracleCodec();
    }

    @Override
    public String buildDbUrl(String uri, String database)
    {
        return "jdbc:sqlserver://" + uri + ";DatabaseName=" + database;
    }

    @Override
    public String getDriverName()
    {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }


    /** Wraps field names containing dots or spaces in brackets. */
    static public String wrapDirtyFieldnames(String fieldName)
    {
        if (fieldName.contains(".") || fieldName.contains(" "))
            fieldName = "[" + fieldName + "]";
        return fieldName;
    }

    @Override
    String yearExpression(String field)
    {
        return "DATEPART(year, " + field + ")";
    }

    @Override
    String ageDaysExpression(String field, String otherField)
    {
        return "DATEDIFF(DAY," + field + "," + otherField + ")";
    }

    @Override
    String ageMinutesExpression(String field, String otherField)
    {
        return "DATEDIFF(MINUTE," + field + "," + otherField + ")";
    }

    @Override
    String ageSecondsExpression(String field, String otherField)
    {
        return "DATEDIFF(SECOND," + field + "," + otherField + ")";
    }

    /**
     * Handles "LIMIT a", "LIMIT a,b" and "LIMIT a OFFSET b", where a is the limit and b the offset.
     * A two-value form needs ORDER BY before the LIMIT.
     */
    @Override
    public String translateLimit(String sql)
    {
        // Rewrites a trailing LIMIT clause into SELECT TOP(...) form

        int limitStart = sql.indexOf("LIMIT");
        // A LIMIT at position 0 is ignored; the search is case-sensitive and finds the first
        // "LIMIT", even inside a name or literal.
        if (limitStart > 0)
        {
            // The +6 skips "LIMIT" and the following space.
            String limitSql = sql.substring(limitStart + 6);
            String[] limitParts = limitSql.split(",| OFFSET ");
            int limit = Parser.getInteger(limitParts[0]);

            if (limitParts.length == 2) // LIMIT with two values
            {
                int offset = Parser.getInteger(limitParts[1]);

                // Dig out orderby from the query
                int orderStart = sql.indexOf("ORDER BY");
                String orderbySql = sql.substring(orderStart + 9, limitStart);

                String selectfromwhereSql = sql.substring(0, orderStart);
                // The query keeps its own order, skips the first offset rows and returns the next
                // limit rows. Example: LIMIT 10,20 skips 20 rows and returns 10.
                sql = selectfromwhereSql + "ORDER BY " + orderbySql + "OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
            }
            else
            // LIMIT with a single value
            {
                String selectfromwhereSql = sql.substring(0, limitStart);
                // Only the first "SELECT " is replaced, so subqueries keep all their rows.
                sql = selectfromwhereSql.replaceFirst("SELECT ", "SELECT TOP(" + limit + ") ");
            }
        }
        return sql;
    }

    @Override
    public String getIndexListSql(String tablename)
    {
        return "EXEC sp_helpindex "+tablename;
    }
    @Override
    public int getIndexListNameColumnNumber()
    {
        // The index name is in column 1 of sp_helpindex output (index_name).
        return 1;
    }

    @Override
    public String getLastInsertId(String tablename)
    {
        // @@IDENTITY may return an identity produced by a trigger.
        return "SELECT @@IDENTITY";
    }

    @Override
    public String getLastInsertId(String tablename, String column)
    {
        return "SELECT @@IDENTITY";
    }
}
