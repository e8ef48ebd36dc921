package dk.p2e.blanket.form.fields.medico;

public class FieldTrainingSurveyEncode
{

	/**
	 * <p>Splits a Training Survey value into its parts.</p>
	 *
	 * @param value Training Survey decimal value
	 * @param useFreq Display frequency entry and value
	 * @return int [] - frequency, hour, minutes
	 */
	public static int [] decodeValue(double value, boolean useFreq) {

		// Decode Training-survey value:
		//  1/100 decimals hold the frequency per week (1 if there are no decimals or useFreq=false)
		//  the integer part is the minutes per week

		// Define data array:
		// Element 0 : Frequency per week (1 when not using frequency)
		// Element 1 : Hours per day
		// Element 2 : Rest minutes per day
		int [] values = new int[] { 0, 0, 0 };

		// Return empty data array for no value
		if (value > 0) {

			// Take values before . as minutes / week
			int minutesWeek = (int)java.lang.Math.floor(value);
			// Hundredths as times / week
			double subzero = java.lang.Math.round(100 * (value - minutesWeek));
			// Zero hundredths, or frequency disabled, means once per week.
			int timesWeek = useFreq && subzero > 0 ? (int)subzero : 1;
			// Calculate minutes per day
			int minutesDay = minutesWeek / timesWeek;
			// Undo times & minutes from encodeValue
			// *** MinutesWeek = (Hours * 60 + Minutes) * TimesWeek
			// *** MinutesDay = MinutesWeek / TimesWeek

			// Assign the frequency
			values[0] = timesWeek;
			// Calculate hours per day
			values[1] = (int)java.lang.Math.floor(minutesDay / 60);
			// Calculate remaining minutes
			values[2] = minutesDay % 60;

		}

		// Values of zero or below return {0, 0, 0}.
		return values;

	}

	/**
	 * <p>Builds a Training Survey value from its parts.</p>
	 *
	 * @param W Times pr. week
	 * @param H Hours pr. day
	 * @param M Remaining minutes pr. day
	 * @return Float value of Training Survey
	 */
	public static double encodeValue(int W,int H,int M)
	{

		// For undefined training-frequency set one: 0 => 1
		if (W == 0) W = 1;

		// Complete training time
		return  (60 * H + M) * W + 0.01 * W;

	}

}
