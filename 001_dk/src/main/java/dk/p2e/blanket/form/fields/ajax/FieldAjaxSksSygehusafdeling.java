/*
 * SKS field over staticskssygehusafdeling, inheriting the code-or-name search and FieldConfig1
 * quick-pick buttons from FieldAjaxSks.
 */
package dk.p2e.blanket.form.fields.ajax;

public class FieldAjaxSksSygehusafdeling extends FieldAjaxSks
{
	public FieldAjaxSksSygehusafdeling() 
	{
		super();
		ajaxSourceName = FieldAjaxSksSygehusafdeling.class.getName();
		lookupTablename = "staticskssygehusafdeling";
		lookupKeyName = "SksCode";
		lookupValueName = "SksName";
		standardLength = 80;
	}

}
