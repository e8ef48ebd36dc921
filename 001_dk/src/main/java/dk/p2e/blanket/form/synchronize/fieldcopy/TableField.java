/*
 * Describes the form-field table for field replication: its table name, FeltID as primary key, and
 * the columns copied or updated. The inherited foreign key is also FeltID, so the WHERE FeltID=
 * filter selects the field row itself.
 */
package dk.p2e.blanket.form.synchronize.fieldcopy;

import dk.p2e.blanket.database.DbNames;

public class TableField extends Table {
	
	public TableField() {
		tablename = DbNames.FORMFELT;
		primaryKey = "FeltID";
		attributesToSynchronize = attributeNames;
	}
	
	/**
	 * Field initializers run before the constructor body, so attributeNames is already set when
	 * the constructor assigns it.
	 */
	String[] attributeNames = {
		"UUID",
		"FeltTypeID",
		"IsActive",
		"FeltNavn",
		"FeltNavnI18N",
		"FeltSystemNavn",
		"SortOrder",
		"Helptext",
		"HelpTextI18N",
		"HelptextReference",
		"HelptextExtension",
		"DefaultValue",
		"IsStandard",
		"IsHeatmap",
		"Configuration1",
		"Configuration1I18N",
		"Configuration2",
		"Configuration2I18N",
		"Configuration3",
		"DependReference",
		"DependOperator",
		"DependExpression",
		"ValidateActive",
		"ValidateAllowNull",
		"ValidateMinValue",
		"ValidateMaxValue",
		"ValidateExpression",
		"ScriptOnChange",
		"QuestionOrder",
		"MergeType",
		"MergeField"
		};	
}
