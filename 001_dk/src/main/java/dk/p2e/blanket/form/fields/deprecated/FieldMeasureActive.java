/*
 * Measure field whose column definition is the inherited measure expression built on the given
 * table's TimeActive column.
 */
package dk.p2e.blanket.form.fields.deprecated;

import dk.p2e.blanket.form.fields.special.FieldCalcMeasure;

public class FieldMeasureActive extends FieldCalcMeasure {

	@Override
	public String getFieldDefinitionSQL(String tablename) {
		return buildMeasureExpression("TimeActive", tablename);
	}
	
}
