/*
 * Sends invitation or update e-mails to the companies linked to the current record just before the
 * record is saved, then clears the send flag and stores the send date so the same save persists
 * both. beforeUpdateItem drives the flow: getConfigurations fills the configuration fields that
 * every other helper reads, getListOfEmails queries recipients and fills listOfTilmeldingDataID in
 * step with the returned address list, and sendEmails fills the templates and queues one message
 * per recipient. Whether a message is an invitation or an update depends only on whether the
 * stored send date is empty.
 */
package dk.p2e.blanket.solution.udbud;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.lookup.FieldLookup;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DateHelper;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;

import java.sql.ResultSet;
import java.util.ArrayList;

public class SendUpdatesToRecordsPlus extends CodeunitFormevents {

	String tablenameBidding = "";

	/**
	 * Runs before the record update; any exception is printed and swallowed, so the save itself
	 * goes on even if mailing fails.
	 */
	@Override
	public void beforeUpdateItem() throws Exception
	{
		try
		{
			getConfigurations();
			boolean send = getBoolean(fieldNameSendEmails);
			long emailed = getTimestamp(fieldNameDateEmails);

			//if nothing was emailed before (zero) and send is set, this is an invite.

			boolean invite = (emailed == 0) && (send == true);

			//If send is set to true... 
			if (send)
			{
				ArrayList<String> emailList = getListOfEmails();
				
				String header = invite ? emailInviteHeader : emailUpdateHeader;
				String content = invite ? emailInviteContent :  emailUpdateContent;
				
				// With no linked companies nothing is sent, and the flag and date are left
				// untouched, so the flag stays set for the next save.
				if (!emailList.isEmpty())
				{
					sendEmails(emailList,header,content);
					updateDateStamp();
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	String tableNameComment = "";

	String tableNameCompany = "";
	String tableNameRelation = "";
	String tableNameRelationRAW = "";

	String fieldNameCompanyEmail = "";
	String fieldNameRelationCompany = "";
	String fieldNameRelationBidding = "";
	String fieldNameDeadline = "";
	String fieldNameContact = "";

	String emailUpdateMessageField = "";

	String emailInterfaceName = "";
	String emailDefault = "";

	/**
	 * Form ID of the relation table, looked up by its unprefixed name; it feeds the per-recipient
	 * sign-up link in sendEmails.
	 */
	int emailInterfaceSagID_SUB = 0;
	String emailInterfaceNameSUB = "";

	/**
	 * Must run before the other helpers because they all read these fields; each lookup passes a
	 * fallback default.
	 */
	private void getConfigurations()
	{
		tableNameComment = c.getTablename(c.SagID) + DbNames.COMMENT_POSTFIX;
		tableNameRelationRAW = c.getConfigurationValue("tableNameRelation", "apudbudsvar");

		// The raw name is kept separately because the definition lookup below takes the unprefixed
		// name, while the SQL needs the prefixed table.
		tableNameRelation = DbNames.DATA_PREFIX+tableNameRelationRAW;
		tableNameCompany = DbNames.DATA_PREFIX+c.getConfigurationValue("tableNameCompany", "apudbudfirma");

		fieldNameCompanyEmail = c.getConfigurationValue("fieldNameCompanyEmail","EMAIL");

		fieldNameRelationCompany = c.getConfigurationValue("fieldNameRelationCompany","FIRMA");
		fieldNameRelationBidding = c.getConfigurationValue("fieldNameRelationBidding","UDBUD");

		fieldNameSendEmails = c.getConfigurationValue("fieldNameSendEmails","SENDEMAIL");
		fieldNameDateEmails = c.getConfigurationValue("fieldNameDateEmails","DATOSENDT");

		emailIdentifierField = c.getConfigurationValue("emailIdentifierField","TITEL"); // part of header:content

		emailUpdateMessageField = c.getConfigurationValue("emailUpdateMessageField","KOMMENTARER"); // part of content

		emailInviteHeader = c.getConfigurationValue("emailInviteHeader","Invitation til udbud");
		emailInviteContent = c.getConfigurationValue("emailInviteContent","Udbud: @TITEL@\n@BESKED@\nKlik for at se detaljer");

		emailUpdateHeader= c.getConfigurationValue("emailUpdateHeader","\u00c6ndringer til udbud");
		emailUpdateContent = c.getConfigurationValue("emailUpdateContent","Udbud: @TITEL@\n@BESKED@\nKlik for at se detaljer");

		emailInterfaceName = c.getConfigurationValue("emailInterfaceName","apvisudbud");

		emailInterfaceNameSUB = c.getConfigurationValue("emailInterfaceNameSUB","apudbudfirma");
		emailInterfaceSagID_SUB = c.getDefinition(tableNameRelationRAW).FORMID;

		emailDefault = c.getConfigurationValue("emailDefault","noreply@mailer.example");
		fieldNameDeadline = c.getConfigurationValue("fieldNameDeadline","SVARFRIST");
		fieldNameContact = c.getConfigurationValue("fieldNameContact","KONTAKT");

	}
	/**
	 * Only the exact string "1" counts as true; empty values and anything else give false.
	 */
	private boolean getBoolean(String fieldName)
	{
		String sd = c.fields.getElementByFieldName(fieldName).getFieldValue();
		if(Parser.isEmpty(sd))
		{
			return false;
		}

		return sd.equals("1");

	}

	private long getTimestamp(String fieldName)
	{
		String sd = c.fields.getElementByFieldName(fieldName).getFieldValue();
		if(Parser.isEmpty(sd))
		{
			return 0;
		}

		return ParserDate.getMilisFromDatetime(sd);

	}

	/**
	 * Rebuilt on every getListOfEmails call; entry i is the relation row's DataID for address i of
	 * the returned list, and sendEmails relies on that pairing by index.
	 */
	ArrayList<Integer> listOfTilmeldingDataID = null;
	private ArrayList<String> getListOfEmails()
	{

		listOfTilmeldingDataID = new ArrayList<Integer>();

		// Finds every relation row whose bidding column points at the current record, joined to
		// its company; the columns are 1 email, 2 Resume and 3 relation DataID.
		String sql = "SELECT company."+fieldNameCompanyEmail+
				", company.Resume, relation.DataID "+
				" FROM " + tableNameCompany + " AS company"+
				" JOIN " + tableNameRelation + " AS relation"+
				" ON relation." + fieldNameRelationCompany + " = company.DataID"+
				" WHERE relation." + fieldNameRelationBidding + " = " + c.DataID;

		ArrayList<String> emailList = new ArrayList<String>();

		ResultSet rs = null;

		try
		{
			rs = c.getConnection().createStatement().executeQuery(sql);
			while (rs.next())
			{
				String email = rs.getString(1);
				if (!Parser.isEmpty(email))
				{
					emailList.add(email);
				}else{
					// A company without an e-mail still gets an entry, addressed as "Resume
					// <default address>", so the address list keeps one entry per relation row.
					emailList.add(rs.getString(2) + " <" + emailDefault + ">");
				}

				listOfTilmeldingDataID.add(rs.getInt(3));
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return emailList;

	}

	/**
	 * Uses the message typed in this save when the field is marked for update; otherwise it reads
	 * the newest stored comment for this field and record, ordered by Timestamp descending.
	 * Returns an empty string when the field is absent or no comment exists.
	 */
	private String getLatestMessage()
	{

		Field f = c.fields.getElementByFieldName(emailUpdateMessageField);
		if(f!=null)
		{
			if(f.needsDatabaseUpdate)
			{
				return f.FieldValue;
			}else{
				int FieldID = c.fields.getElementByFieldName(emailUpdateMessageField).FeltID;

				String lastCommentWhere = "FeltID=" + FieldID + " AND DataID=" + c.DataID + " ORDER BY Timestamp DESC";

				String comment = DbConnection.dLookup("Comment", tableNameComment, lastCommentWhere,c.getConnection());
				if (Parser.isEmpty(comment))
				{
					return "";
				}

				return comment;
			}
		}else{
			return "";
		}


	}



	private void sendEmails(ArrayList<String> listOfEmails, String header, String content)
	{
		String comment = getLatestMessage();

		String resume = c.fields.getElementByFieldName(emailIdentifierField).FieldValue;
		if (Parser.isEmpty(resume))
		{
			resume = "";
		}

		String deadline = c.fields.getElementByFieldName(fieldNameDeadline).FieldValue;
		if (Parser.isEmpty(deadline))
		{
			deadline = "";
		}

		String kontakt = c.fields.getElementByFieldName(fieldNameContact).FieldValue;
		if (Parser.isEmpty(kontakt))
		{
			kontakt = "";
		}else{
			// If the field is not a FieldLookup or the translation throws, the stored value is
			// kept.
			try{
				kontakt = ((FieldLookup)c.fields.getElementByFieldName(fieldNameContact)).translateDisplayValue(kontakt);
			}catch(Exception e)
			{
			}
		}
		header = header.replace("@TITEL@", resume);

		content = content.replace("@TITEL@", resume);
		content = content.replace("@BESKED@", "\n"+comment+"\n");
		content = content.replace("@LINK@", getTokenLink(c.SagID,c.DataID,emailInterfaceName));
		content = content.replace("@DEADLINE@", deadline);
		content = content.replace("@KONTAKT@", kontakt);


		System.out.println("--------------------------------------------------");
		System.out.println(header);
		System.out.println("--------------------------------------------------");
		System.out.println(content);
		System.out.println("--------------------------------------------------");

		// Each recipient gets its own copy, with a sign-up link built from the relation DataID at
		// the same index.
		for (int i = 0 ; i < listOfEmails.size() ; i++)
		{
			String contentIndividual = content;

			String tilmeld = getTokenLink(emailInterfaceSagID_SUB,listOfTilmeldingDataID.get(i),emailInterfaceNameSUB);
			contentIndividual = contentIndividual.replace("@TILMELD@",tilmeld);


			System.out.println("Sending email to: " + listOfEmails.get(i));

			SendMailInterface.sendMessageQueued(
					listOfEmails.get(i),
					header,
					contentIndividual,c.getConnection());

		}



	}


	/**
	 * Returns an anchor whose href and text are the same interface URL; the item joins DataID, 0
	 * and the token with hyphens, so DataID 42 gives "42-0-" followed by the token.
	 */
	private String getTokenLink(int SagID,int DataID, String interfaceName)
	{
		String token = AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, 0);

		String item = DataID + "-" + 0 + "-" + token;
		String link = ServletURL.getServerInterfaceUrl(interfaceName, item);

		return "<a href='" + link + "'>" + link + "</a>";
	}

	/**
	 * Resets the send flag to "0" and writes today as year-month-day; marking both fields for
	 * database update makes the pending save store them.
	 */
	private void updateDateStamp()
	{
		fields.getElementByFieldName(fieldNameSendEmails).setFieldValue("0");
		fields.getElementByFieldName(fieldNameSendEmails).needsDatabaseUpdate = true;

		fields.getElementByFieldName(fieldNameDateEmails).setFieldValue(
				DateHelper.getYear()+"-"+
						DateHelper.getMonthNumber() + "-" +
						DateHelper.getMonthDayNumber());
		fields.getElementByFieldName(fieldNameDateEmails).needsDatabaseUpdate = true;

	}


	// Configuration values

	String fieldNameSendEmails = "";
	String fieldNameDateEmails = "";
	String emailIdentifierField = "";
	String emailInviteHeader = "";
	String emailInviteContent = "";
	String emailUpdateHeader = "";
	String emailUpdateContent = "";

}
