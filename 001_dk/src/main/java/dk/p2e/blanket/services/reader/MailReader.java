/*
 * Runs one mail integration. It reads the integration's mail settings row and builds a POP3
 * session from it, then loads the integration's field mappings into that session. Once a trial
 * login succeeds, it hands the session's updates to the update handler for the configured target
 * table. The outcome is left in the inherited message and errors fields, which logResults reads.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.util.Vector;

public class MailReader
	extends ReaderAbstract {
	
	public MailReader() {
		super();
	}
	
	public MailReader(boolean live){
		super(live);
	}
	
	public void execute(){
		executeReader(this.IntegrationID);
	}
	
	public void executeReader(int IntegrationID){
		String sql = "SELECT * FROM " + DbNames.INTEGRATIONMAIL + " WHERE IntegrationID = " + IntegrationID + "";
		ResultSet rs = null;
		try {
			rs = this.conn.createStatement().executeQuery(sql);
			// Only the first settings row is used; with no row nothing runs and message is left as
			// it was.
			if (rs.next()) {
				MailReaderSession mailSession = new MailReaderSession(
							rs.getString("MailServer"),
							rs.getString("MailAccount"),
							rs.getString("MailPassword"),
							rs.getString("DomainFilter"),
							rs.getBoolean("DoCheckUser"),
							rs.getBoolean("DoDeleteMails"),
							this.conn
						);
						
				// The XML reader fills these two flags from its doCreate and doUpdate columns,
				// while the mail reader always passes true and false.
				IntegrationTarget target = new IntegrationTarget(
							rs.getString("TargetTable"),
							true,
							false
								);
				populateFieldCollection(mailSession);
				// testReady does a full login and logout before getUpdateCommands logs in again,
				// so a wrong server or account ends here with errors set.
				if (mailSession.testReady()){
					IntegrationUpdateHandler handler = new IntegrationUpdateHandler();
					Vector operations = mailSession.getUpdateCommands();
					handler.handleUpdates(target, operations);
					if (operations.size() > 0) {
						this.message = operations.size() +" operations completed";
					}
				} else {
					this.errors = true;
					this.message = "Mail reader not configured correctly";
				}
			}
		} catch (Exception e){
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Mail reader: Unexspected error", this, e);
		} finally {
			DbClose.close(rs);
		}
	}
}
