/*
 * Keeps a static first-in, first-out queue of upload tasks and drains it in one batch over a
 * single live connection. addTask and processTasks both synchronize on the class, so tasks added
 * during a batch wait until it ends. Each task runs through procesTask, which logs and swallows
 * failures. Because of that, the head of the queue is removed and the loop moves on to the next
 * task.
 */
package dk.p2e.blanket.form.handler.threads;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.util.ArrayList;

public class UploadFileTaskHandler {
	
	static ArrayList <UploadFileTask> filesToProcess = new ArrayList <UploadFileTask>();	
	
	public synchronized static void addTask(UploadFileTask file){
		filesToProcess.add(file);
	}
	
	static boolean isRunning = false;	
	
	public static boolean isNotRunning(){
		return !isRunning;
	}
	
	public synchronized static void processTasks(){
		
		isRunning = true;
		// A connection is opened only when there is work, so an empty queue costs nothing.
		if (filesToProcess.size() > 0){
			Connection conn = DbConnection.getConnectionLive();
			try{
				while (filesToProcess.size() > 0){										
					// Get task to process
					UploadFileTask file = filesToProcess.get(0);
					
					// Proces task
					procesTask(file, conn);
	
					// Remove File task
					filesToProcess.remove(0);
				}
			} catch (Exception e){
					
			} finally {
				DbClose.close(conn);
			}
		}
		
		isRunning = false;
	}

	/**
	 * Catching here keeps one failed file from stopping the rest of the batch.
	 */
	private static void procesTask(UploadFileTask file, Connection conn){
		try{
			file.execute(conn);
		} catch (Exception ex){
			System.out.println("Failed persisting upload file: "+file.fileCopyName+" to: SagID="+file.SagID+" DataID="+file.DataID+" Field="+file.FieldID+" User="+file.UserID);
		}
	}
	

}
