package dk.p2e.blanket.form.synchronize;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;

public class xTestCompare {
	public static void main(String[] args) {
		
		// set connection information (overrides default loaded configuration file)
	    DbConnection.setConnectionInformation(1, "localhost", "synctest", "exampledb", "dbuser", "password-placeholder");

		// no pool connection since we are a simple tool
		Policy.connectionPoolActive = false;
		
		// get (remote) source and target database connection
		Connection source = DbConnection.getConnectionTest();
		// Source uses the test connection and target the live one, the reverse of the synchronize
		// form tool.
		Connection target = DbConnection.getConnectionLive();
		
		// same SagID used for source and target
		int SagID = 3;
		
		// The finally block closes both connections even when the report fails.
		CompareTables session = new CompareTables(source, target);
		try {
			System.out.println("Source: "+source.getCatalog());
			System.out.println("Target: "+target.getCatalog());
			
			// build compare object
			CompareTablesReport report = session.getCompareReport(SagID, SagID);
			
			// write compare result
			System.out.println(report.toString());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(source);
			DbClose.close(target);
		}
		
		
	}
}
