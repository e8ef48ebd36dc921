/*
 * Configures a text field for eight-digit numbers, rendered as a numeric input, with an optional
 * lookup link aimed at the policy's CVR register service.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;

public class FieldTextCVR extends FieldText
{
	public FieldTextCVR()
	{
		// The validator expression demands eight digits, while the input still accepts up to ten
		// characters.
		this.validator.setExpression("\\d{8}");
		this.linkEnabledText = Policy.doLookupEnabledLinks;
		this.guiStandardContentWidth = 8;
		this.maxContentLength = 10;
	}
	
	public String getTypeXSD(){
		return "integer"; 
	}

	/**
	 * Initialize the element instance for use in the render phase.
	 *
	 * @param c given command
	 * @param us given user
	 */
	public void initialize(Command c, Security us)
	{
		super.initialize(c, us);
		// Set after the base initialization so that the lookup link built in renderItemEdit uses
		// this URL.
		this.lookupServiceUrl = Policy.lookupServiceCvrRegisterUrl;
	}

	public String renderItemEdit()
	{
		if(this.linkEnabledText) {
			// Marks the input as grouped with the lookup link appended after it.
			this.isInputGroup=true;
			return ElementInput.htmlInputEnhanced(ElementInput.INPUT_TYPE_NUMBER,this.getFieldName(),this.FieldValue,this.guiStandardContentWidth,false)+ElementContent.getFieldLinkLookupTest(this.lookupServiceUrl,this.getFieldName(),c.style);
		}
		return ElementInput.htmlInputEnhanced(ElementInput.INPUT_TYPE_NUMBER,this.getFieldName(),this.FieldValue,this.guiStandardContentWidth,false); 
	}
	
}
