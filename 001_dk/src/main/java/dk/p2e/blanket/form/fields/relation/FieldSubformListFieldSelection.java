/*
 * Subform list that limits the child columns shown to those listed in FieldConfig3, applying the
 * list before each show or edit render. handleFields joins the lines with single spaces, so
 * "Name\n Date " becomes "Name Date".
 */
package dk.p2e.blanket.form.fields.relation;

public class FieldSubformListFieldSelection extends FieldSubformList
{
	@Override
	public String renderItemShow()
	{
		setFieldsToDisplay(handleFields(FieldConfig3));
		return super.renderItemShow();
	}

	@Override
	public String renderItemEdit()
	{
		setFieldsToDisplay(handleFields(FieldConfig3));
		return super.renderItemEdit();
	}
	
	private String handleFields(String s)
	{
		if(s.contains("\n"))
		{
			StringBuilder fixed = new StringBuilder();
			String[] fields = s.split("\n");
			for(int i=0;i<fields.length;i++)
				fixed.append(fields[i].trim()).append(" ");
			return fixed.toString().trim();
		}
		else
			return s.trim();
	}
}
