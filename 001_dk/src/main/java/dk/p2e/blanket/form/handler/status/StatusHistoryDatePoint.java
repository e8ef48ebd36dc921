/*
 * Holds per-status counts for one sampled day and writes them as JavaScript array rows: either one
 * row per status, or one diagram row with a column per status.
 */
package dk.p2e.blanket.form.handler.status;

import dk.p2e.util.FormatDatetime;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;

public class StatusHistoryDatePoint
{
Date date;
Hashtable<Integer, Integer> measurements=new Hashtable<Integer, Integer>();

public StatusHistoryDatePoint(Date d)
{
date=d;
}

public int getCount(int StatusID)
{
if (measurements.containsKey(StatusID))
return measurements.get(StatusID);
else
return 0;
}

/**
 * Adds to any count already stored, so repeated calls for one status on the same day accumulate;
 * e.g. 2 then 3 gives 5.
 */
public void addCount(int StatusID, int count)
{
if (measurements.containsKey(StatusID))
count=count+measurements.get(StatusID);
measurements.put(StatusID, count);
}

public String getJsArrayLines()
{
StringBuilder s=new StringBuilder();
Enumeration<Integer> ii=measurements.keys();
while (ii.hasMoreElements())
{
int StatusID=ii.nextElement();
int Count=measurements.get(StatusID);
s.append("['"+date+"',"+StatusID+","+Count+"],\n");
}
return s.toString();
}

/**
 * Columns follow the given sorted set, with 0 for statuses absent on this day, so the row lines up
 * with the header; the date is the part of the database-formatted value before the first space.
 */
public String getJsDiagramLine(SortedSet<Integer> listUniqueStatusID)
{
StringBuilder s=new StringBuilder();
s.append("['").append(FormatDatetime.getDbFormatted(date).split(" ")[0]).append("',");
Iterator<Integer> ii=listUniqueStatusID.iterator();
while (ii.hasNext())
{
int StatusID=ii.next();
s.append(getCount(StatusID)).append(",");
}
s.append("],\n");
return s.toString();
}
}
