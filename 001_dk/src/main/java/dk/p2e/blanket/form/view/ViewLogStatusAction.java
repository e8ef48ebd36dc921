/*
 * Renders the status action log as an HTML table in which each row gives when an action ran, its
 * status and the action title. The rows come from joining the form's action-log table with
 * formstatusaction and formstatus, sorted by Runtime. A positive DataID limits rows to that item;
 * otherwise the whole log is listed. When links are enabled, script imports are placed before the
 * table.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

 /** Handler class for the form status action log. */
public class ViewLogStatusAction extends ViewLog{	
	/**
	 * Show entries of the form action log
	 * @param c 
	 * @param s 
	 * @return output
	 */
	@Override
	public StringBuilder showList(Command c, Security s){
		StringBuilder output=new StringBuilder();
		Connection conn=c.getConnection();
		String where="";
		// A DataID of zero or below leaves the WHERE clause empty, listing every item's actions.
		if(c.DataID>0){
			where=" WHERE DataID=" + c.DataID;			
		}
		String actionLogTableName=c.tablename+ DbNames.ACTIONLOG_POSTFIX;
		String sql="SELECT formstatus.Status, formstatusaction.Title, Runtime FROM "+ actionLogTableName + " JOIN formstatusaction ON formstatusaction.StatusActionID = "+actionLogTableName + ".StatusActionID" + " JOIN formstatus ON formstatus.StatusID = formstatusaction.StatusID" + where + " ORDER BY Runtime" + "";
		Systemout.printsql(sql);
		
		//write table
		output.append(ElementContent.wrapTableLineHeader(new String[]{c.language.StatuslogDate, c.language.StatuslogStatus, c.language.StatuslogAction }));
		
		boolean noRecords=true;
		ResultSet rs = null;
		try{
			rs=conn.createStatement().executeQuery(sql);

			while (rs.next()) {
				noRecords=false;
				// Cells are reordered from the query to match the header: Runtime (column 3)
				// first, then Status and Title.
				output.append(ElementContent.wrapTableLine(new String[]{ FormatDatetime.getDisplayFormatted(rs.getTimestamp(3).getTime(), c.language.DateFormatDisplay), rs.getString(1), rs.getString(2)}));
			}
			
			// Closes the statement created above; the finally block still passes rs to DbClose.
			rs.getStatement().close();
			rs.close();
		} catch (SQLException ex){
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error rendering action log", null,ex);
		} finally {
			// Sits in finally so that a failed query also ends with the placeholder row, as
			// noRecords stays true; it spans the three columns.
			if(noRecords==true){
				output.append(ElementContent.wrapTableLine(c.language.ErrorNoLinesFound, 3));
			}
			DbClose.close(rs);
		}
		
		// The script imports are built after the table but placed ahead of it in the returned
		// text.
		StringBuilder table=new StringBuilder();
		//check for linking url
		if(c.flagNoLinks==false){
			ScriptElements.requireAjaxWindow(c);	
			table.append(ScriptElements.jsImports(c));
		}
		
		table.append(ElementContent.wrapTableGrid(output.toString(), StyleNames.VIEW_LOGS));			
				
		return table;
	}	
}
