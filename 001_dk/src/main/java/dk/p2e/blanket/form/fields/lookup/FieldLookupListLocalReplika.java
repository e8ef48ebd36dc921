package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.objects.Language;

import java.sql.Connection;

/*
 * Defines the field as a reference to a list of values
 * defined in a FieldLookupListLocal on the same form
 * reuses the values from that field.
 * 
 */
public class FieldLookupListLocalReplika extends FieldLookupListLocal
{
	FieldLookupListLocal original;

	@Override
	public void initialize(Command c,Security s)
	{
		super.initialize(c,s);

		// super.initialize has already run here. The filter set there is replaced by the original
		// field's FeltID.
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

	@Override
	protected void setLookupWhere(Security s)
	{
		// The WHERE filter is taken from the original field in initialize
	}
	
	@Override
	public String renderItemEdit()
	{
		// When the original field hasn't loaded its lists, the shared keys list is empty, so a
		// visible error is shown instead of an empty select.
		if(keys.isEmpty()) return "ERROR: No lookup values found (was master field rendered ?)"; // Showing TO user as feedback. DO NOT MASK
		
		return super.renderItemEdit();
	}
	
	@Override
	public QuickSearchList getQuicksearch(Security s,Connection conn,Language l,int SagID)
	{
		// The original's FeltID is looked up by system name on the same form here, because this runs
		// without the original field object.
		int originalFeltID = DbConnection.dLookupInt("FeltID", "formfield", "FeltSystemNavn='"+DbConnection.escapeSQL(FieldConfig1)+"' AND SagID="+SagID, conn);
		lookupWhere=" WHERE FeltID="+originalFeltID;
		return super.getQuicksearch(s, conn, l, SagID);
	}
}
