/*
 * Turns an arithmetic formula in FieldConfig1, which refers to fields in brackets, into a stored
 * number, computed in three places. On update, populateExpression substitutes numeric values and
 * Expressions.evaluate computes the result. In the browser, a generated script function runs on
 * changes to the referenced fields. For bulk updates, Expressions.translateToDatabase turns the
 * formula into SQL. FieldConfig3 chooses whether the browser recalculates, and FieldConfig2
 * chooses whether the value, its category, or both are shown.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Expressions;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

import java.util.Hashtable;

/*
 * Create a formula result (static after field update)
 */

public class FieldCalcFormula extends FieldCalc {
	public FieldCalcFormula() {
		isSearchable = true;
		isComparable = true;
		isTypeNumber = true;
		isAlignRight = true;
		categoryType = 1;
	}
	
	public boolean displayValues = true;
	public boolean displayCategory = false;	
	/**
	 * True when the browser recalculates on change.
	 */
	boolean displayDynamic = true;
	/**
	 * Stops the script function and change hooks from being added twice if initialize runs again
	 * on this instance.
	 */
	boolean runOnce = true;
			
	@Override
	public void initialize(Command c, Security s) {
		// An empty formula hides the field and skips all other setup.
		if (Parser.isEmpty(FieldConfig1))  {
			showField = false;
			return;
		}

        // set display
		int behave = Parser.getInteger(FieldConfig3);
		switch (behave) {
		case 0:
			displayDynamic = true;
			break;
		case 1:
			displayDynamic = false;
			break;
		case 2:
			displayDynamic = false;
			if (c.itemEdit) {
				showField = false;
			}
			return;
		}
				
		// set onchange function to recalculate
		if (displayDynamic && editField && runOnce) {
			c.getSharedContent().addFunctionCode(updateFunctionName(), updateFunction());
			setRecalculation();
			runOnce = false;
		}
		
		// FieldConfig2: 0 shows the value only, 1 the category only, and 2 both. Any other value
		// keeps the previous settings.
		int display = Parser.getInteger(FieldConfig2);
		switch (display) {
		case 0:
			displayCategory = false;
			displayValues = true;
			break;
		case 1:
			displayCategory = true;
			displayValues = false;
			break;
		case 2:
			displayCategory = true;
			displayValues = true;
			break;		
		}
		
		// Without categories, the category display is switched off. With categories, the field can
		// be grouped.
		if (getCategoryHandler().size() == 0) {
			displayCategory = false;
		} else {
			isGroupable = true;			
		}		
	}
	
	public String renderItemEditChange() {
		return renderItemEditDisplay();
	}
	
	protected void setRecalculation() {
		int findAt = 0;
		int start = 0;
		int end = 0;

		String config = FieldConfig1; 

		while (findAt < config.length()) {		
			start = config.indexOf("[", findAt);
			end = config.indexOf("]", start + 1);
			findAt = end; /* next search begin */
			
			if (start == -1 || end == -1) {
				break; /* no more expression parts */
			}
			
			String varName = config.substring(start + 1, end);
			Field field = c.fields.getElementByFieldName(varName);
			if (field != null) {
				field.addCustomCode(updateFunctionName() + "();");
			}
		}
	}

	protected String updateFunction() {
		// Example: "[A]*2" becomes (1*getDecimal(\'DATA_A\'))*2 inside a single-quoted script
		// string. The 1* forces a number, and newlines are removed so that the string literal
		// stays on one line.
		String formula = FieldConfig1.replace("[", "(1*getDecimal(\\'DATA_").replace("]", "\\'))").replace("\n", "").replace("\r", "");
		return
		   "var expression = 'result = " + formula + "';\n"
		 + "var result = NaN;\n"
		 + "eval(expression);\n"
		 + "setDynamicValue('" + getFieldName() +"',result);\n";	 
	 }	
	
	protected String updateFunctionName() {
		return getFieldName() + "_FORMULA";
	}	

	public String populateExpression(String config, Hashtable param) {
		return super.populateExpression(config, param);
	}
	
	/* Evaluate the expression writing fields wrapped in []
	 * Special - field values can be separated by @ to lookup field value in external item */
	public int updateValuesFromParameter(Hashtable paramvalues) {  
		// Example: an evaluated 3.14159 gives 314.159, rounded to 314, then 3.14, stored as
		// "3.14". If evaluation throws, the value is emptied and newResult stays 0.
		double oldResult = Parser.getDouble(FieldValue);
		double newResult = 0;
		String expression = populateExpression(FieldConfig1, paramvalues);
		
		try {
			newResult = Expressions.evaluate(expression) * 100;
			newResult = Math.round(newResult) / 100.0; // round to 2 decimals
			updateValue("" + newResult);
		} catch (Exception e) {			
			updateValue("");
		}
		
		// don't save if field is not different (avoids updated time change)
		if (oldResult == newResult) {
			needsDatabaseUpdate = false;
		}
		return 0;
	}
	
	@Override
	public String translateFieldContent(Field f, String value) {
		// An empty numeric translation becomes "0", so "[A]+[B]" with A empty and B holding 4
		// evaluates "0+4".
		String s = f.translateToNumeric(value);
		if (s.isEmpty()) {
			s = "0";
		}
		
		return s;
	}
	
	public String renderItemSearchField(int i) {
		return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i, "", guiStandardContentWidth, true);
	}
	
	/* Render: If category show category
	 * Else render value */
	@Override
	public String renderItemShow() {
		// The value is formatted with two decimals, grouping and the locale's comma setting.
		if (FieldValue.isEmpty()) {
			return "";
		}
		StringBuilder val = new StringBuilder("");		
		String fval = FormatNumber.formatDecimal(FieldValue, 2, true, c.language.LocaleKommaSeperator);
		
		if (!displayCategory) {
			return fval;
		}
		
		// The category is shown as an image, or a colour square when it has none (both left out
		// when links are off), then the title, then the value in brackets if displayValues is set.
		if (displayCategory) {
			if (!c.flagNoLinks) {
				String img = getCategoryHandler().getImage(FieldValue);
				if (img != null) {
					val.append( "<img src='" + img + "' alt='' /> ");
				} else {
					val.append(getCategoryHandler().getColorSquare(FieldValue));
				}
			}
			
			String title = getCategoryHandler().getTitle(FieldValue);
			if (title.length() > 0) {
				if (val.length() > 0) {
					val.append(" ");
				}
				val.append(title);
			}
			
			if (displayValues) {
				if (title.length() > 0) {
					val.append(" ");
				}				
				val.append("[").append(fval).append("]");
			}
			
			return val.toString();
			
		} else {
			if (c.flagNoLinks) {
				return val.toString();
			} else {
				return getCategoryHandler().styleContent(val.toString());
			}
		}
	}
	
	@Override
	public String renderItemExport() {
		boolean komma = c.useKommaDecimalSeperator();
		// The decimal comma and thousand separator come from the command, the latter under
		// Policy.exportThousandSeperator.
		boolean group = c.useThousandSeperator(Policy.exportThousandSeperator); 
		return FormatNumber.formatDecimal(FieldValue,  2, group, komma);
	}
	
	public String getSqlUpdateDefinitions() {
		String sqlFormula = FieldConfig1;
		// The whole formula is translated for the database and applied to every row of the table.
		sqlFormula = Expressions.translateToDatabase(sqlFormula);
		return "UPDATE " + c.tablename + " SET " + FieldName + " = (" + sqlFormula + ");";
	}
	
	public String getColorForIndex() {
		return getCategoryHandler().getColorValue(FieldValue);
	}
		
	/**
	 * Prints the SQL translation of two sample formulas.
	 */
	public static void main (String[] args) {
		FieldCalcFormula test = new FieldCalcFormula();
		Command c = new Command(0);
		c.tablename = "testTable";
		test.c = c;
		test.FieldName = "testField";
		test.FieldConfig1 = "Math.Min(ABC,DEF) * (VB>DF)";
		System.out.println(test.getSqlUpdateDefinitions());
		test.FieldConfig1 = "( DF != 5 ? VB+DF : VB )";
		System.out.println(test.getSqlUpdateDefinitions());		
	}
}
