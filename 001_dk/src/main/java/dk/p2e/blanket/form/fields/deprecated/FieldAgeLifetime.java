/*
 * Age field whose column definition and sort SQL are both the day-age expression that DbConnection
 * builds from the current table's CreatedAt and ModifiedAt columns, while its header link sorts on
 * ModifiedAt.
 */
package dk.p2e.blanket.form.fields.deprecated;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.fields.special.FieldCalcAge;
import dk.p2e.blanket.html.ElementCommand;

public class FieldAgeLifetime extends FieldCalcAge {

	@Override
	public String renderHeaderSortLink() {
		return ElementCommand.sortLink(c.SagID, c.tablename + ".ModifiedAt", getFieldNameDisplay());
	}

	@Override
	public String getFieldDefinitionSQL(String tablename) {
		return buildDateExpression();
	}

	@Override
	public String getSortingSQL() {		
		return buildDateExpression();
	}

	/**
	 * Uses c.tablename and never the tablename argument of getFieldDefinitionSQL, so the column
	 * and the sort SQL always name the same table.
	 */
	private String buildDateExpression() {
		return DbConnection.ageDayExpression(c.tablename + ".CreatedAt", c.tablename + ".ModifiedAt");
	}
		
}
