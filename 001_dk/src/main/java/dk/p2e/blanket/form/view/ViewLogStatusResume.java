/*
 * Renders a form's status log as HTML tables. For one item it shows the time spent per status,
 * graded against the status's average and maximum targets where the status is a target, followed
 * by its status assignments with date and user. Without an item it scores every item's waiting
 * time per status and totals the scores by status. showList stores the connection, log table name
 * and language in fields before any builder runs, and waiting times are formatted by
 * fixTimeFromMinutes.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;

 /** Handler class for the form status log. */
public class ViewLogStatusResume extends ViewLog{	
	/**
	 * conn, statusTableName and lang are set by showList on each call and read by the build
	 * methods and fixTimeFromMinutes, so those run only after it.
	 */
	Connection conn;
	String statusTableName;
	Language lang;

	/**
	 * Invoke to show the status log of changes or a summary of a handled item
	 * @param c 
	 * @param s 
	 * @return output
	 */
	@Override
	public StringBuilder showList(Command c, Security s){		
		lang=c.language;
		conn=c.getConnection();
		statusTableName=c.tablename+DbNames.STATUSLOG_POSTFIX;
		
		//check for linking url
		StringBuilder table=new StringBuilder();
		if(c.flagNoLinks==false){
			ScriptElements.requireAjaxWindow(c);	
			table.append(ScriptElements.jsImports(c));
		}
		
		//check for item summary
		if(c.DataID>0){
			table.append(buildSummary(c, statusTableName ));
			table.append("<br/>");
			table.append(buildList(c, statusTableName));
		
		} else {
			//or show full list
			table.append(buildOverview(c, statusTableName));
		}
		return table;
	}
	

	/**
	 * The inner query sums PreviousWaitingTime per item and previous status, skipping rows without
	 * positive waiting time, and joins the target minutes from formstatus; the outer query totals
	 * the scores by status name.
	 */
	private String buildOverview(Command c, String tablename){
		StringBuilder output=new StringBuilder();
		// Score per record and status: -1 below TargetAvgMinutes, 0 below TargetMaxMinutes but not
		// average, 1 otherwise. E.g. average 30, max 60: 20 minutes gives 0 + (-1) = -1, 45 gives
		// 1 + (-1) = 0, 90 gives 1. The three count columns count Score below, equal to and above zero.
		String sqlHistory="SELECT scores.Status, SUM(Score) AS Score, COUNT(*) AS Number, SUM(IF(Score < 0,1,0)) AS BelowGoal, SUM(IF(Score = 0,1,0)) AS AboveGoal, SUM(IF(Score > 0,1,0)) AS AboveTolerance FROM (SELECT " 
				+ DbNames.FORMSTATUS+".Status, (IF( " + DbNames.FORMSTATUS + ".TargetAvgMinutes > waiting.TimeWaiting , 0, 1)" +
						" +  IF( " + DbNames.FORMSTATUS + ".TargetMaxMinutes > waiting.TimeWaiting, -1, 0)) as Score" +
						" FROM " + DbNames.FORMSTATUS + " JOIN (" +
						"SELECT DataID, PreviousStatusID As StatusID, SUM(PreviousWaitingTime) AS TimeWaiting" +
						" FROM " + tablename + " WHERE PreviousWaitingTime > 0" +
						" GROUP BY 1,2" +
						") AS waiting ON waiting.StatusID = " + DbNames.FORMSTATUS + ".StatusID" +
						" ) AS scores" +
						" GROUP BY 1";
		Systemout.printsql(sqlHistory);
		
		//Execute sql
		boolean noRecords=true;
		ResultSet rs = null;
		try{
			output=new StringBuilder();
			// In the header written next, the below-goal count sits under ValuePositive, the equal
			// count under ValueNeutral and the above-tolerance count under ValueNegative.
			rs=conn.createStatement().executeQuery(sqlHistory);
		
			//write table headline
			output.append(ElementContent.wrapTableLineHeader(new String[]{"Status", "Score", "Count", c.style.ValuePositive, c.style.ValueNeutral,c.style.ValueNegative}));
			
			
			
			while (rs.next()) {	
				noRecords=false;
				output.append(ElementContent.wrapTableLine(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)}));				
				
			}
			
		}catch(Exception e){
			
		}finally{
			// Also reached when the query fails, since noRecords is still true; the placeholder
			// spans all six columns.
			if(noRecords==true){
				output.append(ElementContent.wrapTableLine(c.language.ErrorNoLinesFound, 6));
			}
			DbClose.close(rs);
		}
		
		return ElementContent.wrapTableGrid(output.toString(), StyleNames.VIEW_LOGS);
	}
	
	private String buildList(Command c, String tablename){
		
		// Columns: 1 Status, 2 AssignedDate, 3 Username, 4 UserID; the query has no ORDER BY, so
		// row order is left to the database.
		String sqlHistory="SELECT "+DbNames.FORMSTATUS+".Status As Status, "+statusTableName+".AssignedDate As Datetime, "+DbNames.USER+".Name As Username, "+DbNames.USER+".UserID AS UserID FROM "+ statusTableName + " JOIN "+DbNames.FORMSTATUS + " ON "+DbNames.FORMSTATUS+".StatusID = "+statusTableName+".AssignedStatusID" +" JOIN "+DbNames.USER+" ON "+DbNames.USER+".UserID = "+statusTableName+".AssignedBy" + " WHERE " + statusTableName+".DataID = "+c.DataID;
		Systemout.printsql(sqlHistory);
		StringBuilder output=null;
		
		//Execute sql
		boolean noRecords=true;
		ResultSet rs = null;
		try{
			output=new StringBuilder();
			rs=conn.createStatement().executeQuery(sqlHistory);
			
			//write table headline
			output.append(ElementContent.wrapTableLineHeader(new String[]{c.language.StatuslogStatus, c.language.StatuslogDate, c.language.StatuslogUser}));
			
			while (rs.next()) {	
				noRecords=false;
				String user=(c.flagNoLinks==true) ? rs.getString(3) : ElementCommand.wrapUsercardLink(rs.getInt(4), rs.getString(3), "");
				output.append(ElementContent.wrapTableLine(new String[]{rs.getString(1), FormatDatetime.getDisplayFormatted(rs.getTimestamp(2).getTime(), c.language.DateFormatDisplay), user}));				
				
			}
			
		}catch(Exception e){
		}finally{
			if(noRecords==true){
				output.append(ElementContent.wrapTableLine(c.language.ErrorNoLinesFound, 3));
			}
			DbClose.close(rs);
		}		
		return ElementContent.wrapTableGrid(output.toString(), StyleNames.VIEW_LOGS);
	}	
	
	private String buildSummary(Command c, String tablename){
		
		// Columns: 1 Status, 2 summed WaitingTime, 3 IsTarget, 4 TargetAvgMinutes, 5
		// TargetMaxMinutes, grouped by status name; ORDER BY IsTarget puts non-target statuses
		// (false sorts first) ahead of target ones.
		String sqlConsume="SELECT formstatus.Status As Status, SUM("+statusTableName+".PreviousWaitingTime) As WaitingTime, IsTarget, TargetAvgMinutes, TargetMaxMinutes FROM "+ statusTableName + " JOIN formstatus ON formstatus.StatusID = "+statusTableName+".PreviousStatusID" + " WHERE " + statusTableName+".DataID = "+c.DataID+" GROUP BY 1 ORDER BY IsTarget";
		Systemout.printsql(sqlConsume);
		StringBuilder output=null;
		ResultSet rs = null;
		try{
			output=new StringBuilder();
			rs=conn.createStatement().executeQuery(sqlConsume);
			
			// Turns on at the first target row and stays on; rows read before that keep two cells,
			// and later rows get four so they line up with the target columns.
			boolean doTarget=false;
			while (rs.next()){
					//write target fields in the same table
					if(rs.getBoolean(3))doTarget=true;
					if(doTarget){
						if(rs.getBoolean(3)){
							
							long timeSpent=rs.getLong(2);
							boolean belowAvg=(timeSpent<rs.getLong(4)) ? true : false;
							boolean belowMax=(timeSpent<rs.getLong(5)) ? true : false;
							String icon="";
							// Counts how many targets the time stays under. E.g. average 30, max
							// 60: 20 minutes gives 2 and ValuePositive, 45 gives 1 and
							// ValueNeutral, 90 gives 0 and ValueNegative.
							switch( (belowAvg==true ? 1 : 0) + (belowMax==true ? 1 : 0) ){
								case 0:
									icon=c.style.ValueNegative;
									break;
								case 1:
									icon=c.style.ValueNeutral;
									break;
								case 2:
									icon=c.style.ValuePositive;
									break;
								default:
									break;
							}							
							output.append(ElementContent.wrapTableLine(new String[]{rs.getString(1), fixTimeFromMinutes(timeSpent), icon, fixTimeFromMinutes(rs.getLong(4)) + " / " + fixTimeFromMinutes(rs.getLong(5)) }));
						} else {
							output.append(ElementContent.wrapTableLine(new String[]{rs.getString(1), fixTimeFromMinutes(rs.getLong(2)), "&nbsp;" , "&nbsp;"}));
						}
					} else {
						output.append(ElementContent.wrapTableLine(new String[]{rs.getString(1), fixTimeFromMinutes(rs.getLong(2))}));
					}
			}
			// The header is inserted at the front only after the loop, because the column count
			// depends on whether any target row appeared.
			if(doTarget){
				output.insert(0, ElementContent.wrapTableLineHeader(new String[]{c.language.StatuslogStatus, "Time", "&nbsp;", "Target"}));
			} else {
				output.insert(0, ElementContent.wrapTableLineHeader(new String[]{c.language.StatuslogStatus, "Time"}));
			}
		}catch(Exception e){
		}finally{			
			DbClose.close(rs);
		}
		return ElementContent.wrapTableGrid(output.toString(), StyleNames.VIEW_LOGS);
	}
	
	/**
	 * Integer division truncates: 59 gives 59 minutes, 150 gives 2 hours, 3000 gives 2 days at
	 * 1440 minutes per day.
	 */
	private String fixTimeFromMinutes(long time){
		if(time<60){
			return time + " " + lang.TimeMinutes;
		} else if(time<1440) {
			return (time/60) + " " + lang.TimeHours;
		} else {
			return (time/1440) + " " + lang.TimeDays;
		}
	}
}
