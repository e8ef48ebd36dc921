/*
 * Connects to an IMAPS server with EmailConfiguration settings, opens INBOX for read and write,
 * and exposes its messages. login must run first, because getMessages and logout use the store and
 * folder that it sets. logout expunges messages flagged as deleted.
 */
package dk.p2e.blanket.services.email;

import java.security.NoSuchProviderException;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

public class EmailHandlerSession {

	EmailConfiguration config;
	Store store;
	Folder folder;
	
	EmailHandlerSession( EmailConfiguration config ) {
		this.config=config;
	}

	public Message[] getMessages() throws MessagingException {
		return folder.getMessages();
	}

	public void login() throws NoSuchProviderException, MessagingException {
		Properties  props   = new Properties();
 		// Port and SSL are set under the imaps protocol keys, matching the "imaps" store requested
 		// below.
 		props.put("mail.imaps.port",config.imapHostport);
 	    props.put("mail.imaps.ssl.enable", true);
 	    Session session = Session.getInstance(props, null);
 	      store = session.getStore("imaps");
 	      store.connect(config.imapHostname, config.username, config.password);
 	      folder = store.getFolder("INBOX");	
 	      // Read-write mode lets callers set flags such as deleted, which close(true) then
 	      // expunges.
 	      folder.open(Folder.READ_WRITE);
	}
	
	
	public void logout() throws MessagingException {
		// Closing with expunge removes the messages flagged as deleted from the server
		folder.close(true);
	    store.close(); // close the store and folder objects
	}
	
	
	/**
	 * Logs in with Policy-derived settings, prints the INBOX count, and prints any mail
	 * exception's stack trace.
	 */
	public static void main(String[] args){
		EmailHandlerSession session = new EmailHandlerSession(new EmailConfiguration());
		try {
			session.login();
			System.out.println("Found "+session.getMessages().length+ " messages" );
			session.logout();
		} catch (NoSuchProviderException ex) {
			ex.printStackTrace();
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
	}
	
}
