/*
 * SKS field over staticsksundersoegelse, inheriting the code-or-name search and FieldConfig1
 * quick-pick buttons from FieldAjaxSks.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxSksUndersoegelse extends FieldAjaxSks
{
	public FieldAjaxSksUndersoegelse() 
	{
		super();
		ajaxSourceName = FieldAjaxSksUndersoegelse.class.getName();
		lookupTablename = "staticsksundersoegelse";
		lookupKeyName = "SksCode";
		lookupValueName = "SksName";
		standardLength = 80;
	}

}
