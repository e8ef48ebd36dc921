package dk.p2e.blanket.form.fields.medico;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.QuickSearchListFactory;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.util.Hashtable;

/** 
 * <div style="margin-left: 2em;">
 * <p>Complex field that stores a training time defined by:</p>
 * <p><em>Times per week, Hours per day and Minutes per day</em></p>
 * <pre class="prettyprint">
 * (60 * HoursPerDay + MinutesPerDay) * TimesPerWeek + (0.01 * TimesPerWeek)
 * </pre>
 * <p>The integer part is the minutes per week, the hundredths hold the frequency.</p>
 * <p><strong>Config-options:</strong></p>
 * <ol><li>1: Suppress Frequency when set to 1 (Frequency enabled otherwise).
 * </li><li>2: Change the Frequency string displayed in the user interface.
 * 	<ul><li>use string: "gange/uge" by default</li></ul>
 * </li></ol>
 *
 * </div>
 */
public class FieldTrainingSurvey extends Field
{

	// Initialise field properties
	{
		// Marks the field as a comparable, right-aligned number column.
		isTypeNumber = true;
		isComparable = true;
		isAlignRight = true;
		isValueSilent = true;
		// Enable quick filter
		isQuickFilter = true;
	}

	boolean useFrequency = true;

	String freqName = "gange/uge";

	Language l = null;

	@Override
	public void initialize(Command cm, Security s)
	{
		// Save the language object
		l = cm.language;
		// Configuration suppress Frequency
		useFrequency = Parser.getInteger(FieldConfig1) != 1;
		// An empty FieldConfig2 keeps the default frequency label.
		if (!Parser.isEmpty(FieldConfig2)) freqName = FieldConfig2;
	}

	/** {@inheritDoc} */
	@Override
	public String renderItemShow()
	{
		// Replace frequency, hours and minutes with texts
		int [] d = decodeValue();
		// d holds frequency, hours and minutes, as returned by decodeValue.
		String frequency = useFrequency ? d[0] +" "+ freqName + " " : "" ;
		return frequency + d[1]+"t "+d[2]+"m ("+ renderItemList() +")";
	}

	@Override
	public String renderItemSearchField(int i)
	{
		// Render a text input with name QUERY_VALUE_PREFIX + i and no value
		String name = HttpNames.QUERY_VALUE_PREFIX + i;
		return ElementInput.htmlInput( name, "", 5, false );
	}

	// Display only the integer part (minutes per week) in listing
	/** {@inheritDoc} */
	@Override
	public String renderItemList() {
		// Return the part before the decimal point
		return FieldValue.split("\\.")[0];
	}

	static String subnameDaysPerWeek = "_daysperweek";
	static String subnameHoursPerDay = "_hoursperday";
	static String subnameMinutesPerDay = "_minutesperday";

	/** {@inheritDoc} */
	@Override
	public String renderItemEdit()
	{
		
		int [] d = decodeValue();

		// Render data inputs in div as inputs with size 2
		String name = getFieldName();
		StringBuilder edit = new StringBuilder();
		edit.append("<div class='input-compound'>");
		if ( useFrequency ) {
			edit.append( ElementInput.htmlInput(name + subnameDaysPerWeek, ""+d[0], 2, false) )
				.append(" ").append(freqName).append(" ");
		}
		edit.append( ElementInput.htmlInput(name + subnameHoursPerDay, ""+d[1], 2, false) )
			.append(" ").append(l.TimeHours).append(" ");
		edit.append( ElementInput.htmlInput(name + subnameMinutesPerDay, ""+d[2], 2, false) )
			.append(" ").append(l.TimeMinutes).append(" ");
		edit.append("</div>");

		return edit.toString();

	}

	/** {@inheritDoc} */
	@Override
	public int updateValuesFromParameter(@SuppressWarnings("rawtypes") Hashtable values)
	{
		// Get values for fields
		String name = getFieldName();
		// With frequency disabled, the week count is fixed at 1 and the input is ignored.
		int w = useFrequency ? Parser.getInteger(values.get(name + subnameDaysPerWeek )) : 1 ;
		int h = Parser.getInteger(values.get(name + subnameHoursPerDay ));
		int m = Parser.getInteger(values.get(name + subnameMinutesPerDay ));

		// Set the field value
		FieldValue = ""+FieldTrainingSurveyEncode.encodeValue(w, h, m);

		// Furthermore no validation defined -- no errors, return zero:
		// Mark the record as dirty, so that it will be saved!
		needsDatabaseUpdate = true;
		// Always marks the record dirty, even when the inputs did not change.
		return 0;

	}

	private int [] decodeValue() {
		// Decode the value string to float
		double value = Parser.getDouble(FieldValue);
		// Decode to data array
		return FieldTrainingSurveyEncode.decodeValue(value, useFrequency);
	}

    @Override
    public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID)
    {
        return QuickSearchListFactory.getNumberVariable(this, l, SagID, FieldName);
    }
	
	
}
