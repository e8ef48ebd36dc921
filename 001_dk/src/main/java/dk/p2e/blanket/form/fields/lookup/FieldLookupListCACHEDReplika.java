package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

/*
 * Defines the field as a reference to a list of values
 * defined in a FieldLookupListLocal on the same form
 * reuses the values from that field.
 * 
 */
public class FieldLookupListCACHEDReplika extends FieldLookupListLocal
{
	FieldLookupListLocal original;

	@Override
	public void initialize(Command c,Security s)
	{
		super.initialize(c,s);
		setLookupWhere(s);
	}

	@Override
	protected void setLookupWhere(Security s)
	{
		// The original is looked up by the field name in FieldConfig1. The cast fails if that
		// field is not a FieldLookupListLocal.
		original=(FieldLookupListLocal)c.fields.getElementByFieldName(FieldConfig1);
		if(original!=null)
		{
			lookupWhere=" WHERE FeltID="+original.FeltID;
			FieldDefault=original.FieldDefault;
			
			// Share the lookup lists of the original field
			keys=original.keys;
			elements=original.elements;
		}
		else showField=false; // Hide the field when the original field is missing
	}
}
