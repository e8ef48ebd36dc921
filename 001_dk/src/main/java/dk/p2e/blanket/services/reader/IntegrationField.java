/*
 * Describes how one remote column maps to a local field and converts its raw text. An optional
 * regex extracts a part, an optional codeunit then transforms it, and a default stands in for
 * null. The flags isKey and isValue decide whether DatabaseReaderSession puts the result into the
 * command's keys, its values or both.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.codeunit.CodeunitTranslatorHandler;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntegrationField {
	
	String fieldExpression;
	String fieldNameLocal;
	String defaultValue = "";
	boolean isKey;
	boolean isValue;
	
	boolean doRegex = false;
	String regex;
	Pattern regexPattern;

	boolean doCodeunit = false;
	String codeunitName;
	String codeunitConfig;
	
	Connection connLocalData;
	
	public IntegrationField() {
		
	}
	
	public IntegrationField(String fieldExpression, String fieldNameLocal, 
		boolean isKey, boolean isValue, String regex, String codeunit, String defaultValue, 
		String codeunitConfig, Connection conn) {
		this.connLocalData = conn;
		this.fieldExpression = fieldExpression;
		this.fieldNameLocal = fieldNameLocal;
		this.defaultValue = defaultValue;
		this.isKey = isKey;
		this.isValue = isValue;
		this.regex = regex;
		// A pattern of length 0 or 1 is ignored; a pattern that fails to compile is printed and
		// leaves doRegex false, so values pass through unchanged.
		if (regex != null && regex.length()>1) {
			try {
				regexPattern = Pattern.compile(regex);
				doRegex = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		codeunitName = codeunit;
		// codeunitConfig is kept only when a codeunit name longer than one character is given.
		if (codeunit !=null && codeunit.length()>1) {
			doCodeunit = true;
			this.codeunitConfig = codeunitConfig;
		}
	}
	
	public String transformValue(String value) {
		if (value != null) {
			if (doRegex) {
				Matcher m = regexPattern.matcher(value);
				// The pattern needs a capturing group because group 1 is returned; no match yields
				// "" rather than null, so the default is not used.
				value = (m.find() ? m.group(1) : "");
			}
			if (doCodeunit) {
				// Runs on the regex result when both steps are set.
				value = CodeunitTranslatorHandler.doExecuteCodeUnit(codeunitName, codeunitConfig, value, connLocalData);
			}
		}
		// Reached with null when the input was null or the codeunit returned null.
		if (value == null)
			return defaultValue;
		else
			return value;
	}	

}
