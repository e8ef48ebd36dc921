package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Policy;
import dk.lanlarex.blanket.security.authenticators.AuthenticateFacebook;
import dk.lanlarex.blanket.security.authenticators.AuthenticateGoogle;
import dk.lanlarex.blanket.security.authenticators.AuthenticateLinkedin;

public class ElementLogin {

	/**
	 * Each provider is instantiated with a null argument only to render its login button; disabled
	 * providers add nothing, leaving an empty wrapper div.
	 */
	public static String getOauthButtons() {
		StringBuilder s = new StringBuilder();
		s.append("<div class='tsOauth'>");
		if( Policy.oauthFacebookAllow )
			s.append(new AuthenticateFacebook(null).getSsoLoginButton());
		if( Policy.oauthLinkedinAllow )
			s.append(new AuthenticateLinkedin(null).getSsoLoginButton());
		if( Policy.oauthGoogleAllow )
			s.append(new AuthenticateGoogle(null).getSsoLoginButton());
		s.append("</div>");
		return s.toString();
	}

}
