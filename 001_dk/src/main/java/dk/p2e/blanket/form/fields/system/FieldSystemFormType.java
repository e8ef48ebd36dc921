/*
 * Reference field whose search form offers a select box of forms read from the form table. It
 * lists SagID with SagNavn and includes an empty choice.
 */
package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;

public class FieldSystemFormType extends Field {
	public FieldSystemFormType() {
		isTypeReference = true;
		isSearchable = true;
	}

	@Override
	public String renderItemSearchField(int i) {
		// Only rows with SagID greater than 1 are offered, so IDs 0 and 1 never appear.
		String sql = "SELECT SagID, SagNavn FROM " + DbNames.FORM + " WHERE SagID > 1";
		return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", sql, c.getConnection(), true);
	}
}
