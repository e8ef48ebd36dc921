/*
 * Shows the total of one time column from the measure table that belongs to the command's table,
 * summed per DataID in an SQL subquery. FieldConfig1 chooses the column and its unit: waiting time
 * in days, active time in minutes, or extra time in hours. Entered search values are multiplied
 * into seconds by translateInputValue. Read values pass through Parser.getTimeDecimal, and the
 * search field shows the unit's name.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

/*
 * Calculated field for Measure by tablename id
 */

public class FieldCalcMeasure extends Field {
	public FieldCalcMeasure() {		
		isTypeCalculated = true;
		isSearchable = true;
		isComparable = true;
		isGroupable = false;
		isTypeNumber = true;
		isAlignRight = true;
		isValueUpdateField = false;
		isValueVirtual = true;
	}

	int DataID = 0;

	final static int TYPE_WAITING = 0;
	final static int TYPE_ACTIVE = 1;
	final static int TYPE_EXTRA = 2;
	
	String variableName = "";
	/**
	 * Seconds per unit of the chosen column. It stays 0, with an empty column name, when
	 * FieldConfig1 matches no type.
	 */
	int variableMultiplier = 0;
	String multiplierName = "";
	
	public void initialize(Command c, Security s) {
		DataID = c.DataID;
		editField = false;

		int type = Parser.getInteger(FieldConfig1);
		
		switch (type) {
		case TYPE_WAITING:
			variableName = "TimeWaiting";
			variableMultiplier = Parser.daySecond;
			multiplierName = c.language.TimeDays;
			break;
		case TYPE_ACTIVE:
			variableName = "TimeActive";
			variableMultiplier = Parser.minuteSecond;
			multiplierName = c.language.TimeMinutes;
			break;
		case TYPE_EXTRA:
			variableName = "TimeExtra";
			variableMultiplier = Parser.hourSecond;
			multiplierName = c.language.TimeHours;
			break;
		}
		
		// Whether the value can be selected follows the DOMEASURETIME setting of the form
		// definition.
		isValueSelect = c.getDefinition().DOMEASURETIME;
	}	
	
	public String getFieldDefinitionSQL(String tablename) {
		return buildMeasureExpression(variableName, tablename);
	}
	
	/**
	 * Example: "TimeActive" for table T gives (SELECT SUM(TimeActive) FROM T + MEASURE_POSTFIX
	 * WHERE DataID=T.DataID), so each row sums only its own measures.
	 */
	protected String buildMeasureExpression(String FieldName, String tablename) {
		return "(SELECT SUM(" + FieldName + ") FROM " + tablename + DbNames.MEASURE_POSTFIX + " WHERE DataID=" + tablename + ".DataID)";
	}

	@Override
	public String renderHeaderSortLink() {
		// A plain title with no sort link, since the value comes from a subquery.
		return getFieldNameDisplay();
	}
	
	@Override
	public String renderItemSearchField(int i) {
		// The unit name after the input shows what unit the searched number is in.
		return super.renderItemSearchField(i) + " " + multiplierName;
	}

	private void renderItem(boolean editMode) {
		output = getFieldValue();		
	}

	@Override
	public String getFieldValue() {
		// Read values are shown through Parser.getTimeDecimal rather than as the raw stored sum.
		return Parser.getTimeDecimal(super.getFieldValue());
	}
	
	@Override
	public String translateInputValue(String newValue) {
		// Example: under TYPE_EXTRA, an entry of 2 becomes 2 × Parser.hourSecond. Text that
		// Parser.getDouble reads as 0 gives 0.
		return "" + (Parser.getDouble(newValue) * variableMultiplier);	
	}

	@Override
	public String renderItemExport() {
		// Uses a comma decimal separator only for spreadsheet responses, with no thousand
		// grouping.
		boolean komma = c.isResponseSpreadsheet();		
		return FormatNumber.formatDecimal(FieldValue,  2, false, komma);
	}	
	
}
