/*
 * Builds notification e-mails carrying a link to a record. The link embeds a DataID, a revision
 * and an anonymous security token, and points at the record's interface URL. The template fields
 * start with defaults and are overridden from solution configuration or set directly. The
 * interface name is looked up at most once per handler and cached. The child-record variants first
 * resolve or create the child through ChildRecordHandler, then mail a link to that child.
 */
package dk.p2e.blanket.form.fields.token;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.Parser;

import java.sql.Connection;

/**
 * Sends tokens with e-mails
 * 
 * TODO: Move token handling to dk.p2e.blanket.form.handler?
 * 
 * 
 */
public class TokenHandler {

	/**
	 * These defaults apply until a setEmailTemplate call overrides them.
	 */
	String emailHeader = "Notification";
	String emailContent = "{LINK}";
	String emailLinkTitle = "Click to edit item";

	
	Connection conn;
	String interfaceName = null;

	public TokenHandler(Connection conn) {
		this.conn = conn;
	}

	/**
	 * With prefix "Invite", the keys read are "Invite.Email.Header" and so on. An empty prefix
	 * gives the bare "Email.Header". Each current value is passed as the default.
	 */
	public void setEmailTemplate(String prefix, Command c) {
		prefix = Parser.isEmpty(prefix) ? "" : prefix + ".";
		emailHeader = c.getConfigurationValue( prefix + "Email.Header", emailHeader );
		emailContent = c.getConfigurationValue( prefix + "Email.Content", emailContent );
		emailLinkTitle = c.getConfigurationValue( prefix + "Email.LinkTitle", emailLinkTitle );
	}

	public void setEmailTemplate(String header, String content, String linkTitle) {
		emailContent = content;
		emailHeader = header;
		emailLinkTitle = linkTitle;
	}

	public void setInterfaceName(String name) {
		if (!Parser.isEmpty(name))
			interfaceName = name;
	}

	public int createChildRecordAndSendEmail(String sendToEmail, int childSagID, String childKeyFieldName,
			Command c) {
		// handle record and identify its DataID
		ChildRecordHandler r = new ChildRecordHandler(c.SagID, c.DataID, childSagID, childKeyFieldName, c);
		int childDataID = r.guaranteeDataID();
		// send email with token to the record
		sendEmail(sendToEmail, childSagID, childDataID);
		return childDataID;
	}

	public int createChildRecordAndSendEmail(String sendToEmail, String childSolution, String childKeyFieldName,
			Command c) {
		int childSagID = getSagID(childSolution, c);
		return createChildRecordAndSendEmail(sendToEmail, childSagID, childKeyFieldName, c);
	}

	/**
	 * Reads the child solution name and the foreign-key field name from configuration under the
	 * prefix, then resolves the solution name to its FORMID through the definition cache.
	 */
	public int createChildRecordAndSendEmail(String sendToEmail, String configurationPrefix, Command c) {
		String prefix = Parser.isEmpty(configurationPrefix) ? "" : configurationPrefix + ".";
		String childSolution = c.getConfigurationValue(prefix + "SolutionName.Remote",
				"<change to child solution name>");
		String childKeyFieldName = c.getConfigurationValue(prefix + "FieldName.Remote.Parent",
				"<change to foreign key field name>");
		int childSagID = getSagID(childSolution, c);
		return createChildRecordAndSendEmail(sendToEmail, childSagID, childKeyFieldName, c);
	}

	private int getSagID(String solutionName, Command c) {
		return c.cache.getDefinitionByName(solutionName, conn).FORMID;
	}

	/**
	 * "{LINK}" takes precedence over "{URL}". Only the first placeholder found is substituted.
	 * Newlines become <br> in every branch.
	 */
	public void sendEmail(String sendToEmail, int tokenSagID, int tokenDataID) {
		String emailPayload;

		// check which method we want to use for sending the URL
		
		if( this.emailContent.contains( "{LINK}" ) )
		{
			// The anchor tag wraps the URL, with emailLinkTitle as its text.
			String tokenLink = getTokenLink(tokenSagID, tokenDataID);
			emailPayload = emailContent.replace("{LINK}", tokenLink).replaceAll("\n", "<br>");
		}
		else if( this.emailContent.contains( "{URL}" ) )
		{
			ensureInterface(tokenSagID);
			String tokenLink = getTokenValue(tokenSagID, tokenDataID, this.interfaceName);
			emailPayload = emailContent.replace("{URL}", tokenLink).replaceAll("\n", "<br>");
		}
		else
		{
			emailPayload = emailContent.replaceAll("\n", "<br>");
		}
		
		SendMailInterface.sendMessageQueued(sendToEmail, emailHeader, emailPayload, conn);
	}

	private String getTokenLink(int tokenSagID, int tokenDataID) {
		// The link path looks up the interface name from the database, as the {URL} path does.
		ensureInterface(tokenSagID);
		String link = getTokenValue(tokenSagID, tokenDataID, interfaceName);
		return "<a href='" + link + "'>" + emailLinkTitle + "</a>";
	}

	/**
	 * Once interfaceName is set, here or through setInterfaceName, the database is not consulted
	 * again. A missing row falls back to a fixed placeholder name.
	 */
	private void ensureInterface(int tokenSagID) {
		if (interfaceName == null) {
			interfaceName = DbConnection.dLookup("InterfaceName", DbNames.FORMINTERFACE, "SagID=" + tokenSagID,
					conn);
			if (interfaceName == null) {
				interfaceName = "no_interface_defined";
			}
		}
	}

	public static String getTokenValue(int tokenSagID, int tokenDataID, String name) {
		return getTokenValue(tokenSagID, tokenDataID, 0, name);
	}

	/**
	 * With DataID 42 and revision 0, the item is "42-0-" followed by the token.
	 */
	public static String getTokenValue(int tokenSagID, int tokenDataID, int revision, String name) {
		String token = AeSimpleMD5.SecurityTokenAnonoumous(tokenSagID, tokenDataID, 0);
		String item = tokenDataID + "-" + revision + "-" + token;
		return ServletURL.getServerInterfaceUrl(name, item);
	}

}
