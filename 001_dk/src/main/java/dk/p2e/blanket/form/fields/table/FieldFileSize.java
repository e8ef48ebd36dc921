package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.ParserFile;

/**
 * Field used for the file table - shows the file size<br>
 * Database field as <code>FileSize</code><br>
 *
 * @see      	FieldFileName
 * @see      	FieldFileType
 * 
 */
public class FieldFileSize extends Field
{
	
	public FieldFileSize()
	{
		this.isAlignRight	= true;
	}
	@Override
	public String renderItemList()
	{
		// The raw size is only formatted in lists; other views show FieldValue as it is.
		return ParserFile.translateFileSize(FieldValue);
	}

}
