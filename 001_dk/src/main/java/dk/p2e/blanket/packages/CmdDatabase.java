package dk.p2e.blanket.packages;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.Parser;

abstract public class CmdDatabase extends Cmd
{

	/**
	 * Get the mysql './bin' directory path.
	 */
	@Override
	protected String getDbBinPath()
	{
		// An empty tools folder gives an empty prefix, so the tool names are used unqualified.
		return Parser.isEmpty(Policy.dbToolsFolder) ? "" : Policy.dbToolsFolder + "/";
	}

	/**
	 * The system user for the MySql command line call.
	 */
	private String user = Policy.dbToolsUsername;

	/**
	 * The system password for the MySql command line call.
	 */
	private String password = Policy.dbToolsPassword;

	/**
	 * The credentials used to access the database from the command line call.
	 */
	protected final String getCredentials()
	{
		// The -p part is left out for an empty password; otherwise the flag and password are
		// quoted as one argument.
		return "-h" + Policy.dbToolsHostname + " -u" + user + (Parser.isEmpty(password) ? "" : " \"-p" + password + "\"");
	}

	/**
	 * Get the database that the command is executed under.
	 */
	String getDatabase()
	{
		return DbConnection.getDbSchemaLive();
	}
}
