/*
 * Runs only the data part of the satellite sync, without the definition pass, storage refresh or
 * cache reset of SateliteSynchronize, and reuses that class's slave-connection helper. It refuses
 * to run unless the server is a satellite master. It clears SynchronizeSateliteData.dryRun only
 * for the length of the run and restores it in finally. The sync report, or a failure note
 * followed by any partial report, becomes the service message.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.synchronize.satelite.SynchronizeSateliteData;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;

public class SateliteSynchronizeData extends Service {
	/**
	 * Synchronization of DarBlanket data to SateliteDb
	 * @see Policy.serverSateliteMaster
	 * @see Policy.sateliteDatabaseJDBC
	 * @see Policy.sateliteDatabaseUser 
	 * @see Policy.sateliteDatabasePass 
	 */
	public void execute() {
		if ( !Policy.serverSateliteMaster ) {
			EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, "This is not a master satelite server", this, null );
			return;
		}
		
		Connection master = null;
		Connection slave = null;
		SynchronizeSateliteData.dryRun = false;
		StringBuilder s = new StringBuilder();
		try {
			master = DbConnection.getConnectionLive();
			slave = SateliteSynchronize.getSateliteSlaveConnection();
			s.append( 
				SynchronizeSateliteData.synchronizeAll( master, slave ) 
			);
			message = s.toString().replace( "\n", "<br>" );
		}
		catch( Exception e ) {
			// The partial report appended before the exception is kept after the failure header so
			// the log shows how far the data sync got.
			message = "DATA SYNC FAILED:\n";
			message += s.toString().replace( "\n", "<br>" );
			EventHandler.addEventERROR( EventHandler.DOMAIN_SERVICE, message, this, e );
			errors = true;
			e.printStackTrace();
		}
		finally {
			DbClose.close( master );
			DbClose.close( slave );
			SynchronizeSateliteData.dryRun = true;
		}
	}	
}
