/*
 * Holds one email's id, subject, body and attachment path, plus a deletion mark. It can return the
 * first lines of the body. Fields are package-private, so code in this package fills them in.
 */
package dk.p2e.blanket.services.email;

import java.util.ArrayList;

public class ParsedEmail {

	long emailId;
	
	boolean		markedForDeletion=false;
	
	private String emailSubject;
	String emailBody;
	String   pathToAttachedFile;
	
	
	public ParsedEmail( long messageId ) {
		emailId = messageId;
	}
	
	
	public void markForDeletion() {
		markedForDeletion=true;
	}
	
	
	public ArrayList<String> getFirstLines() {
		return getFirstLines(4);
	}
	
	/**
	 * Splits the body on "\n" and keeps at most number lines. A null body gives an empty list.
	 * Example: body "a\nb" with number 4 gives [a, b]. stripHtml returns its input unchanged.
	 */
	public ArrayList<String> getFirstLines( int number) {
		
		if( getEmailBody() == null ) {
			return new ArrayList<String>();
		}
		String emailBodyStripped  = stripHtml( getEmailBody() );
		
		String[] lines = emailBodyStripped.split("\n");
		ArrayList<String> emailParts =new ArrayList<String>();
		for( int i=0; i<lines.length &&  i<number; i++ ){
			emailParts.add(lines[i]);
		}
		return emailParts;
	}
	
	
	private String stripHtml(String s) {
		return s;
	}


	public String getFilePath(){
		return pathToAttachedFile;
	}


	public String getEmailSubject() {
		return emailSubject;
	}


	public String getEmailBody() {
		return emailBody;
	}
	
}
