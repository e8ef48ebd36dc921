package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;

/**
 * Related table field : Primary key field created for secondary list table<br>
 * <br>
 * @see      	FieldMail
 * @see      	AbstractPrimaryKey
 * 
 */
public class FieldMailPrimaryKey extends AbstractPrimaryKey
{
	
	public FieldMailPrimaryKey()
	{
		
	}

	
	int UserID = 0;
	@Override
	public void initialize(Command c, Security s)
	{
		ExportIcon	= c.style.FieldMailDownload;
		// The user ID is kept here; the link renderers in this class do not use it.
		this.UserID = s.getUserID();
	}


	/**
	 * Shows link for telling servlet to export record
	 * FieldValue is to be the id of the record in the database table <br>
	 */
	@Override
	public String renderItemShow()
	{
		// Passes FieldValue unparsed as the mail record ID; parentFieldID is 0 unless FieldMail
		// set it.
		return ElementCommand.fileSecureEmailLink(c.SagID, c.DataID, parentFieldID, this.FieldValue	, ExportIcon);
	}

	int parentFieldID	= 0;//parent fieldid related to this related table for export commands

	@Override
	public String renderItemList()
	{
		return ElementCommand.fileSecureEmailLink(c.SagID, c.DataID, parentFieldID, this.FieldValue	, ExportIcon);
	}
	
	
}
