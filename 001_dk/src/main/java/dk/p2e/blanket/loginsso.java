/*
 * Performs single sign-on with a signed token passed in request parameters, handling GET and POST
 * alike. When the crypto-token policy is on and logins are accepted, a request without a token
 * gets a challenge page from the SsoChallenge handler, and a request with a token goes to
 * handleSSO. handleSSO checks that the returned challenge is valid and that the token equals the
 * MD5 of the login name, the challenge and the shared secret joined with dots. It then logs the
 * user in by name, rotates the session id and redirects to the main servlet. The challenge handler
 * is a field, so its state is shared by every request this servlet instance serves.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.handler.SsoChallenge;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.form.server.UserOnlineList;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.RequestHelper;
import dk.p2e.util.Systemout;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class loginsso extends HttpServlet
{


	public loginsso() {}

    @Override
    public void init() throws ServletException 
	{
    }

	SsoChallenge sch = new SsoChallenge(3600);
	
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	// When either condition fails, the request only gets the access-denied page.
    	if (Policy.ssoCryptoTokenActive && ServerInstance.acceptLogins())
    	{
	    	// A missing token starts the handshake: the client receives a challenge, which it must
	    	// send back along with the token.
	    	if (RequestHelper.get(request, HttpNames.LOGIN_SSOTOKEN) == null)
			{
				pageChallenge(response);
				return;
			}
			handleSSO(request, response);
    	}
    	// legacy, or not valid ...
		pageAccessDenied(response);
	}
	
	
	/**
	 * The same instance both issues the challenges in pageChallenge and validates them in
	 * handleSSO.
	 */
	SsoChallenge challengeHandler = new SsoChallenge(3600);
	 
	private void pageChallenge(HttpServletResponse response) throws IOException
	{
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		try
		{
			out.println(challengeHandler.requestChallenge());
		}
		finally
		{
			out.close();
		}
	} 
	
	private void pageAccessDenied(HttpServletResponse response) throws IOException
	{
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		try
		{
			out.println("<html>");
			out.println("<head>");
			out.println("<title>Acccess denied</title>");
			out.println("</head>");
			out.println("<body>");
			out.println("<h1>Acces denied</h1>");
			out.println("</body>");
			out.println("</html>");
		}
		finally
		{
			out.close();
		}
	} 
   	
	public void handleSSO (HttpServletRequest request, HttpServletResponse response)
	{
		String loginParam = RequestHelper.get(request, HttpNames.LOGIN_NAME);
		String ssoToken   = RequestHelper.get(request, HttpNames.LOGIN_SSOTOKEN);
		String testString = "";
		boolean isChallengeOk = true;
		String ssoChallenge = RequestHelper.get(request, HttpNames.LOGIN_SSOCHALLENGE);
		
		// The initial true is overwritten here, so the challenge check always decides.
		isChallengeOk = challengeHandler.validateChallenge(ssoChallenge);
		// For example, login jo and challenge c1 give jo.c1.<secret>, and the client must send the
		// MD5 of that string as the token.
		testString = loginParam + "." + ssoChallenge + "." + Policy.ssoCryptoTokenSecret;

		// check is this is correct
		String matchToken = AeSimpleMD5.RawMD5(testString);

		// Exact, case-sensitive comparison; a missing token gives false.
		boolean doesTokenMatch = matchToken.equals(ssoToken);
		
		// When either check fails, handleSSO writes nothing itself.
		if (doesTokenMatch && isChallengeOk)
		{
			// this is a proper SSO token
			
			//check that the user exists (single sign on)
			HttpSession session = request.getSession(true);
			try
			{
				String ipAddress=request.getRemoteAddr();
				// No password is checked on this path: the matching token and challenge take its
				// place.
				int UserID = Security.loginUser(loginParam, ipAddress);
	    		session.setAttribute(SessionNames.SESSION_USERID, ""+UserID);
	    		// The id is rotated after the user id is stored, so an id issued before sign-on
	    		// does not carry the login.
	    		request.changeSessionId();
	    		RequestHelper.setForensicLogInfo(session, loginParam);
	    		if (Policy.userOnlineList)
	    		{
	    			UserOnlineList.refreshUser(UserID);
	    		}
	    		
    			String mainPageUrl = getMainURL(request, response);
    			if (Policy.mainRedirect)
    			{
    				mainPageUrl = mainPageUrl.replace( "/" + HttpNames.SERVLET_MAIN, "/" + Policy.mainRedirectUrl);
    			}
    			response.sendRedirect(mainPageUrl);
			}
			catch (Exception e)
			{
				if (Policy.debugLoginResults)
				{
					Systemout.println("SSO Authentication failed for user: " + loginParam);
				}
			}
		}
	}
	
	public String getMainURL(HttpServletRequest request, HttpServletResponse response)
	{
		String url;
		// are we running SSL pages, or are we currently using SSL 
		if (Policy.securitySslPages || request.isSecure())
		{
			// Uses the same rules as the login servlet: an explicit SSL port, and port 80 left out
			// for plain HTTP.
			url = "https://" + request.getServerName() + ":" + Policy.applicationlPortSSL + request.getRequestURI();
		}
		else
		{
			String port = request.getServerPort()==80 ? "" : (":"+request.getServerPort()); 
			url = "http://" + request.getServerName() + port + request.getRequestURI();
		}
		// The URI must end in the loginsso servlet name, which is cut off and replaced by the main
		// servlet name.
		url = url.substring(0, url.length() - HttpNames.SERVLET_LOGINSSO.length()) + HttpNames.SERVLET_MAIN;
		return url;
	}

	private boolean validateTimestamp(String ssoTime)
	{
		String aa = FormatDatetime.getLineFormatted().substring(0,11);
		String bb = ssoTime.substring(0,11);
		return (aa.equals(bb));
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	@Override
	public String getServletInfo() { return "Handler: SSO authentication page (using parameters)"; }

	

}
