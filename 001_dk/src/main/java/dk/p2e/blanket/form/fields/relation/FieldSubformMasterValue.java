/*
 * Implements a read-only field that shows one column of the parent record that the current command
 * was opened under, taken from c.parentDataID. initialize resolves the parent form from
 * FieldConfig1 and registers the column with the command's linked parent table, and rendering
 * reads it back from there.
 */
package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.ParentTable;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.util.Parser;

public class FieldSubformMasterValue extends Field {
	
	public FieldSubformMasterValue() {
		isValueVirtual = true;
		isTypeReference = true;
		isSearchable = false;
		isValueSelect = false;
	}

	boolean isBeingCreated = false;
	boolean disableLink = false;
	int parentSagID = 0;

	@Override
	public void initialize(Command c, Security s) {
		isBeingCreated = c.itemCreate;

		parentSagID = Parser.getInteger(FieldConfig1);
		// FieldConfig1 may be a form ID or a form name; an unresolved form hides the field.
		if (parentSagID == 0)
			parentSagID = Definition.getDefinitionID(FieldConfig1, c.getConnection());

		if (parentSagID == 0) {
			showField = false;
		}

		// The shown column defaults to Resume when FieldConfig2 is null.
		String fieldName = FieldConfig2 != null ? FieldConfig2 : "Resume";
		c.getLinkedTable(parentSagID).addField(getFieldName(), fieldName);
		if (FieldConfig3 != null && FieldConfig3.equals("0"))
			disableLink = true;

		FieldName = "ParentDataID"; // cheap trick to get field to be included
									// in insert/update
	}

	@Override
	public String renderItemEdit() {
		return renderItemShow();
	}

	@Override
	public String renderItemShow() {
		int ParentDataID = Parser.getInteger(FieldValue);

		if (ParentDataID > 0) {
			ParentTable parent = c.getLinkedTable(parentSagID);

			// Shows a link unless the command turns links off or FieldConfig3 is "0".
			if (!c.flagNoLinks && !disableLink) {
				return parent.getFieldLink(ParentDataID, getFieldName());
			} else {
				return parent.getField(ParentDataID, getFieldName());
			}
		} else {
			return "";
		}
	}

	@Override
	public String renderItemList() {
		return super.renderItemList();
	}

	@Override
	public void setFieldValue(String value) {
		// The argument is ignored: the value always comes from the command's parent ID, and the
		// field is hidden and locked when that ID is not positive.
		FieldValue = "" + c.parentDataID;

		if (c.parentDataID <= 0) {
			showField = false;
			editField = false;
		}
	}
}
