/*
 * Fetches unread mail through a session, saves attachments from accredited senders to a folder,
 * and can flag requested mails for deletion on the server. execute builds a session from the
 * configuration, logs in, and passes the messages to collectNewEmails. That method stores each
 * unseen message not yet known to EmailInteface in messagesById and hands EmailInteface a
 * ParsedEmail. deleteOldEmails then looks requested ids up in that same map, so only messages
 * collected in the current run can be flagged deleted. Attachment names pass through
 * attachmentFileName and uniqueAttachmentFile before writeStreamToFile copies the data.
 */
package dk.p2e.blanket.services.email;

import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.services.Service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.UIDFolder;

public class EmailHandlerThread extends Service {

	EmailConfiguration conf;
	/**
	 * Server UID to message, rebuilt by collectNewEmails; deleteEmailOnServer reads it, so
	 * deletion must follow collection in the same run.
	 */
	Hashtable<Long,Message> messagesById;

	
	public void setConfiguration(EmailConfiguration conf) {
		this.conf=conf;
	}
	
	public void getDefaultConfiguration(){
		conf=conf;
	}
	
	
	@Override
	public void execute() {
		
		// With no configuration set, a fresh EmailConfiguration is used.
		if( conf==null){
			conf = new EmailConfiguration();
		}
		
		EmailHandlerSession session = new EmailHandlerSession(conf);
		
		try {
				 session.login();
				 Message[] messages =  session.getMessages();
				 
				 collectNewEmails( messages );
		        				 
				 if( conf.deleteFlaggedEmails ){
					 deleteOldEmails( messages );
				 }
		        
		       		        
		       session.logout();
		       
		} catch (Exception e) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Error fetching email attachments", null, e);
			// Logout is attempted again on failure; its own errors are swallowed so the first
			// error stays the one logged.
			try{ session.logout(); }catch(Exception ex){}
		}
		
		
	}

	

	private void collectNewEmails(Message[] messages ) throws MessagingException {
		int maxEmails = conf.maxEmailsCollectedPerRun;
		// A limit of zero or below means at most 9999 unseen messages per run.
		if( maxEmails<1 ){
			maxEmails=9999;
		}
		int messageCount=0;

		
		messagesById = new Hashtable<Long,Message>();
        for( int ii=0; ii< messages.length; ii++ ){
        	Message m = messages[ii];
        	// Seen messages are skipped and do not count toward the limit.
        	if( ! m.getFlags().contains(Flags.Flag.SEEN) ){
        		messageCount++;
        		
        		// already processed messages are only set to seen
        		long idNumber = ((UIDFolder) m.getFolder()).getUID(m);
        		if( ! EmailInteface.hasEmail(idNumber)){
        			messagesById.put( idNumber , m);
		        	ParsedEmail ne = convertEmail(idNumber,m);
		        	EmailInteface.addEmail(ne);
        		}
        		
        		m.setFlag(Flags.Flag.SEEN, true);		// mark message as seen
        		System.out.println("Set message to SEEN: "+idNumber);
        		
        		// Moving ii past the end stops the loop; with limit 3, the third unseen message is
        		// processed and then the loop ends.
        		if( messageCount==maxEmails ){
        			ii=messages.length;	// exit for loop
        		}
        	}
		}         //for
	}


	private void deleteOldEmails( Message[] messages ) {
		if( EmailInteface.hasEmailRequested() ){
			ArrayList<ParsedEmail> mailsRequested = EmailInteface.getEmailsRequested();
			// Removing at i shifts the next element into slot i, so i is decremented to avoid
			// skipping it.
			for( int i=0; i<mailsRequested.size(); i++ ){
				ParsedEmail e = mailsRequested.get(i);
				if( e.markedForDeletion ){
					deleteEmailOnServer( e.emailId );
					mailsRequested.remove(i);
					i--;
				}
			}
						
		}
	}




	private void deleteEmailOnServer(long emailId) {
		try{
			// Ids not collected in this run are ignored, and flagging errors are printed, not
			// rethrown.
			if( messagesById.containsKey( emailId )){
				Message m = messagesById.get( emailId );
				m.setFlag(Flags.Flag.DELETED, true);
				System.out.println("Deleted message"+emailId);
			}
		}catch(Exception e){	e.printStackTrace();	}
	}

	
	
	


	/**
     * Save the attachments of a message from an accredited sender and wrap the message as a ParsedEmail.
     */
	private ParsedEmail convertEmail(long idNumber, Message m) {
		
		File file = null;
		ParsedEmail ne = new ParsedEmail(idNumber);
		
        try {
        	        	    	
        	
        	String from = m.getFrom()[0].toString();
        	// A non-accredited sender gets a ParsedEmail holding only its id; the caller still
        	// adds it and marks it seen.
        	if( ! conf.isEmailAccredited(from) ){
        		return ne;
        	}
        	
        	
        	
        	
        	
            // A body that is not Multipart fails this cast, is caught below, and leaves emailBody
            // unset.
            Multipart multipart = (Multipart) m.getContent();
            StringBuilder messageBody = new StringBuilder("");
            
            int n=multipart.getCount();
            for(int i=0;i<n;i++)
            {
                Part part= multipart.getBodyPart(i);
                String disposition = part.getDisposition();
 
                // Attachment and inline parts go to disk, and a failure on one is logged before
                // the loop continues; other parts are appended to the body only if their content
                // is a String.
                if (disposition!=null && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
                	try{
                	
	                    file = uniqueAttachmentFile( conf.attachmentSaveFolder + System.getProperty("file.separator"), attachmentFileName( part.getFileName() ) );
	                    String originalFilename = file.getPath();
	                    writeStreamToFile( file , part.getInputStream() );
		                            
	                    EventHandler.addEventINFO(EventHandler.DOMAIN_INTEGRATION, "Collected attachment : "+originalFilename);
                	
                	}catch(Exception ex){
                		ex.printStackTrace();
                		EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Error persisting attachment", null, ex);
                	}
                }
                
                else {
                    try{
                    	messageBody.append( (String)part.getContent() );
                    }catch( Exception e){
                    }
                }
                
            }
            ne.emailBody = messageBody.toString();
            
            
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
		return ne;
	}
	

	
	private static String attachmentFileName(String name) throws IOException {
		if( name == null ){
			return null;
		}
		// Backslashes become slashes so getName keeps only the last segment: "a\b\c.pdf" gives
		// "c.pdf".
		String baseName = new File( name.replace('\\', '/') ).getName();
		if( baseName.isEmpty() || baseName.equals(".") || baseName.equals("..") ){
			throw new IOException("Invalid attachment file name: " + name);
		}
		return baseName;
	}

	private static File uniqueAttachmentFile(String folder, String name) throws IOException {
		// A part with no name gets a temp file with prefix "attachment", which createTempFile
		// creates in the folder.
		if( name == null ){
			return File.createTempFile("attachment", null, new File( folder ));
		}
		File f = new File( folder + name );
		// Tries numeric prefixes from 0 until a name is free: with "c.pdf" taken, "0.c.pdf", then
		// "1.c.pdf".
		for( int i=0; f.exists(); i++ ){
			f = new File( folder + i + "." + name );
		}
		return f;
	}

	private void writeStreamToFile(File file, InputStream is) throws FileNotFoundException, IOException {
		OutputStream os = new FileOutputStream( file );
		
        // Copies in 8 KB chunks until read returns -1; the input stream is left open.
        byte[]b = new byte[8192];
        int bytesRead=0;
        while((bytesRead=is.read(b))!=-1){
            os.write(b, 0, bytesRead);
        }
        
        os.flush();
        os.close();
		
	}

	
	
	public static  void main(String[] args){
		
		EmailHandlerThread e = new EmailHandlerThread();
		e.setConfiguration(  new EmailConfiguration() );
		e.execute();
		
		
	}
	
	

}
