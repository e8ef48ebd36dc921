package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.fields.basic.FieldText;

/**
 * RELATED TABLE<br>
 * <br>
 * Displays the attachments of a mail on the table row as an icon
 * with the file names as tooltip<br>
 *  
 */
public class FieldMailAttatchments extends FieldText
{

	
	
	@Override
	public String renderItemShow()
	{
		String fileNames = "";
		//FieldValue holds the attachment names, one per line
		if(FieldValue!=null && FieldValue.length()>0)
		{
			// Escapes &, ' and < for the single-quoted title attribute and turns newlines into
			// line breaks in the tooltip.
			String files = FieldValue.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;").replace("\n", "&#13;");
			// Adds the title at the first "''" in the style string, so the style must contain one.
			return c.style.FieldMailAttachments.replace("''", "'' title='"+files+"'");
		}
		else
		{
			return "";	
		}
	}
	

	
}
