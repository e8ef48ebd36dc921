/*
 * Postal-code lookup field showing CityName; standardLength keeps the base default of 20.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxPostalcode extends FieldLookupAjax 
{
	public FieldAjaxPostalcode()
	{
		super();

		ajaxSourceName = FieldAjaxPostalcode.class.getName();
		lookupTablename = "staticdatapostalcode";
		lookupKeyName = "PostalCode";
		lookupValueName = "CityName";
	}
	
}
