/*
 * Shows FieldConfig1 as fixed content in both the show and the edit views, and never as an input.
 * In item mode, FieldConfig2 can limit it to edit mode (1) or view mode (2). Export output has its
 * markup tags stripped, and getItemValue returns the same configured text.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;

public class FieldContentStatic extends Field
{
	public FieldContentStatic()
    {
		super();
    	isSearchable = false;
    	isValueVirtual = true;
    	isValueSelect = false;
    }

    @Override
    public void initialize(Command c, Security s)
    {
    	// An empty configuration is normalised to "", so the renderers below return an empty
    	// string rather than whatever the empty input was.
    	if(Parser.isEmpty(FieldConfig1))
    	{
    		FieldConfig1 = "";
    	}
    	if(FieldConfig1 == null)
    	{
	    	showField = false;
    	}
    	else
    	{
	    	if(showField)
	    	{
				if(c.itemMode)
				{
		    		int showOption = Parser.getInteger(FieldConfig2);
		    		switch(showOption)
		    		{
		    			case 1: showField = c.itemEdit; break;
		    			case 2: showField = !c.itemEdit; break;
		    		}
				}
	    	}
    	}
    	// The content is always read-only, even when the form is being edited.
    	editField = false;
    }

    @Override
    public String renderItemEditDisplay()
    {
    	// The edit view reuses the show rendering, so configured HTML appears unchanged in both
    	// views.
    	return renderItemShow();	
    }

    @Override
    public String renderItemShow()
    {
    	return getFieldConfig1();
    }

    /**
     * A non-greedy tag matcher. For example, "<b>Hi</b> there" becomes "Hi there", because each
     * tag is removed separately rather than everything from the first "<" to the last ">".
     */
    static String htmlRemovePattern = "\\<.*?\\>";

    @Override
    public String renderItemExport()
    {
    	return getFieldConfig1().replaceAll(htmlRemovePattern,"");
    }

    @Override
    public String getItemValue(int nr)
    {
    	return getFieldConfig1();
    }
}
