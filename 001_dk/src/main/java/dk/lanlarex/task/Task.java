/*
 * Holds one data_task row as read by TaskManager, with package-private fields filled directly.
 */
package dk.lanlarex.task;

import java.util.Date;

public class Task 
{
	int DataID;
	int PREVTASK;
	int PipelineID;
	
	int PARENT_SagID;
	int PARENT_DataID;
	
	Date DEADLINE;
	int RESPONSIBLE,ACCOUNTABLE;
	
	int URGENCY,IMPORTANCE;
}
