/*
 * Makes a lookup field that lists currency codes from a static table, adding no WHERE filter of
 * its own.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.form.Security;

public class FieldLookupStaticCurrency extends FieldLookup
{
	public FieldLookupStaticCurrency()
	{
		lookupTablename="staticdatacurrencycode";
		lookupKeyName="CurrencyCode";
		// The key and the displayed value are the same column, so the stored code is also the text
		// shown.
		lookupValueExpression = "CurrencyCode";
	}
	
	@Override
	protected void setLookupWhere(Security s) // No filter
	{
	}
}
