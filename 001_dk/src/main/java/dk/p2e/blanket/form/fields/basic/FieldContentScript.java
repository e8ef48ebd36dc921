/*
 * Registers FieldConfig1 as JavaScript in the form's shared content, running either on change or
 * on load as FieldConfig2 selects. The code is added only in item mode when the field is visible,
 * and the field itself never renders.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;

public class FieldContentScript extends Field
{
	public FieldContentScript()
    {
		super();
        isSearchable = false;
        isValueVirtual = true;
        isValueSelect = false;
    }

    final static int ON_CHANGE = 0;
    final static int ON_LOADED = 1;

    @Override
    public void initialize(Command c, Security s)
    {
        if(c.itemMode)
        {
            if(showField)
            {
                int event = Parser.getInteger(FieldConfig2);
                // FieldConfig2 must be 0 (ON_CHANGE) or 1 (ON_LOADED). Any other number registers
                // no code at all.
                switch(event)
                {
                    case ON_CHANGE: c.getSharedContent().addOnChangeCode(FieldConfig1); break;
                    case ON_LOADED: c.getSharedContent().addOnLoadCode(FieldConfig1); break;
                }
            }
        }
        // Cleared in every case, so the script never appears as a form row.
        showField = false;
    }
}
