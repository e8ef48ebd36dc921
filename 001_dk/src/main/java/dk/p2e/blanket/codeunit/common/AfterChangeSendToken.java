/*
 * Sends an email with an anonymous token link when a configured trigger field changes on save.
 * beforeChangeItem reads the configuration and finds the trigger and email fields that
 * beforeUpdateItem relies on, so the change hook must run first. It can also flag validation to be
 * skipped when the email value is being changed.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.Parser;

public class AfterChangeSendToken extends CodeunitFormevents {

	String fieldCheck;
	String fieldEmail;
	String webinterface;
	String emailSubject;
	String emailMessage;
	String useRevisions;
	String skipValidate;
	Field check;
	Field email;

	@Override
	public void beforeChangeItem() throws Exception{	
		fieldCheck = getConfigurationValue("FieldCheck", "<insert trigger fieldname>");
		fieldEmail = getConfigurationValue("FieldEmail", "<insert email fieldname>");
		webinterface = getConfigurationValue("Interface", "<insert interface name>");
		emailSubject = getConfigurationValue("EmailSubj", "Subject of notification");
		emailMessage = getConfigurationValue("EmailBody", "Click link to open item");
		useRevisions = getConfigurationValue("UseRevisions", "0");
		skipValidate = getConfigurationValue("SkipValidate", "0");
		check = c.fields.getElementByFieldName(fieldCheck);
		email = c.fields.getElementByFieldName(fieldEmail);
		if (check==null || email==null) return;
		
		// With SkipValidate set to 1, a submitted email that differs from the stored one sets the
		// context's skip-validate flag.
		if (Parser.getInteger(skipValidate)==1){
			String oldEmailValue = getItemFieldValue(fieldEmail);
			String newEmailValue = (String) parameters.get(email.getFieldName());
			if (newEmailValue!=null && !oldEmailValue.equals(newEmailValue)){
				c.flagSkipValidate = true;
			}
		}

	}
	
	@Override
	public void beforeUpdateItem() throws Exception{	
		if (check==null || email==null) return;
		if (check.needsDatabaseUpdate){

			String sendToEmail = getItemFieldValue(fieldEmail);
			if (Parser.isEmpty(sendToEmail)) return;

			int revision = 0;
			int useRevisionsSetting = Parser.getInteger(useRevisions);
			// With UseRevisions set to 1, the token and link carry the item's Revision, e.g.
			// 42-3-<token>; otherwise revision 0 gives 42-0-<token>.
			if (useRevisionsSetting==1){
				revision = Parser.getInteger(getItemFieldValue("Revision"));
			}

			String param = c.DataID+"-"+revision+"-"+AeSimpleMD5.SecurityTokenAnonoumous(c.SagID, c.DataID, revision);

			String links = ServletURL.getServerInterfaceUrl(webinterface, param);
			// The full URL serves as both the link target and its visible text.
			links = "<a href='"+links+"'>"+links+"</a>";
			SendMailInterface.sendMessageQueued(sendToEmail, emailSubject, emailMessage + "\n" + links, c.getConnection());
		}
	}
}
