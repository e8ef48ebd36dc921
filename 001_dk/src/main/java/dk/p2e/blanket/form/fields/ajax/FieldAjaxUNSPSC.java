/*
 * UNSPSC lookup field keyed on the UNSPSC column, showing CategoryName in an 80-wide input.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxUNSPSC extends FieldLookupAjax
{
	public FieldAjaxUNSPSC()
	{
		super();
		ajaxSourceName = FieldAjaxUNSPSC.class.getName();
		lookupTablename = "staticdataunspsc";
		lookupKeyName = "UNSPSC";
		lookupValueName = "CategoryName";
		standardLength = 80;
	}
}
