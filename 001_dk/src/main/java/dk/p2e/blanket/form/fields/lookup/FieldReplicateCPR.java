/*
 * A replicated text field whose numeric form is ParserDate.dayValueFromCPR of its value.
 */
package dk.p2e.blanket.form.fields.lookup;

public class FieldReplicateCPR extends FieldReplicateText {

	public String translateToNumeric(String value) {
		return ""+dk.p2e.util.ParserDate.dayValueFromCPR(value);
	}

}
