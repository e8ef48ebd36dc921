package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.QuickSearchItem;
import dk.p2e.blanket.form.fields.QuickSearchItemLink;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.form.handler.QueryPart;
import dk.p2e.blanket.form.handler.WorkdayFixer;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Current;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;
import dk.p2e.util.ParserDateMatcher;
import dk.p2e.util.RelativeDateFormat;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date field stored in database format; input is normalised by translateInputValue and may be
 * moved or rejected by weekday and holiday rules in updateValue.
 */
public class FieldTimeDate extends Field
{
	@Override
	public String getTypeXSD() {
		return "date";
	}
	
	public FieldTimeDate()
	{
		isTypePeriod=true;
		isComparable=true;
		isAlignRight=true;
		guiStandardContentWidth=10;
		guiAdjustastableContentLength=false;
		validator.setType(Validator.VALIDATION_TYPE_DATE);
	}
	boolean doRespectWeekend=false;
	boolean doRespectHoliday=false;
	boolean doRespectMove=false;
	boolean doRespectMoveForward=false;
	boolean useCustomFormat=false;
	SimpleDateFormat formatHandler;
	public void initialize(Command c, Security s) {
		boolean isSystemExport=c.flagExport && !c.flagFileBinary;
		if (!Parser.isEmpty(FieldConfig1) && !isSystemExport) {
			String[] lang=c.language.LocaleName.split("_");
			try {
				// Requires LocaleName to hold a language and a country joined by an underscore;
				// with no underscore lang[1] throws, which lands in the catch below.
				formatHandler=new SimpleDateFormat(FieldConfig1,new Locale(lang[0],lang[1]));
				useCustomFormat=true;
			}
			catch (Exception e) {
				// Format not OK, might be a relative format - then we will still try it!
				if(c.listMode && !c.flagExport) {
					String colorAfter="";
					String colorBefore="";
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
		// Set our weekend handling
		if(FieldConfig2!=null) {
			
			// 1 checks weekends and holidays, 2 only holidays, 3 only weekends; any other number
			// turns the rules off.
			int policy=Parser.getInteger(FieldConfig2);
			switch (policy) {
				case 1: doRespectWeekend=true; doRespectHoliday=true; break;
				case 2: doRespectHoliday=true; break;
				case 3: doRespectWeekend=true; break;
			}
			// "1" moves a date forward to a working day, "-1" moves it back; any other value only
			// checks the date and rejects it.
			if(FieldConfig3!=null) {
				if(FieldConfig3.equals("1")) {
					doRespectMove=true;
					doRespectMoveForward=true;
				}
				if(FieldConfig3.equals("-1")) {
					doRespectMove=true;
					doRespectMoveForward=false;
				}
			}
		}
		
		//get formatted default?
		if(FieldDefault!=null && FieldDefault.equals("DATE")) FieldDefault=FormatDatetime.get().split(" ")[0];
	}
	
	@Override
	public boolean updateValue(String newValue) {
		boolean result=super.updateValue(newValue);
		// We do have a date, and we are allowed to be smart, so be smart
		if(result && newValue.length()>0 && (doRespectWeekend || doRespectHoliday)) {
			Calendar newDate=ParserDate.getCalendarFromInputValue(newValue);
			if(doRespectMove) { // We need to move the date (and respect the move properties)
				newDate=WorkdayFixer.moveDate(newDate, doRespectWeekend, doRespectHoliday, doRespectMoveForward);
				// The stored value is replaced by the moved date, so the user's typed date is not
				// what gets saved.
				FieldValue=FormatDatetime.getDbFormatted(newDate); // Update because because we got messed with!!
				return true;
			}
			else { // We need only check the date
				boolean isWorkingDay=WorkdayFixer.testDate(newDate, doRespectWeekend, doRespectHoliday);
				if(isWorkingDay) return true;
				else {
					// The message shows FieldValue, which may still hold the value from before
					// this update, not the one just rejected.
					ErrorMessage=c.language.ErrorValidationWorkingDay+" ("+FieldValue+")";
					return false;
				}
			}
		}
		else return result;
	}
	
	public String translateToNumeric(String value) {
		return ""+ParserDate.getNumericFromDate(value);
	}
	@Override
	public String getSelectFormattedSQL(String tablename) {
		// Grouping and selection of this field use only its year.
		return "YEAR("+getFieldDefinitionSQL(tablename)+") AS "+FieldName;
	}
	public String renderItemShow() {
		if(useCustomFormat && FieldValue.length()>0) {
			Date temp=ParserDate.getDateFromDBFormat(FieldValue);
			return formatHandler.format(temp); 
		}
		else return translateDisplayValue(FieldValue);
	}

	public String renderItemEdit() {
		c.requireScriptTimePicker=true;
		if(Policy.doSmartDateNoSeperator) validator.appendCustomCode("fixDateDMY('DATA_"+FieldName+"');");// support auto dash
		return ElementInput.htmlInput(getFieldName(), translateDisplayValue(FieldValue), guiStandardContentWidth, false)+
		ElementContent.getFieldCalendar(getFieldName(),c.style,c.language);
	}
	public String renderItemSearchField(int i) {
		c.requireScriptTimePicker=true;
		return super.renderItemSearchField(i);
	}
	public String translateDisplayValue(String value) {
		return ParserDate.dateDatabaseToFormatted(value);
	}
	
	@Override
	public String translateInputValue(String value) {
		// Null becomes empty. Dashes, dots and spaces all become "/" so the later branches only
		// handle one separator; a doubled "//" is dropped entirely.
		if(value==null) return "";
		value=value.trim();
		if(value.indexOf("-")>-1) value=value.replace("-", "/");
		if(value.indexOf(".")>-1) value=value.replace(".", "/");
		if(value.indexOf(" ")>-1) value=value.replace(" ", "/");
		if(value.indexOf("//")>-1) value=value.replace("//", "");
		// Special: What about adding / subtracting days to now?
		// We will add days if we get a number which is not a year
		// If we have a / it should always be dates you want...
		if(value.length()<6 && ((c.itemMode && Policy.doSmartDateInput) || c.listMode)) {
			// Or how about just the word date - get now
			if(value.toUpperCase().equals("DATE")) {
				return FormatDatetime.get().split(" ")[0];
			}
			// Do we have a "/"-sign in the mix?
			if(value.indexOf("/")>-1) { // We are missing the last part - so make something allmost right...
				// A partial day/month such as "31/12" gets the current year added.
				value=value+"/"+Current.Year();
			}
			if(Parser.isInteger(value)) { // We got a number...
				int change=Parser.getInteger(value);
				// A number that is not a year means a number of days from now, so "5" is five days
				// ahead and "-3" three days back. A year such as "2005" becomes 1 January of that
				// year.
				if(!isYear(change)) { // So it is NOT a year, so assume relative to now
					long daysAdd=change*24L*60L*60L*1000L;
					String stamp=FormatDatetime.get(System.currentTimeMillis()+daysAdd);
					return stamp.split(" ")[0];
				}
				else {
					value="01/01/"+value;
				}
			}
		}
		
		if(value.contains("/")) { // It is for sure something like dd/mm/yyyy
			// Also try converting year 4 digits first...
			if(value.length()>7) {
				String[] part=value.split("/");
				if(part[0].length()==4) value=part[2]+"/"+part[1]+"/"+part[0];
			}
		}
		else {
			// Did we get 8 chars? 
			if(value.length()==8) { // Then it is ONE of the 4 digit years!
				// For eight digits without separators the year is found by testing the first four
				// and then the last four against isYear, so "20001231" and "31122000" both become
				// "31/12/2000".
				if(isYear(Parser.getInteger(value.substring(0,4)))) value=value.substring(6,8)+"/"+value.substring(4,6)+"/"+value.substring(0,4);
				else if(isYear(Parser.getInteger(value.substring(4,8)))) value=value.substring(0,2)+"/"+value.substring(2,4)+"/"+value.substring(4,8);
			}
			else if(value.length()==6) {
				// Six digits are read as ddmmyy in this century, so "311200" becomes "31/12/2000".
				value=value.substring(0,2)+"/"+value.substring(2,4)+"/" + "20"+value.substring(4,6);
			}
		}
		return ParserDate.dateFormattedToDatabase(value);
	}
	
	@Override
	protected boolean validateValue(String newValue) {
		// Do not check plain text
		if (Parser.isEmpty(newValue)) ;// just continue, validator will handle this
		else if (!ParserDateMatcher.isDateDatabase(newValue)) return false;
		return super.validateValue(newValue);
	}
	
	private boolean isYear(int value) {
		// Both ends are excluded, so only 1901 to 2099 counts as a year.
		return (value>1900 && value <2100);
	}

	@Override
	public String executeFieldDefinitionCreate() throws SQLException {
		// The column is always created or altered with an empty default, whatever default the
		// field is configured with.
		FieldDefault = "";
		return super.executeFieldDefinitionCreate();
	}

	@Override
	public String executeFieldDefinitionUpdate(String fieldDefinition)
			throws SQLException {
		FieldDefault = "";
		return super.executeFieldDefinitionUpdate(fieldDefinition);
	}

	
	public QuickSearchList getQuicksearch(Security s, Connection conn, Language l,int SagID) {
		QuickSearchList qs=new QuickSearchList(this);
		qs.addItemsDefault(l);
		// Number search
		qs.addItem(new QuickSearchItem(this,l.QuicksearchFuture,QueryPart.MORE,"0"));
		qs.addItem(new QuickSearchItem(this,l.QuicksearchPast,QueryPart.LESS,"0"));
		//Get cvurrent date
		String today= FormatDatetime.getDisplayFormatted(System.currentTimeMillis(), "dd/MM/yyyy");
		qs.addItem(new QuickSearchItem(this,l.QuicksearchInDay,QueryPart.IN_DAY,today));
		qs.addItem(new QuickSearchItem(this,l.QuicksearchInMonth,QueryPart.IN_MONTH,today));
		qs.addItem(new QuickSearchItem(this,l.QuicksearchInYear,QueryPart.IN_YEAR,today));
		qs.addItem(new QuickSearchItemLink(ElementCommand.getCalendarQuicksearchLink(l.menuCalendar,SagID,FieldName)));
		return qs;
	}
	
	public Calendar getFieldValueCalendar()
	{
		return ParserDate.getCalendarFromDBFormat(getFieldValue());
	}
	
//TEST
	public static void main(String[] args) {
		Policy.doSmartDateInput=true;
		Command c=new Command(1);
		c.itemMode=true;
		FieldTimeDate d=new FieldTimeDate();
		d.c=c;
		System.out.println(d.translateInputValue("1/1/2000"));
		System.out.println(d.translateInputValue("2000.12.31"));
		System.out.println(d.translateInputValue("31122000"));
		System.out.println(d.translateInputValue("20001231"));
		System.out.println(d.translateInputValue("31/12"));
		System.out.println(d.translateInputValue("5"));
	}
}
