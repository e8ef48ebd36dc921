/*
 * Builds expressions for calculated fields by replacing bracketed field names in configured text
 * with values, and leaves evaluation to subclasses. populateExpression fills each name from
 * submitted parameters, then from the field's current value, or, for names with '@', from a value
 * fetched through another field. The hooks encodeFormulaInput, translateFieldContent and
 * decodeFormulaOutput pass values through unchanged so that subclasses can convert them. In item
 * edit mode, initialize also passes this field's name to each referenced field that exists,
 * through addDeprecation.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.InterfaceFetchValues;
import dk.p2e.blanket.html.HttpNames;

import java.util.Hashtable;

public class FieldCalc extends Field {
	public void initialize(Command c, Security s) {
		super.initialize(c, s);
		
		if (c.itemEdit) {
			setDeprecation();
		}
	}
		
	public FieldCalc() {
		isTypeCalculated = true;
		isValueSilent = true;
		isSearchable = false;
		isGroupable = false;
		isHeatmap = true;
		isQuickFilter = false;
	}
	
	/**
	 * Milliseconds per day: 24*60*60*1000 = 86,400,000, which fits in an int.
	 */
	static int milisPerDay = 24*60*60*1000;
				
	/**
	 * Resolves names against the command's own field collection, so c must already be set.
	 */
	public String populateExpression(String config, Hashtable paramvalues) {
		return populateExpression(config, c.fields, paramvalues);
	}
	
	/**
	 * For callers with nothing submitted: with an empty table, every name resolves from current
	 * field values or '@' lookups.
	 */
	public String populateExpression(String config, FieldCollection fields) {
		Hashtable empty = new Hashtable();
		return populateExpression(config, fields, empty);
	}
	
	/* change expression variables to actual values */
	public String populateExpression(String config, FieldCollection fields, Hashtable paramvalues) {
		// Each pass finds the next '[' from findAt and the first ']' after it. findAt then moves
		// to that ']', and a missing bracket ends the loop. Example: "[A]+[B]", with "3" submitted
		// under DATA_PREFIX+"A" and field B holding "4", becomes "3+4".
		int findAt = 0;
		int start = 0;
		int end = 0;
				
		// Replacements go into this copy while the indices keep scanning the unchanged config, so
		// a substituted value that contains brackets is never scanned again.
		String statement = new String(config);
		
		/* loop through variable (search commands [...] */
		while (findAt < config.length()) {		
			start = config.indexOf("[", findAt);
			end = config.indexOf("]", start + 1);
			findAt = end; /* next search begin */
			
			if (start == -1 || end == -1) {
				break; /* no more expression parts */
			}
			
			String varValue = "";
			String varName = config.substring(start + 1, end);

			// f may be null when no field has this name.
			Field f = fields.getElementByFieldName(varName);

			/* replace with submitted value, else current field value */
            String paramName = HttpNames.DATA_PREFIX + varName;
			// A submitted value wins even when the name is not a field. String.replace swaps every
			// occurrence of the bracketed name at once.
			if (paramvalues.containsKey(paramName)) {                
                String fv = (String) paramvalues.get(paramName);
                varValue = translateFieldContent(f, fv);
                varValue = encodeFormulaInput(varValue);
				statement = statement.replace("[" + varName + "]", varValue);
			} else if (varName.contains("@") == false) {
                if (f != null) {
                    String fv = f.FieldValue;
					if (fv != null) {
                        varValue = translateFieldContent(f, fv);
                        varValue = encodeFormulaInput(varValue);
                        statement = statement.replace("[" + varName + "]", varValue);
                    }
				}
			} else {
				/* lookup reference to other item */
				String value = "";
				try {
					// Only the text before the first '@' names the source field, which must
					// implement InterfaceFetchValues, and everything after that '@' goes to
					// fetchValue. A field of another type throws a ClassCastException, which is
					// caught and printed. Like a missing field, this replaces the name with an
					// empty string.
					String[] realVarName = varName.split("@");
					InterfaceFetchValues ifv = (InterfaceFetchValues) fields.getElementByFieldName(realVarName[0]);
					if (ifv != null) {
						String varNameSub = varName.substring(varName.indexOf("@") + 1);
						value = ifv.fetchValue(varNameSub);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = statement.replace("[" + varName + "]", value);
			}
		}
		
		return statement;
	}

    /* Convert the input numeric values to what is expected by the formula renderer or evaluator */
    public String encodeFormulaInput(String content) {
        // Identity hooks that subclasses override to convert values going into or out of an
        // expression.
        return content;
    }

    /* Convert the formula output to another format */
    public String decodeFormulaOutput(String output) {
       return output;
    }

    /*
    * Convert the display value to the numeric value expected in formula
    */
    public String translateFieldContent(Field f, String value) {
        return value;
    }

	@Override
	public String renderItemEdit() {
		// The value cannot be typed in: edit mode shows it as display text followed by the hidden
		// rendering.
		return renderItemShow() + renderItemHidden();
	}
	
	/**
	 * Uses the same bracket scan as populateExpression over FieldConfig1 and passes this field's
	 * name to addDeprecation on each referenced field found in c.fields. Unknown names are
	 * ignored.
	 */
	protected void setDeprecation() {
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
				field.addDeprecation(getFieldName());
			}
		}
	}

}
