/*
 * Before a record is saved, checks its send flag field and, when the flag holds "1", emails every
 * member user linked to the record through the member table. It then clears the flag and writes
 * today's date into the sent-date field. getConfigurations must run first, because it fills the
 * table name, field names and texts that the other methods read. The invitation texts are used
 * when no sent date is stored yet, and the update texts otherwise. Each message is queued through
 * SendMailInterface and also printed to standard output.
 */
package dk.p2e.blanket.solution.udbud;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.util.DateHelper;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;

import java.sql.ResultSet;
import java.util.Vector;

public class SendUpdatesToMembers extends CodeunitFormevents {

	@Override
	public void beforeUpdateItem() throws Exception {
		getConfigurations();
		// An empty date field makes getTimestamp return 0, which is read here as never sent, so
		// the first send is an invitation.
		boolean send = getBoolean(fieldNameSendEmails);
		long emailed = getTimestamp(fieldNameDateEmails);
		boolean invite = (emailed == 0 && send);

		if (send) {
			Vector<String> emailList = getListOfEmails();
			String header = (invite ? emailInviteHeader : emailUpdateHeader);
			String content = (invite ? emailInviteContent : emailUpdateContent);
			sendEmails(emailList, header, content);
			// Runs whenever send is set, however many addresses were found.
			updateDateStamp();
		}
	}

	String tablenameMember = "";

	private void getConfigurations() {
		// The member table is the record's own table name plus DbNames.MEMBER_POSTFIX.
		tablenameMember = c.getTablename(c.SagID) + DbNames.MEMBER_POSTFIX;
		fieldNameSendEmails = c.getConfigurationValue("fieldNameSendEmails", "SENDEMAIL");
		fieldNameDateEmails = c.getConfigurationValue("fieldNameDateEmails", "DATOSENDT");
		emailIdentifierField = c.getConfigurationValue("emailIdentifierField", "TITLE");
		emailInviteHeader = c.getConfigurationValue("emailInviteHeader", "Invitation til udbud");
		emailInviteContent = c.getConfigurationValue("emailInviteContent", "Udbud: @\n\nKlik for at se detaljer");
		emailUpdateHeader = c.getConfigurationValue("emailUpdateHeader", "Ændringer til udbud");
		emailUpdateContent = c.getConfigurationValue("emailUpdateContent", "Udbud: @\n\nKlik for at se detaljer");
	}

	/**
	 * Only the exact value "1" counts as true; an empty value gives false.
	 */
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
		// Joins the user table to the member table on UserID for the current DataID, giving one
		// address per member row.
		String  sql = 	"SELECT EMAIL" + 
				" FROM user as u" +
				" JOIN " + tablenameMember +
				" as m ON u.UserID = m.UserID" +
				" WHERE m.DataID = " + c.DataID;
		
		Vector<String> emailList = new Vector<String>();
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(sql);
			while (rs.next()) {
				emailList.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return emailList;
	}

	private void sendEmails(Vector<String> listOfEmails, String header, String content) {
		// Every "@" in the text is replaced by the identifier field's value, so "Udbud: @" with
		// title X becomes "Udbud: X"; when the value is empty, the "@" stays. A link to the item
		// is then appended.
		String resume = c.fields.getElementByFieldName(emailIdentifierField).getFieldValue();
		if (!Parser.isEmpty(resume)) {
			content = content.replace("@", resume);
		}
		content += "\n\n" + SendMailInterface.getLinkToItem(c.SagID, c.DataID);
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
	 * Resets the flag to "0" so the next save does not send again unless the flag is set anew, and
	 * stores the date as year, month and day joined by hyphens. Marking both fields as needing a
	 * database update makes the save write them.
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
