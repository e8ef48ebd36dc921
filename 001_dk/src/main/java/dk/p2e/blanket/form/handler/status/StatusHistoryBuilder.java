/*
 * Builds a day-by-day count of records per status over a date range and turns it into a timeline
 * diagram. loadDatePointList runs one query over status intervals, samples each returned interval
 * once per day into a StatusHistoryDatePointList, and records each status ID it sees. getDiagram
 * then reads both fields to name the columns and render them, so it must follow a load.
 */
package dk.p2e.blanket.form.handler.status;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.util.DbClose;
import dk.p2e.util.ParserDate;
import dk.p2e.util.Systemout;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class StatusHistoryBuilder
{
/**
 * Sorted, so diagram columns run in ascending status ID order; unlike result, a new load does not
 * reset it.
 */
TreeSet<Integer> listUniqueStatusID=new TreeSet<Integer>();
StatusHistoryDatePointList result=new StatusHistoryDatePointList();



public void loadDatePointList(String startDate, String endDate, int filterStatusID,Command c)
{
Systemout.printdebug("StatusHistoryBuilder STARTED");
result=new StatusHistoryDatePointList();

// The Date values bound the daily loop, while the database-formatted strings are bound to the
// query.
Date aDate=ParserDate.getDateFromInputValue(startDate);
Date zDate=ParserDate.getDateFromInputValue(endDate);
String aDbDate=ParserDate.dateToDatabase(startDate);
String zDbDate=ParserDate.dateToDatabase(endDate);
String sql=getSql(c.tablename,"?","?", "1=1", filterStatusID);
Systemout.printsql(sql);
Vector<StatusHistoryResultRaw> resultRaw=new Vector<StatusHistoryResultRaw>();
ResultSet rs=null;
try
{
PreparedStatement ps=c.getConnection().prepareStatement(sql);
// Placeholders alternate start and end in the order they appear in the WHERE clause: 1 and 3 are
// the range start, 2 and 4 the range end.
ps.setString(1, aDbDate);
ps.setString(2, zDbDate);
ps.setString(3, aDbDate);
ps.setString(4, zDbDate);
rs=ps.executeQuery();
while (rs.next())
{
// Columns are interval start, interval end, status and count, in that order.
int StatusID=rs.getInt(3);
if (!listUniqueStatusID.contains(StatusID))
{
listUniqueStatusID.add(StatusID);
}
StatusHistoryResultRaw t=new StatusHistoryResultRaw(rs.getDate(1),rs.getDate(2),rs.getInt(3),rs.getInt(4));
resultRaw.add(t);
}
}
catch (Exception e)
{
e.printStackTrace();
}
finally
{
DbClose.close(rs);
}
// parse result into measurements (every 24h)
for (long t=aDate.getTime();t<zDate.getTime();t=t+(ParserDate.milisecondsPerDay))
{
// Points run from the start date in whole-day steps and stop before the end date; each row whose
// interval covers the point, ends included, adds its count to that status.
Date point=new Date(t);
for (int i=0;i<resultRaw.size();i++)
{
StatusHistoryResultRaw shrr=resultRaw.elementAt(i);
if (shrr.isInRange(t))
{
result.addLine(point, shrr.StatusID, shrr.Count);
}
}
}
Systemout.printdebug("StatusHistoryBuilder COMPLETED");
}

private long getMinuteRange(Date startDate,Date endDate)
{
return ((startDate.getTime() - endDate.getTime()) / 1000) * 60;
}

/**
 * The first branch gives intervals already left, from entering the previous status to assignment;
 * the second gives current statuses, open until today. Rows whose interval overlaps the range
 * (starts before its end and ends on or after its start) are kept.
 */
private static String getSql(String table, String aDate, String zDate, String where, int filterStatusID)
{
// Each branch gets the filter on its own status column, so an ID of 0 or less selects every
// status.
String statusFilter1=filterStatusID > 0 ? " AND PreviousStatusID="+filterStatusID+" \n" : "";
String statusFilter2=filterStatusID > 0 ? " AND StatusID="+filterStatusID+" \n" : "";
return
"SELECT \n" +
" aDate, \n" +
" zDate, \n" +
" PreviousStatusID as StatusID, \n" +
" COUNT(*) \n" +
" FROM ( SELECT DATE(TIMESTAMPADD(MINUTE,-1*PreviousWaitingTime,AssignedDate)) as aDate, \n" +
" DATE(AssignedDate) as zDate, \n" +
"PreviousStatusID \n" +
" FROM "+table+"_statuslog \n" +
" WHERE PreviousWaitingTime > 0 \n" +
statusFilter1+
" UNION\n" +
" SELECT" +
" DATE(StatusSetAt) as aDate, \n" +
" CURRENT_DATE as zDate, \n" +
"StatusID \n" +
" FROM "+table+" \n" +
" WHERE StatusSetAt IS NOT NULL"+statusFilter2+
") as X \n" +
" WHERE " +
"( \n" +
" ( aDate > "+aDate+" AND aDate < "+zDate+" ) \n" +
" OR \n" +
" ( zDate >= "+aDate+" AND aDate < "+zDate+" ) \n" +
" ) AND "+where+" \n" +
" GROUP BY 1,2,3";
}


/**
 * Falls back to "Status:" plus the ID when the name lookup throws; an empty point list makes
 * getJsDiagramArray throw, and that is shown as the no-data error.
 */
public String getDiagram(Command c)
{
Hashtable<Integer, String> sNames=new Hashtable<Integer, String>();
Iterator<Integer> ii=listUniqueStatusID.iterator();
while (ii.hasNext())
{
int StatusID=ii.next();
String sName="Status:"+StatusID;
try
{sName=c.getStatus(StatusID).getStatusName();}
catch (Exception e){}
sNames.put(StatusID, sName);
}
try
{
StringBuilder data=result.getJsDiagramArray(c,listUniqueStatusID,sNames);
return ScriptDiagrams.getDiagram()+ScriptDiagrams.getDiagramTimeLine(1,data,c.language.MeasurelogFunctionCount);
}
catch (Exception e)
{
return ElementContent.wrapErrorMessage(c.language.ErrorNoDataInRange);
}
}


/**
 * Manual check that prints the SQL for a sample table, then loads and prints a diagram from a
 * local database with connection pooling off.
 */
public static void main(String[] args)
{
System.out.println(getSql("changemanagement", "'2011-02-01'", "'2011-12-31'", "1=1", 0));

Policy.connectionPoolActive=false;
DbConnection.setConnectionInformation(1,"localhost","sampledb","sampledbtest","DB_USER","DB_PASSWORD");
Command c=new Command(32);
c.initialize();
StatusHistoryBuilder session=new StatusHistoryBuilder();
session.loadDatePointList("01/02/2011", "01/06/2011", 0, c);
System.out.println(session.getDiagram(c));
}
}
