/*
 * Turns minute values into a display scale for the gauge. The scale is chosen from the measured
 * value alone. That value and both targets are then divided by the same factor, so the scale name
 * and the three numbers always agree.
 */
package dk.p2e.blanket.form.fields.visual;

import dk.p2e.blanket.form.objects.Language;

/**
 * converts absolute time to readable figures
 * 
 * Source data is measured in minutes, and various calculations of scale are made on the fly 
 * 
 * 
 */
public class GaugeView {

	double _value;
	double _lower;
	double _upper;

	// one of the SCALE_ constants
	int scale;
	// values converted to the chosen scale
	int value;
	int lower;
	int upper;

	final static int minsPerHour = 60;
	final static int minsPerDay = (minsPerHour*24);
	final static int minsPerMonth = (minsPerDay*30);

	final static int SCALE_MINUTE = 0;
	final static int SCALE_HOUR = 1;
	final static int SCALE_DAY = 2;
	final static int SCALE_MONTH = 3;
	
	public GaugeView( double v, double l, double u )
	{
		_value = v;
		_lower = l;
		_upper = u;

		// The thresholds are strict: two months is 86400, two days 2880 and two hours 120. Exactly
		// 120 minutes stays in minutes, and 5000 minutes is shown in days.
		if( v > minsPerMonth*2 )
		{
			scale = SCALE_MONTH;			
		}
		else if( v > minsPerDay*2 )
		{
			scale = SCALE_DAY;
		}
		else if( v > minsPerHour*2 )
		{
			scale = SCALE_HOUR;
		}
		else
		{
			scale = SCALE_MINUTE;			
		}
		
		this.setScale(scale);
	}
	
	
	public String getScaleName( Language language )
	{
		return getScaleName( scale, language );
	}
	

	public static String getScaleName( int scale, Language language )
	{
		switch(scale)
		{
		case SCALE_MINUTE: return language.TimeMinutes;
		case SCALE_HOUR: return language.TimeHours;
		case SCALE_DAY: return language.TimeDays;
		case SCALE_MONTH: return language.TimeMonths;
		}
		return "";
	}

	
	public void setScale( int scale )
	{
		switch(scale)
		{
		case SCALE_MINUTE: calcScale( 1 ); break;
		case SCALE_HOUR: calcScale( minsPerHour ); break;
		case SCALE_DAY: calcScale( minsPerDay); break;
		case SCALE_MONTH: calcScale( minsPerMonth ); break;
		}
	}


	public void calcScale( int divide )
	{
		// The cast truncates before integer division. With 5000 minutes on the day scale, value
		// becomes 5000/1440 = 3.
		value = (int)_value / divide;
		lower = (int)_lower / divide;
		upper = (int)_upper / divide;
	}

	
}
