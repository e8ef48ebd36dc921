/*
 * NACE lookup field that keys on the NACE code and shows CategoryName in a 40-wide input.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxNACE extends FieldLookupAjax
{

	public FieldAjaxNACE()
	{
		super();
		ajaxSourceName = FieldAjaxNACE.class.getName();
		lookupTablename = "staticdatanace";
		lookupKeyName = "NACE";
		lookupValueName = "CategoryName";
		standardLength = 40;
	}
}
