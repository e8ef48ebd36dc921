/*
 * Runs one XML folder integration. It reads the settings row for the input folder, the node XPath,
 * the target table and its create and update flags. It then loads the field mappings into an XML
 * session and hands the collected updates to the update handler. The results go into the inherited
 * message and errors fields for logging.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.util.Vector;

public class XMLFileReader
		extends ReaderAbstract {

	public XMLFileReader() {
		super();
	}

	public XMLFileReader(boolean live) {
		super(live);
	}

	public void execute() {
		executeReader(this.IntegrationID);
	}

	public void executeReader(int IntegrationID) {
		String sql = "SELECT * FROM " + DbNames.INTEGRATIONXML + " WHERE IntegrationID = " + IntegrationID + "";
		ResultSet rs = null;
		try {
			rs = this.conn.createStatement().executeQuery(sql);
			// Only the first settings row is used; with no row nothing runs and no message is set.
			if (rs.next()) {
				XMLFileReaderSession xmlReader = new XMLFileReaderSession(
						IntegrationID,
						rs.getString("LocationURI"),
						rs.getString("xPathNodes")
				);
					
				IntegrationTarget target = new IntegrationTarget(
					rs.getString("TargetTable"),
					rs.getBoolean("doCreate"),
					rs.getBoolean("doUpdate")
				);
				populateFieldCollection(xmlReader);
				if (xmlReader.testReady()){
					IntegrationUpdateHandler handler = new IntegrationUpdateHandler();
					Vector operations = xmlReader.getUpdateCommands();
					handler.handleUpdates(target, operations);
					// message is set only when at least one update was collected, so an empty
					// folder logs nothing unless errors is set.
					if (operations.size() > 0) {
						this.message = operations.size() +" operations completed";
					}
				} else {
					this.errors = true;
					this.message = "XML file reader not configured correctly";
				}
			}
		} catch (Exception e) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "XML file: Unexspected error", this, e);
		} finally {
			DbClose.close(rs);
		}
	}
	
	public void initializeReader(){
		
	}
}
