package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Entry point for building and refreshing the schemas from SQL script files, and for checking that
 * target databases are empty before they are built.
 */
public class ScriptInterface
{
    public static final String SCRIPT_UPDATEBASE = "ts_base_update.sql";
    public static final String SCRIPT_CREATEBASE = "ts_base_restore.sql";
    public static final String SCRIPT_CREATELIVE = "ts_live_create.sql";
    public static final String SCRIPT_CREATETEST = "ts_test_create.sql";
    public static final String SCRIPT_LANGUAGES = "ts_language.sql";
    
    public static void updateMetadata(Connection conn) throws Exception
    {
        /*
         * The available metadata is now applied
         */

        ScriptHandler.handleUpdates(SCRIPT_UPDATEBASE, Policy.dbNameBase, "Refresh BASE data",conn);
    }
    
    /**
     * Reads the highest VersionMetadata row from the base schema named by Policy.dbNameBase;
     * callers compare this number to decide which metadata is already applied.
     */
    public static int getMetadataVersion(Connection conn)
    {
        /*
         * The current metadata is found and returned
         */

        return DbConnection.dLookupInt("MAX(VersionMetadata)",Policy.dbNameBase+"."+DbNames.METADATAVERSION,"",conn);
    }

    /**
     * Each of the three schemas is checked in turn; the first one that already holds tables stops
     * the run with an exception, so the later ones are left unchecked.
     */
    public static void createCleanDb(Connection conn, String dbLive, String dbTest, String dbBase) throws SQLException, Exception 
    {
        /*
         * Current database names are taken as parameters and validated
         */
        
        ensureSchemaExistsAndIsEmpty(dbLive,conn);
        ensureSchemaExistsAndIsEmpty(dbTest,conn);
        ensureSchemaExistsAndIsEmpty(dbBase,conn);
    }

    /**
     * Base is built before live and test, and all three are expected to have passed createCleanDb
     * first.
     */
    public static void populateDb(Connection conn, String dbLive, String dbTest, String dbBase) throws SQLException, Exception 
    {
        /*
         * Space has been allocated and validated, creation of tables can commence
         */
        ScriptHandler.handleUpdates(SCRIPT_CREATEBASE, dbBase, "Building base schema",conn);
        ScriptHandler.handleUpdates(SCRIPT_CREATELIVE, dbLive, "Building live schema",conn);
        ScriptHandler.handleUpdates(SCRIPT_CREATETEST, dbTest, "Building test schema",conn);
    }    
    
    /**
     * Derives a sibling schema name from the live catalog by swapping its trailing "live", for
     * example "shoplive" with "test" gives "shoptest". Any other catalog name throws.
     */
    private static String getDbName(Connection live, String postfix) throws Exception
    {
        /*
         * If, and only if, the database is set to use standard naming can a valid name be returned!
         */
        
        String name = live.getCatalog();
        if (name.endsWith("live")) return name.substring(0, name.length()-4) + postfix;
        throw new Exception("Non standard name in use");
    }
        
    private static void ensureSchemaExistsAndIsEmpty(String dbName, Connection conn) throws Exception
    {
        /*
         * With an applied dbName provided, the server is asked to return all tables in the database.
         * If one or more tables are present the given database is not clean, and the process must not continue!
         */

        ResultSet rs = null;
        try
        {
            // The name is concatenated into the statement unquoted, so it must be a plain
            // identifier.
            rs = conn.createStatement().executeQuery("SHOW TABLES FROM " + dbName);
            // A single returned row is enough to refuse the database.
            if (rs.next()) throw new Exception("Database " + dbName + " has tables");
        } 
        catch (SQLException e )
        {
            // A missing database is not an error here: it is created and left empty. Any other
            // SQLException is passed on to the caller.
            if (e.getMessage().startsWith("Unknown database"))
            {
                String create = "CREATE DATABASE " + dbName;
                DbConnection.executeUpdate(create,conn);
                System.out.println("Created database: " + dbName);
            }
            else throw e;
        }
        catch (Exception e) 
        {
            // Non-SQL failures, including the "has tables" exception above, are printed and passed
            // on to the caller.
            System.out.println(e.getMessage());
            throw e;
        }
        finally 
        {
            DbClose.close(rs);
        }
    }
    
    public static void overwriteLanguages(Connection conn) throws Exception 
    {
        ScriptHandler.handleUpdates(SCRIPT_LANGUAGES, DbConnection.getDbSchemaLive(), "Use default langauge",conn);
    }
    
    /**
     * Works out the test and base names from the live connection's catalog, so it only succeeds
     * when that catalog ends in "live".
     */
    private static void createCleanDb() throws Exception
    {
        Connection conn = null;
        try
        {
            conn = DbConnection.getConnectionLive();
            String dbLive = conn.getCatalog();
            String dbTest = getDbName(conn,"test");
            String dbBase = getDbName(conn,"base");
            
            createCleanDb(conn,dbLive,dbTest,dbBase);
        }
        catch (Exception e)
        {
            throw e;
        }
        finally 
        {
            // The connection is closed here because this method opened it itself.
            DbClose.close(conn);
        }        
    }
    
    public static void main(String[] args)
    {
        // Turns pooling off so the standalone run gets a direct connection.
        Policy.connectionPoolActive = false;
        
        DbConnection.setConnectionInformation(1, "localhost", "mysql", "mysql", "root", "<password>");        
        ServerInstance.setPath("C:\\Projekter\\SharedForms\\sfwServlets\\web\\");
        Policy.dbNameBase = "testcreatebase";
        
        try
        {
            Connection conn = DbConnection.getConnectionLive();
            createCleanDb(conn, "ahhhlive", "ahhhtest", "ahhhbase");
            
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}
