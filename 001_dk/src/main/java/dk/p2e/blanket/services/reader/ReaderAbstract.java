/*
 * Base for integration readers run as services. It unpacks the service id into an integration id
 * and a type, and opens a connection for standalone runs. It also loads the integration's field
 * mappings into a session and writes the run's outcome to the integration log. Subclasses
 * implement executeReader, which sets the inherited message and errors fields that logResults
 * reads.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.services.Service;
import dk.p2e.util.DbClose;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ReaderAbstract
	extends Service {
	
	public ReaderAbstract() {
		super();
		this.security = SecurityFactory.getServiceUser();
		// command and security are static, so each new reader replaces the ones shared by all
		// readers.
		this.command = new Command(isLive);
		this.command.itemEdit = true;
	}

	public ReaderAbstract(boolean live){
		this.isLive = live;
		this.security = SecurityFactory.getServiceUser();
		this.command = new Command(isLive);
		this.command.itemEdit = true;
	}
	
	int IntegrationID;
	int IntegrationTypeID;
	boolean isLive = true;

	static Command command;
	static Security security;
	
	public void setRuntimeParameters(int serviceID, long lastRuntime, long frequency){
		// The service id packs type and integration: 2017 gives IntegrationTypeID 2 and
		// IntegrationID 17, so integration ids must stay below 1000.
		this.IntegrationID = serviceID % 1000;
		this.IntegrationTypeID = serviceID / 1000;
		super.setRuntimeParameters(serviceID, lastRuntime, frequency);
	}

	protected void logResults() {
		int succesValue = 1;
		if (this.errors)
			succesValue = 0;
			
		// A row is written only when the run left a message or an error, with success 1 or 0.
		if (this.message.length() > 0 || this.errors) {
			PreparedStatement st = null;
			try {
				st = this.conn.prepareStatement(NamedQuery.integrationLogResults);
				st.setInt(1, this.IntegrationID);
				st.setInt(2, succesValue);
				st.setString(3, this.message);

				st.execute();
			} catch (SQLException ex) {
				EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Could not write results to log", this, ex);
			} finally {
				DbClose.close(st);
			}
		}
	}
	
	protected void updateLastRuntime(){
		try {
			DbConnection.executePreparedUpdate(NamedQuery.integrationUpdateLastRuntime, this.IntegrationID, this.conn);
		} catch (SQLException ex){
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Could not update last runtime", this, ex);
		}
	}

	protected void logResults(int IntegrationID) {
		this.IntegrationID = IntegrationID;
		this.logResults();
	}
	
	public abstract void execute();
	public abstract void executeReader(int IntegrationID);
	
	/**
	 * Takes a connection from the shared command and runs and logs the reader. Failures in either
	 * step are swallowed so that closeConnection is still reached.
	 */
	public final void executeReaderStandalone(int IntegrationID){
		this.IntegrationID = IntegrationID;
		this.conn = command.getConnection(); 
		try {
			this.executeReader(IntegrationID);
		} catch (Exception e){ }
		try {
			this.logResults(IntegrationID);
		} catch (Exception e){ }
		command.closeConnection();
	}
	
	protected void updateStatus(){
	}

	/**
	 * Each integration map row for IntegrationID becomes one IntegrationField, added to the
	 * container in result-set order. Errors are rethrown once the result set is closed.
	 */
	public void populateFieldCollection(ReaderSessionAbstract container) throws Exception{
		String sqlFields = "SELECT * FROM " + DbNames.INTEGRATIONMAP + " WHERE IntegrationID = " + this.IntegrationID;
		ResultSet rsFields = null;
		try {
			rsFields = this.conn.createStatement().executeQuery(sqlFields);
			while (rsFields.next()) {
				IntegrationField field = new IntegrationField(
						rsFields.getString("FieldExpression"),
						rsFields.getString("LocalFieldName"),
						rsFields.getBoolean("IsKey"),
						rsFields.getBoolean("IsValue"),
						rsFields.getString("RegularExpression"),
						rsFields.getString("CodeunitName"),
						rsFields.getString("DefaultOnNull"),
						rsFields.getString("CodeunitConfig"),
						this.conn
				);
				container.addField(field);
			}
			
		} catch (Exception e){
			throw e;
			
		} finally {
			DbClose.close(rsFields);
		}
	}
	
}
