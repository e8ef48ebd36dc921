/*
 * Copies IMAP, attachment and sender-approval settings from Policy into each instance when it is
 * created. It decides whether a sender is accepted, either by an exact match against a
 * space-separated address list or by the address ending in the accredited domain.
 */
package dk.p2e.blanket.services.email;

import dk.p2e.blanket.form.Policy;

import java.util.ArrayList;

public class EmailConfiguration {
	
	public String 			imapHostname 				= Policy.attatchmentImapHostname;
	public String 			imapHostport 				= Policy.attatchmentImapHostport;
	public String     		username                    = Policy.attatchmentImapUsername;
    public String     		password                    = Policy.attatchmentImapPassword;
    public int        		maxEmailsCollectedPerRun   	= Policy.attatchmentMaxEmailsCollectedPerRun;
    public  boolean   		deleteFlaggedEmails         = Policy.attatchmentDeleteFlaggedEmails;
    public  String    		attachmentSaveFolder        = Policy.attatchmentSaveFolder;
    public  String    		accreditedDomain        	= Policy.attatchmentAccreditedDomain;  
    public  String    		accreditedEmailList        	= Policy.attatchmentAccreditedEmailList;	

    private ArrayList<String> accreditedEmails 			= new ArrayList<String>();
    
    

	public boolean isEmailAccredited(String emailToTest) {
		if( accreditedEmails.isEmpty() ){
			String[] parts = accreditedEmailList.split(" ");
			for( int i=0; i< parts.length ; i++){
				accreditedEmails.add( parts[i] );
			}
		}
		
		if( emailToTest.contains("<")){
			emailToTest = emailToTest.split("<")[1].split(">")[0];
		}
		
		if( accreditedEmails.contains( emailToTest )){
			return true;
		}
		
		if(  emailToTest.endsWith("@"+accreditedDomain) ){
			return true;
		}
		
		return false;
	}
	
}
