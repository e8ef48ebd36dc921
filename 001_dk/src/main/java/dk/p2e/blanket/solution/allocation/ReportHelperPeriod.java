/*
 * Scales yearly amounts to a date range inside one year. The constructor fills blank ends with 1/1
 * and 31/12. If both ends then match those defaults exactly, the period is the full year with
 * multiplier 1. Otherwise it appends the year to each end, counts the days between them and
 * divides by 365. periodize, getPercentage and getPeriodDescription all read the state the
 * constructor set.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;

import java.util.Date;

public class ReportHelperPeriod
{
	public static String YEAR_DATE_FROM = "1/1"; // 1st of January
	public static String YEAR_DATE_ENDS = "31/12"; // 31st of December
	
	boolean isPartialPeriod = false;
	
	String periodName = "";
	double multiplier = 1.0;
	double daysInRange  = 365.0;
	
	public ReportHelperPeriod(String from, String ends, int year)
	{
		if(Parser.isEmpty(from)) from = YEAR_DATE_FROM;
		if(Parser.isEmpty(ends)) ends = YEAR_DATE_ENDS;
		// The check compares text, so an equivalent form such as "01/01" counts as a partial
		// period.
		if(from.equals(YEAR_DATE_FROM) && ends.equals(YEAR_DATE_ENDS))
		{
			isPartialPeriod = false;
			
			periodName = "";
			multiplier = 1.0;
			daysInRange = 365.0;
		}
		else
		{
			isPartialPeriod = true;
			
			// For example, "22/3" with 2015 becomes "22/3/2015", which is parsed together with
			// "31/12/2015".
			from = from + "/" + year;
			ends = ends + "/" + year;

			periodName = from + " - " + ends;
			
			Date dA = ParserDate.getDateFromInputValue(from);
			Date dZ = ParserDate.getDateFromInputValue(ends);
			daysInRange = ParserDate.daysBetweenDates(dA, dZ);
			
			multiplier = daysInRange / 365.0;
		}
	}
	
	public boolean isPartialPeriod()
	{
		return isPartialPeriod;
	}
	
	public double periodize(double value)
	{
		if(isPartialPeriod) return value * multiplier;
		else return value;
	}
	
	public double getMultiplier()
	{
		return multiplier;
	}
	
	public String getPercentage()
	{
		// Rounds to one decimal, so a multiplier of 0.7753 gives 775 / 10.0 = "77.5%".
		return (Math.round(multiplier * 1000)/10.0) + "%";
	}
	
	public String getPeriodDescription()
	{
		return periodName;
	}
	
	public static void main(String[] args)
	{
		ReportHelperPeriod rhp = new ReportHelperPeriod("22/3", "31/12", 2015);
		System.out.println("100 => " + rhp.periodize(100));
		System.out.println("Factor is " + rhp.getPercentage());
	}
}
