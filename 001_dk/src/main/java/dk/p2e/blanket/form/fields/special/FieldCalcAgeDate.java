package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

/*
 * Create field showing differences between two dates in units (days/weeks/months)
 */

public class FieldCalcAgeDate extends Field {
	/**
	 * Read-only age between two date columns, computed in SQL and divided into units.
	 */
	public FieldCalcAgeDate() {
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
	 * The unit constants are day counts used as divisors: 30-day months and 365-day years.
	 */
	int ageUnit = 0;
	final static int UNIT_DAY = 1;
	final static int UNIT_WEEK = 7;
	final static int UNIT_MONTH = 30;
	final static int UNIT_YEAR = 365;
		
	String sortLinkVariable = "";
	String ageSqlExpression = "";

	public void initialize(Command c, Security s) {
		editField = false;
		
		String fieldFrom = FieldConfig1;
		String fieldTo = FieldConfig2;
		
		int type = Parser.getInteger(FieldConfig3);
		
		// If either endpoint is set, the field measures a span; if both are empty, it measures age
		// to today.
		boolean dateSpan= (!Parser.isEmpty(fieldTo) || !Parser.isEmpty(fieldFrom));
		
		// A single named endpoint is paired with CreatedAt.
		if (Parser.isEmpty(fieldFrom) && !Parser.isEmpty(fieldTo)) {
			fieldFrom = "CreatedAt";
			dateSpan = true;
		}
		if (Parser.isEmpty(fieldTo) && !Parser.isEmpty(fieldFrom)) {
			fieldTo = "CreatedAt";
			dateSpan = true;
		}
		// With no endpoint, age to today is measured from CreatedAt.
		if (!dateSpan) {
			fieldFrom = "CreatedAt";
			fieldTo = "CreatedAt";
		}
		// The list sorts by the date column the age is measured from.
		sortLinkVariable = fieldFrom;
		
		// A unit of 0 or an unparsable unit counts in days.
		if (type == 0) {
			type = UNIT_DAY;
		}
		int divideBy = type;

		// Bare column names are qualified with this table; names that contain '.' are left as they
		// are.
		if (fieldFrom.contains(".") == false) {
			fieldFrom = c.tablename + "." + fieldFrom;
		}
		if (fieldTo.contains(".") == false) {
			fieldTo = c.tablename + "." + fieldTo;
		}
		
		// When both configs are empty, fieldFrom is "tablename.CreatedAt", and only that ends up in
		// the SQL expression.
		if (dateSpan) {
			if (fieldTo.contains(".") == false) {
				fieldTo = c.tablename + "." + fieldTo;
			}
			ageSqlExpression = DbConnection.ageDayExpression(fieldFrom, fieldTo);						
		} else {
			ageSqlExpression = DbConnection.ageDayExpression(fieldFrom);			
		}
		
		// For example, with weeks the expression becomes ROUND(days/7), so 10 days gives 1.
		if (divideBy != 1) {
			ageSqlExpression = "ROUND(" + ageSqlExpression + "/" + divideBy + ")"; 
		}
		
	}	

	public String renderHeaderSortLink() {
		// The list sorts only by a field name of the form, so the column is not prefixed with the table.
		return ElementCommand.sortLink(c.SagID, sortLinkVariable, getFieldNameDisplay());
	}

	public String renderItemExport() {
		boolean komma = c.isResponseSpreadsheet();		
		return FormatNumber.formatDecimal(FieldValue,  2, false, komma);
	}

	public String getFieldDefinitionSQL(String tablename) {
		return ageSqlExpression;
	}
	
}
