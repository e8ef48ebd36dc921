/*
 * Year field stored as an integer, shown and exported as the raw value. When no validation is
 * configured, initialize adds a 1900 to 2100 range check.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Validator;

public class FieldTimePartYear extends FieldNumberInteger {

	public FieldTimePartYear() {
		validator.setType(Validator.VALIDATION_TYPE_NUMBER);
		isTypeNumber=true;
		isComparable=true;
		isAlignRight=true;
		guiStandardContentWidth=4;
	}
	
	@Override
	public String getTypeXSD() {
		return "integer";
	}
	
	@Override
	public void initialize(Command c, Security s) {
		//Are we checking year
		if(!validator.anyValidate) {
			validator.setValidator(true, true, "1900","2100", null, c.language);
		}
	}
	
	public String renderItemShow() {
		return FieldValue;
	}
	public String renderItemExport() {
		return FieldValue;
	}	
}
