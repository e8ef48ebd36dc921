/*
 * Moves a calendar to the bounds of its Monday-to-Sunday week, or to the full weeks covering its
 * month, as a month grid would show. Each method changes and returns the very calendar it is
 * given, not a copy, so callers that need the original date must pass a clone. The display-month
 * methods first set the day of the month, then call the week methods on the same object.
 */
package dk.p2e.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarHelper
{

	
	/**
	 * Steps back to Monday: Wednesday moves back 2 days and Sunday back 6, because the week is
	 * taken to start on Monday.
	 */
	public static GregorianCalendar getFirstDateOfWeek(GregorianCalendar target)
	{
		GregorianCalendar result = target;
		switch	(target.get(Calendar.DAY_OF_WEEK))
				{
					case Calendar.SUNDAY : result.add(Calendar.DATE, -6); break;
					case Calendar.MONDAY : result.add(Calendar.DATE, 0); break;
					case Calendar.TUESDAY : result.add(Calendar.DATE, -1); break;
					case Calendar.WEDNESDAY : result.add(Calendar.DATE, -2); break;
					case Calendar.THURSDAY : result.add(Calendar.DATE, -3); break;
					case Calendar.FRIDAY : result.add(Calendar.DATE, -4); break;
					case Calendar.SATURDAY : result.add(Calendar.DATE, -5); break;
					
				}

		return result;
		
	}
	
	/**
	 * Steps forward to Sunday: Monday moves ahead 6 days and Sunday stays put.
	 */
	public static GregorianCalendar getLastDateOfWeek(GregorianCalendar target)
	{
		GregorianCalendar result = target;
		switch	(target.get(Calendar.DAY_OF_WEEK))
				{
				case Calendar.SUNDAY : result.add(Calendar.DATE, 0); break;
				case Calendar.MONDAY : result.add(Calendar.DATE, 6); break;
				case Calendar.TUESDAY : result.add(Calendar.DATE, 5); break;
				case Calendar.WEDNESDAY : result.add(Calendar.DATE, 4); break;
				case Calendar.THURSDAY : result.add(Calendar.DATE, 3); break;
				case Calendar.FRIDAY : result.add(Calendar.DATE, 2); break;
				case Calendar.SATURDAY : result.add(Calendar.DATE, 1); break;
				}

		return result;
		
	}

	/**
	 * Example: if the 1st falls on a Thursday, the result is the Monday three days before it, in
	 * the previous month.
	 */
	public static GregorianCalendar getFirstDateOfDisplayMonth(GregorianCalendar target)
	{
		GregorianCalendar result = target;
		result.set(Calendar.DATE, 1);
		
		return getFirstDateOfWeek(result);
	}

	public static GregorianCalendar getLastDateOfDisplayMonth(GregorianCalendar target)
	{
		GregorianCalendar result = target;
		// Going to day 1 before adding a month keeps shorter months from clamping the date;
		// stepping back one day then lands on the last day of the original month.
		result.set(Calendar.DATE, 1);
		result.add(Calendar.MONTH, 1);
		result.add(Calendar.DATE, -1);
		
		return getLastDateOfWeek(result);
	}

	/**
	 * Formats as year, abbreviated month name and day, for main's output.
	 */
	static DateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd");
	public static void main(String[] args)
	{
		System.out.println(formatter.format(getFirstDateOfWeek(new GregorianCalendar()).getTime()));
		System.out.println(formatter.format(getLastDateOfWeek(new GregorianCalendar()).getTime()));
		
		GregorianCalendar ex = new GregorianCalendar();
		int m = 1;
		// Month 1 is February because Calendar months start at 0; the month is set again before
		// the second call because the first call moved ex.
		ex.set(Calendar.MONTH, m);
		System.out.println(formatter.format(getFirstDateOfDisplayMonth(ex).getTime()));
		
		ex.set(Calendar.MONTH, m);
		System.out.println(formatter.format(getLastDateOfDisplayMonth(ex).getTime()));
		
	}
	
}
