/*
 * Runs one batch import end to end from the command line. It starts the server instance, sets
 * direct connection details with pooling off, opens a live connection, and then drives a BatchJob
 * through parseFile, executeChanges and writeReponseFile. The doInsert switch picks both the input
 * file and whether the job inserts or updates.
 */
package dk.p2e.blanket.batch;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.util.DbClose;

import java.sql.Connection;

/**
 * DataBatch - Test class
 * used for batch datasaves.
 * 
 */
public class BatchJobTester {
	
	public static void main(String[] args) {
		
		int SagID = 40;
		
		boolean doInsert = true;
		
		String fileTest = "";
		if(doInsert)
			fileTest = "C:/Projekter/Customer/batchExampleInsert.csv";
		else
			fileTest = "C:/Projekter/Customer/batchExampleUpdate.csv";
		
		boolean insert = doInsert;
		// Insert and update are set as opposites, so the job does exactly one kind of save.
		boolean update = !doInsert;
		
		ServerInstance.ensureServerIsStarted();
		
		Policy.debugQuerySQL = true;
		DbConnection.setConnectionInformation(1, "localhost", "gruppenet", "gruppenettest", "root", "PASSWORD");
		Policy.connectionPoolActive = false;
		
		Policy.debugExceptions = true;
		
		Connection conn = null;
		try {
			
			conn = DbConnection.getConnectionLive();
			System.out.println(conn.getCatalog());
			
			BatchJob job = new BatchJob(SagID, SecurityFactory.getSystemUser(), conn);
			job.doUpdate = update;
			job.doInsert = insert;
			job.optionIgnoreEmptyValue = true;
			job.optionContinueOnErrors = true;
			job.parseFile(fileTest);
			
			job.executeChanges(conn);
			job.writeReponseFile();

		} catch(Exception e) {
			e.printStackTrace();
			
		} finally {
			// The connection is closed even when parsing or saving throws.
			DbClose.close(conn);
		}
	}
}
