/*
 * Models one step of a task workflow as a node in a tree of step templates. When a task of that
 * step is finished, it creates one new task per child step and can mark the object the finished
 * task belongs to. onTaskCompletion loads the finished task and opens a session only if there is
 * work to do. It hands each child to createTask, which copies links, people, urgency and
 * importance and computes the deadline through getDeadlineString and getDeadline. The session is
 * closed once at the end, and the parent and children links are filled by addChild while the tree
 * is loaded.
 */
package dk.lanlarex.task;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionRecord;
import dk.lanlarex.api.SolutionRecordNew;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Pipeline 
{
	int PipelineID, parentPipelineID;
	String Pipeline;
	String FieldResponsible, FieldAccountable, FieldDeadline;
	int DeadlineOffset;
	String SetObjectCheck, SetObjectStatus;
	
	/**
	 * Stays null for a root step and is set only by addChild.
	 */
	Pipeline parent = null;
	ArrayList<Pipeline> children = new ArrayList<Pipeline>();
	
	/**
	 * Links both directions, so a node added twice appears twice in children and gets two new
	 * tasks per completion.
	 */
	protected void addChild(Pipeline p)
	{
		p.parent = this;
		this.children.add(p);
	}
	
	public void onTaskCompletion(Command c,int activeTaskSagID,int activeTaskDataID)
	{		
		Session session = null;
		
		// getTask returns null when no row matches; later uses then throw inside the try blocks
		// below and are only logged.
		Task previousTask = new TaskManager().getTask(c.getConnection(),activeTaskDataID );
		
		// Create next tasks inside pipeline
		if(!children.isEmpty())
		{
			// The session is opened lazily, so a step with no children and nothing to set never
			// opens one.
			if(session==null) session = SessionFactory.getSession(this);
			
			for(int i = 0; i<children.size(); i++)
			{
				// A failure for one child is logged and the loop goes on with the remaining
				// children.
				try{
					createTask(session,activeTaskSagID,children.get(i),previousTask);
				} catch(Exception e) {
					EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, "Following task creation failed");
				}
			}
		}
		
		// Mark PARENT task objects as processed + set new status if desired
		if(!Parser.isEmpty(this.SetObjectCheck) || !Parser.isEmpty(this.SetObjectStatus))
		{
			if(session==null) session = SessionFactory.getSession(this);
			
			try {
				// The record changed is the finished task's parent object, not the task itself.
				SolutionRecord record = session.getSolutionRecord(previousTask.PARENT_SagID, previousTask.PARENT_DataID);
				if(!Parser.isEmpty(this.SetObjectCheck))  record.setValueInteger(this.SetObjectCheck,   1);
				if(!Parser.isEmpty(this.SetObjectStatus)) record.setStatus(this.SetObjectStatus);			
				record.persistChanges();			
			} catch(Exception e) {
				EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, "Parent object update failed");
			}
		}
		
		if(session!=null) session.close();
	}
	
	private void createTask(Session session,int activeTaskSagID,Pipeline templateNew,Task previousTask) throws Exception
	{
		// The new task goes into the same case as the finished one, and PARENT is written as
		// SagID@DataID, e.g. "12@345".
		SolutionRecordNew nr = session.getSolutionRecordNew(activeTaskSagID);
		nr.setValue(       "PARENT", previousTask.PARENT_SagID+"@"+previousTask.PARENT_DataID );
		nr.setValueInteger("PREVTASK", previousTask.DataID );
		nr.setValueInteger("PIPELINE", templateNew.PipelineID );
		nr.setValue(        "TITLE"  , templateNew.Pipeline);		
		
		// 1. Responsible/Accountable from parent
		if(Parser.isEmpty(templateNew.FieldResponsible))
			nr.setValueInteger("RESPONSIBLE", previousTask.RESPONSIBLE );
		if(Parser.isEmpty(templateNew.FieldAccountable))
			nr.setValueInteger("ACCOUNTABLE", previousTask.ACCOUNTABLE );
		String deadlineNew = getDeadlineString(previousTask, templateNew);
		nr.setValue("DEADLINE", deadlineNew);
		
		// Copy importance/urgency
		try{
			nr.setValueInteger("URGENCY",    previousTask.URGENCY );
			nr.setValueInteger("IMPORTANCE", previousTask.IMPORTANCE );
		} catch(Exception e) { }
			
		nr.persistChanges();
	}
	
	private String getDeadlineString(Task previousTask, Pipeline templateNew){
		Date adjustedDate = getDeadline(previousTask, templateNew);
		return FormatDatetime.getDbFormatted(adjustedDate);
	}
	
	private Date getDeadline(Task previousTask, Pipeline templateNew)
	{
		// A missing deadline is based on the current time. An offset of 3 moves the base three
		// calendar days later, -1 one day earlier, and 0 returns the base unchanged.
		Date basedate = (previousTask.DEADLINE==null) ? new Date() : previousTask.DEADLINE; 
        if(templateNew.DeadlineOffset == 0) return basedate;
        else {
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(basedate);
            cal.add(Calendar.DATE, templateNew.DeadlineOffset);
            return cal.getTime();
        }
	}
	
}
