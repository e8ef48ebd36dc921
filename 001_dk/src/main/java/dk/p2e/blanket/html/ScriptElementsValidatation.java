/*
 * Builds JavaScript as strings that wire client-side checks into generated forms: a lookup
 * function from a numeric field value to a display name, handlers bound to a field's change or
 * click event, and one-line calls to client functions such as validate, dependency and deprecate,
 * each inside try/catch so one failing call does not stop the next. Keys, names and expressions
 * are escaped for JavaScript; item names are inserted exactly as given.
 */
package dk.p2e.blanket.html;

import java.util.Vector;

public class ScriptElementsValidatation {

	/**
	 * Keys and names are parallel lists, where the i-th key maps to the i-th name, so names must
	 * be at least as long as keys. Empty keys and keys that do not parse as numbers get no case
	 * and fall to the default, which returns an empty string. For keys "1", " 2 ", "x" and names
	 * "Red", "Blue", "Green", the function returns 'Red' for 1, 'Blue' for 2 and '' otherwise.
	 */
	public static String getTranslatorMethod(String fieldName, Vector keys, Vector names) {
		StringBuilder s = new StringBuilder();
		s.append("function getValueDATA_"+fieldName+"() {\n");
		s.append("var v = parseInt( getDecimal('"+fieldName+"') );\n");
		s.append("switch(v) {\n");
		for(int i=0; i<keys.size(); i++) {
			String key = (String)keys.get(i);
			String val = (String)names.get(i);
			if(key.length() > 0) {
				String caseValue = toJsNumber(key);
				if(caseValue != null) {
					s.append("case "+caseValue+": return '"+escapeJsString(val)+"'; break;\n");
				}
			}
		}
		s.append("default: return ''; break;\n");
		s.append("}\n");
		s.append("}\n");
		return ScriptElements.javaScriptInline(s.toString());
	}

	/**
	 * Gives null for text that is not a number. Whole values below 1e15 in magnitude, which a long
	 * holds exactly, print without a fraction, so "3" and "3.0" both give 3; any other value keeps
	 * Double's form, so "2.5" gives 2.5 and "1e20" gives 1.0E20.
	 */
	private static String toJsNumber(String key) {
		double d;
		try {
			d = Double.parseDouble(key.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if(!Double.isInfinite(d) && !Double.isNaN(d) && d == Math.rint(d) && Math.abs(d) < 1e15) {
			return Long.toString((long) d);
		}
		return Double.toString(d);
	}

	/**
	 * Escapes a value for a single-quoted JavaScript string inside an HTML script block; angle
	 * brackets, ampersand and slash become escapes so the text cannot end the script element, and
	 * the two Unicode line separators are escaped because older JavaScript treats them as line
	 * ends. Null gives an empty string.
	 */
	private static String escapeJsString(String value) {
		if(value == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(value.length() + 16);
		for(int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '\\': out.append("\\\\"); break;
				case '\'': out.append("\\'"); break;
				case '"': out.append("\\\""); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '<': out.append("\\x3C"); break;
				case '>': out.append("\\x3E"); break;
				case '&': out.append("\\x26"); break;
				case '/': out.append("\\/"); break;
				case '\u2028': out.append("\\u2028"); break;
				case '\u2029': out.append("\\u2029"); break;
				default:
					if(c < 0x20) {
						out.append(String.format("\\u%04X", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.toString();
	}

	// Validation items following a field with the given name
	private static String validationIconPostfix = "_ICON";

	public static String getClientValidationElementIcon(String itemname, boolean isValidated) {
		String icon = "";
		return "<span class='" + StyleNames.FORM_INPUT_VALIDATOR + "' id='"+itemname+validationIconPostfix+"'>"+icon+"</span>";
	}
	public static String getClientValidationElementCode(String itemname, int eventType) {
		String eventName = "";
		switch(eventType) {
			case 1:	eventName = "onchange"; break;
			case 2:	eventName = "onclick"; break;
		}
		return ScriptElements.javaScriptInlineOnReady( new StringBuilder()
			.append("if(document.getElementById('"+itemname+"'))\n")
			.append("document.getElementById('"+itemname+"')."+eventName+" = flagValuesChanged;\n")
			.toString()
		);
	}
	/**
	 * The element named itemname must exist when this script runs, because the result of its
	 * lookup is used without a check. Script text containing "try" anywhere is kept unchanged;
	 * other text is wrapped in try/catch.
	 */
	public static String getClientValidationElementCode(String itemname, StringBuilder script, int eventType) {
		String eventName = "";
		switch(eventType) {
			case 1:	eventName = "onchange"; break;
			case 2:	eventName = "onclick"; break;
		}
		String scriptInline = script.toString();
		if(scriptInline.contains("try") == false) {
			scriptInline = "try {" + scriptInline + " } catch (errVal) {} ";
		}
		// A. Build as a function which can be bound to the event
		// B. it must be postfixed with load to ensure initial validation
		String jsCode = new StringBuilder()
		.append("\n\t<script type='text/javascript'>\n")
			.append("\tfunction validate_"+itemname+"_event() { flagValuesChanged(); validate_"+itemname+"(); }\n")
			.append("\tfunction validate_"+itemname+"() {\n").append(scriptInline).append("\t}\n")
			.append("\tdocument.getElementById('"+itemname+"')."+eventName+" = validate_"+itemname+"_event;\n")
			.append("\t"+ScriptElements.wrapOnLoad("validate_"+itemname)+"\n")
		.append("\t</script>")
		.toString();
		return jsCode;
	}

	/**
	 * Backslashes in the expression are doubled and single quotes escaped so it keeps its meaning
	 * inside a quoted JavaScript literal. The other arguments are inserted exactly as given.
	 */
	public static String getClientValidationCode(String itemname, String basetype, String minValue, String maxValue, String expression, boolean allowEmpty) {
		if(expression == null) {
			expression = "";
		} else {
			expression = expression.replace("\\","\\\\").replace("'","\\'");
		}
		return "\t\t try { validate('"+itemname+"','"+basetype+"','"+minValue+"','"+maxValue+"','"+expression+"',"+allowEmpty+"); } catch (err) {};\n";
	}
	public static String getClientDependencyCode(String testItemname, String testValue, String targetItemname, int operator) {
		if(testValue == null) { testValue = ""; }
		return "\t\t try { dependency('"+testItemname+"','"+testValue.replace("'","\\'")+"','"+targetItemname+"',"+operator+"); } catch (err) {};\n";
	}
	public static String getClientDeprecationCode(String testItemname) {
		return "\t\t try { deprecate('"+testItemname+"'); } catch (err) {};\n";
	}
	public static String getClientRelatedSelectCode(String itemFrom, String itemTo) {
		return "\t\t try { lookupBuilder('"+itemFrom+"','"+itemTo+"'); } catch (err) {};\n";
	}
	public static String getUniqueKeyCheckCode() {
		return "\t\t try { checkIfKeysAreUnique(); } catch (err) {};\n";
	}

}
