/*
 * Renders a date as its signed whole-day distance from now, followed by a caller-given label,
 * wrapped in an HTML color span when a color is set for that direction.
 */
package dk.p2e.util;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RelativeDateFormat extends SimpleDateFormat
{
	String dayName = "";
	String colorBefore = "";
	String colorAfter = "";

	public RelativeDateFormat(String dayName, String colorBefore, String colorAfter)
	{
		this.dayName = dayName;
		this.colorBefore = colorBefore;
		this.colorAfter = colorAfter;
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
	{
		String diff = "";
		// date
		long value = date.getTime();
		if (value > 0)
		{
			// Kept in tenths of a day: 36 hours ahead gives 15, printed as 1 in colorAfter;
			// anything within 2.4 hours gives 0, printed without a span.
			long tsDiff = (10 * (value - System.currentTimeMillis())) / ParserDate.milisecondsPerDay;
			diff = "" + (tsDiff / 10) + " " + dayName;
			if ((tsDiff > 0) && (colorAfter.length() > 0))
				diff = "<span style='color:" + colorAfter + "'>" + diff + "</span>";
			if ((tsDiff < 0) && (colorBefore.length() > 0))
				diff = "<span style='color:" + colorBefore + "'>" + diff + "</span>";
		}
		return toAppendTo.append(diff);
	}
}
