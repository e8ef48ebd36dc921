package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.template.AbstractTemplate;

/**
 * A special kind of subform list, that can switch between different nested forms linked to the current
 */
public class FieldSubformListVariant extends FieldSubformList
{
	{ isSearchable = false; }
	
	@Override
	public void initialize(Command c, Security s)
	{
		// Skips the parent setup on purpose: the subform is not known until the selector field is
		// read at render time.
		this.s = s;
		isInLists = (Policy.allowListSubtableRendering && !c.flagExport) || c.listGetChildren;
	}

	@Override
	public String renderItemShow()
	{
		// The subform is resolved again on every render because the selector value can differ per
		// record.
		if(setSubformSagID() > 0)
			return super.renderItemShow();
		else
			return "No solution variant defined";
	}
	
	@Override
	public String renderItemEdit()
	{
		if(setSubformSagID() > 0)
			return super.renderItemEdit();
		else
			return "No solution variant defined";
	}
	
	@Override
	public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception
	{
		if(setSubformSagID() > 0)
		{
			super.renderItemExport(t, false);
		}
		else
			t.addEmpty(FieldName);
	}
	
	private int setSubformSagID()
	{
		Field variantSelector = c.fields.getElementByFieldName(FieldConfig1);
		if(variantSelector != null)
		{
			String typeName = variantSelector.getFieldValue();
			
			if(c.itemEdit == false)
			{
				//Value is in pseudo id-form
				//Lookup value proper here...
				typeName = DbConnection.dLookup("SagSystemNavn", DbNames.FORM, "SagNavn = '" + String.valueOf(typeName).replace("'", "''") + "'", c.getConnection());
			}

			//Find the field (type 201) of the subform that refers to the current form
			subformFieldname = DbConnection.dLookup("FeltSystemNavn", DbNames.FORMFELT, "Configuration1 = '" + c.sagnavn + "' AND FeltTypeID=" + Factory.FIELDTYPE_RECORD_MASTER, c.getConnection());

			if(typeName != null)
				subformSagID = Definition.getDefinitionID(typeName, c.getConnection());
			else
				subformSagID = 0;
		}
		// Without a selector field, the previous subformSagID is returned,
		// starting at 0.
		return subformSagID;
	}

}
