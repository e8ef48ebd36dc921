/*
 * Reads the POP3 INBOX of one account and turns each accepted message into an IntegrationUpdate.
 * Field mappings must be registered first through addField. Plain expressions MAIL, NAME, DATE,
 * SUBJ, BODY and FILE tie a message part to a local field, and an expression containing a colon is
 * handled by an IntegrationFieldTest instead. getUpdateCommands logs in, filters each sender by
 * domain suffix and/or active user email, and routes each part's value through handleValue. It
 * also saves attachments to the integration mail folder, optionally flags messages deleted, and
 * logs out, which expunges the flagged ones.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.StreamHelper;
import dk.p2e.util.Systemout;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

public class MailReaderSession implements ReaderSessionAbstract {
	
	String pop3server;
	String pop3username;
	String pop3password;
	boolean doDelete = false;
	
	boolean doCheckUser = false;
	boolean doDomainFilter = false;
	String domainFilter = "";

	Connection conn;
	
	/**
	 * Set by login and used by logout and the cleanup in getUpdateCommands; each login replaces
	 * them.
	 */
	Store store;
	Folder folder;
	
	public MailReaderSession(String server, String username, String password, String domainFilter, boolean doCheckUser, boolean doDelete, Connection conn){
		this.pop3server = server;
		this.pop3username = username;
		this.pop3password = password;
		this.doDelete = doDelete;
		// conn is kept only when the user check is on; checkEmail is its only user and touches it
		// only in that case.
		if (doCheckUser){
			this.doCheckUser = doCheckUser;
			this.conn = conn;
		}
		// A null or empty filter leaves doDomainFilter false, so checkEmail then ignores the
		// domain.
		if (domainFilter != null && !domainFilter.equals("")){
			this.doDomainFilter = true;
			this.domainFilter = domainFilter;
		}
	}
	
	public Vector getUpdateCommands() {
		try {
			Vector allUpdates = new Vector();
			login();
			
			// getMessages returns every message currently in the INBOX.
			Message messages[] = folder.getMessages();
			Systemout.printintegration(messages.length + " new messages found");
			for (int ii = 0; ii < messages.length; ii++) {
				Message m = messages[ii];
				// Only the first From address is used; its string form looks like Name <box@host>,
				// which the two helpers split.
				String email = m.getFrom()[0].toString();
				String mail = getCleanEmail(email);
				String name = getCleanName(email);
				if (checkEmail(mail)){
					IntegrationUpdate update = new IntegrationUpdate();
					// Each value is handed on only when its expression was registered through
					// addField.
					if (fields.containsKey("MAIL")){
						handleValue("MAIL", mail, update);
					}
					if (fields.containsKey("NAME")){
						handleValue("NAME", name, update);
					}
					if (fields.containsKey("DATE")){
						handleValue("DATE", m.getSentDate().toString(), update);
					}
					if (fields.containsKey("SUBJ")){
						handleValue("SUBJ", m.getSubject(), update);
					}
					try {
						// For a non-multipart message this cast throws, and the catch below takes
						// the whole content as a String body.
						Multipart multipart = (Multipart) m.getContent();
						StringBuilder messageBody = new StringBuilder("");
						int n = multipart.getCount();
						for (int i = 0; i < n; i++) {
							Part part = multipart.getBodyPart(i);
							String disposition = part.getDisposition();
							// Parts marked attachment or inline are saved as files, and only when
							// FILE is registered; every other part adds its text to the body.
							if ((disposition != null) && ((disposition.equals(Part.ATTACHMENT) || (disposition.equals(Part.INLINE)))) ) {
								if (fields.containsKey("FILE")){
									String tempFile = saveFile(part.getFileName(), part.getInputStream());
									update.addFile(tempFile);
									// All files saved for one update map to the single local field
									// named by the FILE mapping.
									update.filesMapsTo = fileSaveNameLocal;
								}
							} else {
								appendText(part.getContent(), messageBody);
							}
						}
						if (fields.containsKey("BODY")){
							handleValue("BODY", messageBody.toString(), update);
						}
					} catch (Exception e) {
						// If the content is not a String either, this cast throws into the outer
						// catch, which closes the connection and returns null.
						if (fields.containsKey("BODY")){
							handleValue("BODY", (String)m.getContent(), update);
						}
					}
					allUpdates.add(update);
					Systemout.printintegration(update.toString());
				} else {
					Systemout.printintegration("Message from "+email+" was ignored");
				}
				// Ignored messages are flagged too; the deletion takes effect when logout closes
				// the folder with expunge.
				if (doDelete){
					m.setFlag(Flags.Flag.DELETED, true);
				}			
			} 
			logout();
			return allUpdates;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (folder != null && folder.isOpen()) {
					folder.close(false);
				}
				if (store != null) {
					store.close();
				}
			} catch (Exception closeEx) {
				closeEx.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Walks nested multiparts depth first and appends String content in part order; content of any
	 * other type is skipped.
	 */
	private void appendText(Object content, StringBuilder sb) throws Exception {
		if (content instanceof Multipart) {
			Multipart multipart = (Multipart) content;
			for (int i = 0; i < multipart.getCount(); i++) {
				appendText(multipart.getBodyPart(i).getContent(), sb);
			}
		} else if (content instanceof String) {
			sb.append((String) content);
		}
	}
	
	/**
	 * For "Name <box@host>" this gives box@host; a string with no '<' is only trimmed.
	 */
	private String getCleanEmail(String str){
		int startToken = str.lastIndexOf("<");
		if (startToken > -1){
			int endToken = str.lastIndexOf(">");
			str = str.substring(startToken+1, endToken);
		}
		return str.trim();
	}

	/**
	 * For "Name <box@host>" this gives Name; with no '<' the whole trimmed string is returned.
	 */
	private String getCleanName(String str){
		int startToken = str.lastIndexOf("<");
		if (startToken > -1){
			str = str.substring(0, startToken);
		}
		return str.trim();
	}

	/**
	 * A sender passes when neither check is on, when the address ends with the domain filter, or
	 * when an active user has exactly this email. A domain match skips the user query, and with
	 * only the domain filter on a non-matching address fails.
	 */
	private boolean checkEmail(String mail){
		if (!this.doDomainFilter && !this.doCheckUser){
			return true;
		}
		if (this.doDomainFilter && mail.endsWith(this.domainFilter)){
			return true;
		}
		
		boolean result = false;
		if (this.doCheckUser){
			String sql = "SELECT UserID FROM user WHERE IsActive=1 AND EMAIL = ?";
			ResultSet rs = null;
			try {
				PreparedStatement ps = this.conn.prepareStatement(sql);
				ps.setString(1, mail);
				rs = ps.executeQuery(); 
				if (rs.next()){
					result = true;
				}
			} catch (Exception e) {
				// A query failure is logged as info and counts as no user found.
				EventHandler.addEventINFO(EventHandler.DOMAIN_INTEGRATION, "No valid user found for mail message");
			} finally {
				DbClose.close(rs);
			}
		}
		return result;
	}
	
	/**
	 * Keeps the base name and, while that file exists, tries 0.name, 1.name and so on. It returns
	 * the mail folder plus the chosen name, or an empty string after a logged failure.
	 */
	private String saveFile(String filename, InputStream is) {
		String originalFilename = getBaseName(filename);
		try {
			filename = Policy.folderIntegrationMail + "/" + originalFilename; 
			File file = new File(filename);
			int i = 0;
			while (file.exists()){
				file = new File(Policy.folderIntegrationMail + "/" + i + "." +originalFilename); 
				i++;
			}
			
			StreamHelper.writeFile(file, is);
			return Policy.folderIntegrationMail + "/" + file.getName();
		} catch (Exception ex) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Failed saving mail attatchment", this, ex);

		}
		return "";
	}

	private static String getBaseName(String name) {
		if (name == null) {
			return null;
		}
		// Cuts after the last slash or backslash, so C:\docs\a.pdf gives a.pdf.
		int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(separator + 1);
	}

	private void login() throws NoSuchProviderException, MessagingException {
		Properties props = new Properties();
		// getDefaultInstance hands out the shared default Session, so these empty properties
		// matter only when it is first created.
		Session session = Session.getDefaultInstance(props, null);
		store = session.getStore("pop3");
		store.connect(this.pop3server, this.pop3username, this.pop3password);
		folder = store.getFolder("INBOX");
		// READ_WRITE is needed for the DELETED flags set in getUpdateCommands.
		folder.open(Folder.READ_WRITE);
	}

	private void logout() throws MessagingException {
		// close(true) expunges the messages flagged DELETED.
		folder.close(true);
		store.close();
	}

	/**
	 * Checks the credentials with a full login and logout; any failure is logged and returns
	 * false.
	 */
	public boolean testReady() {
		try {
			login();
			logout();
			return true;
		} catch (Exception ex){
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Mail server login failed", this, ex);
			return false;
		}
	}
	
	/**
	 * fields holds every registered expression (the 0 value is ignored) and drives the containsKey
	 * checks. fieldValues maps plain expressions other than FILE to their field, and fieldTests
	 * maps colon expressions to their test.
	 */
	Hashtable fields = new Hashtable();
	Hashtable fieldValues = new Hashtable();
	Hashtable fieldTests = new Hashtable();
	/**
	 * Local field name from the FILE mapping; it stays empty until FILE is registered.
	 */
	String fileSaveNameLocal = "";
	
	public void addField(IntegrationField field){
		// A colon marks a test mapping, stored under the test's own expression so handleValue
		// finds it by that name.
		if (field.fieldExpression.indexOf(":") > -1){
			IntegrationFieldTest fieldTest = new IntegrationFieldTest(field);
			this.fieldTests.put(fieldTest.fieldExpression, fieldTest);
			this.fields.put(fieldTest.fieldExpression, 0);
		} else {
			this.fields.put(field.fieldExpression, 0);
			if (field.fieldExpression.equals("FILE")){
				fileSaveNameLocal = field.fieldNameLocal;
			} else {
				this.fieldValues.put(field.fieldExpression, field);
			}
		}
	}
	
	/**
	 * When a name has both a plain mapping and a test, both are applied, the plain value first.
	 */
	private void handleValue(String fieldname, String fieldvalue, IntegrationUpdate update){
		if (this.fieldValues.containsKey(fieldname)){
			IntegrationField f = (IntegrationField)this.fieldValues.get(fieldname);
			String name = f.fieldNameLocal;
			String value = f.transformValue(fieldvalue);
			update.addValue(name, value);
		}
		if (this.fieldTests.containsKey(fieldname)){
			IntegrationFieldTest f = (IntegrationFieldTest)this.fieldTests.get(fieldname);
			f.testAndAddFields(fieldvalue, update);
		}
		
	}

}
