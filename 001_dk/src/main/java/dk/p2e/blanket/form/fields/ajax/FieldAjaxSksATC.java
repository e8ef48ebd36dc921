/*
 * SKS ATC field with the same table and columns as FieldAjaxSks; only ajaxSourceName differs.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxSksATC extends FieldAjaxSks
{	
	public FieldAjaxSksATC() 
	{
		super();
		ajaxSourceName = FieldAjaxSksATC.class.getName();
		lookupTablename = "staticsksatc";
		lookupKeyName = "SksCode";
		lookupValueName = "SksName";
		standardLength = 80;
	}

}
