/*
 * Handles e-mail fields: values are checked against an address pattern, shown as mailto links when
 * links are enabled and the command allows them, and edited beside a send-mail control.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Parser;

public class FieldTextEmail extends FieldText
{
	/**
	 * Extra text handed to the mailto link builder together with the address; empty by default.
	 */
	public String						additionalMailto = "";

	public FieldTextEmail()
	{
		this.validator.setExpression("^[a-z0-9](([_\\.\\-]?[a-z0-9]+)*)@[a-z0-9\u00e6\u00f8\u00e5](([_\\.\\-]?[a-z0-9\u00e6\u00f8\u00e5]+)*)[\\.](dk|com|net|org|info|name|biz|pro|edu|coop|jobs|mobi|cat|museum|travel|aero|int|gov|mil|[a-z]{2})$");
		this.linkEnabledText = Policy.doLookupEnabledLinks;
		this.maxContentLength = 80;
	}

	public String renderItemShow()
	{
		if(this.linkEnabledText && !c.flagNoLinks) return dk.p2e.blanket.html.ElementContent.getFieldLinkMailto(this.getFieldValue(),this.additionalMailto);
		else return this.getFieldValue();
	} 

	public String renderItemEdit()
	{
		String sendmail	= "";
		if(!c.flagNoLinks) {
			// The send-mail control and the input-group flag are both skipped when the command
			// disables links.
			sendmail = ElementContent.getFieldSendEmail(this.getFieldName(),this.getFieldValue(),c.style);
			this.isInputGroup=true;
		}
		String output		= ElementInput.htmlInputEnhanced(ElementInput.INPUT_TYPE_EMAIL,this.getFieldName(),this.getFieldValue(),this.guiStandardContentWidth,this.maxContentLength);
		return output+sendmail;
	}
	
	public boolean updateValue(String newValue)
	{
		boolean ok = super.updateValue(newValue);
		if(ok && !Parser.isEmpty(newValue)) {
			newValue = cleanString(newValue);
			if(newValue.contains("*")) {
				this.FieldValue = newValue.replace("*","");
				this.needsDatabaseUpdate=true;
			}
		}
		return ok;
	}
}
