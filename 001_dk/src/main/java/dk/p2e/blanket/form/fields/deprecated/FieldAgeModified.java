/*
 * Age field that keeps the inherited value and SQL but makes its column header sort on the current
 * table's ModifiedAt column.
 */
package dk.p2e.blanket.form.fields.deprecated;

import dk.p2e.blanket.form.fields.special.FieldCalcAge;
import dk.p2e.blanket.html.ElementCommand;

public class FieldAgeModified extends FieldCalcAge {

	@Override
	public String renderHeaderSortLink() {
		return ElementCommand.sortLink(c.SagID, c.tablename + ".ModifiedAt", getFieldNameDisplay());
	}
	
}
