/*
 * Serves the login page for GET and POST alike. processRequest first handles a logout: it drops
 * the user from the online list and from the WebDAV session registry, and invalidates the session
 * while keeping the wrapper id. Then, only when the server instance accepts logins, it forces SSL
 * if policy asks and either renders the login form or attempts a login. checkLogin authenticates
 * either by the posted name and password or by the container's remote user under SPNEGO, and
 * stores the user id in the session. On success it rotates the session id and redirects to the
 * main servlet URL built by getMainURL; on failure the attempt is counted and the form is rendered
 * again with an error. When logins are refused, a site failure page is written instead.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.server.MaintenenceWarning;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.form.server.UserOnlineList;
import dk.p2e.blanket.html.ElementId;
import dk.p2e.blanket.html.ElementLogin;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;
import dk.lanlarex.webdav.SessionManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.esapi.ESAPI;

public class login extends HttpServlet
{ 
	public login(){}
	public void init() throws ServletException { }
	
	@Override
	public void destroy ()
	{
		// Shutting down the whole server instance is tied to this servlet's lifecycle, so
		// unloading the login servlet stops it.
		ServerInstance.shutdownServer();
	}

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	// The logout flag is used again below: it keeps an SPNEGO login from signing the user
    	// straight back in on the same request.
    	boolean isLogout = RequestHelper.has(request, HttpNames.LOGOUT);

    	if (isLogout)
    	{
    		HttpSession session = request.getSession(true);
    		if (session != null)
    		{
	    		// The security object is present only for a logged-in user, so a logout with no
	    		// prior login just invalidates the session.
	    		Security userSecurity = (Security)session.getAttribute(SessionNames.SESSION_SECURITY); 
	    		if (userSecurity != null)
	    		{
			    	if (Policy.userOnlineList)
			    	{
			    		UserOnlineList.logoutUser(userSecurity.getUserID());
			    	}
			    	if (Policy.webdavSupport && Policy.webdavSessionTokens)
			    	{
			    		SessionManager.deregisterUser(userSecurity.getUserID());
			    	}
	    		}
	    		// The wrapper id is read before invalidation, which discards the session's
	    		// attributes, and written back afterwards so the next login form uses the same
	    		// wrapper.
	    		int WrapperID = RequestHelper.getPersistent(request, HttpNames.WRAPPERID, Policy.defaultWrapperID);
	    		session.invalidate();
				RequestHelper.setSessionValue(request, HttpNames.WRAPPERID, "" + WrapperID);
    		}
    	}
    	
    	if (ServerInstance.acceptLogins())
    	{
	    	// When true, a redirect to HTTPS has already been sent and the response is committed,
	    	// so nothing more may be written.
	    	if (checkAndRedirectSSL(request, response))
	    	{
	    		return;
	    	}
			
			RequestHelper.getPersistent(request, HttpNames.SEARCHINDEXING, false);
	
			try
			{
				// A login is attempted when a name was posted, or on any non-logout request when
				// SPNEGO is on, where checkLogin takes the user from request.getRemoteUser().
				// Anything else shows an empty form.
				if (RequestHelper.has(request, HttpNames.LOGIN_NAME) || (Policy.ssoSpnegoAuthenticate && !isLogout) )
				{
					// A true result means checkLogin has already sent a redirect; false means the
					// login failed and the form is shown with the error row.
					if (!checkLogin(request, response))
					{
						renderLoginForm(request, response, true);
					}
				}
				else
				{
					renderLoginForm(request, response, false);
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
    	}
    	else
    	{
			try { renderSiteFailure(request, response); } catch (Exception e) { e.printStackTrace(); }
    	}
	}

	public boolean checkAndRedirectSSL(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
		// Only the login page is forced onto SSL here: with securitySslLogin on, a plain http
		// request is answered with a redirect to the URL from getSecureLoginURL.
		if (Policy.securitySslLogin && !request.isSecure())
		{
			// move everything to SSL
			String secureLogin = getSecureLoginURL(request);
			response.sendRedirect(secureLogin);
			return true;
		}
		return false;
	}
	
	public String getSecureLoginURL(HttpServletRequest request)
	{
		// The SSL port is always written explicitly, and the request URI is kept, so the path
		// still ends in the login servlet name.
		return "https://" + request.getServerName() + ":" + Policy.applicationlPortSSL + request.getRequestURI();
	}
	
	public String getMainURL(HttpServletRequest request, HttpServletResponse response)
	{
		String url;
		// SSL is used when policy asks for SSL pages or when the current request already came in
		// over SSL.
		if (Policy.securitySslPages || request.isSecure())
		{
			url = getSecureLoginURL(request);
		}
		else
		{
			String port = request.getServerPort()==80 ? "" : (":"+request.getServerPort()); 
			url = "http://" + request.getServerName() + port + request.getRequestURI();
			// is it a secure cookie?
			if (request.isSecure()) processSessionCookie(request, response);
		}
		// The URI must end in the login servlet name: that many trailing characters are cut and
		// the main servlet name is appended. For example, if the two names were login and main,
		// /app/login would become /app/main.
		url = url.substring(0, url.length() - HttpNames.SERVLET_LOGIN.length()) + HttpNames.SERVLET_MAIN;
		return url;
	}
		
	/**
	 * Re-issues the current session id as a JSESSIONID cookie with max age -1, so it lasts only
	 * until the browser closes. It is scoped to the context path, or to / for the root context.
	 */
	private void processSessionCookie(HttpServletRequest request, HttpServletResponse response)
	{
	    Cookie cookie = new Cookie("JSESSIONID", request.getSession(true).getId());
	    // Set cookie to last only while browser lasts	
	    cookie.setMaxAge(-1);
	    String contextPath = request.getContextPath();
	    if ((contextPath != null) && (contextPath.length() > 0))
	    {
	    	cookie.setPath(contextPath);
	    } else
	    {
	    	cookie.setPath("/");
	    }
	    response.addCookie(cookie);
	}

	/**
	 * Removes spaces, line breaks and tabs anywhere in the value, not only at its ends; e.g. " jo
	 * hn\n" becomes "john". The argument must not be null.
	 */
	private String stripCredentials(String s)
	{
		s = s.replace(" ", "");
		s = s.replace("\n", "");
		s = s.replace("\r", "");
		s = s.replace("\t", "");
		return s;
	}
	
    public boolean checkLogin(HttpServletRequest request, HttpServletResponse response)
    {
    	// Stays 0 when neither login path applies; any value that is not above 0 counts as a
    	// failed login.
    	int UserID = 0;
    	HttpSession session = request.getSession(true);
    	// Any security object from an earlier login is cleared before authenticating.
    	session.setAttribute(SessionNames.SESSION_SECURITY, null);

		try
		{
			if (RequestHelper.has(request, HttpNames.LOGIN_NAME))
			{
				String loginParam = RequestHelper.get(request, HttpNames.LOGIN_NAME);
				String passwordParam = RequestHelper.get(request, HttpNames.LOGIN_PASS);
				if (Policy.filterLoginValues)
				{
					loginParam = stripCredentials(loginParam);
					passwordParam = stripCredentials(passwordParam);
				}

				// is this a standard login or a live login
				boolean isLive = true;
				// The test flag arrives through the hidden field the form echoes back. It marks
				// the session as a test session and passes isLive=false to Security.loginUser.
				if (RequestHelper.has(request, HttpNames.LOGIN_TEST))
				{
					RequestHelper.setSessionTest(request);
					// here, if this is a live test, we throw out the live flag
					isLive = false;
				} else
				{
					RequestHelper.setSessionLive(request);
					isLive = true;
				}
				String ipAddress = request.getRemoteAddr();
				UserID = Security.loginUser(loginParam, passwordParam, ipAddress, isLive);
				// The id is stored as a string even when it is 0 or below, that is, also after a
				// failed attempt.
				session.setAttribute(SessionNames.SESSION_USERID, "" + UserID);
				RequestHelper.setForensicLogInfo(session, loginParam);
			}
			else if (request.getRemoteUser() != null && Policy.ssoSpnegoAuthenticate)
			{
				// Container-authenticated path: the remote user name is passed to loginUser
				// without any password.
				String ipAddress = request.getRemoteAddr();
				String remoteUsername = request.getRemoteUser();
				UserID = Security.loginUser(request.getRemoteUser(), ipAddress);
				session.setAttribute(SessionNames.SESSION_USERID, "" + UserID);
				RequestHelper.setForensicLogInfo(session, remoteUsername);
			}
			if (UserID > 0)
			{
				// The session id is changed only after a successful authentication, so an id
				// issued before login no longer identifies the logged-in session.
				request.changeSessionId();
			}
			// setup sessionlifetime ?
			int sessionLifetimeMinutes = Policy.sessionLifetimeMinutes;
			// Zero or a negative policy value leaves the container's timeout unchanged; e.g. 30
			// minutes gives 1800 seconds. This applies whether or not the login succeeded.
			if (sessionLifetimeMinutes > 0)
			{
				session.setMaxInactiveInterval(sessionLifetimeMinutes * 60);
			}

			if (UserID > 0)
			{
				// Parameters saved in the session by an earlier request are replayed on the main
				// URL and take precedence over the mainRedirect setting.
				String parameters = (String) session.getAttribute(SessionNames.SESSION_LASTPARAMETERS);
				if (Policy.userOnlineList)
				{
					UserOnlineList.refreshUser(UserID);
				}

				String url = getMainURL(request, response);
				if (parameters != null)
				{
					response.sendRedirect(url + "?" + parameters);
					return true;
				} else
				{
					if (Policy.mainRedirect)
					{
						// Swaps the main servlet path segment for the configured target, e.g.
						// /app/main becomes /app/start if mainRedirectUrl were start.
						url = url.replace("/" + HttpNames.SERVLET_MAIN, "/" + Policy.mainRedirectUrl);
					}
					response.sendRedirect(url);
					return true;
				}
			}
			// count failed logins
			ServerInstance.failedLogin();
		}
		catch (Exception e)
		{
			// An exception leaves the attempt uncounted and returns false, so the caller shows the
			// error form.
			e.printStackTrace();
		}
		return false;
	}

	public void renderLoginForm(HttpServletRequest request, HttpServletResponse response, boolean error) throws Exception
	{
		Command c = new Command(true);
		// The default is passed as a string here; this is the wrapper id that a logout carries
		// over in the session.
		c.setWrapperID(RequestHelper.getPersistent(request, HttpNames.WRAPPERID, ""+Policy.defaultWrapperID));
		c.setStylesheetID(Policy.defaultStylesheetID);
		if (Policy.languageGetFromBrowser)
		{
			c.setLanguageFromLocale(request.getLocale().getLanguage());
		}
		else
		{
			c.setLanguageID(Policy.defaultLanguageID);
		}

		// get "bootstrap" preference? use the security default value as the default
		// if no persistent value is stored
		c.flagUseBootstrap = RequestHelper.getPersistent(request, HttpNames.BOOTSTRAP, Policy.layoutBootstrapNormalUser);
		
		// Called only after wrapper, stylesheet, language and bootstrap flag are set on the
		// command.
		c.initialize();

		c.requireScriptTooltip = false;
		
		// The policy value is used as the complete content type.
		response.setContentType(Policy.defaultHtmlEncoding);
		PrintWriter out = response.getWriter();
		
		out.println(c.getHeader());
		out.println(c.getStylesheet());
		
		out.println("\n<div id='" + ElementId.pageRoot + "' class='" + StyleNames.PAGE_LOGIN + "'>\n");

		// add login description
		out.println(Parser.parseString(c.language.LoginHeader));

		// add warning if maintance mode is in effect
		out.println(MaintenenceWarning.getMessage());
		
		// print out login/form
		out.println("<form action='" + HttpNames.SERVLET_LOGIN + "' method='post'>");
		// With autocomplete disabled, the password field starts out readonly and the attribute is
		// removed on first focus, together with autocomplete='off'.
		String autoComplete = Policy.passwordDisableAutoComplete ? " readonly onfocus=\"this.removeAttribute('readonly');\" autocomplete='off'" : "";
		
		// is bootstrap used for the login form?
		if (!c.flagUseBootstrap)
		{
			out.println("<table class='tableLogin'>");
			if (error)
			{
				out.println("<tr><td colspan='2'>" + getErrorMessage(request, c) + "</td></tr>");
			}
			// The posted name and password are HTML-encoded with ESAPI before being echoed back as
			// field values, so after a failed attempt the fields keep what was typed.
			out.println("<tr><td>Login</td><td><input id='tsloginname' class='" + StyleNames.LOGIN_USERNAME + "' name='" + HttpNames.LOGIN_NAME + "' value='" + escapeHtml(RequestHelper.get(request, HttpNames.LOGIN_NAME)) + "'/></td></tr>");
			out.println("<tr><td>Password</td><td><input " + autoComplete + " type='password' class='" + StyleNames.LOGIN_PASSWORD + "' name='" + HttpNames.LOGIN_PASS + "' value='" + escapeHtml(RequestHelper.get(request, HttpNames.LOGIN_PASS)) + "'/></td></tr>");
			out.println("<tr><td></td><td align='right'><input type=submit value='login' onclick='javascript:submitForm();'/></td></tr>");
			out.println("</table>");
		}
		else
		{
			if (error)
			{
				String errorMsg = getErrorMessage(request, c);
				// An empty message is printed as it is, without the danger label around it.
				if (!Parser.isEmpty(errorMsg))
				{
					errorMsg = "<p><span class='label label-danger'>" + errorMsg + "</span></p>";
				}
				out.println(errorMsg);
			}
			
			out.println("<div class='formLogin'>");
			
			out.println("<p class='input-group'>");
			out.println("<span class='input-group-addon'><img src='icons/login/user-icon.png' alt='' title='Username'></span>");
			// The id tsloginname must stay on this field in both layouts, because the script at
			// the end of the page focuses it.
			out.println("<input id='tsloginname' class='loginUsername form-control' name='" + HttpNames.LOGIN_NAME + "' value='" + escapeHtml(RequestHelper.get(request, HttpNames.LOGIN_NAME)) + "'>");
			out.println("</p>");
			
			out.println("<p class='input-group'>");
			out.println("<span class='input-group-addon'><img src='icons/login/key-icon.png' alt='' title='Password'></span>");
			out.println("<input " + autoComplete + " type='password' class='loginPassword form-control' name='" + HttpNames.LOGIN_PASS + "' value='" + escapeHtml(RequestHelper.get(request, HttpNames.LOGIN_PASS)) + "'>");
			out.println("</p>");
			
			out.println("<p style='text-align: right;'><input type='submit' value='login' class='btn btn-primary' onclick='javascript:submitForm();'></p>");
			out.println("</div>");
		}
		
		if (Policy.securityResetPasswordWithoutLogin)
		{
			// With doPasswordReset on, the link goes to the public main servlet with a command
			// that names the reset page; otherwise it goes to the external reset servlet.
			String url = (Policy.doPasswordReset)?HttpNames.SERVLET_MAIN_PUBLIC+"?"+HttpNames.COMMAND+"="+"dk.lanlarex.codeunit.common.PagePublicPasswordReset":HttpNames.SERVLET_EXTERNAL_RESETPASSWORD;
			out.println("<a class='loginForgotPasswordLink' target='_blank' href='" + url + "'>" + c.language.ForgotPassword + "</a>");
		}

		if (RequestHelper.has(request, HttpNames.LOGIN_TEST))
		{
			// Echoing the test flag keeps test mode across a failed attempt and retry.
			out.println("<input type='hidden' name='" + HttpNames.LOGIN_TEST + "' value='1'/>");
		}
		
		// write screen dimension properties
		out.println("<input type='hidden' name='screenWidth'  id='screenWidth' />");
		// Both hidden fields are filled with the screen size by the script at the end of the page
		// and are sent with the login post.
		out.println("<input type='hidden' name='screenHeight' id='screenHeight'/>");
		
		out.println("</form>");
		
		// oauth
		String ssoButtons = (Policy.oauthLoginDisplay) ? ElementLogin.getOauthButtons(request) : "";
		// The OAuth buttons are written outside the form, so they do not post the name and
		// password fields.
		out.println(ssoButtons);
		
		out.println("\n</div>\n");
		
		out.println("<script type='text/javascript'>document.getElementById('tsloginname').focus();" + 
				"document.getElementById('screenWidth' ).value=window.screen.width;" +
				"document.getElementById('screenHeight').value=window.screen.height;</script>");
		out.println(Parser.parseString(c.language.LoginFooter));
		out.println(c.getFooter());
		out.close();
		// The command's connection is closed only after the page has been fully written.
		c.closeConnection();
	}
	
	
	public String getErrorMessage(HttpServletRequest request, Command c)
	{
		// The request is not used: the text is always the generic login-failed message, whatever
		// the cause.
		return c.language.ErrorLoginFailed;
	}
	
	public void renderSiteFailure(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<H1>The site is currently not avaiable</H1>We apologize the inconvinience, and urge you to try again later<br/>");
		// The fixed apology is followed by the server instance's own error text.
		out.println(ServerInstance.siteErrorMessage());
		out.close();
	}
	
	private String escapeHtml(String s)
	{
		// A missing parameter gives null, which is written as an empty value instead of the text
		// null.
		if (s == null) return "";
		return ESAPI.encoder().encodeForHTML(s);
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
	public String getServletInfo() { return "Handler: Authentication page"; }
}
