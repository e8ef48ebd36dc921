package dk.p2e.blanket.database;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Turns display names into database names. Solution (table) names are lower case letters and
 * digits, as in data_&lt;name&gt;_file; field (column) names are upper case letters, digits and "_".
 * Other characters, including letters such as æ, ø and å, are dropped. Column names never equal
 * an SQL reserved word or one of the system columns of the data_ tables.
 */
public class DbStructureNaming {

    /** Room is left for the data_ prefix, the longest companion postfix and a number suffix. */
    private static final int MAX_SOLUTION_NAME = 36;
    /**
     * Field names longer than this are cut before the reserved-word check.
     */
    private static final int MAX_FIELD_NAME = 48;

    /** System columns of every data_ table (see CreateFieldHandler.checkReservedFieldName). */
    private static final Set<String> SYSTEM_FIELDS = upper("DataID Revision StatusID Resume IsActive CreatedAt ModifiedAt "
            + "CompletedAt StatusSetAt CreatedBy ModifiedBy CompletedBy StatusSetBy ExclusiveGroupID UUID InSync Timestamp");

    private static final Set<String> SQL_RESERVED = upper("ACCESSIBLE ADD ALL ALTER ANALYZE AND AS ASC ASENSITIVE BEFORE BETWEEN "
            + "BIGINT BINARY BLOB BOTH BY CALL CASCADE CASE CHANGE CHAR CHARACTER CHECK COLLATE COLUMN CONDITION CONSTRAINT "
            + "CONTINUE CONVERT CREATE CROSS CUBE CUME_DIST CURRENT_DATE CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER CURSOR "
            + "DATABASE DATABASES DAY_HOUR DAY_MICROSECOND DAY_MINUTE DAY_SECOND DEC DECIMAL DECLARE DEFAULT DELAYED DELETE "
            + "DENSE_RANK DESC DESCRIBE DETERMINISTIC DISTINCT DISTINCTROW DIV DOUBLE DROP DUAL EACH ELSE ELSEIF EMPTY "
            + "ENCLOSED ESCAPED EXCEPT EXISTS EXIT EXPLAIN FALSE FETCH FIRST_VALUE FLOAT FLOAT4 FLOAT8 FOR FORCE FOREIGN FROM "
            + "FULLTEXT FUNCTION GENERATED GET GRANT GROUP GROUPING GROUPS HAVING HIGH_PRIORITY HOUR_MICROSECOND HOUR_MINUTE "
            + "HOUR_SECOND IF IGNORE IN INDEX INFILE INNER INOUT INSENSITIVE INSERT INT INT1 INT2 INT3 INT4 INT8 INTEGER "
            + "INTERSECT INTERVAL INTO IO_AFTER_GTIDS IO_BEFORE_GTIDS IS ITERATE JOIN JSON_TABLE KEY KEYS KILL LAG LAST_VALUE "
            + "LATERAL LEAD LEADING LEAVE LEFT LIKE LIMIT LINEAR LINES LOAD LOCALTIME LOCALTIMESTAMP LOCK LONG LONGBLOB "
            + "LONGTEXT LOOP LOW_PRIORITY MASTER_BIND MASTER_SSL_VERIFY_SERVER_CERT MATCH MAXVALUE MEDIUMBLOB MEDIUMINT "
            + "MEDIUMTEXT MIDDLEINT MINUTE_MICROSECOND MINUTE_SECOND MOD MODIFIES NATURAL NOT NO_WRITE_TO_BINLOG NTH_VALUE "
            + "NTILE NULL NUMERIC OF OFFSET ON OPTIMIZE OPTIMIZER_COSTS OPTION OPTIONALLY OR ORDER OUT OUTER OUTFILE OVER "
            + "PARTITION PERCENT_RANK PRECISION PRIMARY PROCEDURE PURGE RANGE RANK READ READS READ_WRITE REAL RECURSIVE "
            + "REFERENCES REGEXP RELEASE RENAME REPEAT REPLACE REQUIRE RESIGNAL RESTRICT RETURN RETURNING REVOKE RIGHT RLIKE "
            + "ROW ROWS ROW_NUMBER SCHEMA SCHEMAS SECOND_MICROSECOND SELECT SENSITIVE SEPARATOR SET SHOW SIGNAL SMALLINT "
            + "SPATIAL SPECIFIC SQL SQLEXCEPTION SQLSTATE SQLWARNING SQL_BIG_RESULT SQL_CALC_FOUND_ROWS SQL_SMALL_RESULT SSL "
            + "STARTING STORED STRAIGHT_JOIN SYSTEM TABLE TERMINATED THEN TINYBLOB TINYINT TINYTEXT TO TRAILING TRIGGER TRUE "
            + "UNDO UNION UNIQUE UNLOCK UNSIGNED UPDATE USAGE USE USING UTC_DATE UTC_TIME UTC_TIMESTAMP VALUES VARBINARY "
            + "VARCHAR VARCHARACTER VARYING VIRTUAL WHEN WHERE WHILE WINDOW WITH WRITE XOR YEAR_MONTH ZEROFILL");

    /** Solution system name: lower case letters and digits, e.g. "Opgave område 2" gives "opgaveomrde2". */
    public static String fixDatabaseName(String name) {
        // Locale.ROOT keeps case mapping the same on any server locale; letters outside a-z are
        // dropped after lower-casing, e.g. "Ærø 7" gives "r7".
        String s = (name == null) ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (s.isEmpty()) {
            // Null input, or input where every character is dropped, falls back to "solution", so
            // the table name always has a name part.
            s = "solution";
        }
        return cut(s, MAX_SOLUTION_NAME);
    }

    /** Field system name: upper case letters, digits and "_", not starting with a digit, e.g. "GF afholdelse" gives "GFAFHOLDELSE". */
    public static String fixDatabaseFieldName(String name) {
        String s = (name == null) ? "" : name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "");
        if (s.isEmpty()) {
            s = "FIELD";
        } else if (Character.isDigit(s.charAt(0))) {
            // A leading digit gets an "F", e.g. "2 runde" gives "F2RUNDE".
            s = "F" + s;
        }
        // The cut comes before the reserved check, so a cut name that is a reserved word still
        // gets "_", and the result can then be 49 characters long.
        s = cut(s, MAX_FIELD_NAME);
        // s is already upper case, so both checks ignore letter case, e.g. "DataID" gives
        // "DATAID_" and "order" gives "ORDER_".
        if (SQL_RESERVED.contains(s) || isFieldNameReserved(s)) {
            s = s + "_";
        }
        return s;
    }

    /** Local part prefix for the mail addresses of a form, e.g. "Sager & Opgaver" gives "sager-opgaver". */
    public static String fixEmailName(String name) {
        // The order of steps matters: "Sager & Opgaver" becomes "sager-&-opgaver", then
        // "sager--opgaver" once "&" is dropped, and only then is "--" collapsed and the end
        // hyphens are trimmed.
        String s = (name == null) ? "" : name.toLowerCase(Locale.ROOT).trim()
                .replaceAll("\\s+", "-").replaceAll("[^a-z0-9_-]", "").replaceAll("-{2,}", "-")
                .replaceAll("^-+|-+$", "");
        return s.isEmpty() ? "form" : cut(s, 40);
    }

    /** True for the system columns of the data_ tables (any letter case), which must never be removed. */
    public static boolean isFieldNameReserved(String fieldName) {
        // The name is trimmed and upper-cased first, so " createdat" matches; null is never
        // reserved.
        return fieldName != null && SYSTEM_FIELDS.contains(fieldName.trim().toUpperCase(Locale.ROOT));
    }

    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static Set<String> upper(String words) {
        // Words are split on single spaces, so the lists above must not contain two spaces in a
        // row, or an empty word would enter the set.
        return new HashSet<>(Arrays.asList(words.toUpperCase(Locale.ROOT).split(" ")));
    }
}
