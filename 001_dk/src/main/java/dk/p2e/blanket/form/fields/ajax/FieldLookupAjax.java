/*
 * Base autocomplete lookup field: the record stores a key from lookupTablename, while lists and
 * edit inputs show "key name" text. Render methods emit an input plus an ajax connector named by
 * ajaxSourceName. getAutoCompleteQuery builds the prefix query for suggestions, and reverseLookup
 * maps a name back to its key.
 */
package dk.p2e.blanket.form.fields.ajax;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.InterfaceAutocomplete;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.lookup.FieldLookup;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.StringHelper;

import java.sql.Connection;

public class FieldLookupAjax 
		extends FieldLookup
		implements InterfaceAutocomplete 
{

	public FieldLookupAjax()
	{
		super();
		isQuickFilter = true;
	}

	/**
	 * Passed to buildAjaxConnector; getAutoCompleteQuery adds a SubsetID filter only when its
	 * subtype argument is above 0.
	 */
	int AjaxSubtype = 0;
	boolean autoSelectItems = true;
	String ajaxSourceName = "";
	/**
	 * When true, input, updates and system exports go through stripTrailingText; subclasses that
	 * show the name alone set it false.
	 */
	boolean keyIncludedInName = true;
	
	String lookupValueName;
	
	int standardLength = 20;
	
	@Override
	public void initialize(Command c, Security s)
	{
		super.initialize(c, s);
		// Built against the real table name, not the _lookup alias that getSelectSQL uses.
		lookupValueExpression = buildLookupValueExpression();
		
		// renderItemSearchField sets the same flag for search forms.
		if (c.itemEdit)
		{
			c.requireScriptAjaxLookup = true;
		}
	}

	@Override
	protected void setLookupWhere(Security s) 
	{
		// no restriction on the lookup values
	}
	
	@Override
	public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID) 
	{
		QuickSearchList qs = new QuickSearchList(this);
		qs.addItemsDefault(l);
		return qs;
	}


	@Override
	public String getJoinSQL(String tablename)
	{
		String lookupTableAsName = FieldName + "_lookup";
		// The left join keeps rows whose key has no match. With the postal-code subclass,
		// FieldName "Zip" and table "person", this gives LEFT JOIN staticdatapostalcode as
		// Zip_lookup ON Zip_lookup.PostalCode = person.Zip.
		return " LEFT JOIN " + lookupTablename + " as " + lookupTableAsName + 
			" ON " + lookupTableAsName + "." + lookupKeyName + " = " + tablename + "." + FieldName;
	}

	@Override
	public String getSelectSQL(String tablename) 
	{
		String lookupTableAsName = FieldName + "_lookup";
		// Uses the FieldName_lookup alias that getJoinSQL creates, so the two must be used
		// together.
		return buildLookupValueExpression(lookupTableAsName); 
	}

	@Override
	public String getSortingSQL() 
	{
		return c.tablename + "." + FieldName; 
	}
	
	protected String buildLookupValueExpression()
	{
		return buildLookupValueExpression(lookupTablename);
	} 
	protected String buildLookupValueExpression(String tableAsName)
	{
		// The key is cast to text, followed by a space and then the name; key 42 with name "Foo"
		// gives "42 Foo".
		return "CONCAT( CAST(" + tableAsName + "." + lookupKeyName + " AS CHAR),' '," + tableAsName + "." + lookupValueName + ") AS " + FieldName;
	} 

	@Override
	public String renderItemEdit()
	{
		return ElementInput.htmlInput(getFieldName(),FieldValue,standardLength,true)
			+ ScriptElements.buildAjaxConnector(getFieldName(),ajaxSourceName,AjaxSubtype,autoSelectItems);
	}
	
	//AJAX
	@Override
	public String getAutoCompleteQuery(String param, boolean isParamNumber, int subtype, Connection conn, Security user)
	{
		String sql = "";
		String lookup = lookupValueName;
		
		// Numeric input searches the key column, and other input searches the name column.
		if (isParamNumber)
		{
			lookup = lookupKeyName;
		}

		sql = "SELECT CONCAT( CAST(" + lookupKeyName + " AS CHAR),' '," + lookupValueName + " ) FROM " + lookupTablename + " WHERE " + lookup + " LIKE '" + DbConnection.escapeSQL(param) + "%'" ;
		
		if (subtype > 0)
		{
			sql += " AND SubsetID=" + subtype;
		}
		return sql;
	}
	
	@Override
	public String renderItemSearchField(int i)
	{
		c.requireScriptAjaxLookup = true;
		
		return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i,"",standardLength,true)
			+ ScriptElements.buildAjaxConnector(HttpNames.QUERY_VALUE_PREFIX + i,ajaxSourceName,AjaxSubtype,false);
	}
	
	@Override
	public String renderItemExport() 
	{
		if (keyIncludedInName && c.flagExportSystem)
		{
			return StringHelper.stripTrailingText(FieldValue);
		}
		return super.renderItemExport();
	}
	
	@Override
	public String translateInputValue(String newValue)
	{
		if (keyIncludedInName)
		{
			newValue = StringHelper.stripTrailingText(newValue);
		}
		
		return super.translateInputValue(newValue);
	}
	
	@Override
	public boolean updateValue(String newValue)
	{
		// oldValue is read before super.updateValue replaces FieldValue. If the reduced old and
		// new values match, needsDatabaseUpdate is cleared whatever the base set.
		String oldValue = StringHelper.stripTrailingText(FieldValue);
		if (keyIncludedInName)
		{
			newValue = StringHelper.stripTrailingText(newValue);
		}
		
		boolean result = super.updateValue(newValue);

		if (oldValue.equals(newValue))
		{
			needsDatabaseUpdate = false;
		}
		return result;
	}
	
	@Override
	public String reverseLookup(String newValue) 
	{
		String where = lookupValueName + " = '" + DbConnection.escapeSQL(newValue) + "' ";
		
		// Finds the key by an exact name match. When dLookup yields null and
		// Policy.lookupIgnoreErrorsAjax is set, an empty string is returned instead of null.
		newValue = DbConnection.dLookup(lookupTablename + "." + lookupKeyName, lookupTablename, where, c.getConnection());

		if (Policy.lookupIgnoreErrorsAjax && newValue == null)
		{
			newValue = "";
		}
		
		return newValue;
	}
	
}
