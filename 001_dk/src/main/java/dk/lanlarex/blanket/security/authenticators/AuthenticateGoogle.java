/*
 * Signs a user in through Google's OAuth endpoints. getServiceInitialEncoded saves a one-time
 * state in the session and returns the consent URL. authenticate later checks the returned state,
 * posts the code to the token endpoint, then reads name and email from the userinfo endpoint. Both
 * steps send getServiceReturnUrl as redirect_uri, and post and get are inherited from the parent
 * class.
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

public class AuthenticateGoogle extends Authenticate {
	public static String servletName = "SignInGoogle";
	
	public AuthenticateGoogle(HttpServletRequest request) {
		super(request);
	}

	String clientID = Policy.oauthGoogleClient; 
	String clientSecret = Policy.oauthGoogleSecret;
	
	@Override
	public String getServletName() {
		return servletName;
	}

	@Override
	protected boolean authenticate(String code) throws Exception{
		Object expectedState = req.getSession().getAttribute("oauth_state_google");
		req.getSession().removeAttribute("oauth_state_google");
		String state = req.getParameter("state");
		// A null state parameter is rejected explicitly. The attribute is already removed, so a
		// repeated callback finds nothing to compare against.
		if (expectedState == null || state == null || !expectedState.equals(state)) {
			return false;
		}
		
		Map<String, String> m = new HashMap<String, String>();
		m.put("code", code);
		m.put("client_id", clientID);
		m.put("client_secret", clientSecret);
		m.put("redirect_uri", getServiceReturnUrl());
		m.put("grant_type", "authorization_code");

		String body = post("https://accounts.google.com/o/oauth2/token", m);
		JSONObject jsonObject = null;

		try{
			jsonObject = (JSONObject) new JSONParser().parse(body);
		}catch(Exception e){
			// An unparseable token reply throws instead of returning false, so that error leaves
			// the method and reaches the caller.
			throw new RuntimeException("Unable to parse json " + body);
		}
		String accessToken = "";
		accessToken = (String) jsonObject.get("access_token");
		// Besides its use below, the access token is kept in the session under access_token.
		req.getSession().setAttribute("access_token", accessToken);

		String json = get("https://www.googleapis.com/oauth2/v1/userinfo?access_token="+accessToken);
		JSONObject jsonObject2 = null;

		try{
			jsonObject2 = (JSONObject) new JSONParser().parse(json);
			// Only the full name goes into fname and no surname is set. A field absent from the
			// reply leaves the value null rather than failing.
			this.fname = (String) jsonObject2.get("name");
			this.email = (String) jsonObject2.get("email");
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getServiceInitialEncoded() throws Exception {
		String state = new BigInteger(130, new SecureRandom()).toString(32);
		req.getSession().setAttribute("oauth_state_google", state);
		return "https://accounts.google.com/o/oauth2/auth?response_type=code" +
				"&client_id=" + clientID +
				"&scope=openid%20email" +
				"&state=" + state +
				"&redirect_uri=" + URLEncoder.encode(getServiceReturnUrl()) +
				"&access_type=offline&approval_prompt=auto";
	}

	@Override
	public String getServiceDisplayHtml() {
		return "<img src='theme/oauth2/google.png' border='0' />";
	}
}
