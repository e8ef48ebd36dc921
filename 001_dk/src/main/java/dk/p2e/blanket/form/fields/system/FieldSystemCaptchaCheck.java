/*
 * Shows a captcha image and an empty text box as the edit field, then checks the submitted text
 * through the Security object passed to the constructor. A failed check stores the localized
 * captcha error message and returns false. getUpdateSQL returns an empty string, so the field adds
 * nothing to a database update.
 */
package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.basic.FieldText;
import dk.p2e.blanket.html.ElementInput;

/*
 * Captcha input field; the entered text is validated by Security and never stored
 */
public class FieldSystemCaptchaCheck extends FieldText {

	public FieldSystemCaptchaCheck(Command c, Security s) {
		this.c = c;
		this.s = s;
		FieldName = "CaptchaUserInputValidation";
		DisplayName = c.language.CaptchaDisplayName;
		showField = true;
		editField = true;
	}
	/**
	 * Set once in the constructor and used only by updateValue for the captcha check.
	 */
	Security s;
	
	@Override
	public String renderItemEdit() {
		StringBuilder captchaBox = new StringBuilder();
		captchaBox.append("<table border='0'>");
		captchaBox.append("<tr>");
		captchaBox.append("<td><IMG src='captcha.png'/></td>");
		captchaBox.append("<td>");
		captchaBox.append(c.language.CaptchaHelpText);
		captchaBox.append("<br/>");
		// The input is always rendered with an empty value, so a rejected answer is not filled
		// back in.
		captchaBox.append(ElementInput.htmlInput(getFieldName(), ""));
		captchaBox.append("</td>");
		captchaBox.append("</tr>");
		captchaBox.append("</table>");
		return captchaBox.toString();
	}

	/*
	 * Okay if the entered text matches the captcha
	 */
	@Override
	public boolean updateValue(String newValue) {
		if (s.validateCaptcha(newValue)) {
			return true;
		}
		ErrorMessage = c.language.CaptchaErrorMessage;
		return false;
	}
	
	@Override
	public String getUpdateSQL(String tablename) {
		return "";
	}
}
