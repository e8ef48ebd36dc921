package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Parser;

import java.util.Vector;

/**
 * Related table field : Primary key field created for secondary list table<br>
 * Default values are: editfield=true, showField=true, isSearchable=false, isValueUpdateField=false
 * <br>
 * RenderItemShow does nothing as default, but can be used to show the ID if necessary<br>
 * <br>
 * Use setParentFieldID() to add parent field ids when building the field collection.<br>
 * Use getParentFieldID() to read them back in the same order.<br>
 * <br>
 * @see      	FieldContact
 * 
 */
public abstract class AbstractPrimaryKey extends Field
{
	
	public AbstractPrimaryKey()
	{
		editField 				= true;
		showField 				= true;
		isSearchable 			= false;
		isValueUpdateField 		= false;

	}

	
	int ExportCommand = 0;
	String ExportIcon = "";
	//parent field ids, one per line
	Vector<Integer> parentFieldIDLines	= new Vector<Integer>();
	public void setParentFieldID(int FieldID)
	{
		parentFieldIDLines.add(FieldID);
	}
	//read position for getParentFieldID
	int parentIdCounter = 0;
	public int getParentFieldID()
	{
		// Each call advances the counter; calling it more times than IDs were added throws an
		// index exception.
		int id = parentFieldIDLines.get(parentIdCounter);
		parentIdCounter++;
		return id;
	}


	/**
	 * Show nothing
	 */
	@Override
	public String renderItemShow()
	{
		return "";
	}
	

	/**
	 * Shows FieldValue (PrimaryKey) as hidden field followed by renderItemShow
	 */
	@Override
	public String renderItemEdit()
	{
		return ElementInput.htmlHidden(getFieldName(), FieldValue) + renderItemShow();
	}

	/**
	 * Set the FieldValue for a line
	 */
	@Override
	public void setItemValue(int nr, String value)
	{
		//Special handling - expects fieldvalue to be integer
		super.setItemValue(nr, ""+Parser.getInteger(value));
	}
	
	
}
