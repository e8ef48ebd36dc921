package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;

/**
 * Field used for the file table - shows the filename as a secure download link<br>
 * The value is selected as <code>ID@FileName</code><br>
 * 
 * @see      	FieldFileSize
 * @see      	FieldFileType
 * 
 */
public class FieldFileName extends Field
{
	
	public FieldFileName()
	{

	}
	

	int	UserID = 0;
	@Override
	public void initialize(Command c, Security s)
	{
		// The user ID is captured here; the renderers in this class do not read it.
		this.UserID = s.getUserID();
	}
	

	/**
	 * Select the file ID and the file name as "ID@FileName".<br>
	 */
	@Override
	public String getSelectSQL(String tablename)
	{
		return "CONCAT(" + tablename + ".ID,'@'," + tablename + ".FileName) AS " + FieldName;
	}


	@Override
	public String renderItemShow()
	{
		String[] fileParts = FieldValue.split("@", 2);
		// Only the first '@' separates the ID, so a file name may itself contain '@'.
		if(fileParts.length==2)
		{
			return ElementCommand.fileSecureDownloadLink(c.SagID, c.DataID, this.FeltID, fileParts[0],fileParts[1]);
		}
		return "";
	}

	@Override
	public String renderItemList()
	{
		String[] fileParts = FieldValue.split("@", 2);
		if(fileParts.length==2)
		{
			// In lists the parent field comes from the row's FeltID column, and a missing FeltID
			// field throws a NullPointerException.
			int parentFieldID	= Parser.getInteger(c.fields.getElementByFieldName("FeltID").getItemValue(c.listRowNumber)); 
			return ElementCommand.fileSecureDownloadLink(c.SagID, c.DataID, parentFieldID, fileParts[0],fileParts[1]);
		}
		return "";
	}

	

	
}
