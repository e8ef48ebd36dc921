package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.util.Parser;

import java.sql.Connection;

/*
 * Defines the field as a reference to a list of values
 * defined in the database, limited to the FieldID
 * 
 * Write: Equals: Value, then ValueAlias
 * Has dynamic list of items from SQL 
 * 
 */
public class FieldLookupListLocal extends FieldLookup
{
	public FieldLookupListLocal()
	{
		lookupTablename=DbNames.FORMFELTLOOKUP;
		lookupKeyName="LookupID";
		lookupValueExpression="Value";
		isValueUpdateTable = true;
	}
	
	@Override
	public void initialize(Command c,Security s)
	{
		super.initialize(c,s);
		setLookupWhere(s);
	}

	@Override
	protected void setLookupWhere(Security s)
	{
		lookupWhere=" WHERE FeltID="+FieldID();
		lookupOrder=" ORDER BY SortOrder";
	}

	private int FieldID()
	{
		return FeltID;
	}

	/**
	 * Set the default value, accepting either an ID or a value text as {@link #FieldDefault}
	 * @param security to check for user default
	 */
	@Override
	public void setFieldValueToDefault(Security security)
	{
		// A user default from checkAndSetUserProperties takes precedence. FieldDefault is used
		// only when none was applied.
		if(!checkAndSetUserProperties(security))
		if(!Parser.isEmpty(FieldDefault))
		{
			// Default for list can be either ID number or alias
			if(Parser.isInteger(FieldDefault)) setFieldValue(FieldDefault);
			else setFieldValue(reverseLookup(FieldDefault));
			needsDatabaseUpdate=true;
		}
	}

	/**
	 * Resolve a text to its ID, trying the value first and then the value alias
	 * @param newValue Text to lookup
	 * @return The matching ID, blank or null if the lookup failed
	 */
	@Override
	public String reverseLookup(String newValue)
	{
		String found = super.reverseLookup(newValue);

		if(found==null) found = "";
		if(found.equals(""))
		{
			// The alias fallback runs only after the normal lookup gives null or blank. It reuses
			// this field's FeltID filter, for example "FeltID=12 AND ValueAlias = 'x'", once WHERE
			// is stripped.
			String where=lookupWhere+" AND "+"ValueAlias"+" = '"+DbConnection.escapeSQL(newValue)+"'";
			where=where.replace("WHERE ", ""); // Remove WHERE for use in dLookup
			found=DbConnection.dLookup(lookupTablename+"."+lookupKeyName, lookupTablename, where, c.getConnection());
			if(found==null)
			{
				// With lookupIgnoreErrors the result is blank. Otherwise it stays null and
				// ErrorMessage records the failed filter.
				if(Policy.lookupIgnoreErrors)
				{
					found="";
				}
				else ErrorMessage="Reverse lookup failed for: "+where;
			}
		}
		
		return found;
	}

	/**
	 * Retrieve translation from I18N
	 * @param LookupID the lookup record to translate
	 * @param name The default name to show if I18N is not used
	 */
	@Override
	public String getTranslation(int LookupID,String name)
	{
		return (c.useI18N?Translator.getLookupValue(LookupID, c.getLanguageID()):name);
	}

	/**
	 * Quicksearch limited to the values of this field.
	 * @param s current user security
	 * @param conn active connections
	 * @param l language information
	 * @param SagID ID of the 'root' definition
	 * @return a list Resume items
	 */
	@Override
	public QuickSearchList getQuicksearch(Security s, Connection conn,Language l,int SagID)
	{
		// The filter is reset here because quicksearch may run without initialize. A replika keeps
		// the original field's filter, set in its own getQuicksearch.
		if(!(this instanceof FieldLookupListLocalReplika)) lookupWhere=" WHERE FeltID="+FeltID;
		return super.getQuicksearch(s, conn,l,SagID);
	}
}
