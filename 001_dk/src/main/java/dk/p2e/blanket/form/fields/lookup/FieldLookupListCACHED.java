package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.form.objects.LookupList;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.util.Parser;

import java.sql.Connection;

/*
 * Defines the field as a reference to a list of values
 * defined and managed directly in the database
 * 
 * Read: Source: Cache (Fast)
 * Write: No special policy
 * Has static list of items 
 */
public class FieldLookupListCACHED extends FieldLookup
{
	public FieldLookupListCACHED()
	{
		lookupKeyName="LookupID";
		lookupValueExpression="Value";
		isValueUpdateTable = true;
	}
	
	LookupList items = null;
	
	@Override
	public void initialize(Command c,Security s)
	{
		super.initialize(c,s);
		setLookupWhere(s);
		// The cached list is fetched per FeltID and answers display, reverse lookup and select
		// lists without a query.
		items = ServerRessources.getCache(true).getLookupList(FeltID, c.getConnection()); // Buffered list of values from DB
	}

	/**
	 * Compute WHERE filter
	 * @param s The current security object
	 */
	@Override
	protected void setLookupWhere(Security s)
	{
		lookupTablename=DbNames.FORMFELTLOOKUP;
		lookupWhere=" WHERE FeltID="+this.FeltID;
		lookupOrder=" ORDER BY SortOrder";
	}

	/**
	 * Translate from [value] to the display-text
	 *
	 * @param newValue The value to translate
	 * @return The display text fetched from Cache
	 */
	@Override
	public String translateDisplayValue(String newValue)
	{
		// A null value shows as blank. A value that isn't in the cached list also ends up blank
		// below.
		if(newValue==null) return "";

		String found = items.getValueFromId(Parser.getInteger(newValue));
		if(found==null) found = "";

		return found;
	}

	/**
	 * Resolve a text to its ID, trying the value first and then the value alias
	 * @param newValue Text to lookup
	 * @return The matching ID or blank
	 */
	@Override 
	public String reverseLookup(String newValue)
	{
		// Matching tries the value text first and falls back to the alias only when that gives
		// nothing. If neither matches, the result is blank, never null.
		String found = items.getIdFromValue(newValue);

		if(Parser.isEmpty(found))
		{
			found = items.getIdFromValueAlias(newValue);
			if(found==null) found = "";
		}
		
		return found;
	}
	
	@Override
	public String getTranslation(int LookupID,String name)
	{
		return (c.useI18N?Translator.getLookupValue(LookupID, c.getLanguageID()):name);
	}
	
	@Override
	public void loadSelectValues(String sql,boolean allowNull, Connection conn)
	{
		// A blank first option is added to nullable dropdowns (radio buttons get none) and always
		// in list mode. The sql and conn arguments are ignored, because items come from the cache.
		if((allowNull && !useRadioButtons) || c.listMode) // Blank choice for nullable selects and in list mode
		{
			keys.add("");
			elements.add("");
		}
		keys.addAll(items.getElementsKeys());
		elements.addAll(items.getElementValues());
	}
}
