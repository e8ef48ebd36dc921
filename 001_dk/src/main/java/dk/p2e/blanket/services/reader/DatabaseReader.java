/*
 * Runs one configured integration. It loads the integration's row joined with its remote-database
 * row, builds a DatabaseReaderSession from those connection details and clauses, and lets the
 * superclass fill in the field mappings. It then probes the remote query, hands the resulting
 * updates to IntegrationUpdateHandler, and writes the newest timestamp seen back onto the
 * integration row so the next run starts after it.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class DatabaseReader extends ReaderAbstract {
	
	public DatabaseReader() {

	}
	
	public DatabaseReader(boolean live) {
		super(live);
	}

	/**
	 * Needs no setup work; everything happens per run in executeReader.
	 */
	public void initializeReader() {
	}

	@Override
	public void executeReader(int IntegrationID) {
		// The join brings the remote connection settings alongside the integration's own columns,
		// so one row carries everything needed to build both the session and the target.
		String sql = "SELECT * FROM "+DbNames.INTEGRATIONDB+" JOIN "+DbNames.REMOTEDB+" ON "+DbNames.REMOTEDB+
				".RemoteDatabaseID = "+DbNames.INTEGRATIONDB+".RemoteDatabaseID"+
				" WHERE IntegrationID = "+IntegrationID+"";

		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery(sql);
			// There will be just 1 or 0 records, so I'm going to use 'if'
			if (rs.next()) {
				// Create the reader handler with our credentials etc
				DatabaseReaderSession databaseReader = new DatabaseReaderSession(IntegrationID,
						rs.getInt("RemoteDatabaseDriverID"),
						rs.getString("DbHostname"), rs.getString("DbDatabase"),
						rs.getString("DbUsername"), rs.getString("DbPassword"),
						rs.getString("FromClause"), rs.getString("WhereClause"),
						rs.getString("FieldUpdateTimestamp"), 
						rs.getString("LastUpdateTimestamp"));
				
				// doCreate and doUpdate decide, row by row later on, whether an unmatched record
				// may be inserted and whether a single matched record may be updated.
				IntegrationTarget target = new IntegrationTarget(rs.getString("TargetTable"),rs.getBoolean("doCreate"),rs.getBoolean("doUpdate"));
				
				// Retrieve the fields - populating the reader handler
				populateFieldCollection(databaseReader);
				
				// testReady runs the real query shape against the remote database; if it fails, no
				// updates are fetched and the timestamp on the integration row stays as it was.
				if (databaseReader.testReady()) {
					// Create the updates - passing the update on to the IntegrationUpdateHandler
					IntegrationUpdateHandler handler = new IntegrationUpdateHandler(command,security);
					Vector updates = databaseReader.getUpdateCommands();
					handler.handleUpdates(target,updates);
					// The newest timestamp read, so the next run takes only newer rows
					try (PreparedStatement st = conn.prepareStatement("UPDATE "+DbNames.INTEGRATIONDB+" SET LastUpdateTimestamp=? WHERE IntegrationID=?")) {
						// If no newer timestamp was read, lastUpdateTimestamp still holds the
						// value loaded from this row, so that same value is written back.
						st.setString(1, databaseReader.lastUpdateTimestamp);
						st.setInt(2, IntegrationID);
						st.execute();
					}
					// With zero updates the message is left untouched.
					if (updates.size() > 0) {
						message = updates.size()+" operations completed";
					}
				}
				else {
					errors = true;
					message = "Database reader not configured correctly";
				}
			}
		} catch (Exception e) {
			// Any failure in the remote reads, the handler or the timestamp write lands here and
			// is logged under the integration domain; the ResultSet is still closed below.
			e.printStackTrace();
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "DATABASE: Unexpected error", this, e);
		}
		finally {
			DbClose.close(rs);
		}
		
	}	

	@Override
	public void execute() {
		// Runs the integration whose id the inherited IntegrationID field holds.
		executeReader(IntegrationID);
	}
	
	public static void main(String[] args) {
		// Standalone entry point: turns off the connection pool and turns on SQL and exception
		// debug output, then points DbConnection at a database on localhost and runs one
		// integration.
		Policy.connectionPoolActive = false;
		Policy.debugQuerySQL = true;
		Policy.debugExceptions = true;
		DbConnection.setConnectionInformation(1,"localhost","gruppenet","gruppenettest","root","PASSWORD");
		DatabaseReader dbr = new DatabaseReader();
		dbr.executeReaderStandalone(7);
	}
	
}
