/*
 * Offers a phone-number field that, when lookup links are enabled, adds lookup and call controls
 * beside a non-empty edit input and shows the number as a tel: link.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Parser;

public class FieldTextPhone extends FieldText
{
	public FieldTextPhone()
	{
		this.linkEnabledText = Policy.doLookupEnabledLinks;
		this.guiStandardContentWidth = 15;
		this.maxContentLength = 80;
	}

	public void initialize(Command c, Security us)
	{
		super.initialize(c, us);
		// Points the lookup control at the policy's person-by-phone service once base
		// initialization has run.
		this.lookupServiceUrl = Policy.lookupServicePhonePersonUrl;
	}

	public String renderItemEdit()
	{
		// With an empty value neither control is added and the input is not grouped.
		if(this.linkEnabledText && !Parser.isEmpty(this.FieldValue)) {
			this.isInputGroup=true;
			String lookup = ElementContent.getFieldLinkLookupTest(this.lookupServiceUrl,this.getFieldName(),c.style);
			String app = ElementContent.getFieldPhoneCall(this.getFieldName(),this.getFieldValue(),c.style);
			return ElementInput.htmlInputEnhanced(ElementInput.INPUT_TYPE_PHONE,this.getFieldName(),this.FieldValue,this.guiStandardContentWidth,this.maxContentLength)+lookup+app;
		}
		return ElementInput.htmlInputEnhanced(ElementInput.INPUT_TYPE_PHONE,this.getFieldName(),this.FieldValue,this.guiStandardContentWidth,this.maxContentLength);
	}
	
	// Add the support for 1-click direct phone calls via the tel protocol on mobile devices
	
	public String renderItemShow()
	{
		if(this.linkEnabledText && !c.flagNoLinks && !Parser.isEmpty(this.FieldValue) ) {
			// The encoded number goes into both the single-quoted href and the link text, so
			// quotes and angle brackets in it cannot end the attribute or open a tag.
			String value = encodeHtml(this.FieldValue);
			return "<a href='tel:"+value+"'>"+value+"</a>";
		}
			else return this.FieldValue;
	}

	private static String encodeHtml(String s)
	{
		// Replaces the five HTML-special characters with entities and copies all others; for
		// example "1&2" becomes "1&amp;2".
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0;i<s.length();i++) {
			char ch = s.charAt(i);
			switch(ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
