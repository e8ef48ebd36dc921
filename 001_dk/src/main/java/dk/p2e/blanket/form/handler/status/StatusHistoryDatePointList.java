/*
 * Collects date points in first-seen order and renders them as JavaScript array text, either as
 * status rows or as diagram rows under a header of status names.
 */
package dk.p2e.blanket.form.handler.status;

import dk.p2e.blanket.form.Command;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

public class StatusHistoryDatePointList
{
/**
 * Date lookup makes repeated addLine calls for one day share a single point, while period keeps
 * insertion order, which becomes the output row order.
 */
Hashtable<Date,StatusHistoryDatePoint> uniquedates=new Hashtable<Date,StatusHistoryDatePoint>();
Vector<StatusHistoryDatePoint> period=new Vector<StatusHistoryDatePoint>();

public void addLine(Date date,int StatusID,int count)
{
StatusHistoryDatePoint shdp=uniquedates.get(date);
if (shdp==null)
{
shdp=new StatusHistoryDatePoint(date);
uniquedates.put(date, shdp);
period.add(shdp);
}
shdp.addCount(StatusID, count);
}

public String getJsArray()
{
StringBuilder s=new StringBuilder();
// Header row for the flat form, in which each following row is a date, a status and a count.
s.append("['Date','Status','Count'],\n");
for (int i=0;i<period.size();i++)
{
s.append(period.get(i).getJsArrayLines());
}
return s.toString();
}

public StringBuilder getJsDiagramArray(Command c,SortedSet<Integer> listUniqueStatusID,Hashtable<Integer, String> sNames) throws Exception
{
// getDiagram catches this and shows its no-data message instead of a diagram holding only a
// header.
if (period.size()==0)
{throw new Exception();}
StringBuilder s=new StringBuilder();
s.append(getJsDiagramHeader(c,listUniqueStatusID,sNames));
for (int i=0;i<period.size();i++)
{
s.append(period.get(i).getJsDiagramLine(listUniqueStatusID));
}
return s;
}

/**
 * Writes 'Date' followed by each status name in set order, keeping the trailing comma, to match
 * the columns that getJsDiagramLine writes.
 */
private  String getJsDiagramHeader(Command c,SortedSet<Integer> listUniqueStatusID,Hashtable<Integer, String> sNames)
{
StringBuilder s=new StringBuilder();
s.append("['Date',");
Iterator<Integer> ii=listUniqueStatusID.iterator();
while (ii.hasNext())
{
int StatusID=ii.next();
s.append("'").append(sNames.get(StatusID)).append("',");
}
s.append("],\n");
return s.toString();
}

}
