/*
 * Holds the settings for one remote database, read by ID from a table, and opens JDBC connections
 * to it. A failed connection marks it disabled and records the time. While disabled, getConnection
 * returns null until the retry wait has passed. After that a test query decides whether to enable
 * it again. loadRemoteDb fills the fields, calls setConnectString before any connection is tried,
 * and tests the connection at once.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbConnectionAbstract;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RemoteDb
{
    // Connect Variables
    int DbDriverTypeID;
    String DbMachine;
    String DbDatabase;
    String DbUsername;
    String DbPassword;
    String driverName;
    String connectString;
    boolean disabled = false;
    long disabledTimestamp = 0;

    public void setConnectString()
    {
    	// The driver name and URL come from the helper picked by DbDriverTypeID, and
    	// getConnectionExplicit uses both.
    	DbConnectionAbstract db = DbConnection.getSpecificConnection(DbDriverTypeID);
        driverName = db.getDriverName();
        connectString = db.buildDbUrl(DbMachine, DbDatabase);
    }

    /**
	 * Creates a connection to the remote database, unless it is disabled
	 *
	 * @return a connection to the remote database, or null if disabled
	 */
    public Connection getConnection()
    {
    	if (!isEnabled())
    		return null;
    	return getConnectionExplicit();
    }

	/**
	 * Creates a connection to the remote database regardless of the disabled state.
	 *
	 * @return a connection, or null if it could not be created
	 */
    public Connection getConnectionExplicit()
    {
        Connection con = null;
        try{
            // A missing driver class leaves con null without disabling the database, unlike an
            // SQLException.
            Class.forName(driverName);
            con = DriverManager.getConnection(connectString,DbUsername,DbPassword);
        }
        catch (ClassNotFoundException e)
        {}
        catch (SQLException e)
		{
            disable(e);
		}
        return con;
    }

	public boolean testConnection()
	{
		Connection connRemote;
		ResultSet rs = null;
		boolean result = false;
		connRemote=null;

		try {
			connRemote = getConnectionExplicit();
			// If no connection was made, this call fails and the catch below disables the
			// database.
			rs = connRemote.createStatement().executeQuery("SELECT 1");
			if(rs.next())
			{
				enable();
				result = true;
			}
		} catch (Exception e)
		{
			disable(e);

		} finally {
			DbClose.close(connRemote,rs);
		}
		return result;
	}
	
    int secondsBetweenRetries = 300;
	private boolean isEnabled()
	{
		if(!disabled)
			return true;
		else
		{
			// With 300 seconds, a database disabled at time T is tested again on the first call
			// after T plus 300000 ms. A value of zero or less keeps it disabled.
			if ((secondsBetweenRetries>0)&&(disabledTimestamp+1000*secondsBetweenRetries<System.currentTimeMillis()))
			{
				return testConnection();
			}
			else
				return false;
		}
	}

	private void enable()
	{
		disabled = false;
		disabledTimestamp = 0;
	}

	private void disable(Exception e)
	{
		disabled = true;
		// This timestamp starts the retry wait that isEnabled checks.
		disabledTimestamp = System.currentTimeMillis();
        EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION,"Remote database: " + connectString +  " DISABLED",null, e);
	}

    public static RemoteDb loadRemoteDb(int RemoteDatabaseID, Connection conn)
    {
    	RemoteDb db = new RemoteDb();

        // init
        ResultSet rs = null;
        String sql = "SELECT * " +
        		 "FROM " + DbNames.REMOTEDB + " " +
                 "WHERE RemoteDatabaseID="+RemoteDatabaseID;
        try
        {
            rs = conn.createStatement().executeQuery(sql);
            if (rs.next())
            {

                db.DbDriverTypeID = rs.getInt("RemoteDatabaseDriverID");
                db.DbMachine = rs.getString("DbHostname");
                db.DbDatabase = rs.getString("DbDatabase");
                db.DbUsername = rs.getString("DbUsername");
                db.DbPassword = rs.getString("DbPassword");
                db.setConnectString();
            }
        }
        catch (Exception e) {
        }
        finally
        {
            DbClose.close(rs);
        }
        // This runs even when no row matched the ID, and a failed test leaves the database
        // disabled.
        db.testConnection();
        return db;
    }
}
