/*
 * Copies form definitions and then form data from the live database to a separate satellite
 * database, as a scheduled service that runs only on a server flagged as satellite master. execute
 * opens the live connection and a slave connection and runs the definition pass. Only when that
 * pass reports changes does it refresh the slave's data storage and request the configured cache
 * reset URL, and then it runs the data pass. Text returned by each pass is gathered into the
 * service message, with newlines turned into <br>. The static dryRun flags of both synchronizers
 * are cleared for the run and set back to true in finally, so the synchronizers are in dry-run
 * mode again whether the run succeeds or fails.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbConnectionAbstract;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.synchronize.satelite.SynchronizeSateliteData;
import dk.p2e.blanket.form.synchronize.satelite.SynchronizeSateliteForm;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.DriverManager;

public class SateliteSynchronize extends Service {
	/**
	 * Synchronization of DarBlanket to SateliteDb
	 * @see Policy.serverSateliteMaster
	 * @see Policy.sateliteDatabaseJDBC
	 * @see Policy.sateliteDatabaseUser 
	 * @see Policy.sateliteDatabasePass 
	 */
	public void execute() {
		// A non-master server logs an error and returns before any connection is opened or any
		// dryRun flag is touched.
		if ( !Policy.serverSateliteMaster ) {
			EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "This is not a master satelite server", this, null );
			return;
		}
		
		Connection master = null;
		Connection slave = null;
		SynchronizeSateliteForm.dryRun = false;
		SynchronizeSateliteData.dryRun = false;
		StringBuilder s = new StringBuilder();
		try {
			master = DbConnection.getConnectionLive();
			slave = getSateliteSlaveConnection();
			s.append( 
				SynchronizeSateliteForm.synchronizeDefinitionAll( master, slave ) 
			);
			// The storage step and the cache reset depend on the result of
			// synchronizeDefinitionAll, so they must stay after it; with no definition changes
			// they are skipped entirely.
			if ( SynchronizeSateliteForm.anyChangesInLastRun() ) {
				SynchronizeSateliteForm.synchronizeDataStorageAll( slave );
				HttpContent.getHttp( Policy.sateliteCacheResetUrl );
			}
			s.append( 
				SynchronizeSateliteData.synchronizeAll( master, slave ) 
			);
			message = s.toString().replace( "\n", "<br>" );
		}
		catch( Exception e ) {
			// On failure the message still carries whatever report text the earlier passes
			// appended, which shows how far the sync got.
			message = "SYNC FAILED:\n"
				+s.toString().replace( "\n", "<br>" );
			EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, message, this, e );
			errors = true;
			e.printStackTrace();
		}
		finally {
			// Either connection may still be null here if opening failed.
			DbClose.close( master );
			DbClose.close( slave );
			SynchronizeSateliteForm.dryRun = true;
			SynchronizeSateliteData.dryRun = true;
		}
	}	
	
	/*
	 * Opens the slave connection: pooled when no host is configured, otherwise a direct MySQL connection
	 */
	static Connection getSateliteSlaveConnection() throws Exception {
		try {
			if ( Parser.isEmpty( Policy.sateliteDatabaseHost ) ) {
				return DbConnection.getPooledConnection( Policy.sateliteDatabaseJDBC );
			}
			
			// The driver class of connection 1 is loaded so that DriverManager can serve the
			// jdbc:mysql URL built from the satellite host and database name.
			DbConnectionAbstract db = DbConnection.getSpecificConnection( 1 );
			Class.forName( db.getDriverName() );
			return DriverManager.getConnection( 
				"jdbc:mysql://" + Policy.sateliteDatabaseHost + "/" + Policy.sateliteDatabaseJDBC, 
				Policy.sateliteDatabaseUser, 
				Policy.sateliteDatabasePass 
			);
		}
		catch ( Exception e ) {
			throw e;
		}
	}
}
