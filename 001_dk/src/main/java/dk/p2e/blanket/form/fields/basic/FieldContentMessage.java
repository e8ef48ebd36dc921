/*
 * Shows FieldConfig1 as a header message above the form instead of rendering a field. In item
 * mode, FieldConfig2 limits the message to edit mode (1) or view mode (2). After running, the
 * field is always hidden, except when FieldConfig1 is null.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;

public class FieldContentMessage extends Field
{
	public FieldContentMessage()
    {
    	super();
    	isSearchable = false;
    	isValueVirtual = true;
    	isValueSelect = false;
    }

    @Override
    public void initialize(Command c, Security s)
    {
    	if(FieldConfig1 == null)
    	{
    		// With no message configured, the method returns before showField is cleared, so the
    		// field keeps its current visibility.
    		return;
    	}
        if(showField)
        {
            // The edit/view option applies only in item mode. In other modes a visible field
            // always adds its message.
            if(c.itemMode)
            {
                int showOption = Parser.getInteger(FieldConfig2);
                switch(showOption)
                {
                    case 1: showField = c.itemEdit; break;
                    case 2: showField = !c.itemEdit; break;
                }
            }
            if(showField)
            {
                c.getSharedContent().appendHeaderMessageCode(getFieldConfig1());
            }
        }
        showField = false;
    }
}
