/*
 * SKS field over staticsksoperation, inheriting the code-or-name search and FieldConfig1
 * quick-pick buttons from FieldAjaxSks.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxSksOperation extends FieldAjaxSks
{
	public FieldAjaxSksOperation() 
	{
		super();
		ajaxSourceName = FieldAjaxSksOperation.class.getName();
		lookupTablename = "staticsksoperation";
		lookupKeyName = "SksCode";
		lookupValueName = "SksName";
		standardLength = 80;
	}

}
