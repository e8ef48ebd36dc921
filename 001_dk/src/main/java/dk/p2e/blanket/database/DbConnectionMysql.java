/*
 * Adapts the shared connection base to MySQL. The constructor fills the inherited SQL fragments
 * and column types, and the overrides supply the driver, URL, codec, date expressions, index
 * listing and insert-id queries. escapeSQL calls the parent's escaping and then puts bare percent
 * and underscore characters back. specialScriptTranslation strips backticks, UNSIGNED and
 * TYPE=InnoDB from a script. It then moves KEY lines out of the table bodies into separate CREATE
 * INDEX statements, placed after all the table text.
 */
package dk.p2e.blanket.database;

import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.MySQLCodec;

public class DbConnectionMysql extends DbConnectionAbstract
{
    @Override
    public Codec getCodec() {
        // A new codec object is built on each call.
        return new MySQLCodec(MySQLCodec.Mode.STANDARD);
    }

    @Override
    public String escapeSQL(String value)
    {
        // A null value throws NullPointerException here. When percent or underscore is present,
        // any backslash-escaped form of them in the parent's result becomes the bare character
        // again, so they keep their LIKE wildcard meaning; for example a\_b becomes a_b.
        if (value.contains("%")||value.contains("_"))
        {
            String s = super.escapeSQL(value);
            s = s.replace("\\_", "_");
            s = s.replace("\\%", "%");
            return s;
        }
        else 
            return super.escapeSQL(value);
    }

    
    
    public DbConnectionMysql()
    {
        // LIMIT clauses stay as written; the SQL Server class sets this true and rewrites them.
        needsLimitTranslation = false;
        
        DB_GET_INSERT_ID="SELECT LAST_INSERT_ID()";
        DB_TABLE_ALLREADY_THERE = "already exists";
        DB_CONSTRAINTS_ENABLE = "SET FOREIGN_KEY_CHECKS = 1";
        DB_CONSTRAINTS_DISABLE = "SET FOREIGN_KEY_CHECKS = 0";
        
        DB_VARIABLES = "SHOW VARIABLES";

        DB_IDENTITY_10 = "int(10) unsigned NOT NULL auto_increment";
        DB_IDENTITY_20 = "bigint(20) unsigned NOT NULL auto_increment";
        DB_CREATE_FOOTER = "ENGINE=InnoDB DEFAULT CHARSET=latin1";
        
        DB_UNSIGNED="unsigned";
        DB_TYPE_BOOLEAN = "tinyint(1)";
        DB_TYPE_SHORT = "tinyint(4)";
        DB_TYPE_INTEGER = "int(11)";
        DB_TYPE_INTEGER2 = "int(10) unsigned";
        DB_TYPE_LONG = "bigint(20)";
        // Ends with an open parenthesis, so the size and the closing parenthesis must be appended
        // after it.
        DB_TYPE_DECIMAL = "decimal(";
        DB_TYPE_DATE = "date";
        DB_TYPE_DATETIME = "datetime";
        DB_TYPE_CLOB = "text";
        DB_TYPE_CLOBLONG = "longtext";
        DB_TYPE_BLOB = "blob";
        DB_TYPE_BLOBLONG = "longblob";
        DB_OPTION_UPDATE = "ON UPDATE CASCADE";
    }
    
 
    @Override
    public String buildDbUrl(String uri, String database)
    {
        return "jdbc:mysql://" + uri + "/" + database + "?connectTimeout=1000";
    }

    @Override
    public String getDriverName()
    {
        return "com.mysql.jdbc.Driver";
    }
    
   
    /** Wraps field names containing dots or spaces in quotes. */
    static public String wrapDirtyFieldnames(String fieldName)
    {
        // Backticks are MySQL's identifier quotes; for example order date becomes `order date`,
        // while a name with neither character passes through unchanged.
        if (fieldName.contains(".") || fieldName.contains(" "))
            fieldName = "`"+fieldName+"`";
        
        return fieldName;
    }

    @Override
    public String specialScriptTranslation(String sql)
    {
        // Backticks go first, so the KEY lines parsed below carry bare table and column names.
        sql = sql.replace("`","");
        // Only UNSIGNED with a space on each side is removed; lowercase unsigned, or one at a line
        // end, stays.
        sql = sql.replace(" UNSIGNED ", " ");
        sql = sql.replace(" TYPE=InnoDB","");
        
        // Move index definitions out of the table definitions
        sql = rewriteIndexDefinitions(sql);
        
        return sql;
    }
    
    private static String rewriteIndexDefinitions(String sql)
    {
        // Splits a doubled closing parenthesis across two lines, so the table's closing
        // parenthesis stands on its own line and stays in the table text; for example KEY t.id
        // (id)) becomes KEY t.id (id) followed by ).
        sql = sql.replace("))", ")\n)");
        
        StringBuilder tableDefinition = new StringBuilder("");
        StringBuilder indexDefinition = new StringBuilder("");
        
        String[] lines = sql.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            // Lines are trimmed only for this test, and table lines are copied untrimmed. Every
            // KEY line leaves the table text, even one that buildIndex cannot convert.
            if (line.startsWith("KEY "))
            {
                String index = buildIndex(line);
                indexDefinition.append(index+"\n");
            }
            else 
                tableDefinition.append(lines[i]+"\n");
        }
        // Output order is all table lines, a blank line, then the index statements, so each index
        // comes after the table it names.
        sql = (tableDefinition.toString()+"\n"+indexDefinition.toString());
        
        // This strips the trailing comma left by the removed KEY lines, where "),", ends a line
        // and the next line starts with the table's closing parenthesis.
        sql = sql.replaceAll("\\),(\\s*\\n\\s*\\))", ")$1");
        
        return sql;
    }
    
    private static String buildIndex(String keyDefintion)
    {
        // Splits on single spaces, so parts[1] must be <table>.<column>; for example KEY
        // orders.customer (customer) gives CREATE INDEX orders_customer ON orders (customer);.
        String[] parts = keyDefintion.split(" ");
        if (parts.length > 1)
        {
            String key = parts[1].replace("`","");
            String[] keyParts = key.split("\\.");
            if (keyParts.length == 2) //<table>.<column>
            {
                return "CREATE INDEX "+keyParts[0]+"_"+keyParts[1]+" ON "+keyParts[0]+" ("+keyParts[1]+");"; 
            }
        }
        // Any other form, such as a name without exactly one dot, gives an empty string, leaving
        // only a blank line in the index section.
        return "";
    }

    @Override
    String between(String field, String aValue, String zValue)
    {
        return field+" BETWEEN "+aValue+" AND "+zValue;
    }

    @Override
    String yearExpression(String field)
    {
        return "YEAR("+field+")";
    }

    @Override
    String ageDaysExpression(String field, String otherField)
    {
        // TIMESTAMPDIFF returns otherField minus field in the given unit, so it is positive when
        // otherField is later.
        return "TIMESTAMPDIFF(DAY,"+field+","+otherField+")";
    }
    @Override
    String ageMinutesExpression(String field, String otherField)
    {
        return "TIMESTAMPDIFF(MINUTE,"+field+","+otherField+")";
    }
    @Override
    String ageSecondsExpression(String field, String otherField)
    {
        return "TIMESTAMPDIFF(SECOND,"+field+","+otherField+")";
    }
    
    @Override
    public String getIndexListSql(String tablename)
    {
        return "SHOW INDEX FROM "+tablename;
    }
    @Override
    public int getIndexListNameColumnNumber()
    {
        // SHOW INDEX returns Table, Non_unique, then Key_name, so 1-based column 3 holds the index
        // name.
        return 3;
    }

    @Override
    public String getLastInsertId(String tablename)
    {
        // LAST_INSERT_ID is kept per connection, so the table name is unused and the query must
        // run on the connection that did the insert.
        return "SELECT LAST_INSERT_ID()";
    }

    @Override
    public String getLastInsertId(String tablename, String column)
    {
        return "SELECT LAST_INSERT_ID()";
    }

}
