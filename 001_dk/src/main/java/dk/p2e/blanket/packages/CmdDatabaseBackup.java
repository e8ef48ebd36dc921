package dk.p2e.blanket.packages;

/**
 * Export a database defined by <code>getDatabase()</code> as a SQL file. 
 */
public class CmdDatabaseBackup extends CmdDatabase
{
	private String database = "";
	private String fileName = "";

	/**
	 * Export the database to a SQL file.
	 * @param filename The filename of the backup exported file.
	 * @return true if the export was performed without errors.
	 */
	public boolean execute(String filename)
	{
		// Both fields must be set before execute(), because getCommand() builds the command line
		// from them.
		database = getDatabase();
		fileName = FileSystem.getFolderBackup() + filename;
		return execute();
	}
	
	@Override
	String getCommand()
	{
		// -r names the output file, and --databases makes the dump include the statements that
		// create and select the database.
		String mysqldump = getCredentials() + " --databases " + database + " -r " + fileName;
		return "mysqldump " + mysqldump;
	}

	/**
	 * Fast way to do a backup test that backups the named test database with a hardcoded file name used for
	 * testing. The file is saved in the backup folder location.
	 * @return true if the export was performed without errors.
	 */
	public boolean executeTest()
	{
		// The fixed test database is used here instead of getDatabase().
		database = "dyrner";
		fileName = FileSystem.getFolderBackup() + "testbackup_gruppenet.sql";
		return execute();
	}
	
	/**
	 * Main methods used to activate a test on this class only.
	 */
	public static void main(String[] args)
	{
		CmdDatabaseBackup session = new CmdDatabaseBackup();
		System.out.print("backup succes: " + session.executeTest());
	}
}
