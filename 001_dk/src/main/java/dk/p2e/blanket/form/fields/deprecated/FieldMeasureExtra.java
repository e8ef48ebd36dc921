/*
 * Measure field over the given table's TimeExtra column that scales typed input by
 * Parser.hourSecond before storing it.
 */
package dk.p2e.blanket.form.fields.deprecated;

import dk.p2e.blanket.form.fields.special.FieldCalcMeasure;
import dk.p2e.util.Parser;

public class FieldMeasureExtra extends FieldCalcMeasure {

	@Override
	public String getFieldDefinitionSQL(String tablename) {
		return buildMeasureExpression("TimeExtra", tablename);
	}

	/**
	 * The input is parsed as a double and multiplied, so the stored text is Java's double form
	 * with a decimal point.
	 */
	@Override
	public String translateInputValue(String newValue) {
		return "" + (Parser.getDouble(newValue) * Parser.hourSecond);
	}
}
