/*
 * Static entry point for database access: it holds the connection settings, the dialect object for
 * the chosen engine, and helpers that build SQL fragments and run lookups and updates.
 * setConnectionInformation sets the engine type, rebuilds the dialect object, the driver name and
 * both URLs, then refreshes the codec. Every expression helper and the LIMIT handling read that
 * shared dialect object, so changing settings changes SQL output everywhere. Connections come from
 * a JNDI pool when Policy.connectionPoolActive is set and from DriverManager otherwise. Most
 * helpers borrow a caller's connection and close only their own statements and result sets.
 */
package dk.p2e.blanket.database;

import dk.p2e.blanket.database.update.StructureIndex;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DbConnection {
    /**
     * Engine type codes read by getSpecificConnection; only values 1 to 6 select a dialect.
     */
    public static final int DATABASE_MYSQL = 1;
    public static final int DATABASE_ORACLE = 2;
    public static final int DATABASE_SQLSERVER = 3;
    public static final int DATABASE_DB2 = 4;
    public static final int DATABASE_ODBC = 5;
    public static final int DATABASE_POSTGRES = 6;
    /**
     * Current engine code; it starts as MySQL and is replaced only by setConnectionInformation.
     */
    private static int DATABASE = DATABASE_MYSQL;
    private static String databaseLive = "tslive";
    private static String databaseTest = "tstest";
    private static String uri = "127.0.0.1";
    private static String login = "lanlarex";
    private static String password = "lanlarex";
    private static String driverName = "com.mysql.jdbc.Driver";
    /**
     * Static initialisers run in declaration order, so these URLs are built from the uri and
     * database names declared above; setConnectionInformation later rebuilds them through the
     * dialect.
     */
    private static String urlDatabaseLive = "jdbc:mysql://" + uri + "/" + databaseLive;
    private static String urlDatabaseTest = "jdbc:mysql://" + uri + "/" + databaseTest;
// Db Variennts
    static DbConnectionAbstract db = new DbConnectionMysql();



    public static int getDatabaseType() {
        return DATABASE;
    }

    /**
     * Opens its own test connection, returns its catalog name and closes the connection even if
     * getCatalog throws.
     */
    public static String getNameTestDb() throws SQLException {
        Connection conn = getConnectionTest();
        try {
            return conn.getCatalog();
        } finally {
            DbClose.close(conn);
        }
    }// Database Specifix SQL - standardization

    /**
     * Public and not final, so dTimestamp runs whatever value this holds at call time.
     */
    public static String DB_TIMESTAMP = "CURRENT_TIMESTAMP";
    public static String DB_COUNT_ALL = "COUNT(*)";
    /**
     * JNDI names for the pooled data sources; getPooledConnection turns "LanlaRexLive" into the
     * lookup "java:comp/env/jdbc/LanlaRexLive".
     */
    public final static String connectionPoolNameLive = "LanlaRexLive";
    public final static String connectionPoolNameTest = "LanlaRexTest";


    /**
     * These accessors return fragments from whichever dialect object is current, so their output
     * changes after setConnectionInformation switches engines.
     */
    public static String DB_TABLE_ALLREADY_THERE() {
        return db.DB_TABLE_ALLREADY_THERE;
    }
    public static String DB_CONSTRAINTS_ENABLE() {
        return db.DB_CONSTRAINTS_ENABLE;
    }
    public static String DB_CONSTRAINTS_DISABLE() {
        return db.DB_CONSTRAINTS_DISABLE;
    }
    public static String DB_SQL_LAST_ID_SQL(String table) {
        return db.getLastInsertId(table);
    }

    public static String DB_SERVER_VARIABLES() {
        return db.DB_VARIABLES;
    }


    public static String yearExpression(String field) {
        return db.yearExpression(field);
    }

    public static String ageDayExpression(String field) {
        return db.ageDaysExpression(field);
    }
    public static String ageDayExpression(String field, String field2) {
        return db.ageDaysExpression(field, field2);
    }
    public static String ageMinutesExpression(String field) {
        return db.ageMinutesExpression(field);
    }
    public static String ageMinutesExpression(String field, String field2) {
        return db.ageMinutesExpression(field, field2);
    }
    public static String ageSecondsExpression(String field) {
        return db.ageSecondsExpression(field);
    }
    public static String ageSecondsExpression(String field, String field2) {
        return db.ageSecondsExpression(field, field2);
    }
    public static String between(String field, String aValue, String zValue) {
        return db.between(field, aValue, zValue);
    }


    // sqlinjektion
    public static String escapeSQL(String value) {
        // A null value becomes an empty string without reaching the dialect; other values go to
        // the dialect's escapeSQL.
        return (value != null) ? db.escapeSQL(value) : "";
    }

    public static void initializeCodec() {
        // Copies the current dialect's codec into its sqlInjectionCleaner field;
        // setConnectionInformation calls this after replacing db so the new dialect has a codec
        // too.
        db.sqlInjectionCleaner = db.getCodec();
    }

    /**
     * When true, dLookup and dLookupSafe do not append "LIMIT 1".
     */
    public boolean needsLimitTranslation() {
        return db.needsLimitTranslation;
    }

    public static String translateLimit(String sql) {
        return db.translateLimit(sql);
    }



    /**
     * Builds a CASE that maps values to quoted names by position, e.g. variable "s", values
     * {"1","2"}, names {"Open","Closed"} gives "CASE s  WHEN 1 THEN 'Open' WHEN 2 THEN 'Closed'
     * END". names needs at least as many entries as values, otherwise an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getCaseStatementIntegerNames(String variable, String values[], String names[]) {
        StringBuilder sqlcase = new StringBuilder();
        sqlcase.append("CASE ").append(variable).append(" ");
        for (int i = 0; i < values.length; i++) {
            sqlcase.append(" WHEN ").append(values[i]).append(" THEN ").append("'").append(names[i]).append("'");

        }
        sqlcase.append(" END");
        return sqlcase.toString();

    }


    /**
     * The order matters: db must be replaced before driverName and the URLs are read from it, and
     * initializeCodec runs last so it gets the new dialect's codec.
     */
    public static void setConnectionInformation(int DATABASETYPE, String URI, String DatabaseLive, String DatabaseTest, String Login, String Password) {
        DATABASE = DATABASETYPE;
        uri = URI;
        databaseLive = DatabaseLive;
        databaseTest = DatabaseTest;
        login = Login;
        password = Password;
        db = getSpecificConnection(DATABASE);
        driverName = db.getDriverName();
        urlDatabaseLive = db.buildDbUrl(URI, DatabaseLive);
        urlDatabaseTest = db.buildDbUrl(URI, DatabaseTest);
        initializeCodec();
    }

    /**
     * An unknown type code matches no case and returns null.
     */
    public static DbConnectionAbstract getSpecificConnection(int databasetype) {
        DbConnectionAbstract dbVariant = null;
        switch (databasetype) {
            case DbConnection.DATABASE_MYSQL:
                dbVariant = new DbConnectionMysql();
                break;

            case DbConnection.DATABASE_ORACLE:
                dbVariant = new DbConnectionOracle();
                break;

            case DbConnection.DATABASE_SQLSERVER:
                dbVariant = new DbConnectionSqlserver() ;
                break;
            case DbConnection.DATABASE_DB2:
                dbVariant = new DbConnectionDB2();
                break;
            case DbConnection.DATABASE_ODBC:
                dbVariant = new DbConnectionODBC();
                break;
            case DbConnection.DATABASE_POSTGRES:
                dbVariant = new DbConnectionPostgres();
                break;
        }
        return dbVariant;
    }

    /**
     * Runs "SELECT " + DB_TIMESTAMP on the caller's connection and returns the first column. It
     * returns an empty string if there is no row or the query fails, and leaves the connection
     * open.
     */
    public static String dTimestamp(Connection conn) {
        String result = "";

        ResultSet rs = null;
        Statement st = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT " + DB_TIMESTAMP);

            if (rs.next()) {
                result = rs.getString(1);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            DbClose.close(rs);
            DbClose.close(st);
        }
        return result;
    }

    /**
     * Opens and closes its own live connection. The catch also covers runtime errors, such as a
     * null connection from getConnectionLive, so every failure here returns null.
     */
    public static String dLookupLive(String field, String table, String where) {
        Connection conn = getConnectionLive();
        try {
            return dLookup(field, table, where, conn);
        } catch (Exception e) {
            return null;
        } finally {
            DbClose.close(conn);
        }
    }

    /**
     * Returns the first column of the first row, or null if there is no row or an SQLException
     * occurs. For example, field "Name", table "T", where "ID=5" gives "SELECT Name FROM T WHERE
     * ID=5 LIMIT 1". An empty where adds no WHERE clause, and a null where throws a
     * NullPointerException.
     */
    public static String dLookup(String field, String table, String where, Connection conn) {

        if (!where.equals("")) {
            where = " WHERE " + where;
        }

        String sql = "SELECT " + field + " FROM " + table + where;
        if (!db.needsLimitTranslation) {
            sql += " LIMIT 1";
        }
        ResultSet rs = null;
        Statement st = null;
        String result = null;
        try {
            Systemout.printsql(sql);
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            if (rs.next()) {
                result = rs.getString(1);
            }
        } catch (SQLException ex) {
              if (Policy.debugExceptions){
                  ex.printStackTrace();
            } else {
                Systemout.printsql(ex.getMessage());
            }

        } finally {
            DbClose.close(rs);
            DbClose.close(st);
        }
        return result;
    }


    /**
     * Same query shape as dLookup, but the where text must contain exactly one "?" placeholder,
     * which is bound to parameter as a string.
     */
    public static String dLookupSafe(String field, String table, String where, String parameter, Connection conn) {
        if (!where.equals("")) {
            where = " WHERE " + where;
        }
        String sql = "SELECT " + field + " FROM " + table + where;
          if (!db.needsLimitTranslation) {
            sql += " LIMIT 1";
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        String result = null;
        try {
            Systemout.printsql(sql);
            ps = conn.prepareStatement(sql);
            ps.setString(1, parameter);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            DbClose.close(ps);
        }
        return result;
    }

    /**
     * Both a missing row and a failed query come back from dLookup as null, so they map to 0 here.
     * A non-numeric value throws NumberFormatException.
     */
    public static int dLookupInt(String field, String table, String where, Connection conn) {
        String tmp = dLookup(field, table, where, conn);
        if (tmp == null){
            return 0;
        }
        return Integer.parseInt(tmp);
    }

    /**
     * Runs the dialect's last-insert-id query. The result is 0 when no row comes back and -1 when
     * the query fails, so callers can tell the two cases apart.
     */
    public static long dLookupLastRecordID(String table, Connection conn) {
        ResultSet rs = null;
        Statement st = null;
        long result = 0;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(db.getLastInsertId(table));

            if (rs.next()) {
                result = rs.getLong(1);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            result = -1L;
        } finally {
            DbClose.close(rs);
            DbClose.close(st);
        }
        return result;
    }

    /**
     * Int variant that also passes the column name to the dialect. It uses the same results: 0 for
     * no row, -1 on error.
     */
    public static int dLookupLastRecordID(String table, String column, Connection conn) {
        ResultSet rs = null;
        Statement st = null;
        int result = 0;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(db.getLastInsertId(table, column));
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            result = -1;
        } finally {
            DbClose.close(rs);
            DbClose.close(st);
        }
        return result;
    }

    public static int getStatusID(Connection conn, String FormSystemNavn, int DataID) {
        // Builds the where text "DataID=" + DataID, with FormSystemNavn used as the table name. A
        // missing row or an error gives 0.
        return dLookupInt("StatusID", FormSystemNavn, "DataID=" + DataID, conn);
    }

    /**
     * Same as execute; no update count is returned.
     */
    public static void executeUpdate(String sql, Connection conn) throws SQLException {
        execute(sql, conn);
    }

    /**
     * The statement is closed in finally, and the SQLException is rethrown to the caller, so the
     * caller's transaction handling still sees it.
     */
    public static void execute(String sql, Connection conn) throws SQLException {
        Statement st = null;
        try {
            st = conn.createStatement();
             Systemout.printsql(sql);
            st.execute(sql);
        } catch (SQLException e) {
            throw e;
        } finally {
            DbClose.close(st);
        }
    }

    /**
     * The SQL must have exactly one placeholder. A missing placeholder fails at setInt, and an
     * extra unbound one fails at execute.
     */
    public static void executePreparedUpdate(String sql, int i, Connection conn) throws SQLException {
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql);
            st.setInt(1, i);
            Systemout.printsql(sql);
            st.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            DbClose.close(st);
        }
    }

    public static void executePreparedUpdate(String sql, String i, Connection conn) throws SQLException {
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql);
            st.setString(1, i);
            Systemout.printsql(sql);
            st.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            DbClose.close(st);
        }
    }

    /**
     * Binds the int to the first placeholder and the string to the second, so the SQL must list
     * them in that order.
     */
    public static void executePreparedUpdate(String sql, int i, String s, Connection conn) throws SQLException {
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(sql);
            st.setInt(1, i);
            st.setString(2, s);
            Systemout.printsql(sql);
            st.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            DbClose.close(st);
        }
    }

    /**
     * Looks for an index named table + "_" + field, e.g. "orders_CustomerID", in the column the
     * dialect says holds index names. The match is case-sensitive, and any error counts as not
     * found.
     */
    private static boolean hasIndex(String table, String field, Connection conn) {
        String indexName = table + "_" + field;
        String sql = db.getIndexListSql(table);
        int indexNameColumn = db.getIndexListNameColumnNumber();
        ResultSet list = null;
        try {
            list = conn.createStatement().executeQuery(sql);
            while(list.next()) {
                String foundName = list.getString(indexNameColumn);
                if (foundName.equals(indexName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;    
        } finally {
            DbClose.close(list);
        }
        return false;
    }

    /**
     * Creates the index only when hasIndex finds no index with that name. Any failure, including
     * in the CREATE statement, is swallowed, so calling this repeatedly does not throw.
     */
    public static void createIndex(String table, String field, Connection conn) {
        try {
            if (!hasIndex(table, field, conn)) {
                String sql = StructureIndex.getCreateIndexSql(table, field);
                execute(sql, conn);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true if a live connection can be opened and a trivial query run on it.
     */
    public static boolean testLiveConnection() {
        Connection conn = null;
        try {
            conn = getConnectionLive();
            // Both connection paths report failure by returning null rather than throwing, so null
            // has to be checked here.
            if (conn == null) {
                return false;
            }
            conn.createStatement().execute("SELECT 1");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            DbClose.close(conn);
        }
    }

    /**
     * Looks up "java:comp/env/jdbc/" + name through JNDI. Naming or pool errors are printed and
     * turned into a null return.
     */
    public static Connection getPooledConnection(String name) {
        try {
            // Obtain our environment naming context
            Context ctx = null;
            ctx = new InitialContext();
            if (ctx == null) {
                throw new Exception("Boom - No Context");
            }

            // Look up our data source
            DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/" + name);
            if (ds == null) {
                return null;
            }
            return ds.getConnection();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * With pooling on, the pool name is chosen by isLive. Otherwise the driver class is loaded and
     * DriverManager connects with the stored URL and credentials. Errors on either path give null.
     */
    public static Connection getConnection(boolean isLive) {


        if (Policy.connectionPoolActive) {
            if (isLive) {
                return getPooledConnection(connectionPoolNameLive);
            } else {
                return getPooledConnection(connectionPoolNameTest);
            }
        } else {
            Connection connection = null;
            try {
                Class.forName(driverName);
                if (isLive) {
                    connection = DriverManager.getConnection(urlDatabaseLive, login, password);
                } else {
                    connection = DriverManager.getConnection(urlDatabaseTest, login, password);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return connection;
        }
    }

    public static Connection getConnectionLive() {
        return getConnection(true);
    }

    public static Connection getConnectionTest() {
        return getConnection(false);
    }

    /**
     * Closes the connection it is given, even on success, so callers must not use it afterwards.
     * Any error while reading the catalog returns the text "ERROR".
     */
    public static String getDbSchema(Connection conn) {
        try {
            return conn.getCatalog();
        } catch (Exception e) {
            return "ERROR";
        } finally {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

    }

    public static String getDbSchemaLive() {
        return getDbSchema(getConnectionLive());
    }

    public static String getDbSchemaTest() {
        return getDbSchema(getConnectionTest());
    }

    /**
     * Changes global state: it turns pooling off and replaces the settings for every later caller
     * in the process, then returns a live connection to the unit-test database.
     */
    public static Connection getConnectionUnittest() {
        Policy.connectionPoolActive = false;

        setConnectionInformation(DbConnection.DATABASE_MYSQL, "127.0.0.1", "ts_unit_live", "ts_unit_test", "lanlarex", "lanlarex");
        return getConnection(true);
    }

    public static Connection getConnectionDesign() {
        // Policy.disableDesignerTestEnvironment chooses the database: true gives a live connection
        // and false gives a test connection.
        return getConnection(Policy.disableDesignerTestEnvironment);
    }
}
