package dk.p2e.blanket.form.synchronize;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

import java.sql.Connection;

public class xTestSynchronizeForm {

	public static void main(String[] args) {
		
		// set connection information (overrides default loaded configuration file)
	    DbConnection.setConnectionInformation(1, "localhost", "exampledb", "synctest", "dbuser", "password-placeholder");

		// no pool connection since we are a simple tool
		Policy.connectionPoolActive = false;
		
		// get (remote) source and target database connection
		Connection source = DbConnection.getConnectionLive();
		// Here the live connection is the source and the test connection is the target.
		Connection target = DbConnection.getConnectionTest();
		
		SynchronizeForm s = new SynchronizeForm(source, target);
		// With dryRun set to false the synchronize call below writes to the target.
		s.dryRun = false;
		
		int SagID = 3;
		
		// sync definition
		System.out.println(s.synchronizeDefinition(SagID, 0));
		
	}
}
