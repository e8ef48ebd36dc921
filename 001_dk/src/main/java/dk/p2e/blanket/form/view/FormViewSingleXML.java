package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.HistoryLog;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.RestFragmentsWADL;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;

/**
* A form handler to render fields as XML, instead of the HTML rendering as used by the basic FormViewSingle class.
*
* @see dk.p2e.blanket.form.view.FormView
*/
public class FormViewSingleXML extends FormView {

	int StatusID = 0;

	/**
	 * Must run before collectData and renderFormRaw. It sets the connection, the form properties
	 * and the field list that both of them read.
	 */
	protected void initialize(Command command, Security security){
		//Set references to existing objects
		command.fields = fields;
		this.command = command;
		this.security = security;
		this.conn = command.getConnection();
		this.SagID = command.SagID;
		this.StatusID = command.StatusID;
		this.formProperties = command.getDefinition(this.SagID);
		this.fields.parseFeltDefinition( security, command, 0);
	}

	/**
	 * Generate the XML document for the form
	 */
	public StringBuilder showForm(Command command, Security security) {
		this.initialize(command, security);
		// Any failure in collecting, logging or rendering is logged. The exception text is then
		// returned in place of the XML document.
		try {
			//Gather data
			collectData();
			//Log being accessed
			updateAccesslog();
			//Build the page
			return renderFormRaw();
		} catch (Exception ex) {
			EventHandler.addEventERROR(
					2,
					"Error rendering form XML", this, ex);
			return new StringBuilder(ex.toString());
		}
	}


	/**
	 * Gather data from db
	 * @throws Exception
	 */
	protected void collectData() throws Exception{

		//Collect values for fields from the database
		String andSecurityFilter = "";
		// System users get no record filter, so only the DataID limits the query.
		if(!security.isSystemUser())
			andSecurityFilter = security.getAllowedRecordsSQL(command.getDefinition(SagID), conn);

		// The record filter is appended directly after the DataID condition.
		String sql = collectDataSql(true) +
			" WHERE " + command.tablename + ".DataID=" + command.DataID + " " + 
			andSecurityFilter;
		Systemout.printsql(sql);

		//Read field values from the database for the passed DataID
		ResultSet rs = null;
		try{
			rs = conn.createStatement().executeQuery( sql );
			// Only the first row is read. If no row passes the filter, the fields keep the values
			// they already had.
			if(rs.next()){
				for(int i=0; i < fields.size(); i++){
					Field field = (Field)fields.elementAt(i);
					// Only fields flagged isValueSelect are filled, each from the column named by
					// its FieldName.
					if(field.isValueSelect)
						field.setFieldValue( rs.getString( field.FieldName ) );
				}
			}
		}catch(Exception e){
			throw e;
		}finally{
			DbClose.close(rs);
		}
	}


	/**
	 * Preview form in XML format
	 */
	private StringBuilder renderFormRaw() {
		StringBuilder s = new StringBuilder();

		//Build XML header
		String name = formProperties.FORMSYSTEMNAME;

		s.append( RestFragmentsWADL.xmlHeader8859 );
		s.append( getDocumentHeader(name) );
		s.append( "<DataID>").append( command.DataID ).append( "</DataID>" );

		//The fields
		for(int i = 0; i < fields.size(); i++){
			Field field = (Field)fields.elementAt(i);

			// A failing field is logged and skipped, so the rest of the document still renders.
			try
			{
				if( field.showField )
					s.append( field.parseXml() );
			}catch(Exception e){
				EventHandler.addEventERROR(
						2,
						"Error rendering form field: "+field.FieldName, this, e);
			}
		}

		s.append( getDocumentFooter(name) );
		return s;
	}

	/**
	 * Override this method to include custom document header
	 */
	protected String getDocumentHeader(String name){
		// A subclass that overrides the header should override the footer too, so the root tags
		// still match.
		return "<" + name + ">";
	}
	
	protected String getDocumentFooter(String name){
		return "</" + name + ">";
	}

	/**
	 * Update the access log to indicate that this data record has been opened
	 *
	 */
	private void updateAccesslog(){
		// Access is logged before rendering, so it is recorded even when rendering later fails.
		if(formProperties.DOACCESSLOG)
			HistoryLog.updateAccesslog(command.tablename, this.security.getUserID(), command.DataID, conn);
	}
}
