/*
 * Runs a configured SQL statement and renders the rows in the layout chosen by layoutType. getData
 * passes the statement through StatementHandler, executes it, and returns a header row of column
 * labels followed by one string row per result row. Subclasses assign sqlStatement themselves
 * before calling getData and supply their own rendering.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

public class WidgetQuery extends Widget {
	int layoutType;
	
	String sqlStatement;
	String urlMoreDataSearch = "";
	/**
	 * Set only when a non-empty more-data URL is given, which enables the extra button.
	 */
	boolean doMoreSearch = false;
	
	public WidgetQuery() {
		
	}
	
	public WidgetQuery(String sqlStatement, int layoutType, String urlMoreDataSearch) {
		this.sqlStatement = sqlStatement;
		this.layoutType = layoutType;
		this.displayAge = true;
		// Tables get width 2 and height 3. Every other layout gets width 3 and height 2.
		if (layoutType == LAYOUT_TABLE) {
			this.layoutWidth = 2;
			this.layoutHeight = 3;
		} else {
			this.layoutWidth = 3;
			this.layoutHeight = 2;						
		}
		// Only the vertical bar chart layout marks chart code as required.
		if (layoutType == LAYOUT_CHART_BARV)
			requireChartCode = true;
		this.urlMoreDataSearch = urlMoreDataSearch;
		if(!Parser.isEmpty(urlMoreDataSearch)) doMoreSearch = true;
	}
	@Override
	public String renderInner(Command c, Security s) {
	    ArrayList<ArrayList<String>> data = getData(c, s);
	    
	    // data includes the header row, so the button shows when there are more than maxLength
	    // data rows. For example, maxLength 10 with 11 rows gives size 12, which is above 11.
	    String moreButton = data.size() > maxLength+1 && doMoreSearch ? "<a class='btn btn-default tsMore' href='"+urlMoreDataSearch+"'>"+c.language.QuicksearchAll+"</a>" : "";
	    return getTitleHeader() + DataRenderer.render(data, layoutType, WidgetId) + moreButton; 
	}
	
	public ArrayList<ArrayList<String>> getData(Command c, Security s) {
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		ArrayList<String> line;
        ResultSet rs = null;
		try {           
			// The stored statement is passed through StatementHandler.injectValues with the
			// solution, command, security and widget parameters before it is executed.
			String stmt = StatementHandler.injectValues(sqlStatement, solution, c, s, parameters);
			rs = c.getConnection().createStatement().executeQuery(stmt);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
		
			// Header
			line = new ArrayList<String>();
			for (int i = 1; i <= columnCount; i++) { 
				// Underscores in column labels become spaces, so an alias Total_Sum is shown as
				// Total Sum.
				line.add(rsmd.getColumnLabel(i).replace("_", " "));
			}
			
			result.add(line);
			
			
			// Data
			while (rs.next()) {
				line = new ArrayList<String>();
				for (int i = 1; i <= columnCount; i++) {
					String data = rs.getString(i);
					// SQL NULLs become empty strings, so the renderers receive no null cells.
					if(data == null) data = "";
					line.add(data);
				}
				result.add(line);
			}
        } catch (Exception e) {
        	// Failed queries yield whatever rows were read so far
        } finally {
    		DbClose.close(rs);
        }
        
        // If the query fails before metadata is read, the list is empty. Otherwise it starts with
        // the header row, even when there are no data rows.
        return result;
	}
	



}
