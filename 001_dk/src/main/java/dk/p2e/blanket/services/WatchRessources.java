/*
 * Checks three server resource percentages against thresholds from Policy and, if any falls below
 * its threshold, logs and mails an HTML summary to the admin. Each failing check adds one list
 * item and sets anyErrors. Nothing is logged or sent when every check passes or throws.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.RessourceMonitor;
import dk.p2e.util.Systemout;

/**
 * Check ressources and mail the admin when they are running low.
 */
public class WatchRessources extends Service {

	@Override
	public void execute() {
		
		// Gates the mail, so the heading alone is never sent.
		boolean anyErrors = false;
		StringBuilder message = new StringBuilder();
		message.append("<p>Server problem areas</p>\n");

		// Each check has its own try, so an exception in one lookup only drops that item; if the
		// PermGen lookup throws, application memory and storage are still checked.
		try{
			int pct = RessourceMonitor.getMemoryPermGenLeft();
			// The comparison is strict: with a threshold of 10, exactly 10% left is not reported
			// but 9% is.
			if( pct < Policy.warnMemoryPermgenLeft){
				message.append("<li>PermGen memory left is ").append(pct).append("%</li>\n");
				anyErrors=true;
			}
		}catch(Exception e){}

		try{
			int pct = RessourceMonitor.getMemoryApplicationLeft();
			if( pct < Policy.warnMemoryApplicationLeft ){
				message.append("<li>Application memory left is ").append(pct).append("%</li>\n");
				anyErrors=true;
			}
		}catch(Exception e){}
		
		try{
			int pct = RessourceMonitor.getUnusedStoragePercent();
			if( pct < Policy.warnFilestorageLeft ){
				message.append("<li>Filesystem storage left is at ").append(pct).append("%</li>\n");
				anyErrors=true;
			}
		}catch(Exception e){}
		
		
		if(anyErrors){
			message.append("<br><br>\n\n");
			message.append("<p>Server name: ").append(Policy.applicationServer).append("</p>\n");
			message.append("<p>Application: ").append(Policy.applicationServer).append("</p>\n");
			
			
			Systemout.println("Sending message to admin:");
			Systemout.println("-------------------------------------------------");
			Systemout.println( message.toString() );
			Systemout.println("-------------------------------------------------");
			
			// The same text just printed to the log is mailed to Policy.serviceAdminStatusEmail.
			SendMailInterface.sendMessageThreaded(Policy.serviceAdminStatusEmail, "Action required: Ressources running low", message.toString() );
			
		}
		
	}

}
