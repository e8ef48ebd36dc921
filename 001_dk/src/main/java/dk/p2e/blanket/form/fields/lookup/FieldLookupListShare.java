package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.util.Parser;

/*
 * Defines the field as a reference to a shared list of values
 * defined in the database, selected by LookupListID
 * 
 * Has dynamic list of items from SQL 
 * 
 */
public class FieldLookupListShare extends FieldLookup
{
	public FieldLookupListShare()
	{
		lookupTablename=DbNames.LOOKUPVALUES;
		lookupKeyName="LookupID";
		lookupValueExpression="Value";
	}
	
	@Override
	public void initialize(Command c,Security s)
	{
		super.initialize(c,s);
		setLookupWhere(s);
	}

	/**
	 * Compute WHERE filter
	 * @param s The current security object
	 */
	@Override
	protected void setLookupWhere(Security s)
	{
		// LookupListID is fieldconfig1, FieldConfig2 = 0 disables the ordering
		lookupWhere=" WHERE LookupListID="+FieldConfig1;
		// Any FieldConfig2 other than "0", or a missing one, keeps the inherited ordering.
		// FieldConfig1 goes into the filter as written.
		if(FieldConfig2!=null)
		if(FieldConfig2.equals("0"))
			lookupOrder="";
	}

	/**
	 * Set the default value, accepting either an ID or a value text as {@link #FieldDefault}
	 * @param security to check for user default
	 */
	@Override
	public void setFieldValueToDefault(Security security)
	{
		// A user default takes precedence. Otherwise a numeric FieldDefault is used as a LookupID
		// and any other text is reverse looked up.
		if(!checkAndSetUserProperties(security))
		if(!Parser.isEmpty(FieldDefault))
		{
			// Default for list can be either ID number or alias
			if(Parser.isInteger(FieldDefault)) setFieldValue(FieldDefault);
			else setFieldValue(reverseLookup(FieldDefault));
			needsDatabaseUpdate=true;
		}
	}
	
	@Override
	public String getTranslation(int LookupID,String name)
	{
		return (c.useI18N?Translator.getShareLookupValue(LookupID, c.getLanguageID()):name);
	}
}
