/*
 * Brings the database up to the running code in two steps. First the metadata is updated through
 * ScriptInterface when the build number from the properties is newer. Then each DbChange in
 * DbChangeScripts.updates that has not been applied yet is run, counted by a version value in the
 * policy table. A version row goes into the version table after the metadata step and into
 * versionlog at the end. Views are rebuilt through DbViewHandler when anything changed or the
 * installation is new.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class DbChangeHandler
{
	public final static String versionDatabaseToken = "dbVersion"; // name in policy table

	/**
	 * Filled once when the class is first loaded; updateDatabase passes these to every script.
	 */
	static String	dbNameLive;
	static String	dbNameTest;

	static
	{
		dbNameLive = DbConnection.getDbSchemaLive();
		dbNameTest = DbConnection.getDbSchemaTest();
	}



	/**
	Updates both the live database and the test database. Both the database schema itself and the data stored in it can be modified.
	*/
	public static void updateDatabase(Connection conn) throws Exception
	{
		Systemout.printstructure("\n*** Update script initiating ***\n");

		int sourceMetadataVersion = ServerInstance.getVersionBuildFromProperties();
		int actualMetadataVersion = ScriptInterface.getMetadataVersion(conn);

		Systemout.printstructure("Metadata source: " + sourceMetadataVersion);
		Systemout.printstructure("Metadata actual: " + actualMetadataVersion);

		// The target version is the number of update scripts, so scripts must only be appended;
		// script n is updates[n-1].
		int sourceDatabaseVersion = DbChangeScripts.updates.length;
		int actualDatabaseVersion = DbConnection.dLookupInt("PolicyValue", DbNames.POLICY, "PolicyName='" + DbChangeHandler.versionDatabaseToken + "'", conn);
		// Zero is taken as a first run, so the policy row is created before any version is
		// recorded.
		if (actualDatabaseVersion == 0) // initiate policy entry - only first run
			DbConnection.execute(NamedQuery.versionDatabaseCreate, conn);

		Systemout.printstructure("Database source: " + sourceDatabaseVersion);
		Systemout.printstructure("Database actual: " + actualDatabaseVersion);

		boolean 	anyStructureChanges = false;
		String 		sqlSetVersionLive = null;
		String		liveDatabase = DbConnection.getDbSchemaLive();

		if (actualMetadataVersion < sourceMetadataVersion)
		{
			try
			{
				anyStructureChanges = true;
				
				ScriptInterface.updateMetadata(conn);

				// Inside this branch the actual metadata version is lower, so versionMetadata is
				// the source build; versionSources is the database version the scripts below will
				// reach, for example max(3, 5) = 5.
				int versionMetadata 	= Math.max(actualMetadataVersion, sourceMetadataVersion);
				int versionSources 		= Math.max(actualDatabaseVersion, sourceDatabaseVersion);

				String sqlSetVersionBase 	= "INSERT INTO version    (VersionMetadata,VersionDatabase,Date) VALUES (" + versionMetadata + "," + versionSources + "," + DbConnection.DB_TIMESTAMP + ")";
							 // Set only if updateMetadata succeeded; it is inserted after the
							 // database scripts, with errors ignored.
							 sqlSetVersionLive		= "INSERT INTO versionlog (VersionMetadata,VersionDatabase,Date) VALUES (" + versionMetadata + "," + versionSources + "," + DbConnection.DB_TIMESTAMP + ")";

				DbConnection.executeUpdate(sqlSetVersionBase, conn);

				EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Metadata updated to match code version " + sourceMetadataVersion);
			}
			catch(Exception e)
			{
				EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Error in metadata update", null, e);
			}
			finally
			{
				conn.setCatalog(liveDatabase); // make sure context is reset after the changes made by the metadata interface
			}
		}

		if (actualDatabaseVersion < sourceDatabaseVersion)
		{
			// Clearing the autostart flag keeps the service daemon off during the scripts; this
			// method does not set it back to true.
			if (Policy.serviceAutostart) // halt service before db update
			{
				Policy.serviceAutostart = false;
				EventHandler.addEventINFO(EventHandler.DOMAIN_SERVICE, "Service daemon disabled before DB update");
			}

			PreparedStatement updateDatabaseVersion = conn.prepareStatement(NamedQuery.versionDatabaseUpdate);
			// Example: an actual version of 3 with five scripts runs scripts 4 and 5. The version
			// is saved after each script, so a later run resumes after the last one saved; a
			// script that failed with continueOnErrors set still counts as done.
			for(int scriptNr = actualDatabaseVersion + 1; scriptNr <= sourceDatabaseVersion; scriptNr++)
			{
				DbChange update = DbChangeScripts.updates[scriptNr-1];
				try
				{
					update.execute(conn, dbNameLive, dbNameTest);
					Systemout.printstructure("Script #" + scriptNr + " was excuted succesfully");
				}
				catch(Exception e)
				{
					Systemout.printstructure("Script #" + scriptNr + " contained errors");
					EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Update script #" + scriptNr + " failed: " + update.script, null, e);
					
					// A stopOnErrors script ends the run before its number is saved, so the next
					// run starts with that script again.
					if (!update.continueOnErrors)
					{
						Systemout.printstructure("\n*** Halting update script execution ***\n");
						throw e;
					}
				}
				// The scripts leave auto-commit off; turning it on makes the version update below
				// commit at once.
				conn.setAutoCommit(true);
				updateDatabaseVersion.setInt(1, scriptNr);
				updateDatabaseVersion.execute();
				
				anyStructureChanges = true;
			}
			DbClose.close(updateDatabaseVersion);
			EventHandler.addEventINFO(EventHandler.DOMAIN_SERVICE, "Database updated from version " + actualDatabaseVersion + " to " + sourceDatabaseVersion);
		}

		Systemout.printstructure("\n*** Update script completed ***\n");

		if (sqlSetVersionLive != null)
		{
			try
			{
				DbConnection.executeUpdate(sqlSetVersionLive, conn);
			}
			catch(Exception e)
			{
			}
		}

		if (anyStructureChanges || ServerInstance.isNewInstallation)
			DbViewHandler.updateDatabase(conn);

	}

	/**
	 * Runs the update against a local connection configured here.
	 */
	public static void main(String[] args)
	{
		Policy.dbNameBase = "exampledbbase";
		Policy.connectionPoolActive = false;
		DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledbtest", "root", "PASSWORD");

		Connection conn = DbConnection.getConnectionLive();
		try {
			updateDatabase(conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try	{ conn.close(); } catch (Exception e) {	}
	}
}
