/*
 * Date-and-time form field that keeps its value in the database format, turns it into display text
 * and back through ParserDate, and offers an edit box with a combined calendar and time picker.
 * For show, list and export output it can instead format the value with a custom SimpleDateFormat
 * pattern taken from FieldConfig1. initialize calls setupCustomHandler, which sets formatHandler
 * and useCustomFormat; renderFormattedIfNeeded reads both, so initialize must run before any
 * rendering. setupCustomHandler reads the field's own command c rather than the parameter, so that
 * field must already be set.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;
import dk.p2e.util.RelativeDateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FieldTimeDatetime extends Field {
	public FieldTimeDatetime() {
		isAlignRight=true;
		isTypePeriod=true;
		isComparable=true;
		guiStandardContentWidth=19;
		guiAdjustastableContentLength=false;
		validator.setType(Validator.VALIDATION_TYPE_DATE);
	}
	public void initialize(Command c, Security s) {
		setupCustomHandler();
	}
	
	@Override
	public String getTypeXSD() {
		return "dateTime";
	}
	
	@Override
	public String getValueXml() {
		// XSD dateTime separates date and time with T, so the space between the two parts is
		// replaced; a null or empty value becomes an empty string.
		return Parser.isEmpty(FieldValue)?"":FieldValue.replace(" ", "T");
	}
	
	public String renderItemShow() {
		return renderFormattedIfNeeded();
	}
	public String renderItemList() {
		return renderFormattedIfNeeded();
	}
	public String renderItemEdit() {
		c.requireScriptTimePicker=true;
		c.requireScriptDatePicker=true;
		return ElementInput.htmlInput(getFieldName(), translateDisplayValue(FieldValue), guiStandardContentWidth, false)+
		ElementContent.getFieldCalendarAndTimePicker(getFieldName(),c.style,c.language);
	}
	public String renderItemExport() {
		return renderFormattedIfNeeded();
	}
	
	/**
	 * Only the year is selected, under the field's own name as alias.
	 */
	public String getSelectFormattedSQL(String tablename) {
		return "YEAR("+getFieldDefinitionSQL(tablename)+") AS "+FieldName;
	}
	public String translateToNumeric(String value) {
		return ""+ParserDate.getNumericFromDatetime(value);
	}
	public String translateDisplayValue(String formattedDate)
	{
		if(Parser.isEmpty(formattedDate)) return "";
		else return ParserDate.datetimeDatabaseToFormatted(formattedDate);
	}
	public String translateInputValue(String value)
	{
		return ParserDate.datetimeFormattedToDatabase(value);
	}
	
	public Calendar getFieldValueCalendar()
	{
		Calendar cal=ParserDate.getCalendarTimestampFromDBFormat(getFieldValue());
		// The returned calendar carries the JVM default time zone, and this is what the custom
		// formatter receives.
		cal.setTimeZone(TimeZone.getDefault());
		return cal;
	}
	
	//Here comes special code for renderedFormatted
	boolean useCustomFormat=false;
	SimpleDateFormat formatHandler;
	public String renderFormattedIfNeeded() {
		if(useCustomFormat && FieldValue.length()>0) {
			// Both the date and the time part are parsed here, so a custom pattern may show the time.
			Date temp=getFieldValueCalendar().getTime();
			return formatHandler.format(temp); 
		}
		else return FieldValue!=null?translateDisplayValue(FieldValue):"";
	}
	
	public void setupCustomHandler() {
		if (!Parser.isEmpty(FieldConfig1)) {
			// A positive FieldConfig2 applies the custom pattern outside list mode as well;
			// otherwise it is used only in list mode.
			boolean useAllways=Parser.getInteger(FieldConfig2)>0;
			if(c.listMode || useAllways) {
				// LocaleName is expected as language_country, for example "da_DK" giving
				// Locale("da","DK").
				String[] lang=c.language.LocaleName.split("_");
				try {
					// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException,
					// which sends control to the relative-format fallback.
					formatHandler=new SimpleDateFormat(FieldConfig1,new Locale(lang[0],lang[1]));
					useCustomFormat=true;
				}
				catch (Exception e) {
					// Format not OK, might be a relative format - then we will still try it!
					if(c.listMode && !c.flagExport) {
						String colorAfter="";
						String colorBefore="";
						// The first two space-separated tokens of FieldConfig1 become the colours
						// before and after; with a single token both stay empty.
						String[] colors=FieldConfig1.split(" ");
						if(colors.length>1) {
							colorBefore=colors[0];
							colorAfter=colors[1];
						}
						formatHandler=new RelativeDateFormat(c.language.TimeDays, colorBefore, colorAfter);
						useCustomFormat=true;
					}
				}
			}
		}
	}
}
