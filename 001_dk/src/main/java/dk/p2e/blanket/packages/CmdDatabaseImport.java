package dk.p2e.blanket.packages;

/**
 * Runs a SQL script from the scripts folder against the database from getDatabase().
 */
public class CmdDatabaseImport extends CmdDatabase
{
	private String database = "";
	private String fileName = "";

	/**
	 * Import a SQL script file into the database.
	 * @param filename The filename of the script in the scripts folder.
	 * @return true if the import was performed without errors.
	 */
	public boolean execute(String filename)
	{
		// Both fields must be set before execute(), because getCommand() builds the command line
		// from them.
		database = getDatabase();
		fileName = FileSystem.getFolderScripts() + filename;
		return execute();
	}

	@Override
	String getCommand()
	{
		// The mysql client runs the script with its source statement, using the given database as
		// the default.
		String mysqlsource = getCredentials() + " --database=" + database + " --execute=\"source " + fileName + "\"";
		return "mysql " + mysqlsource;
	}
	
	/**
	 * Fast way to do an import test that imports into the named test database with a hardcoded file
	 * name used for testing.
	 * @return true if the import was performed without errors.
	 */
	public boolean executeTest()
	{
		database = "dyrner";
		fileName = FileSystem.getFolderScripts() + "testimport_gruppenet.sql";
		return execute();
	}

	/**
	 * Main methods used to activate a test on this class only.
	 */
	public static void main(String[] args)
	{
		CmdDatabaseImport session = new CmdDatabaseImport();
		System.out.print("backup succes: " + session.executeTest());
	}
}
