package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.fields.Field;

import java.util.Hashtable;

/*
 * Create a concatenated text result (static after field update)
 */

public class FieldCalcConcatenate extends FieldCalc {
	/**
	 * Text value that is stored once it has been computed, not evaluated live.
	 */
	public FieldCalcConcatenate() {
		isTypeText = false;		
		categoryType = 2;
	}
	
	/* Evaluate the expression writing fields wrapped in []
	 * Special - field values can be separated by @ to lookup field value in external item */
	public int updateValuesFromParameter(Hashtable paramvalues) {  
		// Lookup values are translated to their display text before they are inserted.
		String expression = populateExpression(FieldConfig1, paramvalues);	
		updateValue(expression);
		
		// The caller gets 0 whatever happens.
		return 0;
	}
	
	@Override
	public String getSqlUpdateDefinitions() {
		// Bulk SQL version: the config is split at the brackets; a name inside [] becomes its
		// column and the text between them an escaped string literal, each a CONCAT argument.
		String[] fieldParts = FieldConfig1.split("\\[|\\]");
		StringBuilder s = new StringBuilder();
		// The leading '' keeps CONCAT valid even when the config has no parts.
		s.append("CONCAT(''"); 
		for (int i = 0; i < fieldParts.length; i++) {
			String f = fieldParts[i];
			if (!f.isEmpty()) {
				s.append("," + (i % 2 == 1 ? DbConnection.escapeSQL(f.trim()) : "'" + DbConnection.escapeSQL(f) + "'"));
			}
		}
		s.append(")");
		
		return "UPDATE " + c.tablename + " SET " + FieldName + " = " + s.toString() + ";";
	}
	
	@Override
	public String translateFieldContent(Field f, String value) {
		// Here f is used without a null check, so a submitted name that matches no field fails.
		return f.translateDisplayValue(value);
	}
	
	public static void main (String[] args) {
		FieldCalcConcatenate test = new FieldCalcConcatenate();
		Command c = new Command(0);
		c.tablename = "testTable";
		test.c = c;
		test.FieldName = "testField";
		test.FieldConfig1 = "ABC HJK XYZ";		
		System.out.println(test.getSqlUpdateDefinitions());
	}
}
