/*
 * Defines the per-database dialect that SQL-building code reads. Public string fields hold
 * MySQL-style keywords and column types. Overridable methods build date arithmetic, range tests,
 * LIMIT rewriting and connections. Subclasses reassign the fields and set the limit flag in their
 * constructors, and implement the abstract hooks for driver, URL, codec, insert id and index
 * listing. The single-argument age helpers call the two-argument forms, so overriding those
 * changes both.
 */
package dk.p2e.blanket.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.codecs.Codec;

public abstract class DbConnectionAbstract {
    /**
     * Set true by dialects that rewrite LIMIT clauses, such as DB2; false here, where
     * translateLimit returns the SQL unchanged.
     */
    boolean needsLimitTranslation = false;

    public abstract String buildDbUrl(String uri, String database);
    public abstract String getDriverName();
    public abstract Codec getCodec();
    public Codec sqlInjectionCleaner = null;

    /**
     * Encodes with the codec held in sqlInjectionCleaner rather than calling getCodec(); that
     * field starts null here.
     */
    public String escapeSQL(String value) {
         return ESAPI.encoder().encodeForSQL(sqlInjectionCleaner, value);
    }
    // Specific sql
    public String DB_GET_INSERT_ID = "SELECT LAST_INSERT_ID()";
    public String DB_TIMESTAMP = "CURRENT_TIMESTAMP";
    public String DB_COUNT_ALL = "COUNT(*)";
    public String DB_VARIABLES = "SELECT 'Variables' as 'N', 'Not supported' as 'V'";
    public String DB_TABLE_ALLREADY_THERE = "already exists";
    public String DB_CONSTRAINTS_ENABLE = "SET FOREIGN_KEY_CHECKS = 1";
    public String DB_CONSTRAINTS_DISABLE = "SET FOREIGN_KEY_CHECKS = 0";
    public String DB_IDENTITY_10 = "int(10) unsigned NOT NULL auto_increment";
    public String DB_IDENTITY_20 = "bigint(20) unsigned NOT NULL auto_increment";
    public String DB_CREATE_FOOTER = "ENGINE=InnoDB DEFAULT CHARSET=latin1";
    public String DB_UNSIGNED = "unsigned";
    // Specific types
    public String DB_TYPE_BOOLEAN = "tinyint(1)";
    public String DB_TYPE_SHORT = "tinyint(4)";
    public String DB_TYPE_INTEGER = "int(11)";
    public String DB_TYPE_INTEGER2 = "int(10) unsigned";
    public String DB_TYPE_LONG =  "bigint(20)";
    /**
     * Holds only the opening of the type, so precision, scale and the closing parenthesis have to
     * be appended when the column is built.
     */
    public String DB_TYPE_DECIMAL = "decimal(";
    public String DB_TYPE_DATE = "date";
    public String DB_TYPE_DATETIME = "datetime";
    public String DB_TYPE_CLOB = "text";
    public String DB_TYPE_CLOBLONG = "longtext";
    public String DB_TYPE_BLOB = "blob";
    public String DB_TYPE_BLOBLONG = "longblob";
    public String DB_OPTION_UPDATE = "ON UPDATE CASCADE";


    public  String specialScriptTranslation(String sql) {
        return sql;
    }

    /**
     * Static, so a subclass can hide it but not override it; the name comes back unchanged.
     */
    public static String wrapDirtyFieldnames(String name) {
        return name;
    }

    public boolean onlySimpleCriterions() {
        return false;
    }
    
    /**
     * Loads the class named by getDriverName() before asking DriverManager, so that driver must be
     * on the classpath or ClassNotFoundException is thrown.
     */
    public Connection getConnection(String urlDatabase, String login, String password) throws ClassNotFoundException, SQLException {
        Class.forName(getDriverName());
        return DriverManager.getConnection(urlDatabase, login, password);
    }

    /**
     * These final wrappers measure up to DB_TIMESTAMP through the overridable two-argument forms,
     * e.g. ageDaysExpression("created") gives TIMESTAMPDIFF(DAY,created,CURRENT_TIMESTAMP) with
     * the defaults here.
     */
    final String ageDaysExpression(String field) {
        return ageDaysExpression(field, DB_TIMESTAMP);
    }
    final String ageMinutesExpression(String field) {
        return ageMinutesExpression(field, DB_TIMESTAMP);
    }
    final String ageSecondsExpression(String field) {
        return ageSecondsExpression(field, DB_TIMESTAMP);
    }


     String yearExpression(String field) {
        return "YEAR(" + field + ")";
    }

     String ageDaysExpression(String field, String field2) {
        return "TIMESTAMPDIFF(DAY," + field + "," + field2 + ")";
    }
     String ageMinutesExpression(String field, String field2) {
        return "TIMESTAMPDIFF(MINUTE," + field + "," + field2 + ")";
    }
     String ageSecondsExpression(String field, String field2) {
        return "TIMESTAMPDIFF(SECOND," + field + "," + field2 + ")";
    }

    /**
     * Inclusive at both ends; the three strings are pasted in verbatim, so values must already be
     * quoted or escaped.
     */
    String between(String field, String aValue, String zValue){
        return "( " + field + " >= " + aValue + " AND " + field + " <= " + zValue + " )";
    }
   public  String translateLimit(String sql){
       // mysql -default - nothing to do
       return sql;
       
   }

    /** Used for translating LIMIT to other dialects.
     * Reverses the sort order in the SQL.
     * Eg. X ORDER BY A ASC, B ASC -> X ORDER BY A DESC, B DESC
     */
    protected static final String reverseSortOrder(String sql) {
        // With no ASC or DESC after a space, the order is taken as ascending and DESC is appended.
        if (!sql.matches("(?s).* (ASC|DESC)([ ,].*)?")) {
            return sql + " DESC "; 
        } else { // If it has ASC or DESC keywords change these to the opposite
            // Temporary markers keep a keyword flipped in one step from being flipped back by the
            // next, e.g. "A ASC, B DESC" becomes "A_ASC_, B_DESC_" and then "A DESC, B ASC".
            sql = sql.replaceAll(" ASC(?=[ ,]|$)", "_ASC_");
            sql = sql.replaceAll(" DESC(?=[ ,]|$)", "_DESC_");
            sql = sql.replace("_ASC_", " DESC");
            sql = sql.replace("_DESC_", " ASC");
            return sql;
        }
    }
    
    public abstract String getLastInsertId(String tablename);
    public abstract String getLastInsertId(String tablename, String column);
    public abstract String getIndexListSql(String tablename);  
    public abstract int getIndexListNameColumnNumber();  
}
