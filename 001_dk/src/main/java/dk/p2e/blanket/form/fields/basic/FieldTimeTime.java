/*
 * Time-of-day field that turns loose input such as "9", "9.00" or "945" into hours and minutes
 * before ParserDate formats it.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;

public class FieldTimeTime extends Field
{
	public FieldTimeTime()
	{
		isTypePeriod=true;
		isComparable=true;
		guiStandardContentWidth=8;
		guiAdjustastableContentLength=false;
	}
	
	@Override
	public String getTypeXSD() {
		return "time";
	}
	
	public String renderItemShow()
	{
		return (FieldValue!= null?translateDisplayValue(FieldValue):"");
	}

	public String renderItemEdit()
	{
		// Marks the command so the page loads the time picker script.
		c.requireScriptTimePicker=true;
		return ElementInput.htmlInput(getFieldName(),translateDisplayValue(FieldValue),guiStandardContentWidth,false)+
			ElementContent.getFieldTimePicker(getFieldName(),c.style,c.language);
	}
	
	public String translateDisplayValue(String newValue)
	{
		return ParserDate.timeDatabaseToFormatted(newValue);
	}
	public String translateToNumeric(String value) {
		return ""+ParserDate.getNumericFromTime(value);
	}

	/**
	 * Dots become colons. Input without a colon is read as an integer: below 24 it gains ":00"
	 * ("9" gives "9:00"). Three digits split after the first ("945" gives "9:45"), four after the
	 * second ("0945" gives "09:45"), and other lengths stay as they are.
	 */
	@Override
	public String translateInputValue(String newValue) {
		// Handle single fivures (no minutes)
		if(!Parser.isEmpty(newValue)) {
			// Try to make up for all possible ways of expressing this field
			newValue=newValue.replace(".", ":");
			// No : in string!
			if(!newValue.contains(":")) {
				// Try to make something out of this
				if(Parser.getInteger(newValue)<24) newValue=newValue+":00"; // If more than two digits we are messing up
				else if(newValue.length()==3) newValue=newValue.substring(0,1)+":"+newValue.substring(1,3);
				else if(newValue.length()==4) newValue=newValue.substring(0,2)+":"+newValue.substring(2,4);
			}
		}
		// Empty input skips the rewriting and goes straight to the formatter.
		return ParserDate.timeDatabaseToFormatted(newValue);
	}
	
//TEST CODE
	public static void main(String[] args) {
		// Prints the conversion of each input form handled above; it needs no command, since
		// translateInputValue does not use one.
		FieldTimeTime f=new FieldTimeTime();
		System.out.println(f.translateInputValue("9:00"));
		System.out.println(f.translateInputValue("9.00"));
		System.out.println(f.translateInputValue("9"));
		System.out.println(f.translateInputValue("9:45"));
		System.out.println(f.translateInputValue("945"));
		System.out.println(f.translateInputValue("0945"));
	}
}
