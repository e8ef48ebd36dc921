/*
 * Copies a field mapping whose expression has the form column:text, and adds the field's default
 * value under its local name whenever a read value contains that text.
 */
package dk.p2e.blanket.services.reader;

public class IntegrationFieldTest extends IntegrationField {

	
	String fieldLookFor;

	public IntegrationFieldTest(IntegrationField source) {
		super(source.fieldExpression,source.fieldNameLocal,source.isKey, source.isValue, source.regex, source.codeunitName, source.defaultValue, source.codeunitConfig, source.connLocalData);
		// The super call has already run with the full expression; without a colon, temp[1]
		// throws.
		String[] temp = fieldExpression.split(":");
		this.fieldExpression = temp[0];
		this.fieldLookFor = temp[1];
	}
	
	public void testAndAddFields(String value, IntegrationUpdate target) {
		if (value.contains(fieldLookFor))
			target.addValue(fieldNameLocal, defaultValue);
	}
}
