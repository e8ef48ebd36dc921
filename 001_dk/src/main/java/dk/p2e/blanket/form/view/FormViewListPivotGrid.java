/*
 * Renders a pivot grid for the current form, either as a selection form or as a result table.
 * showList shows the selection form until a column or row field name is posted, and then
 * responseResult builds one SQL query from the form's field definitions. populateMatrix fills the
 * shared instance state xList, yList and values from that query, and renderTable reads only that
 * state, so it must run afterwards. Those collections are never cleared here, so a second result
 * request on the same instance adds to the rows already collected.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;

public class FormViewListPivotGrid extends FormViewList
{	
	public FormViewListPivotGrid(Command _command, Security _security) 
	{
		super(_command, _security);
		Language l=command.language;
	}
	
	public StringBuilder showList(Hashtable parameters)
	{
		String cellValue = (String) parameters.get(HttpNames.STATISTIC_PARAM);
		// x names the column field and y the row field; both are escaped before they are used as
		// field names.
		String x = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_GROUP1));
		String y = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_GROUP2));
	
		StringBuilder page=new StringBuilder(20000);
				
		if (!command.flagNoLinks && !command.flagInclude)
		{	page.append(MenuBuilder.getListMenu(command, security));
		}
		
		page.append(ElementContent.getContentStart());

		if (Policy.doListShowNameHeader)
		{	page.append(getHeaderTitle(command.language.HeaderPivottable));
		}
		
		try
		{
			// Show user selection page
			boolean noError=true;
			
			// Check fields
			if (x.equals(y) && x.length()>1)
			{	page.append(ElementContent.wrapErrorMessage("Columns and rows cannot be the same"));
				// Clearing the flag sends the request to the selection form, so the error appears
				// above fresh dropdowns.
				noError=false;
			}
		
			// Either axis alone is enough for a result: x="StatusID" with y="" gives one row
			// holding the "all" item. Two empty or one-character names fall back to the selection
			// form.
			if ((x.length()>1 || y.length()>1) && noError) 
			{	page.append(responseResult(x, y, cellValue));
			}
			else 
			{	page.append(responseSelect(security.getUserID()));
			}
			
			page.append(command.getQueryParts());
		}
		catch (Exception e)
		{	e.printStackTrace();
			// Any failure while building the page still ends in a complete page, with an error
			// message in place of the grid.
			page.append(ElementContent.wrapErrorMessage(command.language.ErrorListCollectData));
		}
	
		// Place java script required for editor before page
		page.insert(0, ScriptElements.jsImports(command));
		
		page.append(ElementContent.getContentEnd());
		
		return page;	
	}
	
	// Show query parameters
	private String responseSelect(int UserID)
	{	StringBuilder form=new StringBuilder();
	
		form.append(ElementContent.wrapTableHeaderRow(command.language.PivotHeader, 2));
		
		// Dropdown boxes with formfields
		String fieldList="SELECT FeltSystemNavn, FeltNavn FROM " + DbNames.FORMFELT + " JOIN "+	DbNames.DATATYPE + " ON " + DbNames.DATATYPE + 
				".FeltTypeID = " + DbNames.FORMFELT + ".FeltTypeID" + 
				" WHERE " + DbNames.FORMFELT + ".IsActive=1 AND " + DbNames.DATATYPE + ".IsGroupable=1 AND SagID=" + command.SagID + " AND ParentFeltID=0 ORDER BY FeltNavn";
	
		// The placeholder lets one rendered select box serve both axis dropdowns: the lookup query
		// runs once, and the token is then replaced by each parameter name.
		String token="@@@INSERTNAME@@@";
		String selectBox=ElementInput.renderSelectBox(token, "", fieldList, conn, true);
		// StatusID is added by hand because the field query returns only groupable, active,
		// top-level form fields.
		selectBox=ElementInput.appendSelectOption(selectBox, "StatusID", "Status");
	
		form.append(ElementContent.wrapTableRow(ElementContent.wrapTableCellValue(command.language.PivotCols)
								+ ElementContent.wrapTableCellValue(selectBox.replace(token, HttpNames.STATISTIC_GROUP1))));
		form.append(ElementContent.wrapTableRow(ElementContent.wrapTableCellValue(command.language.PivotRows)
								+ ElementContent.wrapTableCellValue(selectBox.replace(token, HttpNames.STATISTIC_GROUP2))));
	
		// Dropdown with all active fields for the cell contents
		String fieldListAll="SELECT FeltSystemNavn, FeltNavn FROM " + DbNames.FORMFELT + " JOIN "+	DbNames.DATATYPE + " ON " + DbNames.DATATYPE + 
				".FeltTypeID = " + DbNames.FORMFELT + ".FeltTypeID" + 
				" WHERE " + DbNames.FORMFELT + ".IsActive=1 AND SagID=" + command.SagID + " AND ParentFeltID=0 ORDER BY FeltNavn";
	
		// The cell-content choices include every active top-level field, not only groupable ones.
		String resumeBox=ElementInput.renderSelectBox(HttpNames.STATISTIC_PARAM, "", fieldListAll, conn, true);
	
		form.append(ElementContent.wrapTableRow(ElementContent.wrapTableCellValue(command.language.FieldNameResume)
								+ ElementContent.wrapTableCellValue(resumeBox)));
	
		// Send Button
		form.append(ElementContent.wrapTableRow(ElementContent.wrapTableCellValue("")
								+ ElementContent.wrapTableCellValue(ElementInput.htmlSubmitButton(command.language.ReportSubmit).toString())));
	
		// These hidden values make the GET submission come back to this grid command for the same
		// form.
		form.append(ElementInput.htmlHidden("command", HttpNames.COMMAND_GRID));
		form.append(ElementInput.htmlHidden("SagID", SagID));
	
		return ElementContent.wrapFormGet(ElementContent.wrapTableGrid(form.toString(), StyleNames.TABLE_STATISTICS));
	}
	
	/**
	 * TreeSet sorts the distinct axis labels as strings, which gives columns and rows their
	 * alphabetical order; values holds each cell's accumulated HTML under getKey(x, y).
	 */
	TreeSet xList=new TreeSet();
	TreeSet yList=new TreeSet();
	Hashtable<String, StringBuilder> values=new Hashtable<String, StringBuilder>();
	
	// Collect data and return results
	private String responseResult(String x, String y, String cellValue)
	{	String tableDescription="";

		// To find system names of fields
		fields.parseFeltDefinition(security, command, 0); 

		// A name with no matching field gives null, and that axis then falls back to the constant
		// "all" item below.
		Field xField=fields.getElementByFieldName(x);
		Field yField=fields.getElementByFieldName(y);
	
		String xDisplay="";
		String yDisplay="";
	
		// Must be ordered
		String sqlFrom=command.tablename;
	
		String cellField="";
	
		// Compute field for the cell contents
		if (Parser.isEmpty(cellValue))
		{	cellField=command.tablename + ".Resume";
			// Without a chosen field the cell shows the Resume column, and cellValue becomes the
			// label that populateMatrix reads.
			cellValue="Resume";
		}
		else
		{	Field f=fields.getElementByFieldName(cellValue);
			// Format for display
			cellField=f.getSelectFormattedSQL(command.tablename);
			// Always include field
			sqlFrom += f.getJoinSQL(command.tablename);
		} 
	
		// X and y fields
		String sqlX="'" + command.language.PivotAllItem + "' as X";
		// While xField is null, the quoted PivotAllItem literal aliased X puts every record into a
		// single column.
		if (xField!=null)
		{	xField.doInitialize(command, security);
			xDisplay=xField.getDisplayName();
			// Special handling of some fields
			sqlX=xField.getSelectFormattedSQL(command.tablename);
			sqlFrom += xField.getJoinSQL(command.tablename);
		}
	
		String sqlY = "'"+ command.language.PivotAllItem + "' as Y";
		if (yField!=null)
		{	yField.doInitialize(command, security);
			yDisplay=yField.getDisplayName();
			sqlY=yField.getSelectFormattedSQL(command.tablename);
			sqlFrom += yField.getJoinSQL(command.tablename);
		}
	
		// Finish table
		if (xField!=null && yField!=null)
		{	tableDescription=xDisplay + " " + command.language.PivotAgainst + " " + yDisplay;
		}
	
		// The list's current filter is wrapped so that only records this user may see are counted.
		String where=security.wrapAllowedRecordsSQL(command.getWhereList(), formProperties, conn);
	
		// populateMatrix reads X and Y by position 1 and 2, DataID by name for the edit links, and
		// the cell column by the name in cellValue. With the defaults, the query selects the two
		// axis expressions, DataID and tablename.Resume.
		String sql="SELECT " + sqlX + ", " + sqlY + ", " + command.tablename + ".DataID, " + cellField + " FROM " + sqlFrom + " WHERE " + where;
		
		Systemout.printsql(sql);
	
		populateMatrix(sql, cellValue);
		return renderTable(tableDescription, xDisplay, yDisplay);
	}
	
	/**
	 * Each result row adds one fragment to the cell at (x, y). Empty values add nothing, values
	 * starting with "<" are added as escaped text, and any other value becomes an escaped edit
	 * link ending in a newline. An exception stops the loop after printing, so the rows read so
	 * far are still rendered.
	 */
	private void populateMatrix(String sql, String cellValueField)
	{	ResultSet rs=null;		
		try
		{	rs=command.getConnection().createStatement().executeQuery(sql);
			while (rs.next())
			{	String x=rs.getString(1);
				String y=rs.getString(2);
				
				String z="";
				
				String cellValue=rs.getString(cellValueField);
				
				if (Parser.isEmpty(cellValue))
				{	z="";
				}
				else if (cellValue.startsWith("<"))
				{	z=StringEscapeUtils.escapeHtml(cellValue);
				}
				else
				{	z="<p><a href='?command=edit&SagID=" + command.SagID + "&DataID="+rs.getInt("DataID")+"'>" + StringEscapeUtils.escapeHtml(cellValue) + "</a></p>\n";
				}
				
				// Translate 
				if (x==null)
				{	x=command.language.NullDisplay;
				}
				if (y==null)
				{	y=command.language.NullDisplay;
				}
				
				if (!xList.contains(x))
				{	xList.add(x);
				}
				
				if (!yList.contains(y))
				{	yList.add(y);
				}
	
				// Rows that share a key are appended: two records with x="Open" and y="High" both
				// go into the single cell "Open*High".
				String key=getKey(x,y);
				if (values.containsKey(key))
				{	StringBuilder s = values.get(key);
					s.append(z);
				}
				else
				{	values.put(getKey(x,y), new StringBuilder(z));
				}
			}
		}
		catch (Exception e)
		{	e.printStackTrace();
		}
		finally
		{
			// The result set is closed even when reading fails part way through.
			DbClose.close(rs);
		}
	}
	
	/**
	 * A header row lists xList in sorted order, then one row per yList entry, with a cell for
	 * every x. A pair with no data gets an empty cell, so every row has the same number of
	 * columns.
	 */
	private String renderTable(String tableDescription, String x, String y)
	{	boolean countItems=false;
		StringBuilder html=new StringBuilder();
		html.append("<h3>"+tableDescription+"</h3>");
		html.append("<div class='"+ StyleNames.TABLE_STATISTICS + "'>");
	
		html.append("<table "+ "class='"+ StyleNames.TABLE_LIST + "'" + ">");
		html.append("<tr><th></th>");
	
		Iterator header=xList.iterator();
		int colCount=0;
	
		while (header.hasNext())
		{	String headerCell=(String) header.next();
			// Axis labels are escaped here, while cell contents are inserted as they are, because
			// populateMatrix has already escaped them.
			html.append("<th>"+StringEscapeUtils.escapeHtml(headerCell)+"</th>");
			colCount++;
		}
		
		if (colCount>1 && countItems)
		{	html.append("<td></td>");
		}		
	
		html.append("</tr>");
	
		int[] colSum=new int[xList.size()];
	
		int rowCount=0;
		Iterator yListIterator=yList.iterator();
		while (yListIterator.hasNext())
		{	String yKey=(String) yListIterator.next();
	
			html.append("<tr><th>"+StringEscapeUtils.escapeHtml(yKey)+"</th>");
	
			Iterator xListIterator=xList.iterator();
		
			int lineSum=0;
			int colNumber=0;
			while (xListIterator.hasNext())
			{	String xKey=(String) xListIterator.next();
				String zKey=getKey(xKey, yKey);
	
				if (values.containsKey(zKey))
				{	String cellValue=values.get(zKey).toString();
					html.append("<td>"+cellValue+"</td>");
					// Number of lines
					int count=cellValue.split("\n").length;
					lineSum+=count;
					colSum[colNumber]+=count;
				}
				else
				{	html.append("<td></td>");
				}
	
				colNumber++;
			}
			
			if (colCount>1 && countItems)
			{	html.append("<td>" + lineSum + "</td>");
			}
			
			html.append("</tr>");
			rowCount++;
		}
	
		// No data needed if only one row
		if (rowCount>1 && countItems)
		{	html.append("<tr><td valign='right'></td>");
			double total=0;
			for (int i=0; i<colCount; i++)
			{	html.append("<td valign='right'>"+colSum[i]+"</td>");
				total+=colSum[i];
			}
	
			if (colCount>1)
			{	html.append("<td valign='right'>"+total+"</td></tr>");
			}
		}
		
		html.append("</table>");
		html.append("</div>");
	
		return html.toString();
	}
	
	/**
	 * The "*" separator joins the two labels into one lookup key, for example "Open" and "High"
	 * give "Open*High".
	 */
	private static String getKey(String x, String y)
	{	return x + "*" + y;
	}
}
