/*
 * Month field stored as an integer from 1 to 12, shown as the language's long month name and
 * edited through a select box. initialize loads monthName, so it must run before display or edit.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

public class FieldTimePartMonth extends FieldNumberInteger {

	String[] monthName;
	/**
	 * Shared option values, matched by index with monthName, so option 1 carries the first name.
	 */
	static String[] monthNumber= new String[] {"1","2","3","4","5","6","7","8","9","10","11","12"};
	
	@Override
	public String getTypeXSD() {
		return "integer";
	}
	
	@Override
	public void initialize(Command c, Security s) {
		isAlignRight=false;
		monthName=c.language.getMonthNamesLong();
	}

	@Override
	public String translateDisplayValue(String newValue) {
		int nr=Parser.getInteger(newValue);
		// A value n shows monthName[n-1], for example 3 gives the third name; 0 or below shows
		// empty.
		if(nr>0) return monthName[nr-1];
		else return "";
	}
	
	public String renderItemShow() {
		return translateDisplayValue(FieldValue);
	}

	public String renderItemEdit() {
		return ElementInput.renderSelectBox(HttpNames.DATA_PREFIX+FieldName,FieldValue, monthName, monthNumber, true);
	}
	
}
