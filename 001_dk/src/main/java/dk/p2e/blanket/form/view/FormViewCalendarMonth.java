/*
 * Renders one month as an HTML calendar grid of records, each placed on the day of a chosen date
 * column. showList reads the requested period and date column from the parameters, loads field
 * definitions, gets the displayed range from CalendarHelper, queries matching rows into a map
 * keyed by day, and renders the grid, pager and field selector. The shared fields dateField and
 * request are set in showList and read by the render and query methods, so those must run after
 * it. The database connection is closed once the data query finishes.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.CalendarHelper;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.ParserDate;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/*
 * Requirements for rendering a Month in a calendar displaying all dates from last week in previous Month til the first day of next Month
 * 
 *TODO: enable multiple calendars for diff dateFiels/ca/cus1/cus2 from definition.CALENDARS
 *TODO: enable multiple calendars for diff filters from definition.CALENDARS
 *TODO: configurable field to hold date Value + javascript to copy createdAt value to that field per default
 *TODO: i18N vars for ca/cu
 *IDEAS
 *TODO: allow flag CALENDAR to enable calenders on shift date information ?
 *TODO: use jQuery datatable ? 
 */
public class FormViewCalendarMonth extends FormViewList {
	
	/**
	 * Shared across instances and threads, so every use goes through formatSafely.
	 */
	static DateFormat formatDisplay = new SimpleDateFormat("d MMM");
	/**
	 * Gives the year-month-day form that links carry and that showList parses back from
	 * CALENDAR_PERIOD.
	 */
	static DateFormat formatSystem = new SimpleDateFormat("yyyy-MM-dd");
	String dateField;
	/**
	 * Calendar for the requested month. renderNavigator shifts it and then moves it back.
	 */
	GregorianCalendar request;
	public FormViewCalendarMonth(Command _command, Security _security)
	{
		super(_command,_security);
	}
	
	/**
	 * Set once a date column other than CreatedAt or ModifiedAt is requested. The create links
	 * then pre-fill that column.
	 */
	boolean isCustomDateField = false;
	String[] monthNames;
	
	final static String fieldModifiedDatetime = "ModifiedAt"; 
	final static String fieldCreatedDatetime = "CreatedAt";
	
	public StringBuilder showList(Hashtable parameters)
	{		
		// Without a CALENDAR_PERIOD parameter, the month of the current date is shown.
		request = new GregorianCalendar();
		if (parameters.containsKey(HttpNames.CALENDAR_PERIOD))
		{
			String d = (String) parameters.get(HttpNames.CALENDAR_PERIOD);
			request = (GregorianCalendar) ParserDate.getCalendarFromDBFormat(d);
		}
		dateField = (parameters.containsKey(HttpNames.CALENDAR_FIELD)) ? (String) parameters.get(HttpNames.CALENDAR_FIELD ) : fieldModifiedDatetime;
		
		
		// load fields to obtain access to labels
		fields.parseFeltDefinition(security, command, 0);
		// A requested custom column that is unknown or hidden falls back to ModifiedAt.
		if (dateField.equals(fieldCreatedDatetime) == false && dateField.equals(fieldModifiedDatetime) == false) 
		{
			isCustomDateField = true;
			Field dField = fields.getElementByFieldName(dateField);
			if (dField != null) 
			{
				if (dField.showField == false) dateField = fieldModifiedDatetime; 
			}
			else dateField = fieldModifiedDatetime;
		}
		// Get first and last day of the displayed month
		GregorianCalendar firstDay = CalendarHelper.getFirstDateOfDisplayMonth((GregorianCalendar) request.clone()); 
		// Clones are passed so the helpers cannot change request.
		GregorianCalendar lastDay = CalendarHelper.getLastDateOfDisplayMonth((GregorianCalendar) request.clone());
		
		monthNames = command.language.getMonthNamesLong();
		// Rows come back grouped under getDateKey strings, with one list per day.
		Hashtable<String,CalendarListItem> structeredDateEntries = collectData(firstDay.getTime(),lastDay.getTime());
		
		StringBuilder page = new StringBuilder(20000);
		page.append(buildMenu());
		page.append(ElementContent.getContentStart());
		page.append("<h3>").append( command.getDefinition().getDisplayName(command.getLanguageID()) ).append(": ").append(getMonthName(request)).append("</h3>");
		page.append(renderCalendar(dateField, firstDay,lastDay,structeredDateEntries));
		page.append(renderNavigator(request));
		page.append(buildQueryItems());
		// The script imports go before the menu, at the very start of the page.
		page.insert(0, ScriptElements.jsImports(command));
		page.append(ElementContent.getContentEnd());
		
		return page;
	}
	
	private String getMonthName(GregorianCalendar date)
	{
		// monthNames is indexed by Calendar.MONTH, which counts from zero.
		return monthNames[date.get(Calendar.MONTH)] + " " + date.get(Calendar.YEAR);
	}

	private StringBuilder renderCalendar(String dateField, GregorianCalendar fromDay, GregorianCalendar toDay, Hashtable<String,CalendarListItem> calendarListContainer)
	{
		// num Days in display where first day of requested month within requested year
		int month = request.get(Calendar.MONTH);
		// Counts whole days between the first and last displayed dates. A 35-day display gives 34.
		int diff = (int) ((toDay.getTime().getTime() - fromDay.getTime().getTime()) / (1000 * 60 * 60 * 24));
		StringBuilder s = new StringBuilder();
		// Starts one day early because the loop advances the date before drawing each cell.
		GregorianCalendar counter = (GregorianCalendar) fromDay.clone();
		counter.add(Calendar.DATE,-1);
		s.append( "<table class='tsCalendar tableList'>");
		s.append("<tr>");
		String[] weekdayNames = command.language.getWeekdayNamesLong();
		int dayCount = weekdayNames.length;
		// At most seven header cells are drawn, even if the language lists more names.
		if (dayCount > 7 ) dayCount = 7;
		for (int i=0;i < dayCount; i++)
		{
			s.append("<th>").append(weekdayNames[i]).append("</th>");
		}
		s.append("</tr>");
		s.append("<tr>"); 
		// Draws diff+1 cells, one per displayed day. With diff 34 that is 35 cells, and a row
		// break after every seventh cell gives five rows.
		for (int i=1; i < diff+2; i++)
		{
			counter.add(Calendar.DATE,1);
			CalendarListItem dayItems = calendarListContainer.get( getDateKey(counter) );
			
			// Days outside the requested month get the outer style.
			boolean inRequestMonth = (month == counter.get(Calendar.MONTH) );
			s.append( renderCalendarCell(counter, inRequestMonth, dayItems) );
			if ( (i % 7) == 0 ) s.append("</tr><tr>");
		}
		s.append("</tr>");
		s.append("</table>");
		
		return s;
	}
	
	// **** NAVIGATOR
	
	protected StringBuilder renderFieldSelector(GregorianCalendar request)
	{
	 	StringBuilder s = new StringBuilder();
	 	
		//TODO: add flag ALLOWDATEBEFORECURRENTDATE + flag means this field should be used to anchor calendar
		for (int i=0; i<command.fields.size(); i++)
		{	
			Field f = (Field) command.fields.elementAt(i);
			// Only visible period-type fields get a link, and the current dateField is shown in
			// bold.
			if (f.isTypePeriod && f.showField)
			{
				String fieldDisplayName = f.FieldName.equals(dateField) ? "<strong>" + f.getFieldNameDisplay() + "</strong>" : f.getFieldNameDisplay();
				s.append(getNavigator(f.FieldName, fieldDisplayName, request) );
				s.append(" ");
			}
		}
		
		// CreatedAt and ModifiedAt get links only when they are not already defined as fields.
		if ( command.fields.getElementByFieldName(fieldCreatedDatetime) == null ) 
		{
			String fieldDisplayName = dateField.equals(fieldCreatedDatetime) ? "<strong>" + command.language.InfoCreated + "</strong>" : command.language.InfoCreated;
			s.append(getNavigator(fieldCreatedDatetime, fieldDisplayName, request) );
		}
		if ( command.fields.getElementByFieldName(fieldModifiedDatetime) == null )  
		{	
			String fieldDisplayName = dateField.equals(fieldModifiedDatetime) ? "<strong>" + command.language.InfoModified + "</strong>" : command.language.InfoModified;
			s.append(getNavigator(fieldModifiedDatetime, fieldDisplayName, request) );	
		}
	 	return s;
	}

	
	protected StringBuilder renderNavigator(GregorianCalendar request)
	{
		StringBuilder s = new StringBuilder();
		//TODO: build for dividing between entries created/modified/entries for each period field
		//      One calendar for each, one Navigator/Icon/Menu for switching
		s.append("<div class='pager'>");
		
		// Steps back one month for the previous link, forward two for the next link, then back
		// one. This leaves request in its starting month before renderFieldSelector uses it.
		request.add(Calendar.MONTH, -1 );
		//PagerPrevious
		s.append( getNavigator(dateField,command.style.PagerPrevious + " "+ getMonthName(request),request) ).append(" ");

		
		request.add(Calendar.MONTH, 2);
		s.append( getNavigator(dateField,command.style.PagerNext+" "+getMonthName(request),request) ).append(" ");
		
		request.add(Calendar.MONTH, -1);
		// The current-month link always uses today's date, not request.
		s.append( getNavigator(dateField,command.style.FieldCalendar + " "+command.language.QuicksearchInMonth,new GregorianCalendar() ) ).append(" ");

		s.append( command.style.MenuSeperator ).append(" ");
		s.append( renderFieldSelector(request) );
		s.append("</div>");
		return s;
	
	}
	
	

	
	protected String getNavigator(String dateField, String icon, GregorianCalendar date)
	{	
		String sysTime = formatSafely(formatSystem, date.getTime() );
		// The link reopens this calendar with the period and date column as parameters, which
		// showList then reads back.
		String link = "main?command=calm&SagID="+this.command.SagID+"&"+HttpNames.CALENDAR_PERIOD+"="+sysTime+"&"+HttpNames.CALENDAR_FIELD+"="+dateField;
		return "<a class='tsCalendarNavigation' href='"+link+"'>"+icon+"</a>";
	}

	private String getDateKey(Date d)
	{
		if (d == null) return "0000.00.00";
		// Date.getYear counts from 1900 and getMonth from zero. The key only has to match between
		// rows and cells, and both sides go through this method. A null date maps to one fixed
		// key.
		return d.getYear() + "." +d.getMonth() + "." +d.getDate();
	}
	private String getDateKey(GregorianCalendar d)
	{
		return getDateKey(d.getTime());
	}
	
	private static String formatSafely(DateFormat format, Date d)
	{
		// SimpleDateFormat is not thread-safe, so the shared instance is locked while it formats.
		synchronized (format)
		{
			return format.format(d);
		}
	}
	
	private static String escapeHtml(String text)
	{
		if (text == null) return null;
		// The ampersand is replaced first, so the entities added afterwards are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	
	private StringBuilder renderCalendarCell(GregorianCalendar counter, boolean rightMonth, CalendarListItem dayItems)
	{
		StringBuilder s = new StringBuilder();
		String calClass = rightMonth ? "tsCalendarActive" : "tsCalendarOuter";
		s.append("<td class='"+calClass+"'>");
		// The day label links to the form for a new record.
		s.append("<a class='tsCalendarDate' href='").append( getCreateNewLink(counter)  ).append("'>").append(formatSafely(formatDisplay, counter.getTime()) ).append("</a><br>");
		if (dayItems != null) 
		{	
			ArrayList<CalendarItem> entries = dayItems.list;
			for (int i=0; i<entries.size() ; i++)
			{
				CalendarItem c = entries.get(i);
				s.append( "<p>"+c.getCellLink(command.SagID)+"</p>");
			}
		}
		s.append("</td>");
		return s;
	}
	
	private String getCreateNewLink(GregorianCalendar counter)
	{
		// For a custom column, the new-record link carries a DATA_<field>_NEW parameter set to the
		// clicked day.
		String newDate = isCustomDateField ? "&DATA_" + dateField + "_NEW="+ formatSafely(formatSystem, counter.getTime()) : "";
		return "main?SagID="+command.SagID+"&command=new" + newDate;
	}
	
	private Hashtable<String,CalendarListItem> collectData(Date from, Date to)
	{
		String sql = getQuery(from,to);
		Systemout.printsql(sql);
		Hashtable<String,CalendarListItem> calendarListContainer = new Hashtable<String,CalendarListItem>();
		try
		{
		
			ResultSet rs = conn.createStatement().executeQuery(sql);
			while (rs.next())
			{
				// The query's DATE() result carries no time, so each row is keyed by day exactly
				// as the grid cells are.
				String date =  getDateKey( rs.getDate(dateField) );
				if ( !calendarListContainer.containsKey(date)) 
				{
					CalendarListItem n = new CalendarListItem();
					calendarListContainer.put(date,n);
				}
				CalendarListItem listItem = calendarListContainer.get(date);
				listItem.addItem(rs.getInt("DataID"),rs.getString("Resume"));
			}
		}
		catch (Exception e)
		{	e.printStackTrace();
			// On a query error, the map gathered so far is returned and the calendar still
			// renders.
			return calendarListContainer;
		}
		finally
		{
			// The connection is closed here, so conn cannot be used again after collectData.
			DbClose.close(conn);
		}
		return calendarListContainer;
	}
	
	private String getQuery(Date from, Date to)
	{
		String dateFieldName = DbConnection.escapeSQL(this.dateField);
		// Both bounds are inclusive, covering the whole displayed range.
		String dateWhere = " AND ("+dateFieldName + " >= '"+FormatDatetime.getDbFormatted(from)+"' AND "+ dateFieldName + " <= '"+FormatDatetime.getDbFormatted(to)+"')";

		StringBuilder sqlWhere = new StringBuilder("");
		// Limits output according to the criterias specified by the user
		sqlWhere.append( command.getWhereList() );
		
		sqlWhere.append(security.getAllowedRecordsSQL( command.getDefinition(this.SagID) ,conn));
		sqlWhere.append(dateWhere);
	
		sqlWhere.append(" ORDER BY " + dateField);
		// LIMIT can be used on MySQL & Postgre databases for efficient filters
		sqlWhere.append(" LIMIT 1000");
		// DATE() strips the time, and the alias keeps the column name that collectData reads.
		return 	"SELECT DATE("+dateFieldName+") as " +dateFieldName +", DataID, Resume "+
				" FROM "+ command.tablename + 
				" WHERE " + sqlWhere.toString(); 
	}
	
	/**
	 * Holds the records that fall on one day, in query order.
	 */
	class CalendarListItem
	{
		public ArrayList<CalendarItem> list;
		public CalendarListItem()
		{
			list = new ArrayList<CalendarItem>();
		}
		public void addItem(int DataID, String resume)
		{
			CalendarItem n = new CalendarItem(DataID,resume);
			list.add(n);
		}
	}
	
	
	
	class CalendarItem
	{
		public int DataID;
		public String resume;
		public CalendarItem(int DataID, String resume)
		{
			this.DataID = DataID;
			this.resume = resume;
		}
		/**
		 * Links to the record's edit view, with the resume escaped for HTML.
		 */
		public String getCellLink(int SagID)
		{
			return "<a href='main?command=edit&SagID="+SagID+"&DataID="+DataID+"'>"+escapeHtml(resume)+"</a>";
		}
	}
	
}
