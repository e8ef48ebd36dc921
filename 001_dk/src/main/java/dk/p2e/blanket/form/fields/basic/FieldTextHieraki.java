package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.html.ElementInput;

import java.util.Vector;

public class FieldTextHieraki extends FieldText
{
	public String renderItemEdit()
	{
		// The options are the expanded paths built from the indented list in FieldConfig1.
		String[] hierachy = this.transformTxtToHierachy(this.FieldConfig1);
		return ElementInput.renderSelectBox(getFieldName(),this.FieldValue,hierachy,true);
	}
	
	// Expand an indented text list into full paths ("a > b > c"), one per line
	private String[] transformTxtToHierachy(String in)
	{
		// Carriage returns are dropped so that CRLF and LF line endings split the same way.
		String[] list = in.replaceAll("\r","").split("\n");
		Vector h = new Vector();
		
		// Ten slots cap the depth at levels 0 to 9. A line nested deeper throws an array index
		// error.
		String[] nodes = new String[10];
		int[] nodeIndent = new int[10];
		
		int currentLevel=0;
		int currentLevelIndent=0;
		int previousLevelIndent=0;
		
		for(int i=0;i<list.length;i++)
		{
			String str = list[i];

			currentLevelIndent=0;
			// The indent is the count of leading tab, space, '>' and '-' characters.
			while(str.startsWith("\t",currentLevelIndent) || 
			str.startsWith(" ",currentLevelIndent) ||
			str.startsWith(">",currentLevelIndent) ||
			str.startsWith("-",currentLevelIndent))
			{
				currentLevelIndent++;
			}
				
			// Any deeper indent goes down exactly one level, however much deeper it is.
			if(currentLevelIndent > previousLevelIndent) {
				// Go UP 1 LEVEL
				currentLevel++;
				nodeIndent[currentLevel]=currentLevelIndent;
			} else if(currentLevelIndent != previousLevelIndent) {
				// Loop back from the current level until a fitting level is found
				int testThisLevel = currentLevel;
				// Step back to the deepest level whose recorded indent is not greater than this
				// line's indent.
				while(testThisLevel>0 && nodeIndent[testThisLevel]>currentLevelIndent) {
					testThisLevel--;
				}
				currentLevel=testThisLevel;
			}
			
			// Remove indent markers and save
			nodes[currentLevel] = str.replaceAll("\t","").replaceAll("-","").replaceAll(">","").trim();
			previousLevelIndent=currentLevelIndent;

			// Create list
			String listExpanded="";
			for(int ii=0;ii<=currentLevel;ii++) {
				listExpanded += nodes[ii] + " > ";
			}
			// Drops the trailing " > ". Example: "Kasper", "> Sara" and "> > Ture" give "Kasper",
			// "Kasper > Sara" and "Kasper > Sara > Ture".
			listExpanded = listExpanded.substring(0,listExpanded.length()-3);
			h.add(listExpanded);
		}
		
		String[] result = new String[h.size()];
		for(int i=0;i<h.size();i++) {
			result[i] = (String) h.elementAt(i);
		}
		
		return result;
	}
	
	
	/**
	 * Render the item as it should be displayed in the detail page.
	 * @return the field value
	 */
	public String renderItemShow()
	{
		return this.FieldValue;
	}
	
	public static void main(String[] args)
	{
		String test = "Kasper\n> Sara\n> > Ture\n> Arbejde\n> > Kefops\n> > Politiet\nSara\n> Arbejde\n> Venner";
		FieldTextHieraki h = new FieldTextHieraki();
		h.transformTxtToHierachy(test);
	}
}
