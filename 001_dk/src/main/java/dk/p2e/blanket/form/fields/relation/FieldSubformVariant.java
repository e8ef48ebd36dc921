/*
 * Implements a lookup field whose choices are the active forms that have a record-master field
 * configured with the current form's system name. It stores the form's system name and shows its
 * display name. The filter depends on sagNavn, so it is rebuilt in initialize and in quicksearch.
 */
package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.lookup.FieldLookup;
import dk.p2e.blanket.form.objects.Language;

import java.sql.Connection;

public class FieldSubformVariant extends FieldLookup {

	String sagNavn = "";

	@Override
	public void initialize(Command c, Security s) {
		sagNavn = c.sagnavn;
		setLookupWhere(s);
	}

	@Override
	protected void setLookupWhere(Security s) {
		// forms having a field of type 201 configured with this form's system name
		String fieldSubSelect = "SELECT SagID " +
				" FROM " +	DbNames.FORMFELT
				+ " WHERE Configuration1 = '" + sagNavn + "'"
				+ " AND FeltTypeID=" + Factory.FIELDTYPE_RECORD_MASTER;
		lookupTablename = DbNames.FORM;
		lookupKeyName = "SagSystemNavn";
		lookupValueExpression = "SagNavn";
		lookupWhere = "WHERE 1=1";
		// The IsActive filter drops inactive forms, and ORDER BY 2 sorts by the display name
		// column.
		lookupWhereFilter = " AND SagID IN (" + fieldSubSelect + ") AND IsActive=1";
		lookupOrder = " ORDER BY 2";

	}

	@Override
	public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID) {
		// Quicksearch runs without a normal initialize, so the form's system name is reloaded from
		// SagID before the filter is rebuilt.
		sagNavn = DbConnection.dLookup("SagSystemNavn", "form", "SagID=" + SagID, conn);
		setLookupWhere(s);
		return super.getQuicksearch(s, conn, l, SagID);
	}

	@Override
	public boolean retrieveKeyValues() {
		// Key values are retrieved only in edit mode.
		if (c.itemEdit)
			return true;
		else
			return false;
	}

	@Override
	public String getSelectSQL(String tablename) {
		return super.getSelectSQL(tablename);
	}

	@Override
	public String renderItemShow() {
		return super.renderItemShow();
	}

	@Override
	public String renderItemEdit() {
		return super.renderItemEdit();
	}

	@Override
	public boolean updateValue(String newValue) {
		// Reverse lookup is turned off before the update, so the new value is not looked up again
		// before it is stored.
		allowReverseLookup = false;
		return super.updateValue(newValue);
	}

	@Override
	public String translateInputValue(String newValue) {
		// Input is only SQL-escaped and is not translated.
		return DbConnection.escapeSQL(newValue);
	}

	@Override
	public String translateDisplayValue(String newValue) {
		return super.translateDisplayValue(newValue);
	}
}
