/*
 * Fills a numeric field from a lookup service. FieldConfig1 names it as "table.value", and each
 * non-blank line of FieldConfig2 maps "parameter=source", where the source is a field name or
 * literal text. In the browser, a generated function requests the lookup URL with the current
 * input values whenever a referenced field changes. On update, evaluateLookup runs the same lookup
 * through FormServiceLookup with getParameters. The Security passed to initialize is kept for that
 * server-side call.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.view.FormServiceLookup;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class FieldCalcLookup extends FieldCalc {
	public FieldCalcLookup() {
		isSearchable = true;
		isComparable = true;
		isTypeNumber = true;
		isAlignRight = true;
		categoryType = 1;
	}

	Security s;
	boolean runOnce = true;

	public void initialize(Command c, Security s) {
		this.s = s;
		
		if (editField && runOnce) {
			c.getSharedContent().addFunctionCode(updateFunctionName(), updateFunction());
			setRecalculation();
			runOnce = false;
		}	
	}

	protected void setRecalculation() {
		// Every non-blank line must contain '=', or parts[1] throws. Only sources that are fields
		// get a change hook.
		String[] lines = FieldConfig2.split("\n");
		for (int i=0;i<lines.length;i++){
			if (lines[i].trim().length() == 0) continue;
			String[] parts = lines[i].split("=");
			String fieldName = parts[1].trim();
			Field field = c.fields.getElementByFieldName(fieldName);
			if (field != null) {
				field.addCustomCode(updateFunctionName() + "();");
			}
		}
	}

	protected String updateFunctionName() {
		return getFieldName() + "_FORMULA";
	}

	protected String updateFunction() {
		StringBuilder lookupUrl = new StringBuilder();
		// Example: with FieldConfig1 "T.v" and the line "id=Amount", where Amount is a field, the
		// URL ends with &id="+encodeURIComponent(getValue('DATA_Amount'))+". The script string is
		// therefore closed and reopened, so the value is read when the function runs. A source
		// that is not a field is appended as literal text.
		lookupUrl.append("lookup?").append(HttpNames.LOOKUP_VALUE).append("=").append(FieldConfig1);
		
		String[] lines = FieldConfig2.split("\n");
		for (int i=0;i<lines.length;i++){
			if (lines[i].trim().length() == 0) continue;
			String[] parts = lines[i].split("=");
			String parameter = parts[0].trim();
			String fieldName = parts[1].trim();
			Field field = c.fields.getElementByFieldName(fieldName);
			if (field != null) {
				lookupUrl.append("&").append(parameter).append("=")
					.append("\"+encodeURIComponent(getValue('").append("DATA_").append(fieldName).append("'))+\"");
			} else {
				lookupUrl.append("&").append(parameter).append("=").append(fieldName);
			}
		}

		// The response body becomes this field's displayed value.
		return
			"$.get(\""+ lookupUrl.toString() +"\", function( data ) {\n" +
				"setDynamicValue('" + getFieldName() + "',data);\n" +
			"})" + ";\n";
	}

	@Override
	public String renderItemEditChange() {
		return renderItemEditDisplay();
	}

	/**
	 * The parsed result is stored as Java prints a double, so 5 becomes "5.0". Any exception from
	 * the lookup empties the value and keeps newResult at 0.
	 */
	public int updateValuesFromParameter(Hashtable paramvalues) {
		double oldResult = Parser.getDouble(FieldValue);
		double newResult = 0;

		try {
			newResult = Parser.getDouble(evaluateLookup(paramvalues));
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

	public String evaluateLookup(Hashtable paramvalues) {
		// FieldConfig1 must contain '.', or lookupValue[1] throws. Only the first two
		// dot-separated parts are used.
		String[] lookupValue = FieldConfig1.split("\\.");
		String table = lookupValue[0];
		String value = lookupValue[1];

		FormServiceLookup fsl = new FormServiceLookup(table, s);
		return fsl.showList(value, getParameters(paramvalues)).toString();
	}

	public Hashtable getParameters(Hashtable paramvalues) {
		Hashtable parameters = new Hashtable();
		String[] lines = FieldConfig2.split("\n");
		for (int i=0;i<lines.length;i++){
			if (lines[i].trim().length() == 0) continue;
			String[] parts = lines[i].split("=");
			// A known field gives its submitted value, else its current value (empty when it has none),
			// and any other text is sent as a literal, as in updateFunction; a repeated parameter keeps
			// its last line.
			String value = parts[1].trim();
			Field field = c.fields.getElementByFieldName(value);
			if (field != null) {
				value = paramvalues.containsKey(field.getFieldName()) ? (String) paramvalues.get(field.getFieldName()) : field.FieldValue;
			}
			parameters.put(parts[0].trim(), value == null ? "" : value);
		}

		return parameters;
	}
}
