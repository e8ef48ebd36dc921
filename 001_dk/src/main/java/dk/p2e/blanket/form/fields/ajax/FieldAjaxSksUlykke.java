/*
 * SKS field over staticsksulykke, inheriting the code-or-name search and FieldConfig1 quick-pick
 * buttons from FieldAjaxSks.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxSksUlykke extends FieldAjaxSks
{
	public FieldAjaxSksUlykke() 
	{
		super();
		ajaxSourceName = FieldAjaxSksUlykke.class.getName();
		lookupTablename = "staticsksulykke";
		lookupKeyName = "SksCode";
		lookupValueName = "SksName";
		standardLength = 80;
	}

}
