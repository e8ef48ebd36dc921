/*
 * Builds WordprocessingML table markup as strings. An instance collects row markup and the column
 * count of its last row; static helpers make cells, cell properties, the grid and borders.
 * getTableCode puts these together into one w:tbl, and the finished text can be used as cell
 * content of another table, as ComplexQuestionColorIndex does.
 */
package dk.p2e.blanket.form.fields.extension.index;

import java.util.Vector;

public class ComplexQuestionColorIndexBuilder
{
	/**
	 * Holds only rows; the table start, properties and grid are added by getTableCode.
	 */
	StringBuilder cellSection = new StringBuilder();
	/**
	 * Sets the number of gridCol entries; it holds the last row's count, not the largest.
	 */
	int columns = 0; 
	
	// Statiske dele til tabel-generator
	public static final String tableStart = "<w:tbl>";
	public static final String tableEnd = 
				 "</w:tbl>";

	public static final String rowStart = "<w:tr>";
	public static final String rowEnd = "</w:tr>";
	public static final String cellStart = "<w:tc>";
	public static final String cellEnd = "</w:tc>";
	public static final String textStart = 
				 "<w:p><w:r><w:t>";
	public static final String textEnd = 
				 "</w:t></w:r></w:p>";

	
	/**
	 * A text cell followed by a shaded empty cell, so the row always has two columns.
	 */
	public void addIndexRowHeatmap(String title, String color)
	{
		cellSection.append("<w:tr>" );
		cellSection.append(getCodeCellText(title));
		cellSection.append(getCodeCellColor(color));
		cellSection.append("</w:tr>" );
		columns = 2;
	}


	/**
	 * Each string goes into its cell as is, so it must already be valid markup such as a whole
	 * table; an empty vector gives an empty row and zero columns.
	 */
	public void addIndexRowContainer(Vector cells)
	{
		cellSection.append("<w:tr>" );
		for (int i=0 ; i < cells.size() ;i++)
		{
			String cell = (String)cells.get(i);
			cellSection.append(getCodeCellPlain(cell));
		}
		cellSection.append("</w:tr>" );
		columns = cells.size(); 
	}

	
	
	// CELL-KATALOG
	// ----------------------------------
	public static String getCodeCellPlain(String text)
	{
		// A w:tc must end with a paragraph, so an empty w:p follows the content, which for a
		// nested table would otherwise end in a table.
		StringBuilder cellSection = new StringBuilder();
		cellSection.append(cellStart);
		cellSection.append(text);
		cellSection.append("<w:p/>");
		cellSection.append(cellEnd);
		return cellSection.toString();
	}

	

	/**
	 * The text is not escaped here; callers must pass escaped text, as
	 * ComplexQuestionColorIndex.addItem does.
	 */
	public static String getCodeCellText(String text)
	{
		StringBuilder cellSection = new StringBuilder();
		cellSection.append(cellStart);
		cellSection.append(
				 textStart + text + textEnd);
		cellSection.append(cellEnd);
		return cellSection.toString();
	}

	
	public static String getCodeCellTextVertical(String text) 
	{
		StringBuilder cellSection = new StringBuilder();
		cellSection.append(cellStart);
		// Cell properties must come first inside w:tc, before the paragraph.
		cellSection.append(getTextVertical());
		cellSection.append(
				textStart + text + textEnd);
		cellSection.append( cellEnd);
		return cellSection.toString();
	}

	public static String getCodeCellColor(String color)
	{
		StringBuilder cellSection = new StringBuilder();
		cellSection.append(cellStart);
		cellSection.append(getCodeColor(color));
		cellSection.append("<w:p/>");
		cellSection.append(cellEnd);
		return cellSection.toString();
	}
	
	/**
	 * The fill is a hex RGB value without '#', such as "CC0000"; the "clear" pattern lets the fill
	 * show alone.
	 */
	public static String getCodeColor(String color)
	{
		return "<w:tcPr>"+
				  "<w:shd w:val=\"clear\" " + 
				  		 "w:color=\"auto\" " + 
				  		 "w:fill=\""+color+"\" " + 
				  		 "/>"+
				  "</w:tcPr>"; 
	}
	
	public static String getTextVertical()
	{
		return "<w:tcPr>"+
					"<w:textDirection w:val=\"btLr\"/>"+
				"</w:tcPr>";
	}
	
	// HEADER-KATALOG
	// ----------------------------------
	public static String getCodeHeader(int columns)
	{
		StringBuilder gridSection = new StringBuilder();
		gridSection.append( "<w:tblGrid>" );
		// Example: columns 2 gives two empty w:gridCol entries.
		for (int i=0 ; i < columns ;i++)
		{
			gridSection.append( "<w:gridCol/>" );
		}
		gridSection.append( "</w:tblGrid>" );
		return gridSection.toString();
	}

	public static String getCodeHeaderStyle(int width)
	{
		// Width 0 leaves out w:tblPr, so the table gets no borders.
		if (width == 0) return "";
		
		StringBuilder gridStyling = new StringBuilder();
		gridStyling.append( "<w:tblPr>" );
		gridStyling.append(   "<w:tblBorders>" );
		gridStyling.append(    getCodeCellBorder("top",width) );
		gridStyling.append(    getCodeCellBorder("left",width) );
		gridStyling.append(    getCodeCellBorder("bottom",width) );
		gridStyling.append(    getCodeCellBorder("right",width) );
		gridStyling.append(    getCodeCellBorder("insideH",width) );
		gridStyling.append(    getCodeCellBorder("insideV",width) );
		gridStyling.append(   "</w:tblBorders>" );
		gridStyling.append( "</w:tblPr>" );
		return gridStyling.toString();
	}

	public static String getCodeCellBorder(String place,int width)
	{
		// w:sz counts eighths of a point, so width 3 gives sz 12, a border of 1.5 points.
		return "<w:"+place+" w:val=\"single\" w:sz=\""+width*4+"\" w:space=\"0\" w:color=\"auto\" />";
		// w:sz="4" == 1/2 pkt 
	}
	
	
	public String getTableCode()
	{
		// tblPr, then tblGrid, then rows is the order the schema needs; the call does not reset
		// the builder, so repeated calls give the same text.
		return tableStart +
				getCodeHeaderStyle(1) + 
				getCodeHeader(columns) + 
				cellSection.toString() +
				tableEnd;
	}

	
	/**
	 * Builds two three-row index tables and nests them in one container row; the results are not
	 * kept.
	 */
	public static void main(String[] args)
	{
		Vector cols = new Vector();

		ComplexQuestionColorIndexBuilder a = new ComplexQuestionColorIndexBuilder();
		a.addIndexRowHeatmap("RED","CC0000");
		a.addIndexRowHeatmap("GREEN","00CC00");
		a.addIndexRowHeatmap("BLUE","0000CC");
		a.getTableCode();
		cols.add(a.getTableCode());

		ComplexQuestionColorIndexBuilder b = new ComplexQuestionColorIndexBuilder();
		b.addIndexRowHeatmap("WHITE","FFFFFF");
		b.addIndexRowHeatmap("GREY","999999");
		b.addIndexRowHeatmap("BLACK","000000");
		b.getTableCode();
		cols.add(b.getTableCode());
		
		ComplexQuestionColorIndexBuilder c = new ComplexQuestionColorIndexBuilder(); 
		c.addIndexRowContainer(cols);
		
	}
}
