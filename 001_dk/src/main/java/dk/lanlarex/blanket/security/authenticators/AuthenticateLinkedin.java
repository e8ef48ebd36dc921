/*
 * Signs a user in through LinkedIn OAuth 2. getServiceInitialEncoded records a random state under
 * STATE_ATTRIBUTE and builds the authorization URL. authenticate then checks that state once,
 * exchanges the code for a token and makes two API calls: one for the profile's first name and one
 * for the email address. Failures before the profile step throw, a bad profile reply returns
 * false, and an error in the email call propagates.
 */
package dk.lanlarex.blanket.security.authenticators;

import dk.p2e.blanket.form.Policy;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AuthenticateLinkedin extends Authenticate {
	public static String servletName = "SignInLinkedin";
	
	private static final String STATE_ATTRIBUTE = "oauthLinkedinState";
	/**
	 * One shared generator serves every instance instead of a new one per state.
	 */
	private static final SecureRandom STATE_RANDOM = new SecureRandom();

	public AuthenticateLinkedin(HttpServletRequest request) {
		super(request);
	}

	String clientID = Policy.oauthLinkedinClient; 
	String clientSecret = Policy.oauthLinkedinSecret;
	
	@Override
	public String getServletName() {
		return servletName;
	}
	
	@Override
	protected boolean authenticate(String code) throws Exception{
		Object expectedState = req.getSession().getAttribute(STATE_ATTRIBUTE);
		req.getSession().removeAttribute(STATE_ATTRIBUTE);
		if (expectedState == null || !expectedState.equals(req.getParameter("state"))) {
			return false;
		}
		String token = null;
		Map<String, String> m = new HashMap<String, String>();
		m.put("code", code);
		m.put("client_id", clientID);
		m.put("client_secret", clientSecret);
		m.put("redirect_uri", getServiceReturnUrl());
		m.put("grant_type", "authorization_code");

		String body = post("https://www.linkedin.com/uas/oauth2/accessToken", m);
		JSONObject jsonObject = null;

		try{
			jsonObject = (JSONObject) new JSONParser().parse(body);
			// Both a parse error and a reply that is not a JSON object end in the RuntimeException
			// below, which carries the raw body.
			token = (String) jsonObject.get("access_token");
		}catch(Exception e){
			throw new RuntimeException("Unable to parse json " + body);
		}
		String json = get("https://api.linkedin.com/v1/people/~?format=json&oauth2_access_token="+token);
		JSONObject jsonObject2 = null;

		try{
			jsonObject2 = (JSONObject) new JSONParser().parse(json);
			this.fname = (String) jsonObject2.get("firstName");
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		// The reply has its double quotes stripped, so a JSON string body such as "x@y" becomes
		// x@y. This call sits outside any try block.
		this.email = get("https://api.linkedin.com/v1/people/~/email-address?format=json&oauth2_access_token="+token).replace("\"", "");
		return true;
	}

	@Override
	public String getServiceInitialEncoded() throws Exception {
		// 130 random bits in base 32 give a state of at most 26 characters.
		String state = new BigInteger(130, STATE_RANDOM).toString(32);
		req.getSession().setAttribute(STATE_ATTRIBUTE, state);
		return "https://www.linkedin.com/uas/oauth2/authorization?response_type=code" +
				"&client_id=" + clientID +
				"&scope=r_basicprofile%20r_emailaddress" +
				"&state=" + state +
				"&redirect_uri=" + URLEncoder.encode(getServiceReturnUrl());
	}

	@Override
	public String getServiceDisplayHtml() {
		return "<img src='theme/oauth2/linkedin.png' border='0' />";
	}
}
