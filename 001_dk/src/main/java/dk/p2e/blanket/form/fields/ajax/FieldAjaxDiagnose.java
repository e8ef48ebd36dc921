/*
 * Diagnosis lookup field over staticicddiagnose, keyed by DiagnoseCode, with an 80-wide input.
 */
package dk.p2e.blanket.form.fields.ajax;

import dk.p2e.util.StringHelper;

public class FieldAjaxDiagnose extends FieldLookupAjax
{

	public FieldAjaxDiagnose()
	{
		super();
		ajaxSourceName = FieldAjaxDiagnose.class.getName();
		lookupTablename = "staticicddiagnose";
		lookupKeyName = "DiagnoseCode";
		lookupValueName = "DiagnoseName";
		standardLength = 80;
	}

	@Override
	public String translateInputValue(String newValue) 
	{
		// Skips the base translation: null becomes an empty string, and other input only goes
		// through stripTrailingText.
		if (newValue == null) { return ""; }
		return StringHelper.stripTrailingText(newValue);
	}
}
