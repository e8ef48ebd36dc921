/*
 * Before a tender record is saved, checks its send flag field and, when the flag holds "1", emails
 * every company linked to the record through a relation table. The message is filled with the
 * record's title, its latest comment and a token link to a configured interface. The flag is
 * cleared and the sent date is stamped only when at least one address was found. getConfigurations
 * must run first, because it sets every table name, field name and text that the other methods
 * use. Invitation or update texts are chosen by whether a sent date is already stored. The whole
 * run sits inside a try, so any exception is printed and the hook returns normally.
 */
package dk.p2e.blanket.solution.udbud;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DateHelper;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;

import java.sql.ResultSet;
import java.util.Vector;

public class SendUpdatesToRecords extends CodeunitFormevents {

	String tablenameBidding = "";

	@Override
	public void beforeUpdateItem() throws Exception {
		try {
			getConfigurations();
			boolean send = getBoolean(fieldNameSendEmails);
			long emailed = getTimestamp(fieldNameDateEmails);
			boolean invite = (emailed == 0 && send);

			if (send) {
				Vector<String> emailList = getListOfEmails();
				String header = (invite ? emailInviteHeader : emailUpdateHeader);
				String content = (invite ? emailInviteContent : emailUpdateContent);
				// With no addresses, nothing is sent and the flag stays set, so a later save tries
				// again.
				if (!emailList.isEmpty()) {
					sendEmails(emailList, header, content);
					updateDateStamp();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String tableNameComment = "";
	String tableNameCompany = "";
	String tableNameRelation = "";

	String fieldNameCompanyEmail = "";
	String fieldNameRelationCompany = "";
	String fieldNameRelationBidding = "";

	String emailUpdateMessageField = "";

	String emailInterfaceName = "";
	String emailDefault = "";

	private void getConfigurations() {
		// The comment table comes from the record's table plus DbNames.COMMENT_POSTFIX. The
		// relation and company table names are configured values with DbNames.DATA_PREFIX in
		// front.
		tableNameComment = c.getTablename(c.SagID) + DbNames.COMMENT_POSTFIX;
		tableNameRelation = DbNames.DATA_PREFIX + c.getConfigurationValue("tableNameRelation", "apudbudsvar");
		tableNameCompany = DbNames.DATA_PREFIX + c.getConfigurationValue("tableNameCompany", "apudbudfirma");
		fieldNameCompanyEmail = c.getConfigurationValue("fieldNameCompanyEmail", "EMAIL");
		fieldNameRelationCompany = c.getConfigurationValue("fieldNameRelationCompany", "FIRMA");
		fieldNameRelationBidding = c.getConfigurationValue("fieldNameRelationBidding", "UDBUD");

		fieldNameSendEmails = c.getConfigurationValue("fieldNameSendEmails", "SENDEMAIL");
		fieldNameDateEmails = c.getConfigurationValue("fieldNameDateEmails", "DATOSENDT");
		emailIdentifierField = c.getConfigurationValue("emailIdentifierField", "TITEL");
		emailUpdateMessageField = c.getConfigurationValue("emailUpdateMessageField", "KOMMENTARER");
		emailInviteHeader = c.getConfigurationValue("emailInviteHeader", "Invitation til udbud");
		emailInviteContent = c.getConfigurationValue("emailInviteContent", "Udbud: @TITEL@\n@BESKED@\nKlik for at se detaljer");
		emailUpdateHeader = c.getConfigurationValue("emailUpdateHeader", "Ændringer til udbud");
		emailUpdateContent = c.getConfigurationValue("emailUpdateContent", "Udbud: @TITEL@\n@BESKED@\nKlik for at se detaljer");
		emailInterfaceName = c.getConfigurationValue("emailInterfaceName", "apvisudbud");
		emailDefault = c.getConfigurationValue("emailDefault", "cms@mailhost.example");
	}

	private boolean getBoolean(String fieldName) {
		String sd = c.fields.getElementByFieldName(fieldName).getFieldValue();
		if (Parser.isEmpty(sd)) {
			return false;
		}
		return sd.equals("1");
	}

	private long getTimestamp(String fieldName) {
		String sd = c.fields.getElementByFieldName(fieldName).getFieldValue();
		if (Parser.isEmpty(sd)) {
			return 0;
		}
		return ParserDate.getMilisFromDatetime(sd);
	}

	private Vector<String> getListOfEmails() {
		// Selects the e-mail address and Resume of each company that has a relation row whose
		// bidding column holds the current DataID. When the address is empty, an entry of the form
		// "Resume <default address>" is used instead.
		String sql = 	"SELECT company." + fieldNameCompanyEmail + ", company.Resume " + 
						" FROM " + tableNameCompany + " AS company" + 
						" JOIN " + tableNameRelation + " AS relation" +
						" ON relation." + fieldNameRelationCompany + " = company.DataID" +
						" WHERE relation." + fieldNameRelationBidding  + " = " + c.DataID;

		Vector<String> emailList = new Vector<String>();
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(sql);
			while (rs.next()) {
				String email = rs.getString(1);
				if (!Parser.isEmpty(email)) {
					emailList.add(email);
				} else {
					// Companies without an e-mail address get the default address
					emailList.add(rs.getString(2) + " <" + emailDefault + ">");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return emailList;
	}

	/**
	 * If the message field was changed in this save, its new value is the message. Otherwise the
	 * newest stored comment for that field and record is read from the comment table. A missing
	 * field or missing comment gives "".
	 */
	private String getLatestMessage() {
		Field f = c.fields.getElementByFieldName(emailUpdateMessageField);
		if (f != null) {
			if (f.needsDatabaseUpdate) {
				return f.FieldValue;
			} else {
				int FieldID = c.fields.getElementByFieldName(emailUpdateMessageField).FeltID;
				// The ORDER BY is carried inside the WHERE text so that the newest comment sorts
				// first in the lookup.
				String lastCommentWhere = "FeltID=" + FieldID + " AND DataID=" + c.DataID + " ORDER BY Timestamp DESC";
				String comment = DbConnection.dLookup("Comment", tableNameComment, lastCommentWhere, c.getConnection());
				if (Parser.isEmpty(comment)) {
					return "";
				} else {
					return comment;
				}
			}
		}
		return "";
	}

	private void sendEmails(Vector<String> listOfEmails, String header, String content) {
		String comment = getLatestMessage();
		// An empty title is turned into "" before it replaces the placeholder.
		String resume = c.fields.getElementByFieldName(emailIdentifierField).FieldValue;
		if (Parser.isEmpty(resume)) {
			resume = "";
		}
		content = content.replace("@TITEL@", resume);
		content = content.replace("@TITEL@", resume);
		// The comment is wrapped in newlines: "Udbud: @TITEL@\n@BESKED@\n…" with title T and
		// comment M becomes "Udbud: T\n\nM\n\n…".
		content = content.replace("@BESKED@", "\n" + comment + "\n");
		// Instead of the plain item link used for members, this appends a token link to the
		// configured interface.
		content += "\n\n" + getTokenLink(c.SagID, c.DataID, emailInterfaceName);
		System.out.println("--------------------------------------------------");
		System.out.println(header);
		System.out.println("--------------------------------------------------");
		System.out.println(content);
		System.out.println("--------------------------------------------------");
		for (int i = 0; i < listOfEmails.size(); i++) {
			System.out.println("Sending email to: " + listOfEmails.elementAt(i));
			SendMailInterface.sendMessageQueued(listOfEmails.elementAt(i), header, content, c.getConnection());
		}
	}
	
	/**
	 * Builds the item string "DataID-0-token", for example "42-0-" followed by the token for
	 * DataID 42, from a token that AeSimpleMD5 computes for SagID, DataID and 0. The resulting
	 * interface URL is used as both the href and the link text.
	 */
	private String getTokenLink (int SagID, int DataID, String interfaceName){
		String token = AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, 0);
		String item = DataID + "-" + 0 + "-" + token;
		String link = ServletURL.getServerInterfaceUrl(interfaceName, item);
		return "<a href='" + link + "'>" + link + "</a>";
	}
	

	/**
	 * Resets the flag to "0" and stores the date as year, month and day joined by hyphens. Both
	 * fields are marked as needing a database update so the save writes them.
	 */
	private void updateDateStamp() {
		fields.getElementByFieldName(fieldNameSendEmails).setFieldValue("0");
		fields.getElementByFieldName(fieldNameSendEmails).needsDatabaseUpdate = true;
		fields.getElementByFieldName(fieldNameDateEmails).setFieldValue(DateHelper.getYear() + "-" + DateHelper.getMonthNumber() + "-" + DateHelper.getMonthDayNumber());
		fields.getElementByFieldName(fieldNameDateEmails).needsDatabaseUpdate = true;
	}

	String fieldNameSendEmails = "";
	String fieldNameDateEmails = "";
	String emailIdentifierField = "";
	String emailInviteHeader = "";
	String emailInviteContent = "";
	String emailUpdateHeader = "";
	String emailUpdateContent = "";

}
