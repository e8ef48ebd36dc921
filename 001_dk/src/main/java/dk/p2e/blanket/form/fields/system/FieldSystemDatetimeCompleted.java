/*
 * Right-aligned, comparable datetime field marked as a period type and as virtual. initialize
 * turns off editing before delegating to the parent, and getUpdateSQL contributes no SQL.
 */
package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.basic.FieldTimeDatetime;

public class FieldSystemDatetimeCompleted extends FieldTimeDatetime {
	public FieldSystemDatetimeCompleted() {
		isAlignRight = true;
		isComparable = true;
		isTypePeriod = true;
		isValueVirtual = true;
	}
	
	@Override
	public void initialize(Command c, Security s) {
		editField = false;
		super.initialize(c, s);
	}
	
	@Override
	public String getUpdateSQL(String tablename) {
		return "";
	}
}
