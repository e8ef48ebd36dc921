/*
 * Marks itself running, sleeps two seconds, and then drains the upload queue unless a batch is
 * already in progress.
 */
package dk.p2e.blanket.form.handler.threads;

public class UploadFileTaskHandlerThread extends Thread{
	static boolean isRunning = false;	
	
	public static boolean isNotRunning(){
		return !isRunning;
	}
	
	public void run(){
		isRunning = true;
		System.out.println("Creating upload proces thread");
		try{
			// An interruption or other exception during the sleep is ignored, and processing goes
			// ahead.
			Thread.sleep(2000);
		} catch (Exception e){
		}
		if (UploadFileTaskHandler.isNotRunning()){
			UploadFileTaskHandler.processTasks();			
		}
		isRunning = false;		
		System.out.println("Upload proces thread terminated");
	}
}
