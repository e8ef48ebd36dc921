/*
 * Keeps one query row as millisecond bounds plus its status and count; isInRange is inclusive at
 * both ends, so a time equal to either bound matches.
 */
package dk.p2e.blanket.form.handler.status;

import java.util.Date;

public class StatusHistoryResultRaw
{
long aTime;
long zTime;
int StatusID;
int Count;

public StatusHistoryResultRaw(Date start,Date end,int StatusID, int Count)
{
this.aTime=start.getTime();
this.zTime=end.getTime();
this.StatusID=StatusID;
this.Count=Count;
}

public boolean isInRange (Long test)
{
return (aTime <= test) && (zTime >= test);
}
}
