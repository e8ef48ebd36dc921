/*
 * Adapts the shared connection base to PostgreSQL. The constructor maps identity columns to
 * SERIAL, integers to NUMERIC, text to TEXT and binary data to BYTEA, and leaves constraint
 * toggles and the footer empty. Insert ids are read back through currval on a sequence name built
 * from table and column, and identifiers with dots or spaces are double-quoted. No codec is
 * supplied, and index listing throws.
 */
package dk.p2e.blanket.database;

import org.owasp.esapi.codecs.Codec;

public class DbConnectionPostgres extends DbConnectionAbstract
{
    @Override
    public Codec getCodec()
    {
        return null;
    }
    
    public DbConnectionPostgres()
    {
        needsLimitTranslation = false;
        
        // LASTVAL returns the value most recently obtained by nextval in this session.
        DB_GET_INSERT_ID="SELECT LASTVAL()";
        DB_TABLE_ALLREADY_THERE = "already exists";
        DB_CONSTRAINTS_ENABLE = "";
        DB_CONSTRAINTS_DISABLE = "";
        
        // SERIAL creates a sequence named table_column_seq, the same pattern the getLastInsertId
        // queries build.
        DB_IDENTITY_10 = "SERIAL";
        DB_IDENTITY_20 = DB_IDENTITY_10;
        DB_CREATE_FOOTER = "";
        DB_VARIABLES = "SHOW ALL";
        
        DB_UNSIGNED="";
        DB_TYPE_BOOLEAN = "SMALLINT";
        DB_TYPE_SHORT = "SMALLINT";
        DB_TYPE_INTEGER = "NUMERIC(10)";
        DB_TYPE_INTEGER2 = DB_TYPE_INTEGER;
        DB_TYPE_LONG = "NUMERIC(20)";
        DB_TYPE_DECIMAL = "NUMERIC(";
        DB_TYPE_DATE = "DATE";
        DB_TYPE_DATETIME = "TIMESTAMP";
        DB_TYPE_CLOB = "TEXT";
        DB_TYPE_CLOBLONG = "TEXT";
        DB_TYPE_BLOB = "BYTEA";
        DB_TYPE_BLOBLONG = "BYTEA";
        DB_OPTION_UPDATE = "ON UPDATE CASCADE";
    }
    
    @Override
    public String buildDbUrl(String uri, String database)
    {
        return "jdbc:postgresql://" + uri + "/" + database;
    }

    @Override
    public String getDriverName()
    {
        return "org.postgresql.Driver";
    }
    
    /** Wraps field names containing dots or spaces in quotes. */
    static public String wrapDirtyFieldnames(String fieldName)
    {
        if (fieldName.contains(".") || fieldName.contains(" "))
            fieldName = "\""+fieldName+"\"";
        
        return fieldName;
    }

    @Override
    public String getIndexListSql(String tablename)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getIndexListNameColumnNumber()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getLastInsertId(String tablename)
    {
        // currval fails unless nextval has run on that sequence in the same session; for table
        // orders this reads orders_id_seq.
        return "SELECT currval('"+tablename+"_id_seq')";
    }

    @Override
    public String getLastInsertId(String tablename, String column)
    {
        // For example orders and DataID give orders_DataID_seq.
        return "SELECT currval('"+tablename+"_"+column+"_seq')";
    }
}
