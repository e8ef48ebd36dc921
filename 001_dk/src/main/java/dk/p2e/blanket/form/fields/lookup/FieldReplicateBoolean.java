/*
 * A copy of a boolean value that is stored and searchable rather than virtual. Each show refreshes
 * it from the source and renders "1" and "0" as the language's true and false words. Updates take
 * the value from the source, never from the input.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;

public class FieldReplicateBoolean extends FieldReplicate {
	
	public FieldReplicateBoolean() {
		super();
		this.isValueSelect = true;
		this.isValueVirtual = false;
		this.isValueSilent = true;
		this.isTypeReference = true;
		this.isSearchable = true;
	}

	public String renderItemShow() {
		fetchValueAndUpdate();
		if (error) return getErrorMessage();
		return translateDisplayValue(FieldValue)+markUpdatedValue();
	}
	public String translateDisplayValue(String newValue) {
		// Any other value, such as "" or "yes", shows as "".
		if (newValue.equals("1")) {
			return this.c.language.BooleanTrue;
		} else if (newValue.equals("0")) {
			return this.c.language.BooleanFalse;
		} else {
			return "";
		}
	}
	

	public String renderItemSearchField(int i) {
		String[] namelist  = {c.language.BooleanTrue,c.language.BooleanFalse};
		// Search values "1" and "0" line up with the true and false labels.
		String[] valuelist = {"1","0"};
		return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", namelist, valuelist, true);
	}

	public boolean updateValue(String newValue) {
		// the value is taken from the source field, not from the input
		fetchValueAndUpdate();
		// Always reports success, whatever was submitted.
		return true;
	}

}
