package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Policy;
import dk.lanlarex.blanket.security.authenticators.AuthenticateFacebook;
import dk.lanlarex.blanket.security.authenticators.AuthenticateGoogle;
import dk.lanlarex.blanket.security.authenticators.AuthenticateLinkedin;

import javax.servlet.http.HttpServletRequest;

public class ElementLogin {

	/**
	 * Each provider is instantiated with the login request to render its login button; disabled
	 * providers add nothing, leaving an empty wrapper div.
	 */
	public static String getOauthButtons(HttpServletRequest request) {
		StringBuilder s = new StringBuilder();
		s.append("<div class='tsOauth'>");
		if( Policy.oauthFacebookAllow )
			s.append(new AuthenticateFacebook(request).getSsoLoginButton());
		if( Policy.oauthLinkedinAllow )
			s.append(new AuthenticateLinkedin(request).getSsoLoginButton());
		if( Policy.oauthGoogleAllow )
			s.append(new AuthenticateGoogle(request).getSsoLoginButton());
		s.append("</div>");
		return s.toString();
	}

}
