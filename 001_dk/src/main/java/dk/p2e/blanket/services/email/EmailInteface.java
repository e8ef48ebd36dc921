/*
 * Static in-memory store of ParsedEmail objects shared across the program. addEmail appends to the
 * queue and records the email by id in a history table. getEmail hands out the oldest queued email
 * and moves it to the requested list.
 */
package dk.p2e.blanket.services.email;

import java.util.ArrayList;
import java.util.Hashtable;

public class EmailInteface {

	static ArrayList<ParsedEmail> mailsInQueue = new  ArrayList<ParsedEmail>();
	static ArrayList<ParsedEmail> mailsRequested = new  ArrayList<ParsedEmail>();
	/**
	 * Entries stay after leaving the queue, so hasEmail(id) keeps answering true; a repeated id
	 * replaces the earlier entry.
	 */
	static Hashtable<Long, ParsedEmail> mailIsHistory = new Hashtable<Long,ParsedEmail>();
	
	
	static boolean isStarted = false;
	
	public static void ensureServiceIsStarted() {
		if( ! isStarted ){
			startService();
		}
	}
	
	
	public static void startService(){
		
	}
	
	public static void stopService(){
		
	}
	
	
	public static void addEmail(ParsedEmail e) {
		mailsInQueue.add(e);
		mailIsHistory.put(e.emailId, e);
	}

	
	public synchronized static boolean hasEmail() { 
		ensureServiceIsStarted();
		return mailsInQueue.size() > 0 ;
	}
	
	
	public synchronized static boolean hasEmail(long id) {
		return mailIsHistory.containsKey(id);
	}


	  
	/**
	 * First in, first out: index 0 is the oldest addition. An empty queue throws instead of
	 * returning null.
	 */
	public synchronized static ParsedEmail getEmail() throws Exception {
		ensureServiceIsStarted();
		if( hasEmail() ){
			ParsedEmail email = mailsInQueue.get(0);
			mailsRequested.add(email);
			mailsInQueue.remove(0); 
			return email;
		}
		throw new Exception("No more unprocessed emails");			
	}
	
	
	public synchronized static boolean hasEmailRequested() { 
		return mailsRequested.size() > 0 ;
	}
	
	
	/**
	 * Returns the field itself, so callers see and alter the live list.
	 */
	public synchronized static ArrayList<ParsedEmail> getEmailsRequested() {
		return mailsRequested;
	}
	
}
