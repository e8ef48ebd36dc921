/*
 * Shows a record's age in days, computed by the database. initialize uses FieldConfig1 to choose
 * which timestamp columns of the command's table to measure, and builds a
 * DbConnection.ageDayExpression from them. getFieldDefinitionSQL returns that expression as the
 * column definition. The header sort link uses the matching timestamp column, and export prints
 * the value with two decimals.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

/*
 * Create field showing difference between date and today (in days)
 */

public class FieldCalcAge extends Field {
	public FieldCalcAge() {
		isTypeCalculated = true;
		isSearchable = true;
		isComparable = true;
		isGroupable = false;
		isTypeNumber = true;
		isAlignRight = true;
		isValueUpdateField = false;
		isValueVirtual = true;
	}
	
	/**
	 * FieldConfig1 values: 0 to 2 measure the age of one timestamp, and 3 and 4 measure the span
	 * from CreatedAt to ModifiedAt or CompletedAt. Any other value matches no case and leaves
	 * sortLinkVariable and ageSqlExpression empty.
	 */
	final static int TYPE_UPDATED = 0;
	final static int TYPE_CREATED = 1;
	final static int TYPE_COMPLETE = 2;
	final static int TYPE_SPAN_MODIFIED = 3;
	final static int TYPE_SPAN_COMPLETE = 4;

	int type = TYPE_UPDATED;
	String sortLinkVariable = "";
	String ageSqlExpression = "";

	public void initialize(Command c, Security s) {
		// The age is only computed, so the field cannot be edited.
		editField = false;
		
		int type = Parser.getInteger(FieldConfig1);
		
		switch (type) {
		case TYPE_UPDATED:
			sortLinkVariable = "ModifiedAt";
			// The one-argument form measures from a single column, and each column is prefixed
			// with the command's table name.
			ageSqlExpression = DbConnection.ageDayExpression(c.tablename+ ".ModifiedAt");
			break;
		case TYPE_CREATED:
			sortLinkVariable = "CreatedAt";
			ageSqlExpression = DbConnection.ageDayExpression(c.tablename + ".CreatedAt");
			break;
		case TYPE_COMPLETE:
			sortLinkVariable = "CompletedAt";
			ageSqlExpression = DbConnection.ageDayExpression(c.tablename + ".CompletedAt");			
			break;
		case TYPE_SPAN_MODIFIED:
			sortLinkVariable = "ModifiedAt";
			// The two-argument form measures between two columns of the same row.
			ageSqlExpression = DbConnection.ageDayExpression(c.tablename + ".CreatedAt", c.tablename + ".ModifiedAt");
			break;
		case TYPE_SPAN_COMPLETE:
			sortLinkVariable = "CompletedAt";
			ageSqlExpression = DbConnection.ageDayExpression(c.tablename + ".CreatedAt", c.tablename + ".CompletedAt");			
			break;
		}		
	}	

	@Override
	public String renderHeaderSortLink() {
		// Sorting uses the underlying timestamp field, because the age is only computed; the list
		// sorts only by a field name of the form, so it is not prefixed with the table.
		return ElementCommand.sortLink(c.SagID, sortLinkVariable, getFieldNameDisplay());
	}

	public String renderItemExport() {
		// Uses a comma decimal separator only for spreadsheet responses, with no thousand
		// grouping.
		boolean komma = c.isResponseSpreadsheet();		
		return FormatNumber.formatDecimal(FieldValue,  2, false, komma);
	}

	/**
	 * The tablename argument is not used. The expression was built from c.tablename in initialize,
	 * which must run first.
	 */
	public String getFieldDefinitionSQL(String tablename) {
		return ageSqlExpression;
	}
	
}
