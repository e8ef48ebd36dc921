/*
 * Right-aligned, comparable period datetime field that is never editable and adds no update SQL.
 * Unlike the plain datetime export, it writes only the text before the first space to the
 * template.
 */
package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.basic.FieldTimeDatetime;
import dk.p2e.template.AbstractTemplate;

public class FieldSystemDatetimeCreated extends FieldTimeDatetime {
	public FieldSystemDatetimeCreated() {
		isAlignRight = true;
		isComparable = true;
		isTypePeriod = true;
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
	
	// Exports only the date part
    @Override
	public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
    	String date = renderItemExport();
    	if(date!=null) {
    		// Keeps everything before the first space, so a value shaped "D T" exports as "D". A
    		// value without a space passes through whole, and null reaches addText unchanged.
    		date = date.split(" ")[0];
    	}
		t.addText(FieldName,date);
    }
}
