/*
 * Holds one escaped index title and its fill color for ComplexQuestionColorIndex.
 */
package dk.p2e.blanket.form.fields.extension.index;

public class IndexCell
{
	public String title;
	public String color;
	
	public IndexCell(String t, String c)
	{
		title = t;
		color = c;
	}
}
