/*
 * After an item is saved with a changed, non-empty email field, this finds the linked record in
 * another solution and creates it if none exists. It then builds an anonymous token link to that
 * record and queues an email containing the link. afterUpdateItem first loads configuration into
 * the fields through getParameters, and the lookup, insert and mail helpers all depend on those
 * values and on the form context c.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.Hashtable;

public class AfterChangeCreateAndSendToken extends CodeunitFormevents {

	String EmailFieldname;
	String RemoteSolutionName;
	String RemoteReferenceFieldname;
	String EmailContent;
	String EmailHeader;
	String EmailLinkTitle;
	String InterfaceName;

	/**
	 * Each value falls back to its default when the codeunit configuration has no such key; the
	 * content text must keep {LINK} for the link to appear in the mail.
	 */
	private void getParameters(){
		EmailFieldname = getConfigurationValue("FieldName.Local.Email", "SENDESTIL");
		RemoteSolutionName = getConfigurationValue("SolutionName.Remote","SolutionName");
		RemoteReferenceFieldname = getConfigurationValue("FieldName.Remote.Parent","LOCATION");
		EmailHeader = getConfigurationValue("Email.Header", "Spørgeskema til udfyldelse");
		EmailContent = getConfigurationValue("Email.Content", "Kære udvalgte\n\nDu skal venligst udfylde følgende spørgeskema:\n{LINK}\n\nMvh\nSupport");
		EmailLinkTitle = getConfigurationValue("Email.LinkTitle","Start spørgeskema");
	}
	
	@Override
	public void afterUpdateItem() {
		getParameters();
		
		Field emailTo = c.fields.getElementByFieldName(EmailFieldname);
		// needsDatabaseUpdate limits sending to saves where the email field itself changed, so
		// unrelated edits send nothing.
		if (emailTo!=null && emailTo.needsDatabaseUpdate) {
			
			String email = emailTo.getFieldValue();
			if (!Parser.isEmpty(email)) {
				
				int remoteSagID = getRemoteSagID();
				int remoteDataID = getRemoteDataID();
				sendEmail(email,remoteSagID,remoteDataID);
			}
		}
	}
	
	private String getRemoteSagName(){
		return RemoteSolutionName;	
	}
	private int getRemoteSagID(){
		String remoteSolutionName = getRemoteSagName();
		return c.cache.getDefinitionByName(remoteSolutionName, c.getConnection()).FORMID;
	}
	private int getRemoteDataID(){
		String remoteTableName = DbNames.DATA_PREFIX + getRemoteSagName();
		// Remote rows point back to this item through the reference field holding the local
		// DataID, e.g. LOCATION=42.
		String where = RemoteReferenceFieldname+"="+c.DataID;
		int itemDataID = DbConnection.dLookupInt("DataID", remoteTableName, where, c.getConnection());
		// A positive result means the linked record exists; otherwise one is inserted and the same
		// lookup repeated to read its new DataID.
		if (itemDataID>0) return itemDataID;
		c.itemEditAgain = true;
		createNewRecord();
		return DbConnection.dLookupInt("DataID", remoteTableName, where, c.getConnection());
	}
	
	private boolean createNewRecord(){
		Command insertCommand = CommandFactory.getSpecificCommand(c, getRemoteSagID(), HttpNames.COMMAND_SAVE);
		Hashtable values = new Hashtable();
		// The key carries the HTTP data prefix as if it came from a form post, and the insert runs
		// as the system user.
		values.put(HttpNames.DATA_PREFIX+RemoteReferenceFieldname, ""+c.DataID);
		FormViewSingleDatasave insertHandler = new FormViewSingleDatasave();
		return insertHandler.insertData(insertCommand, SecurityFactory.getSystemUser(), values);
	}

	private void sendEmail(String sendToEmail, int SagID, int DataID){
		
		// Line breaks become <br> only after the link is inserted, since the body is sent as HTML.
		String emailPayload = EmailContent.replace("{LINK}", getTokenLink(SagID,DataID)).replaceAll("\n", "<br>");
		Systemout.printcodeunit(emailPayload);
		SendMailInterface.sendMessageQueued(sendToEmail, EmailHeader, emailPayload, c.getConnection());
	}
	
	private String getTokenLink(int SagID, int DataID){
		// The token uses revision 0, so the item parameter reads DataID-0-token, e.g.
		// 17-0-<token>.
		String token = AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, 0);
		String item = DataID+"-"+0+"-"+token;
		String name = DbConnection.dLookup("InterfaceName", DbNames.FORMINTERFACE, "SagID="+SagID, c.getConnection());
		if (name==null) name = "no_interface_defined";
		String link = ServletURL.getServerInterfaceUrl(name, item);
		return "<a href='"+link+"'>"+EmailLinkTitle+"</a>";
	}
	
	
}
