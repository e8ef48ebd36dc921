package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.vGeneral;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;

/**
 * Related table field : Primary key field created for secondary list table<br>
 * <br>
 * @see      	FieldTable
 * 
 */
public class FieldContactPrimaryKey extends AbstractPrimaryKey
{
	//sets the export command and the export icon
	@Override
	public void initialize(Command c, Security s)
	{
		// Export command 1 with the card icon; renderItemShow and renderItemList read both, so
		// they must be set here first.
		ExportCommand	= vGeneral.EXPORT_CONTACT;
		ExportIcon		= c.style.FieldExportToCard;
	}
	
	public FieldContactPrimaryKey()
	{
	}

	
	/**
	 * Set by FieldContact when it builds the table; it stays 0 otherwise.
	 */
	int parentFieldID	= 0;//parent fieldid related to this related table for export commands

	/**
	 * Shows link for telling servlet to export record
	 * FieldValue is to be the id of the record in the database table <br>
	 */
	@Override
	public String renderItemShow()
	{
		// List and item views render the same export link for the record ID in FieldValue.
		return ElementCommand.exportSecureLink(ExportCommand, c.SagID, c.DataID, parentFieldID, Parser.getInteger(FieldValue), ExportIcon);
	}
	
	/**
	 * Shows link for telling servlet to export record
	 * FieldValue is to be the id of the record in the database table <br>
	 */

	@Override
	public String renderItemList()
	{
		return ElementCommand.exportSecureLink(ExportCommand, c.SagID, c.DataID, parentFieldID, Parser.getInteger(FieldValue)	, ExportIcon);
	}
	
	
}
