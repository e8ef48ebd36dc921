/*
 * Base for the SKS lookup fields, whose autocomplete matches a prefix of either code or name and
 * returns "code name" rows. An optional newline-separated list in FieldConfig1, read in
 * initialize, adds quick-pick buttons after the edit input. initialize must run before
 * renderItemEdit, because useItems and items are set there.
 */
package dk.p2e.blanket.form.fields.ajax;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.StringHelper;

import java.sql.Connection;

public class FieldAjaxSks extends FieldLookupAjax
{

	public FieldAjaxSks()
	{
		super();
		ajaxSourceName = FieldAjaxSks.class.getName();
		lookupTablename = "staticsksatc";
		lookupKeyName = "SksCode";
		lookupValueName = "SksName";
		standardLength = 80;
	}
	
	/**
	 * Set only by initialize when FieldConfig1 is non-null; items then holds its trimmed lines,
	 * which may include empty ones.
	 */
	boolean useItems = false;
	String[] items;
	
	@Override
	public void initialize(Command c, Security s)
	{
		super.initialize(c, s);
		if (FieldConfig1 != null)
		{
			FieldConfig1.replaceAll("\r", "");
			items = FieldConfig1.split("\n");
			useItems = true;
			for(int i = 0; i<items.length;i++)
			{
				items[i] = items[i].trim();
			}
		}
	}
	
	@Override
	public String renderItemEdit()
	{
		StringBuilder itemSelect = new StringBuilder("");
	
		if (useItems)
		{
			for(int i = 0; i<items.length;i++)
			{
				if (items[i].length() > 0)
				{
					// Each button copies its item into the DATA_ input, focuses it and starts an
					// autocomplete search for that text. Blank lines get no button.
					String jsCode = new StringBuilder()
						.append("javascript:document.getElementById('")
						.append("DATA_").append(FieldName)
						.append("').value = '")
						.append(items[i]).append("';")
						.append("$('#").append("DATA_").append(FieldName).append("').focus();")
						.append("$('#").append("DATA_").append(FieldName).append("').autocomplete('search',")
						.append("'").append(items[i]).append("');")
						.toString();
					itemSelect.append(" ")
							.append("<input type=\"button\" class=\"ajaxHelpForSelection\" onclick=\"")
							.append(jsCode)
							.append("\" value=\"")
							.append(items[i])
							.append("\">");
				}
			}
		}
		
		// The newline is appended even when there are no buttons.
		return super.renderItemEdit() + c.getNewLine() + itemSelect.toString();
	}
	

	@Override
	public String translateInputValue(String newValue) 
	{
		// Replaces the base translation: null maps to an empty string, and other input only passes
		// through stripTrailingText.
		if (newValue == null) { return ""; }
		return StringHelper.stripTrailingText(newValue);
	}
	

	@Override
	public String getAutoCompleteQuery(String param, boolean isParamNumber, int subtype, Connection conn, Security user)
	{
		// Searches both columns with the same prefix and ignores isParamNumber. Param "A0" gives
		// WHERE (SksCode LIKE 'A0%' OR SksName LIKE 'A0%').
		String sql = new StringBuilder()
			.append("SELECT ")
			.append("CONCAT( CAST(")
			.append(lookupKeyName).append(" AS CHAR),' ',")
			.append(lookupValueName).append(" ) FROM ").append(lookupTablename)
			.append(" WHERE (")
			.append(lookupKeyName).append(" LIKE '").append(DbConnection.escapeSQL(param)).append("%'")
			.append(" OR ")
			.append(lookupValueName).append(" LIKE '").append(DbConnection.escapeSQL(param)).append("%')")
			.toString();

		// The OR is parenthesised, so the subset filter applies to both the code and name match.
		if (subtype > 0)
		{
			sql += " AND SubsetID=" + subtype;
		}
		
		return sql;
	}
}
