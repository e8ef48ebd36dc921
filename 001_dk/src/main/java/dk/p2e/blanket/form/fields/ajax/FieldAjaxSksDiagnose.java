/*
 * SKS field over staticsksdiagnose, inheriting the code-or-name search and FieldConfig1 quick-pick
 * buttons from FieldAjaxSks.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxSksDiagnose extends FieldAjaxSks
{	
	public FieldAjaxSksDiagnose() 
	{
		super();
		ajaxSourceName = FieldAjaxSksDiagnose.class.getName();
		lookupTablename = "staticsksdiagnose";
		lookupKeyName = "SksCode";
		lookupValueName = "SksName";
		standardLength = 80;
	}

}
