/*
 * Form event handler for task records. It limits lists and single items to rows the current user
 * created, last changed, or is responsible or accountable for. When a save sets a final status on
 * a task that belongs to a pipeline, it runs that step's completion logic.
 */
package dk.lanlarex.task;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.util.Parser;

public class SharedTaskCodeunit extends CodeunitFormevents 
{
	public boolean listFilterActive(){ return true; }
	public void listFilterHandler(StringBuilder where)
	{
		// UserID is an int, so it is concatenated directly. For example, user 7 on table t appends
		// "AND ( t.CreatedBy = 7 OR ... t.ACCOUNTABLE = 7)".
		int UserID = s.getUserID();
		
		where.append(  " AND ( "
				+ " " + c.tablename + ".CreatedBy = "  + UserID + " OR "
				+ " " + c.tablename + ".ModifiedBy = " + UserID + " OR "
		        + " " + c.tablename + ".RESPONSIBLE = " + UserID + " OR "
				+ " " + c.tablename + ".ACCOUNTABLE = " + UserID + ")"
				);
	}
	
	public boolean itemFilterActive(){ return true; }
	public void itemFilterHandler(StringBuilder where)
	{
		listFilterHandler(where);
	}
	
	
	public void afterUpdateItem() throws Exception
	{
		// If new status is a final state, trigger things in pipeline
		if(fields.getElementByFieldName("StatusID").needsDatabaseUpdate)
		{
			int PipelineID = Parser.getInteger(  fields.getElementByFieldName("PIPELINE").FieldValue  );
			if(PipelineID>0)
			{
				int newStatus = Parser.getInteger( fields.getElementByFieldName("StatusID").FieldValue  );
				Status newStatusObj = c.getStatus(newStatus);
				if(newStatusObj.isFinal())
				{
					PipelineManager pm = new PipelineManager();
					// Reloads the pipeline map on every completion so that edits to the pipeline
					// table take effect, and the lookup on the next line then reads the fresh map.
					pm.loadAndOrderPipeline(c.getConnection());					
					Pipeline p = pm.getPipeline(c.getConnection(),PipelineID);
					p.onTaskCompletion(c, c.SagID, c.DataID);
				}				
			}
		}
	}
}
