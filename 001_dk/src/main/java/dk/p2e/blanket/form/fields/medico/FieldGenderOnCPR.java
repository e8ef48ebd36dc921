/*
 * Holds a gender flag derived from a CPR number: an odd last digit gives 1, shown with the male
 * label, and an even one gives 0, shown with the female label. When FieldConfig1 names the CPR
 * field, the value is calculated from that posted field and the edit view shows it read-only.
 * getSqlUpdateDefinitions recomputes the whole column in SQL.
 */
package dk.p2e.blanket.form.fields.medico;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.basic.FieldNumberBoolean;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class FieldGenderOnCPR extends FieldNumberBoolean
{
	public FieldGenderOnCPR()
	{
		isTypeCalculated = true;
		isValueSilent = true;
		isTypeReference = true;
	}

	boolean calculateMode = false;

	@Override
	public void initialize(Command c, Security s)
	{
		// Check settings for Config1
		if ( FieldConfig1 != null)
		{
			paramCpr = HttpNames.DATA_PREFIX + FieldConfig1;
			calculateMode = true;
		}

		// Standard-settings
		if ( Parser.getInteger(FieldConfig2) == 0 || c.flagExport || c.listMode )
		{
			falseName = c.language.GenderFemale;
			trueName = c.language.GenderMale;
		}
		else
		{
			// Use style strings for the gender names
			falseName = c.style.FieldGenderFemale;
			trueName = c.style.FieldGenderMale;
		}

		// No edit checkbox - we want radio
		useRadioButtons = true;

	}

	@Override
	public String renderItemEdit()
	{
		return calculateMode ? super.renderItemShow() + renderItemHidden() : super.renderItemEdit();
	}

	String paramCpr = "";

	@Override
	public int updateValuesFromParameter(@SuppressWarnings("rawtypes") Hashtable values)
	{
		if (calculateMode)
		{
			try
			{
				// A missing CPR parameter leaves the value unchanged; any exception clears it.
				if (values.containsKey(paramCpr))
					updateValue("" + getGender( (String)values.get(paramCpr) ));
			}
			catch (Exception e)
			{
				updateValue(null);
			}
			return 0;
		}
		else return super.updateValuesFromParameter(values);
	}

	private static Integer getGender(String cpr)
	{

		// Basic validations
		if ( cpr != null )
		{
			// Remove dashes if in string
			cpr = cpr.indexOf("-") == -1 ? cpr : cpr.replace("-", "");

			// For example, "010203-1235" becomes "0102031235", and its tenth digit 5 gives 5 % 2 =
			// 1.
			if (cpr.length() == 10) {
				int digit = Parser.getInteger(cpr.substring(9, 10));
				return digit % 2;
			}
		}

		// Return null for errors
		return null;

	}

	@Override
	public String getSqlUpdateDefinitions()
	{
		// SUBSTRING is 1-based, so position 11 is the last digit of a dashed value like
		// "010203-1235".
		return "UPDATE " + c.tablename + " SET " + FieldName
			   + " = " + "IF( MOD( CAST( SUBSTRING(" + FieldConfig1 + ",11,1) AS UNSIGNED) ,2) > 0 "
			   + ",1 ,0 )" // 1 (true) for uneven, 0 (false) for even
			   +";";
	}

}
