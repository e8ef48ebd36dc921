package dk.p2e.blanket.packages;

import dk.p2e.blanket.database.DbConnection;

abstract public class CmdDatabase extends Cmd
{

	/**
	 * Get the mysql './bin' directory path.
	 */
	@Override
	protected String getDbBinPath()
	{
		return "C:/Program Files/MySQL/MySQL Server 5.5/bin/";
	}

	/**
	 * The system user for the MySql command line call.
	 */
	private String user = "root";

	/**
	 * The system password for the MySql command line call.
	 */
	private String password = "DB_PASSWORD";

	/**
	 * The credentials used to access the database from the command line call.
	 */
	protected final String getCredentials()
	{
		return "-u" + user + " -p" + password;
	}

	/**
	 * Get the database that the command is executed under.
	 */
	String getDatabase()
	{
		return DbConnection.getDbSchemaLive();
	}
}
