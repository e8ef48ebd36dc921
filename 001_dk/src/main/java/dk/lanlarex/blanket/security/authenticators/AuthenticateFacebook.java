/*
 * Signs a user in through Facebook's OAuth dialog. getServiceInitialEncoded stores a random state
 * in the session and builds the dialog link. When the browser comes back, authenticate checks that
 * state, trades the code for a token, fetches the profile and fills the inherited identity fields.
 * Both calls must happen in that order within one session, because the state lives only between
 * them.
 */
package dk.lanlarex.blanket.security.authenticators;

import dk.p2e.blanket.form.Policy;
import dk.p2e.util.HttpContent;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateFacebook extends Authenticate {
	public static String servletName = "SignInFB";
	
	public AuthenticateFacebook(HttpServletRequest request) {
		super(request);
	}

	String clientID = Policy.oauthFacebookClient;
	String clientSecret = Policy.oauthFacebookSecret;
	
	@Override
	public String getServletName() {
		return servletName;
	}
	
	@Override
	protected boolean authenticate(String code) throws Exception {
		// The stored state is removed before the comparison, so each generated state serves one
		// callback only. A missing session value or a mismatch fails at once.
		Object expectedState = req.getSession().getAttribute("oauth_state_facebook");
		req.getSession().removeAttribute("oauth_state_facebook");
		if (expectedState == null || !expectedState.equals(req.getParameter("state"))) {
			return false;
		}
		String token = null;
		try {
			String url = "https://graph.facebook.com/oauth/access_token?client_id="+clientID+"&redirect_uri="+this.getServiceReturnUrlEncoded()+"&client_secret="+this.clientSecret+"&code="+code;
			token = HttpContent.getHttp(providerUrl(url));

			// A successful token reply is later appended to the profile URL as a query string. A
			// reply starting with a brace is therefore treated as an error body, and the sign-in
			// fails.
			if (token.startsWith("{")) { throw new Exception("error on requesting token: " + token + " with code: " + code); }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		String graph = null;
		try {
			String g = "https://graph.facebook.com/me?" + token;
			graph = HttpContent.getHttp(providerUrl(g));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		try {
			JSONObject json = new JSONObject(graph);
			this.remoteID = json.getString("id");
			this.fname    = json.getString("first_name");
			// A missing middle name and an empty one both end as null, so later code sees a single
			// form for "no middle name".
			if ( json.has("middle_name")) {
				this.mname = json.getString("middle_name");
			} else {
				this.mname = null;
			}
			if (this.mname!=null && this.mname.equals("")) {
				this.mname = null;
			}
			this.lname    = json.getString("last_name");
			this.email    = json.getString("email");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public String getServiceInitialEncoded() throws Exception {
		// 130 random bits written in base 32 give a state of at most 26 characters.
		String state = new BigInteger(130, new SecureRandom()).toString(32);
		req.getSession().setAttribute("oauth_state_facebook", state);
		return "http://www.facebook.com/dialog/oauth?client_id="+clientID+"&redirect_uri="+URLEncoder.encode(getServiceReturnUrl())+"&scope=email&state="+state;
	}

	@Override
	public String getServiceDisplayHtml() {
		return "<img src='theme/oauth2/facebook.png' border='0' />";
	}
}
