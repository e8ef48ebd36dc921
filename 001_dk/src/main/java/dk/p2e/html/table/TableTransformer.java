/*
 * Turns an HTML table fragment into a TableObject using regular expressions. Line breaks are
 * removed and &nbsp; becomes a space, then every tr is scanned once for th cells and again for td
 * cells. Cell text has inner tags stripped and is trimmed. Because TableObject.addRow ignores rows
 * with no cells, a td-only row adds nothing in the first pass and a th-only row adds nothing in
 * the second.
 */
package dk.p2e.html.table;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableTransformer 
{
	
	public static String[][] getDoubleArray(String content)
	{
		return transfromTableContent(content).getDoubleArray();
	}
	
	public static TableObject transfromTableContent(String content)
	{
		// Removing line breaks is needed because '.' in the patterns does not match them, so a
		// cell spanning lines would not be found.
		content = content.replaceAll("\n", "");
		content = content.replaceAll("\r", "");
		content = content.replaceAll("&nbsp;", " ");
		
		TableObject t = new TableObject();
		
		String[] headers = innerContent(content, patternTR);
		for (int h = 0; h < headers.length; h++)
		{
			t.addRow();
			String[] values = innerContent(headers[h], patternTH);
			for (int i = 0; i < values.length; i++)
			{
				// The reluctant "<.*?>" removes each inner tag separately, keeping the text
				// between tags.
				t.addCell(values[i].replaceAll("\\<.*?\\>", "").trim());
			}
		}

		String[] lines = innerContent(content, patternTR);
		for (int h = 0; h < lines.length; h++)
		{
			t.addRow();
			String[] values = innerContent(lines[h], patternTD);
			for (int i = 0; i < values.length; i++)
			{
				t.addCell(values[i].replaceAll("\\<.*?\\>", "").trim());
			}
		}

		return t;
	}
	
	/**
	 * These match lowercase tags only, with any attributes; the reluctant group stops at the first
	 * closing tag.
	 */
	private static final Pattern patternTR = Pattern.compile("\\<tr.*?>(.*?)\\</tr>");
	private static final Pattern patternTH = Pattern.compile("\\<th.*?>(.*?)\\</th>");
	private static final Pattern patternTD = Pattern.compile("\\<td.*?>(.*?)\\</td>");
	
	/**
	 * Returns every capture group of every match in order; each pattern here has one group, so
	 * there is one entry per element.
	 */
	private static String[] innerContent(String content, Pattern pattern)
	{
		Vector result = new Vector();
		
		Matcher m = pattern.matcher(content);
		while (m.find())
		{
			int gc = m.groupCount();
			for (int i=1; i<=gc; i++)
			{
				result.add(m.group(i));
			}
		}

		String[] resultArray = new String[result.size()];
		for (int i = 0; i < result.size(); i++) resultArray[i] = (String) result.get(i);
		return resultArray;
	}

	
}
