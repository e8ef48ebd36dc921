package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.ParserFile;

/**
 * Field used for the table - Generates the type from the filename
 * The field value is set to the filename and the file type (extension) is
 * translated to an icon
 * <br>
 * <br>
 * @see          	FieldFileSize
 * 
 */
public class FieldFileType extends Field
{
	
	public FieldFileType()
	{
	}
	
	/**
	 * Select the file name from database.<br>
	 */
	@Override
	public String getSelectSQL(String tablename)
	{
		// Selects the file name unqualified; the type is derived from the extension when
		// rendering.
		return "FileName AS " + FieldName;
	}

	/**
	 * Translate filename (Fieldvalue) to type icon
	 */
	@Override
	public String renderItemList()
	{
		return ParserFile.translateTypeIcon(FieldValue);
	}
	
	
	/**
	 * Select box of the known extensions
	 */
	@Override
	public String renderItemSearchField(int i)
	{
		String[] extensions = ParserFile.getKnownExtensions();
		return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", extensions, true);
	}

	@Override
	public String renderItemSearchOperator(int i)
	{
		// Offers the single operator 9 as "file type", matching the extension select box.
		return "<SELECT name='" + HttpNames.QUERY_OPERATOR_PREFIX + i + "'><OPTION value='9'>file type</OPTION></SELECT>";	
	}

}
