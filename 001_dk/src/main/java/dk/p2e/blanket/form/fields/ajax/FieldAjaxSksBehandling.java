/*
 * SKS field over staticsksbehandling, inheriting the code-or-name search and FieldConfig1
 * quick-pick buttons from FieldAjaxSks.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxSksBehandling extends FieldAjaxSks
{
	public FieldAjaxSksBehandling() 
	{
		super();
		ajaxSourceName = FieldAjaxSksBehandling.class.getName();
		lookupTablename = "staticsksbehandling";
		lookupKeyName = "SksCode";
		lookupValueName = "SksName";
		standardLength = 80;
	}
	
	
}
