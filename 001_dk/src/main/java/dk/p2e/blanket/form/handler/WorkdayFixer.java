/*
 * Computes dates that skip weekends and registered holidays. Holidays are read from the
 * shareholiday table on first need into a static set of date strings, which is kept afterwards.
 * testDate decides whether one day is allowed. The other methods step one day at a time and call
 * it until enough allowed days have passed or an allowed day is reached.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Util library for returning working-days, taking weekend and specific holidays into consideration.
 *
 */
public class WorkdayFixer
{
	/**
	 * Holds date strings in the database's date format. It stays null until a load succeeds, so a
	 * failed load is retried on the next call.
	 */
	private static HashSet forbiddenDates;
	
	/**
	 * Return a working day the given number of working days after the supplied date,
	 * taking weekend and registered holidays into consideration.
	 */
	public static Calendar getFutureWorkDayDateAdd(Calendar d, int numberOfDays)
	{
		return getFutureWorkDayDateAdd(d, numberOfDays, true, true);
	}
	public static Calendar getFutureWorkDayDateAdd(Calendar dd, int numberOfDays, boolean denyWeekend, boolean denyHoliday)
	{
		// Works on a clone so the caller's Calendar is not changed.
		Calendar d = (Calendar)dd.clone();
		for (int i=0;i<numberOfDays;i++)
		{
			d.add(Calendar.DAY_OF_MONTH, 1);
			if (! testDate(d, denyWeekend, denyHoliday))
			{
				// Raising the limit on each rejected day makes only allowed days count. For a
				// Friday plus 1, Saturday and Sunday raise the limit to 3, and the loop stops on
				// Monday. A count of 0 or less returns the unchanged clone.
				numberOfDays++;
			}
		}
		return d;
	}	
	
	
	
	/**
	 * Return a future working day, taking weekend and registered holidays into consideration.
	 * @return calendar in the GMT time zone
	 */
	public static Calendar getFutureWorkDay(int numberOfDays)
	{
		return getFutureWorkDay(numberOfDays, true, true);
	}
	public static Calendar getFutureWorkDay(int numberOfDays, boolean denyWeekend, boolean denyHoliday)
	{
		// Starts from the current instant in GMT, so the result keeps the current time of day.
		Calendar d = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		for (int i=0;i<numberOfDays;i++)
		{
			d.add(Calendar.DAY_OF_MONTH, 1);
			if (! testDate(d, denyWeekend, denyHoliday))
			{
				numberOfDays++;
			}
		}
		return d;
	}

	public static Calendar getNextWorkday( Calendar dTest)
	{
		return moveDate(dTest, true, true, true);
	}
	
	public static Calendar moveDate( Calendar dTest, boolean denyWeekend, boolean denyHoliday, boolean pushForward)
	{
		Calendar d = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Copies only the date fields, at midnight GMT, so the caller's time zone and time of day
		// are ignored.
		d.set( dTest.get(Calendar.YEAR), dTest.get(Calendar.MONTH), dTest.get(Calendar.DAY_OF_MONTH), 0, 0, 0 );
		
		int addDays = pushForward ? 1 : -1;
		
		// Returns the day itself when it is allowed; otherwise steps forward or backward until
		// testDate accepts a day. With both flags false it returns immediately.
		while (! testDate(d, denyWeekend, denyHoliday))
		{
			d.add(Calendar.DAY_OF_MONTH, addDays);
		}
		
		return d;
	}
	
	
	public static boolean testDate( Calendar dTest, boolean denyWeekend, boolean denyHoliday)
	{
		Calendar d = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Normalising to GMT midnight makes the formatted date match how holidays are stored.
		d.set( dTest.get(Calendar.YEAR), dTest.get(Calendar.MONTH), dTest.get(Calendar.DAY_OF_MONTH), 0, 0, 0 );
		
		if (denyWeekend)
		{
			int day = d.get(Calendar.DAY_OF_WEEK);
			switch (day)
			{
				case Calendar.SUNDAY:
				case Calendar.SATURDAY:
					return false;
			}
		}
		
		if (denyHoliday)
		{
			// Keeps the part of the formatted timestamp before the first space, which must equal
			// the HolidayDate strings exactly.
			String lookFor = FormatDatetime.getDbFormatted( d.getTimeInMillis() ).split(" ")[0];
			
			if (getForbidden().contains( lookFor ))
			{
				return false;
			}
		}
		
		return true;
	}
	
	private static HashSet getForbidden()
	{
		if (forbiddenDates == null)
		{
			loadValues();
		}
		// If loading failed, an empty set is returned, so holidays are ignored for that call.
		return forbiddenDates != null ? forbiddenDates : new HashSet();
	}
	
	private static void loadValues()
	{
		HashSet dates = new HashSet();
		Connection conn = DbConnection.getConnectionLive();		
		
		java.sql.ResultSet rs = null;
		try
		{
			String sql = "SELECT * FROM shareholiday";
			rs = conn.createStatement().executeQuery( sql );
			while (rs.next())
			{
				String holiday = rs.getString("HolidayDate");
				dates.add(holiday);
			}
			// The set is built locally and published only after all rows are read, so partial
			// results are never used.
			forbiddenDates = dates;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DbClose.close( conn, rs );
		}
	}
	
	
	public static void main(String args[])
	{
		// Manual run without the connection pool, printing the date four working days from now.
		Policy.connectionPoolActive = false;
		DbConnection.setConnectionInformation(1, "localhost", "tslive", "tstest", "root", "<password>");
		
		System.out.println( getFutureWorkDay(4).getTime().toGMTString() );
	}
}
