/*
 * Serves a public, two-step password-reset page, refused outright unless Policy.doPasswordReset is
 * on. Without a ResetEmail parameter it renders a form that submits back to this same codeunit.
 * With one, it asks UserHandler to reset that address's password and shows a success note with a
 * login link.
 */
package dk.lanlarex.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontentPublic;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.handler.UserHandler;
import dk.p2e.blanket.html.HttpNames;

import java.util.Hashtable;

public class PagePublicPasswordReset extends CodeunitPagecontentPublic {
	private static final String configNameHeader = "FormHeader";
	private static final String configNameFooter = "FormFooter";
	private static final String paramEmail     = "ResetEmail";
	
	@Override
	public String execute(Command c, Security user, Hashtable parameters) {
		if ( !Policy.doPasswordReset ) { return "Operation not allowed: Policy.doPasswordReset"; }
		
		this.displaySimpleMenu = false;
		
		// The header and footer wrap all output and can be overridden by configuration. The
		// defaults open and close a div.
		String FormHeader = c.getConfigurationValue(configNameHeader,"<div class='PagePublicPasswordReset'>");
		String FormFooter = c.getConfigurationValue(configNameFooter,"</div>");
		
		try {
			StringBuilder s = new StringBuilder();
			
			s.append(FormHeader);
			s.append("<h3>" + c.language.resetPasswordHeader + "</h3>");
			
			if ( !parameters.containsKey(paramEmail) ) {
				s.append("<form>");
				s.append("<div class=\"formLogin formPasswordReset\">");
				// The hidden command field routes the submission back to this class, so its value
				// must match the class's full name.
				s.append("<input type='hidden' name='command' value='dk.lanlarex.codeunit.common.PagePublicPasswordReset'>");
				s.append("<p><input type='text' class='form-control' placeholder='"+ c.language.ContactEmail +"' name='"+ paramEmail +"'><p>");
				s.append("<p><input type='submit' class='btn btn-primary' value='" + c.language.resetPasswordButton + "'></p>");
				s.append("</div>");
				s.append("</form>");
			} else {
				String email     = (String) parameters.get(paramEmail);
	
				UserHandler.resetPassword(email);
				
				s.append("<div class=\"formLogin\">");
				s.append("<p class='tsPasswordResetResult'>").append(c.language.resetPasswordSucces).append("</p>");
				s.append("<a href=").append(HttpNames.SERVLET_LOGIN).append(" class='btn btn-primary'>").append(c.language.LoginButton).append("</a>");
				s.append("</div>");
			}
			s.append(FormFooter);
			return s.toString(); 
		
		} catch ( Exception e ) {
			// On any failure, the page body is only the exception message, without header or
			// footer.
			return e.getMessage();
		}	
	}
}
