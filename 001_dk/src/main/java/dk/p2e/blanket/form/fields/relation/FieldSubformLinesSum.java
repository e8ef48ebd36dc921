/*
 * Builds a correlated SQL subquery that aggregates one column of a child data table over the rows
 * whose reference column equals the current record's DataID, and exposes the result as a read-only
 * numeric field. initialize turns the three configuration values into the sql string. getSelectSQL
 * and getFieldDefinitionSQL wrap that string as a scalar subquery, and the render methods format
 * FieldValue using getPrecision. initialize must run before either SQL getter, because sql stays
 * null until it does.
 */
package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

/**
 * A calculated field that contains the sum of a field over the lines of a nested form linked to the current
 */
public class FieldSubformLinesSum extends Field
{
	{ isSearchable = true; isTypeCalculated = true; isComparable = true; isGroupable = false; isTypeNumber = true; isValueUpdateField = false; isValueVirtual = true; } 
	
	public final int OPERATION_SUM = 0;
	public final int OPERATION_COUNT = 1;
	public final int OPERATION_DISTINCT = 2;
	public final int OPERATION_MIN = 3;
	public final int OPERATION_MAX = 4;
	public final int OPERATION_AVG = 5;

	String sql; 	
	int decimalPrecision = 2;
	
	public void initialize(Command c, Security s)
	{
		// FieldConfig1 must hold exactly "table.column". For example, "Orders.CustomerRef" queries
		// DATA_PREFIX + "Orders" with "CustomerRef = <tablename>.DataID". Any other shape hides
		// the field.
		String[] reference = FieldConfig1.split("\\.");
		if(reference.length == 2)
		{
			String lookupTableName = DbNames.DATA_PREFIX + reference[0];
			String lookupWhereClause = reference[1] + " = " + c.tablename + ".DataID";
			// The column named in FieldConfig2 becomes the aggregate expression through
			// wrapOperation, which here gives SUM(column).
			String expression = wrapOperation(FieldConfig2);
			sql = "select " + expression + " from " + lookupTableName + " where " + lookupWhereClause;
			
			if(FieldConfig3 != null && FieldConfig3.trim().length() > 0)
			{
				// FieldConfig3 has two uses: an integer such as "0" sets the number of decimal
				// places, and any other non-blank text is appended as an extra AND condition
				// inside the subquery.
				if(Parser.isInteger(FieldConfig3))
					decimalPrecision = Parser.getInteger(FieldConfig3);
				else
					sql += " AND (" + FieldConfig3 + ")";
			}
		}
		else
			showField = false;
	}
	
	public String wrapOperation(String fieldSystemName)
	{
		return "SUM(" + fieldSystemName+ ")";
	}

	@Override
	public String getSelectSQL(String tablename)
	{
		// The parentheses make the subquery a single column of the parent select, aliased by
		// FieldName.
		return "(" + sql + ") AS " + FieldName;
	}
	
	@Override
	public String getFieldDefinitionSQL(String tablename)
	{
		return "(" + sql + ")";
	}
	
	@Override
	public String translateInputValue(String newValue)
	{
		return FormatNumber.parseNumber(newValue);
	}
	
	@Override
	public String renderItemEditChange()
	{
		//edit mode same value as display mode
		return renderItemEditDisplay();
	}
	
	@Override
	public String renderItemEdit()
	{
		// Edit mode shows the same formatted text as show mode, so the sum is never offered as an
		// input.
		return renderItemShow();
	}
	
	@Override
	public String renderItemShow()
	{
		// On screen, thousand grouping is always on and the separator comes from the user's
		// language.
		return FormatNumber.formatDecimal(FieldValue, getPrecision(), true, c.language.LocaleKommaSeperator);
	}
	
	@Override
	public String renderItemSearchField(int i)
	{
		return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i, "", guiStandardContentWidth, true);
	}

	@Override
	public String renderItemExport()
	{
		// Export takes both separators from the command, and grouping also depends on
		// Policy.exportThousandSeperator.
		boolean komma = c.useKommaDecimalSeperator();
		boolean group = c.useThousandSeperator(Policy.exportThousandSeperator);
		return FormatNumber.formatDecimal(FieldValue, getPrecision(), group, komma);
	}

	
	/**
	 * Override via subclass to determine actual decimal precision
	 */
	public int getPrecision()
	{
		return decimalPrecision;
	}
}
