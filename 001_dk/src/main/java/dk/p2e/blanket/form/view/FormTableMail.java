/*
 * Sets up the inherited FormTable state for a nested list of mails tied to one record and parent
 * field, then loads the rows with collectData. Mails are ordered newest first by MailDate. No info
 * column is added, so showHistory has no effect here.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.logging.EventHandler;

import java.sql.Connection;
import java.util.Vector;

public class FormTableMail extends FormTable
{
	public FormTableMail()
	{
	
	}
	
	public void setFieldCollection(FieldCollection fields)
	{
		this.tablefields = fields;
		
	}
	
	public void showTable(Command command, Security security, int parentFeltID, String subtablename, Connection conn, boolean allowNewLines, boolean showHistory)
	{
		this.XML_LINE_TAG = "email";
	
		this.command = command;
		this.security = security;
		this.allowNewLines = allowNewLines;
		// There is one system column when links are shown, and none under flagNoLinks.
		this.systemColumns = command.flagNoLinks ? 0 : 1;

		this.nestedtablename = command.tablename + DbNames.MAILLIST_POSTFIX;

		// For parentFeltID 7 the infix is "7_".
		this.uniqueInfix = parentFeltID + "_";
		this.sqlOrder = nestedtablename + ".MailDate DESC";
		this.sqlWhere = "DataID = "+command.DataID+"";

		this.sqlRestrictionName = "FeltID";
		this.sqlRestrictionValue = parentFeltID;
		
		// Errors while loading are logged and swallowed, so showTable does not throw.
		try { this.collectData(command.itemEdit,conn); }
		catch (Exception e) { EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE,"Error rendering form",this,e); }
	}
	
	public Vector getSqlUpdateDatabaseRecordList(Security s, Command command) throws Exception
	{
		return super.getSqlUpdateDatabaseRecordList(s, command);
	}
}
