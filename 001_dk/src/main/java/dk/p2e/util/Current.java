/*
 * Returns today's year, 1-based month and day of month from a new Calendar in the default time
 * zone on each call.
 */
package dk.p2e.util;

import java.util.Calendar;

public class Current
{
	
	public static int Year()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static int Month()
	{
		return 1+Calendar.getInstance().get(Calendar.MONTH);
	}

	public static int Day()
	{
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	
}
