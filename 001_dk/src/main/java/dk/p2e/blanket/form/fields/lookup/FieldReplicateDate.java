/*
 * A replicated date field that is stored and searchable as a period and comparable as a day count.
 * Each show refreshes the value from the source and formats it from database form. Updates ignore
 * the input, and searches use a text box with a calendar picker.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.ParserDate;

public class FieldReplicateDate extends FieldReplicate {

	public FieldReplicateDate() {
		super();
		this.isValueSelect = true;
		this.isValueVirtual = false;
		this.isValueSilent = true;
		this.isTypePeriod = true;
		this.isSearchable = true;
		this.isComparable = true;
	}
	
	
	public void initialize(dk.p2e.blanket.form.Command c,dk.p2e.blanket.form.Security s) {
		// The date picker flag is set before super.initialize, which may return early, so it is
		// set in every case.
		c.requireScriptDatePicker=true;
		super.initialize(c, s);
	}

	
	
	public String renderItemShow() {
		fetchValueAndUpdate();
		if (error) return getErrorMessage();
		return ParserDate.dateDatabaseToFormatted(FieldValue)+markUpdatedValue();
	}

	
	public String translateToNumeric(String value) {
		int days;
		java.util.Calendar val;
		// A value with '-' is read as database format. Anything else is read as user input format.
		if (value.contains("-")) {
			val = ParserDate.getCalendarFromDBFormat(value);
		} else {
			val = ParserDate.getCalendarFromInputValue(value);
		}
		// Milliseconds are divided by 86,400,000 to give whole days since the epoch. 172,800,000
		// ms gives 2.
		days = Math.round ( val.getTimeInMillis() / (1000 * 60 * 60 * 24));
		return ""+ days;
	}
	
	public String renderItemSearchField(int i) {
		return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i, "",10,false)+
		ElementContent.getFieldCalendar(HttpNames.QUERY_VALUE_PREFIX + i, this.c.style, this.c.language);
		
	}

	public boolean updateValue(String newValue) {
		// the value is taken from the source field, not from the input
		fetchValueAndUpdate();
		// Always reports success. The stored value comes from the source field.
		return true;
	}

}
