/*
 * Adapts the shared connection base to Oracle. The constructor fills the inherited type names with
 * NUMBER, TIMESTAMP, CLOB and BLOB forms, and leaves the identity, footer, unsigned,
 * constraint-toggle and update-option fragments empty. The overrides give the thin-driver URL and
 * driver class, double-quoted identifiers, day-based date arithmetic, an index listing from
 * USER_INDEXES and MAX-based insert-id queries.
 */
package dk.p2e.blanket.database;

import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.OracleCodec;

public class DbConnectionOracle extends DbConnectionAbstract
{
	public DbConnectionOracle()
    {
        needsLimitTranslation = false;
        
        DB_GET_INSERT_ID="SELECT MAX(DataID)";
        DB_CONSTRAINTS_ENABLE = "";
        DB_CONSTRAINTS_DISABLE = "";
        
        // Empty, so no auto-increment clause is emitted; DB_IDENTITY_20 copies this empty value on
        // the next line.
        DB_IDENTITY_10 = "";
        DB_IDENTITY_20 = DB_IDENTITY_10;
        DB_CREATE_FOOTER = "";
        DB_VARIABLES = "select name, value from v$parameter";
        
        DB_UNSIGNED="";
        DB_TYPE_BOOLEAN = "number(1)";
        DB_TYPE_SHORT = "number(4)";
        DB_TYPE_INTEGER = "number(10)";
        DB_TYPE_INTEGER2 = DB_TYPE_INTEGER;
        DB_TYPE_LONG = "number(20)";
        DB_TYPE_DECIMAL = "number(";
        DB_TYPE_DATE = "date";
        DB_TYPE_DATETIME = "timestamp";
        DB_TYPE_CLOB = "clob";
        DB_TYPE_CLOBLONG = "clob";
        DB_TYPE_BLOB = "blob";
        DB_TYPE_BLOBLONG = "blob";
        DB_OPTION_UPDATE = "";
    }
	
	@Override
    public String buildDbUrl(String uri, String database)
    {
        // For example dbhost:1521 and ORCL give jdbc:oracle:thin:@dbhost:1521:ORCL, with the
        // database taken as the SID after a colon.
        return "jdbc:oracle:thin:@" + uri + ":" + database;
    }

    @Override
    public String getDriverName()
    {
        return "oracle.jdbc.driver.OracleDriver";
    }
	

	/**
     * Wraps field names containing dots or spaces in quotes.
     */
    static public String wrapDirtyFieldnames(String fieldName)
    {
        // Double quotes make an Oracle identifier exact and case-sensitive; for example order date
        // becomes "order date".
        if (fieldName.contains(".") || fieldName.contains(" "))
            fieldName = "\"" + fieldName + "\"";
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
        // Subtracting Oracle dates gives days, possibly fractional; for example 36 hours apart
        // gives 1.5.
        return "("+otherField + " - " + field+")";
    }

    @Override
    String ageMinutesExpression(String field, String otherField)
    {
        // Days times 1440 (24 x 60) gives minutes; 0.5 days becomes 720.
        return "(" + otherField + "-" + field + ")*1440";
    }

    @Override
    String ageSecondsExpression(String field, String otherField)
    {
        // Days times 86400 (24 x 60 x 60) gives seconds; 0.5 days becomes 43200.
        return "(" + otherField + "-" + field + ")*86400";
    }

    @Override
    public String getIndexListSql(String tablename)
    {
        // Only index_name is selected, which is why the name column number below is 1.
        return "SELECT index_name FROM USER_INDEXES WHERE table_name = '"+tablename+"';";
    }
    @Override
    public int getIndexListNameColumnNumber()
    {
        return 1;
    }

    @Override
    public String getLastInsertId(String tablename)
    {
        return "SELECT MAX(DataID) FROM " + tablename;
    }

    @Override
    public String getLastInsertId(String tablename, String column)
    {
        return "SELECT MAX(" + column + ") FROM " + tablename;
    }

    @Override
    public Codec getCodec()
    {
        return new OracleCodec();
    }

}
