/*
 * Country lookup field keyed by table ID but searched and displayed by Country name only.
 * keyIncludedInName is false, so input skips stripTrailingText.
 */
package dk.p2e.blanket.form.fields.ajax;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Security;

import java.sql.Connection;

public class FieldAjaxCountry extends FieldLookupAjax
{

	public FieldAjaxCountry()
	{
		super();
		ajaxSourceName = FieldAjaxCountry.class.getName();
		lookupTablename = "staticdatacountry";
		lookupKeyName = "ID";
		lookupValueName = "Country";
		standardLength = 30;
		keyIncludedInName = false;

	}
	
	@Override
	public String getAutoCompleteQuery(String param, boolean isParamNumber, int subtype, Connection conn, Security user)
	{
		String sql = "";
		// Matches on the name whatever isParamNumber says. Param "Den" with subtype 0 gives SELECT
		// Country FROM staticdatacountry WHERE Country LIKE 'Den%'.
		sql = "SELECT " +  lookupValueName + " FROM " +  lookupTablename + " WHERE " + lookupValueName + " LIKE '" + DbConnection.escapeSQL(param) + "%'" ;
		if (subtype > 0)
		{
			sql += " AND SubsetID=" + subtype;
		}
		return sql;
	}
	
	
	@Override
	protected String buildLookupValueExpression(String tableAsName)
	{
		return tableAsName + "." + lookupValueName + " AS " + FieldName;
	} 
}
