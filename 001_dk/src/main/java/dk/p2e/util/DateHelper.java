/*
 * Reads the current year, month and day from a new default Calendar, and builds the first and last
 * day of a given year as Date values.
 */
package dk.p2e.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateHelper
{

	public static int getYear()
	{
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR);
	}

	/**
	 * Calendar months start at 0, so 1 is added: January gives 1.
	 */
	public static int getMonthNumber()
	{
		Calendar cal = Calendar.getInstance();
		return 1 + cal.get(Calendar.MONTH);
	}

	public static int getMonthDayNumber()
	{
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public static Date getYearStart(int y)
	{
		Calendar d = new GregorianCalendar(y, java.util.Calendar.JANUARY, 1);
		return d.getTime();
	}

	/**
	 * The Date is midnight at the start of 31 December in the default time zone, not the end of
	 * that day.
	 */
	public static Date getYearEnd(int y)
	{
		Calendar d = new GregorianCalendar(y, java.util.Calendar.DECEMBER, 31);
		return d.getTime();
	}

}
