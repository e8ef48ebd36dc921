/*
 * Collects title and color pairs and renders them as WordprocessingML tables through
 * ComplexQuestionColorIndexBuilder. getHeatmapIndex gives one two-column table cut at maxRows
 * rows, while getHeatmapIndexNested splits all items into tables of maxRows rows placed side by
 * side in one outer row.
 */
package dk.p2e.blanket.form.fields.extension.index;

import java.util.Vector;

public class ComplexQuestionColorIndex
{
	Vector lines = new Vector();
	/**
	 * Static, so the row limit is the same for every instance.
	 */
	static int maxRows = 100;
	
	public ComplexQuestionColorIndex()
	{
	}
	
	public void addItem(String title, String color)
	{
		if (title==null) title = "";
		// A missing color gives a white fill.
		if (color==null) color = "FFFFFF";
		title = escapeSpecialCharacters(title);
		lines.add(new IndexCell(title, color));
	}
	
	public String getHeatmapIndex()
	{
		ComplexQuestionColorIndexBuilder table = new ComplexQuestionColorIndexBuilder();
		// Example: 250 items render only the first 100.
		int lineCount = Math.min(lines.size(),maxRows);
		for (int i=0 ; i < lineCount ; i++)
		{
			IndexCell item = (IndexCell)lines.get(i);
			table.addIndexRowHeatmap(item.title, item.color); 
		}
		return table.getTableCode();
	}
	
	public String getHeatmapIndexNested()
	{
		Vector cols = new Vector(); 
		ComplexQuestionColorIndexBuilder table = new ComplexQuestionColorIndexBuilder();
		for (int i=0 ; i < lines.size() ;i++)
		{
			IndexCell item = (IndexCell)lines.get(i);
			table.addIndexRowHeatmap(item.title, item.color);
			// Example with 250 items: tables close after items 100 and 200, and the check below
			// adds the last 50, giving three cells.
			if ((i+1) % maxRows == 0)
			{
				String inner = table.getTableCode();
				cols.add( inner );
				table = new ComplexQuestionColorIndexBuilder();
			}
		}
		// columns is 0 only for a builder with no rows, so an exact multiple of maxRows adds no
		// empty table; an empty list gives an outer row with no cells.
		if (table.columns>0)
		{
			String inner = table.getTableCode();
			cols.add( inner );
		}
		ComplexQuestionColorIndexBuilder master = new ComplexQuestionColorIndexBuilder();
		master.addIndexRowContainer(cols);
		String result = master.getTableCode();

		return result;
	}


	private String escapeSpecialCharacters(String dirty)
	{
		// erstatter XML-specialtegn med entiteter og fjerner CR og tabulator
		return dirty.replaceAll("&", "&amp;")
					.replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;")
					.replaceAll("'", "&apos;")
					.replaceAll("\"","&quot;")
					.replaceAll("\r", "")
					.replaceAll("\t", "");
	}
	
	public static void main(String[] args)
	{
		ComplexQuestionColorIndex test = new ComplexQuestionColorIndex();
		
		test.addItem("Dette er en meget meget lang tekst", "CC0000");
		test.addItem("GREEN", "00CC00");
		test.addItem("BLUE", "0000CC");
		test.addItem("GREY", "999999");
		test.addItem("BLACK", "000000");
		test.addItem("Her er der en til af en ikk' ubetydelig stoerrelse", "FFFFFF");
		test.addItem("BLACK", "000000");
		
		test.getHeatmapIndex();
	}

	
}
