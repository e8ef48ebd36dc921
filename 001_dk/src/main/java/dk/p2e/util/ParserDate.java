package dk.p2e.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ParserDate
{
	public static final int milisecondsPerDay = 24 * 60 * 60 * 1000;
	public static final double AGE_IN_YEARS = 365.25;
	public static final double AGE_IN_MONTHS = AGE_IN_YEARS / 12.0;
	public static final double AGE_IN_DAYS = 1.0;
	public static final int milisecondsPerMinute = 60 * 1000;

	/*
	 * Convert parser time stamps to formatted
	 */
	public static String timestampToFormattedShort(String timestamp)
	{
		// Expects "yyyy-mm-dd hh:mm..." with a space; a date-only value gives "". Example:
		// "yyyy-03-05 14:07:00" gives "05/03 14:07", and "/yyyy" is added only when yyyy is not
		// the current year. Day and month keep their leading zeros here.
		if (!timestamp.contains(" "))
			return "";
		String[] datetimeParts = timestamp.split(" ");
		String[] date = datetimeParts[0].split("-");
		String[] time = datetimeParts[1].split(":");
		String yearAddon = "";
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		if (thisYear != Parser.getInteger(date[0]))
		{
			yearAddon = "/" + date[0];
		}

		return date[2] + "/" + date[1] + yearAddon + " " + time[0] + ":" + time[1];
	}

	/*
	 * Removes the time part of a timestamp
	 */
	private static String stripTimePart(String value)
	{
		// Anything longer than "yyyy-mm-dd" (10 chars) is taken to carry a time after a space.
		if (value.length() > 10)
			return value.split(" ")[0];
		else
			return value;
	}

	private static String stripDatePart(String value)
	{
		// A value of 10 chars or fewer is taken to be the time alone.
		if (value.length() > 10)
			return value.split(" ")[1];
		else
			return value;
	}

	private static String dateToFormatted(String value)
	{
		// Turns "yyyy-03-05" into "5/3/yyyy": day and month lose their zero padding, and only a
		// year below 10 gains one.
		String[] dmy = value.split("-");
		int y = Integer.parseInt(dmy[0]);
		int m = Integer.parseInt(dmy[1]);
		int d = Integer.parseInt(dmy[2]);
		return d + "/" + m + "/" + prefixZero(y);
	}

	private static String timeToFormatted(String value)
	{
		String[] hms = value.split(":");
		int h = Integer.parseInt(hms[0]);
		// Hours of 24 and above wrap into 0-23, so 25 becomes 01.
		if (h > 23)
			h %= 24;
		int m = Integer.parseInt(hms[1]);
		if (hms.length == 2)
		{
			return prefixZero(h) + ":" + prefixZero(m);
		}
		String ss = hms[2];
		// Fractional seconds are dropped, so "07.500" reads as 7.
		if (ss.indexOf(".") > 0)
			ss = ss.split("\\.")[0];
		int s = Integer.parseInt(ss);
		// Zero seconds are left out, so "hh:mm:00" formats as "hh:mm".
		if (s == 0)
		{
			return prefixZero(h) + ":" + prefixZero(m);
		}
		else
			return prefixZero(h) + ":" + prefixZero(m) + ":" + prefixZero(s);
	}

	/*
	 * Convert parser formats to formatted
	 */
	public static String dateDatabaseToFormatted(String value)
	{
		// check for formatted
		if (ParserDateMatcher.isDateFormatted(value))
			return value;
		// Values already in formatted form come back unchanged. Only a number that fails to parse
		// gives ""; other exceptions reach the caller.
		try
		{
			// check for null
			if (value == null)
				return "";
			// check for timestamp
			value = stripTimePart(value);
			// return formatted value
			return dateToFormatted(value);
		}
		catch (NumberFormatException ex)
		{
			// something returned not set 00000
			return "";
		}
	}

	public static String timeDatabaseToFormatted(String value)
	{
		// Any failure here, such as missing minutes, gives "".
		try
		{
			// check for null
			if (value == null)
				return "";
			// check for timestamp
			value = stripDatePart(value);
			// return formatted value
			return timeToFormatted(value);
		}
		catch (Exception ex)
		{
			// something returned not set 00000
			return "";
		}
	}

	public static String datetimeDatabaseToFormatted(String value)
	{
		// check for formatted
		if (ParserDateMatcher.isDateFormatted(value))
			return value;
		try
		{
			// check for null
			if (value == null)
				return "";
			String[] parts = value.split(" ");
			// The time part is optional; a date-only value formats without a trailing time.
			return dateToFormatted(parts[0]) + (parts.length > 1 ? " " + timeToFormatted(parts[1]) : "");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "";
		}
	}

	/*
	 * convert formatted to db date
	 */
	public static String dateToDatabase(String value)
	{
		String[] dmy = value.split("/");
		int y = Integer.parseInt(dmy[2]);
		// Years below 1000 are read as two-digit years in the 2000s, so 07 becomes 2007.
		if (y < 1000)
			y += 2000;
		int m = Integer.parseInt(dmy[1]);
		int d = Integer.parseInt(dmy[0]);
		// Output is "yyyy-mm-dd" with month and day padded to two digits.
		return y + "-" + prefixZero(m) + "-" + prefixZero(d);
	}

	private static String timeToDatabase(String value)
	{
		String[] hms = value.split(":");
		int h = Integer.parseInt(hms[0]);
		int m = Integer.parseInt(hms[1]);
		// Missing seconds become ":00". The hour is not padded, so "9:05" becomes "9:05:00".
		if (hms.length < 3)
			return h + ":" + prefixZero(m) + ":" + "00";
		else
		{
			int s = Integer.parseInt(hms[2]);
			return h + ":" + prefixZero(m) + ":" + prefixZero(s);
		}
	}

	/*
	 * Convert formats to parser
	 */
	public static String dateFormattedToDatabase(String value)
	{
		// skip strings that do not match
		if (ParserDateMatcher.isDateDatabase(value))
			return value;

		// On null or any parse failure the input comes back unchanged, so callers may receive the
		// original text.
		try
		{
			// check for null
			if (value == null)
				return value;
			// check for timestamp
			value = stripTimePart(value);
			// return formatted value
			return dateToDatabase(value);
		}
		catch (Exception ex)
		{
			// something returned not set 00000
			return value;
		}
	}

	public static String timeFormattedToDatabase(String value)
	{
		try
		{
			// check for null
			if (value == null)
				return value;
			// check for timestamp
			value = stripDatePart(value);
			// return formatted value
			return timeToDatabase(value);
		}
		catch (Exception ex)
		{
			// something returned not set 00000
			return value;
		}
	}

	public static String datetimeFormattedToDatabase(String value)
	{
		// skip strings that do not match
		if (ParserDateMatcher.isDateDatabase(value))
			return value;

		try
		{
			// check for null
			if (value == null)
				return value;
			// split at space
			String[] parts = value.split(" ");
			// date part
			String date = dateToDatabase(parts[0]);
			// time part
			String time = "";
			// Date-only input is stored as midnight.
			if (parts.length == 1)
				time = "00:00:00";
			else
				time = timeToDatabase(parts[1]);
			return date + " " + time;
		}

		catch (Exception ex)
		{
			// something returned not set 00000
			ex.printStackTrace();
			return value;
		}
	}

	public static String prefixZero(int value)
	{
		// Values 0-9 gain a leading zero; 10 and above come back as they are.
		if (value < 10)
			return "0" + value;
		else
			return "" + value;
	}

	/*
	 * Converter to calendar
	 */
	public static Calendar getCalendar(int y, int m, int d)
	{
		// Uses GMT midnight with milliseconds cleared, so the same day always gives the same
		// millis and divides evenly by milisecondsPerDay. m is 1-based; Calendar months are
		// 0-based.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(y, m - 1, d, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/*
	 * Converters from dd/mm/yyyy to various objects
	 */
	public static Date getDateFromInputValue(String value)
	{
		return getCalendarFromInputValue(value).getTime();
	}

	/**
	 * Parses "d/m/y". A year below 1000 gets 2000 added. Any failure returns the current GMT time
	 * instead of throwing.
	 */
	public static Calendar getCalendarFromInputValue(String value)
	{
		try
		{
			String[] dmy = value.split("/");
			int d = Integer.parseInt(dmy[0]);
			int m = Integer.parseInt(dmy[1]);
			int y = Integer.parseInt(dmy[2]);

			// optional fix of ddmmyyyy to yyyymmdd
			if (d > 31 && d > y)
			{
				int temp = d;
				d = y;
				y = temp;
			}

			// check for correct century
			if (y < 1000)
				y += 2000;

			return getCalendar(y, m, d);
		}
		// default here is the current system date and time when the date is
		// lacking
		catch (Exception e)
		{
			return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		}
	}

	/*
	 * Converters from yyyy-mm-dd to java timestamps
	 */
	public static long getTimestampFromDBFormat(String dbdate)
	{
		return getCalendarTimestampFromDBFormat(dbdate).getTimeInMillis();
	}

	public static Calendar getCalendarTimestampFromDBFormat(String dbdate)
	{
		// Needs at least 19 chars in the fixed "yyyy-mm-dd hh:mm:ss" layout. Separators are not
		// checked; shorter input throws StringIndexOutOfBoundsException.
		int y = Integer.parseInt(dbdate.substring(0, 4));
		int m = Integer.parseInt(dbdate.substring(5, 7));
		int d = Integer.parseInt(dbdate.substring(8, 10));
		int h = Integer.parseInt(dbdate.substring(11, 13));
		int M = Integer.parseInt(dbdate.substring(14, 16));
		int s = Integer.parseInt(dbdate.substring(17, 19));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(y, m - 1, d, h, M, s);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/*
	 * Converters from yyyy-mm-dd to various objects
	 */
	public static Date getDateFromDBFormat(String dbdate)
	{
		return getCalendarFromDBFormat(dbdate).getTime();
	}

	public static Calendar getCalendarFromDBFormat(String dbdate)
	{
		// Only the first 10 chars are read; any time part is ignored and the result is midnight
		// GMT.
		int d = Integer.parseInt(dbdate.substring(8, 10));
		int m = Integer.parseInt(dbdate.substring(5, 7));
		int y = Integer.parseInt(dbdate.substring(0, 4));
		return getCalendar(y, m, d);
	}

	/*
	 * Converters from CPR number to various objects
	 */
	public static Date getDateFromCPR(String cpr)
	{
		return getCalendarFromCPR(cpr).getTime();
	}

	public static Calendar getCalendarFromCPR(String cpr)
	{
		// The first six chars are ddmmyy. The seventh digit is taken after removing "-", so
		// "ddmmyy-nnnn" and "ddmmyynnnn" both work.
		int d = Integer.parseInt(cpr.substring(0, 2));
		int m = Integer.parseInt(cpr.substring(2, 4));
		int y = Integer.parseInt(cpr.substring(4, 6));
		int yc = Parser.getInteger(cpr.replace("-", "").substring(6, 7));
		// century from the seventh digit:
		// 0 - 3 = 19xx
		// 4 = 19xx (1937..99)
		//     20xx (2000..36)
		// 5 - 8 = 18xx (1858..99)
		//         20xx (2000..57)
		// 9 = 19xx (1937..99)
		//     20xx (2000..36)
		if (yc < 4)
			y += 1900;
		if (yc == 4)
			y += y < 37 ? 2000 : 1900;
		// Example: digit 5 with yy 60 gives 1860; with yy 12 it gives 2012.
		if ((yc > 4) && (yc < 9))
			y += y < 58 ? 2000 : 1800;
		if (yc == 9)
			y += y < 37 ? 2000 : 1900;
		return getCalendar(y, m, d);
	}

	/**
	 * Age is whole days from the CPR birth date, divided by ageType (AGE_IN_YEARS, AGE_IN_MONTHS
	 * or AGE_IN_DAYS); the result is fractional, not floored.
	 */
	public static double getAgeOnDateFromUserDateAndCPR(String userdate, String cpr, double ageType)
	{
		Date from = getDateFromCPR(cpr);
		Date to = getDateFromInputValue(userdate);
		return daysBetweenDates(from, to) / ageType;
	}

	public static double getAgeOnDateFromDbAndCPR(String dbdate, String cpr, double ageType)
	{
		Date from = getDateFromCPR(cpr);
		Date to = getDateFromDBFormat(dbdate);
		return daysBetweenDates(from, to) / ageType;
	}

	public static double daysBetweenDates(Date from, Date to)
	{
		// Both instants are cut to day numbers since the epoch before subtracting. For GMT
		// midnights this is an exact day count.
		long timefrom = from.getTime() / milisecondsPerDay;
		long timeto = to.getTime() / milisecondsPerDay;
		return timeto - timefrom;
	}

	public static double dayValueFromCPR(String cpr)
	{
		// Days since the epoch as a double; a whole number for the GMT midnight getCalendar
		// returns.
		return 1.0 * (getDateFromCPR(cpr).getTime()) / (milisecondsPerDay + 0.0);

	}

	/*
	 * Parse date to integer
	 */
	public static int getNumericFromDate(String value)
	{
		// Value is db or formatted
		Calendar val;
		// Any "-" means "yyyy-mm-dd"; otherwise the value is read as "d/m/y".
		if (value.contains("-"))
			val = getCalendarFromDBFormat(value);
		else
			val = getCalendarFromInputValue(value);

		return Math.round((val.getTimeInMillis() / milisecondsPerDay));
	}

	/*
	 * Parse simple time to integer
	 */
	public static int getNumericFromTime(String value)
	{
		int minutes = 0;
		// Value is db or formatted
		if (value.contains(":"))
		{
			String[] parts = value.split(":");
			// "hh:mm" gives minutes since midnight, and a bare number counts as hours, so "2"
			// gives 120. Seconds are ignored.
			minutes = 60 * Parser.getInteger(parts[0]) + Parser.getInteger(parts[1]);
		}
		else
			minutes = 60 * Parser.getInteger(value);
		return minutes;
	}

	/*
	 * Parse datetime to integer
	 */
	public static int getNumericFromDatetime(String value)
	{
		// Value is db or formatted
		Calendar val;
		// Values of 19+ chars keep their time; shorter ones count from midnight. The result is
		// minutes since the epoch.
		if (value.contains("-"))
			val = value.length() >= 19 ? getCalendarTimestampFromDBFormat(value) : getCalendarFromDBFormat(value);
		else
			val = getCalendarFromInputValue(value);

		return Math.round((val.getTimeInMillis() / milisecondsPerMinute));
	}

	/*
	 * Parse datetime to milis
	 */
	public static long getMilisFromDatetime(String value)
	{
		// Value is db or formatted
		Calendar val;
		if (value.contains("-"))
			val = value.length() >= 19 ? getCalendarTimestampFromDBFormat(value) : getCalendarFromDBFormat(value);
		else
			val = getCalendarFromInputValue(value);

		return val.getTimeInMillis();
	}
}
