/*
 * Collects table text cell by cell into a map keyed by row and column, tracking the current
 * position and the widest row, then renders the grid as a 2D array (straight or transposed), an
 * HTML table or tab-separated text. Callers fill it in order: addRow before each row, then addCell
 * for each cell of that row. All readers size their output from currentRow and maxCellCols and
 * fill absent cells with an empty string.
 */
package dk.p2e.html.table;

import java.util.Hashtable;

public class TableObject
{

	
	/**
	 * Lets getHtmlString add a class attribute only after setClass has been called, even when the
	 * value set is empty.
	 */
	boolean hasClass = false;
	String className = "";
	public void setClass(String value)
	{
		className = value;
		hasClass = true;
	}
	
	/**
	 * Maps keys of the form "row.col", both 1-based, to cell text; see getKey.
	 */
	Hashtable content = new Hashtable();
	
	int currentRow = 1;
	/**
	 * Advances only when the current row already holds a cell, so repeated calls, or a call before
	 * the first cell, create no empty rows.
	 */
	public void addRow()
	{
		if (currentCol > 1)
		{
			currentRow++;
			currentCol = 1;
		}
	}
	
	int currentCol = 1;
	/**
	 * Widest row seen so far; addCell updates it before incrementing, so a row of 3 cells leaves
	 * it at 3.
	 */
	int maxCellCols = 0;
	public void addCell(String value)
	{
		this.maxCellCols = Math.max(this.maxCellCols, currentCol);
		content.put(getKey(), value);
		currentCol++;
	}
	
	/**
	 * Missing positions, including the ends of shorter rows, come back as "" rather than null.
	 */
	public String getCell(int row, int col)
	{
		String key = getKey(row, col);
		if (content.containsKey(key)) return (String) content.get(key);
		else return "";
	}
	
	private String getKey(int row, int col)
	{
		return row + "." + col;
	}
	
	private String getKey()
	{
		return getKey(currentRow, currentCol);
	}
	
	public String[][] getDoubleArray()
	{
		// Example: rows of 2 and 3 cells give currentRow 2 and maxCellCols 3, so a 2x3 array with
		// [0][2] set to "".
		String[][] array = new String[currentRow][maxCellCols];
		for (int r = 0; r < currentRow; r++)
		{
			for (int c = 0; c < maxCellCols; c++)
			{
				array[r][c] = this.getCell(r + 1, c + 1);
			}
		}		
		return array;		
	}

	public String[][] getDoubleArrayTransposed()
	{
		// Same loop as getDoubleArray but writes to [c][r], so the 2x3 example becomes 3x2.
		String[][] array = new String[maxCellCols][currentRow];
		for (int r = 0; r < currentRow; r++)
		{
			for (int c = 0; c < maxCellCols; c++)
			{
				array[c][r] = this.getCell(r + 1, c + 1);
			}
		}		
		return array;		
	}

	
	
	public String getHtmlString(boolean useHeaderTag, boolean addNewlines)
	{
		String newline = (addNewlines) ? "\n" : "";
		String tabline = (addNewlines) ? "\t" : "";

		String style = "";
		if (hasClass) style = " class=\"" + className + "\"";
		
		StringBuilder table = new StringBuilder();
		table.append("<table" + style + ">" + newline);
		for (int r = 1; r <= currentRow; r++)
		{
			String rowTag = "tr";
			String cellTag = "td";
			// Only the first row gets th cells, and only when useHeaderTag is true.
			if (r == 1 && useHeaderTag) cellTag = "th";
			
			table.append("<" + rowTag + ">" + newline);
			for (int c = 1; c <= maxCellCols; c++)
			{
				table.append(tabline + "<" + cellTag + ">" + this.getCell(r, c) + "</" + cellTag + ">" + newline);
			}
			table.append("</" + rowTag + ">" + newline);
		}
		table.append("</table>" + newline);
		
		return table.toString();		
	}
	
	@Override
	public String toString()
	{
		StringBuilder table = new StringBuilder();
		for (int r = 1; r <= currentRow; r++)
		{
			for (int c = 1; c <= maxCellCols; c++)
			{
				// Every cell, including the last in a row, is followed by a tab.
				table.append(this.getCell(r, c) + "\t");
			}
			table.append("\n");
		}
		
		return table.toString();		
	}
	
	
	
	
}
