/*
 * Runs a full satellite synchronization from the live connection to the test connection with
 * dryRun off, so statements are really executed, and prints the returned report.
 */
package dk.p2e.blanket.form.synchronize.satelite;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

import java.sql.Connection;

public class xTestSyncSatelite {

	public static void main(String[] args) {
	
		DbConnection.setConnectionInformation(1,"localhost","sampledb","synctest","dbuser","PASSWORD_PLACEHOLDER");		
		// The pool is switched off before the two connections are fetched.
		Policy.connectionPoolActive=false;		
		Connection source = DbConnection.getConnectionLive();
		Connection target = DbConnection.getConnectionTest();

		SynchronizeSateliteForm.dryRun=false;				
		System.out.println(SynchronizeSateliteData.synchronizeAll(source, target));		
		
	}

}
