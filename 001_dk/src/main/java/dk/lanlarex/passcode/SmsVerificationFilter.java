/*
 * Adds a second login step: once a session holds a user ID, its requests are held until the user
 * enters a passcode, unless the remote address is on the configured list or appears often enough
 * in that user's login history. doFilter chooses the branch for each request. sendPasscode and
 * PassCodeHandler issue the codes, and commitAuthentication releases the code, marks the session
 * and passes the request on, so later requests go straight through. A user with no cellphone gets
 * a number form, and the number sent back is stored only if none is on record.
 */
package dk.lanlarex.passcode;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

/**
 * One instance serves all requests, so passcodeHandler and trustedIpList are shared by every user
 * and session.
 */
public class SmsVerificationFilter implements Filter {

	public void init(FilterConfig config) throws ServletException {

	}

	/**
	 * Session attribute that marks a passed check; it has the same text as the request parameter
	 * below, but the two are read from different places.
	 */
	String sessionUserCheck2 = "UserCheck2";
	String PASSCODE_PARAM = "UserCheck2";
	String CELLPHONE_PARAM = "CellPhone";
	PassCodeHandler passcodeHandler = new PassCodeHandler();

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		try {
			// With passcodes switched off in Policy, every request passes unchanged.
			if (Policy.passcodeDisabled) {
				chain.doFilter(httpRequest, httpResponse);
				return;
			}
			// getSession(true) creates a session when none exists, so the attribute reads below
			// always have one.
			HttpSession session = httpRequest.getSession(true);
			// the public web-interface's visitor is no interactive login: its session carries the interface
			Security security = (Security) session.getAttribute(SessionNames.SESSION_SECURITY);
			if (session.getAttribute(sessionUserCheck2) != null || (security != null && security.isInterface())) {
				chain.doFilter(httpRequest, httpResponse);
				return;
			}
			// no user in the session gives 0: the servlet sends the request to login
			int UserID = Parser.getInteger(session.getAttribute(SessionNames.SESSION_USERID));
			if (UserID == 0) {
				chain.doFilter(httpRequest, httpResponse);
				return;
			}

			// Any submitted number is stored before a passcode is sent in this same request.
			String newPhoneNr = RequestHelper.get(httpRequest, CELLPHONE_PARAM);
			if (newPhoneNr != null) {
				//save the new number when the user has none registered
				updatePhoneNr(UserID, newPhoneNr);
			}

			// With no passcode in the request, the address check may let it through; otherwise a
			// code is sent and the passcode form is shown.
			String passcodeParam = RequestHelper.get(httpRequest, PASSCODE_PARAM);
			if (passcodeParam == null) { 
				boolean verification = verifyIpAddress(UserID,httpRequest);
				if (verification) {
					commitAuthentication(UserID,httpRequest,httpResponse,session,chain);
					return;
				}
				try {
					sendPasscode(UserID);
				} catch (MissingCellPhoneException e) {
					//no cellphone
					serveInputPhoneNumber(httpResponse);
					return;
				}
			} else {
				// After a wrong code the old one is released and a fresh one is sent, so each
				// failed try gets a new code.
				boolean verification = passcodeHandler.verifyPasscode(UserID, passcodeParam);
				if (verification) {
					commitAuthentication(UserID,httpRequest,httpResponse,session,chain);
					return;
				}
				// not valid, send a new one 
				passcodeHandler.releasePasscode(UserID);
				try {
					sendPasscode(UserID);
				} catch (MissingCellPhoneException e) {
					//no cellphone
					serveInputPhoneNumber(httpResponse);
					return;
				}
			}
			// default serve the response
			servePasscodeRespone(httpResponse);
			return;
		} catch (Exception e) {
			return;
		}	
	}


	/**
	 * The form has no action or method, so the browser submits it by GET to the current URL, and
	 * doFilter reads the field by PASSCODE_PARAM.
	 */
	public void servePasscodeRespone(HttpServletResponse httpResponse) throws IOException, ServletException {
		HttpServletResponseWrapper passcodeFormResponse = new HttpServletResponseWrapper(httpResponse);
		passcodeFormResponse.setContentType(Policy.defaultHtmlEncoding);
		PrintWriter passcodeForm = passcodeFormResponse.getWriter();
		Command command = new Command(true);
		passcodeForm.println(command.getHeader());
		passcodeForm.println(ElementContent.getStylePasscode());
		passcodeForm.println("<div class='LanlaRexPage LoginPage LoginPagePasscode'>");
		passcodeForm.println("<h3>Enter passcode</h3>");
		passcodeForm.println("<form>");
		passcodeForm.println("<input size='6' name='"+PASSCODE_PARAM+"'>");
		passcodeForm.println("<input type='submit' value='>'>");
		passcodeForm.println("</form>");
		passcodeForm.println("</div>");
		passcodeForm.println(command.getFooter());
	}

	/**
	 * Same page layout as the passcode form, but the field is named CELLPHONE_PARAM, which
	 * doFilter stores through updatePhoneNr.
	 */
	public void serveInputPhoneNumber(HttpServletResponse httpResponse) throws IOException, ServletException {
		HttpServletResponseWrapper passcodeFormResponse = new HttpServletResponseWrapper(httpResponse);
		passcodeFormResponse.setContentType(Policy.defaultHtmlEncoding);
		PrintWriter passcodeForm = passcodeFormResponse.getWriter();
		Command command = new Command(true);
		passcodeForm.println(command.getHeader());
		passcodeForm.println(ElementContent.getStylePasscode());
		passcodeForm.println("<div class='LanlaRexPage LoginPage LoginPagePasscode'>");
		passcodeForm.println("<h3>We need your mobile number</h3>");
		passcodeForm.println("<form>");
		passcodeForm.println("<input size='12' name='"+CELLPHONE_PARAM+"'>");
		passcodeForm.println("<input type='submit' value='>'>");
		passcodeForm.println("</form>");
		passcodeForm.println("</div>");
		passcodeForm.println(command.getFooter());
	}

	/**
	 * MissingCellPhoneException is rethrown so doFilter can show the number form; other errors are
	 * only printed, so the caller still shows the passcode form. The connection is closed in
	 * finally on every path.
	 */
	public void sendPasscode(int UserID) throws MissingCellPhoneException {		
		Connection conn = null;
		try {
			conn	= DbConnection.getConnectionLive();
			passcodeHandler.createPasscode(UserID,conn);
		} catch (MissingCellPhoneException mcpe) {
			throw mcpe;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
	}

	/**
	 * The session flag is set before the chain runs, so code further down and later requests
	 * already see the user as checked.
	 */
	public void commitAuthentication(int UserID, ServletRequest httpRequest, ServletResponse httpResponse, HttpSession session, FilterChain chain) throws IOException, ServletException {
		passcodeHandler.releasePasscode(UserID);
		session.setAttribute(sessionUserCheck2, new Boolean(true));
		chain.doFilter(httpRequest, httpResponse);
	}

	private void updatePhoneNr(int UserID, String phoneNr) {
		Connection conn = null;
		try {
			conn = DbConnection.getConnectionLive();
			// The WHERE clause writes only when InfoMobile is null or empty, so a number on record
			// is never replaced: for a user who has one, 0 rows change.
			String sql = "UPDATE "+DbNames.USER+" SET InfoMobile=? WHERE UserID=? AND (InfoMobile IS NULL OR InfoMobile='')";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, phoneNr);
			ps.setInt(2, UserID);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) { 
			 e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
	}

	/* returns TRUE when the request address is trusted and no passcode is needed */
	private boolean verifyIpAddress(int UserID, ServletRequest request) {
		// The configured list is checked first; the login history is consulted only when the
		// address is not listed and Policy enables it.
		if (Policy.passcodeTrustedIp) {
			String ipAddress = request.getRemoteAddr();
			if (getTrustedIpList().contains(ipAddress)) {
				return true; 
			} else if (Policy.passcodeUserIpHistory) {
				return validateUserHistory(UserID,ipAddress);
			}
		}
		return false;
	}

	private boolean validateUserHistory(int UserID, String ipAddress) {
		Connection conn = null;
		try {
			conn	= DbConnection.getConnectionLive();
			ipAddress = DbConnection.escapeSQL(ipAddress);
			// Counts this user's login rows from this address: with
			// Policy.passcodeUserIpHistoryCount of 3, a count of 2 gives false and 3 gives true.
			int repeats = DbConnection.dLookupInt("COUNT(*)", DbNames.USERLOGIN, "UserID = " + UserID + " AND IP='"+ipAddress+"'", conn);
			if (repeats < Policy.passcodeUserIpHistoryCount) {
				return false; 
			}
			return true; 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
		return false;
	}


	/**
	 * Filled on first use; an empty set means it is built again on the next call.
	 */
	HashSet<String> trustedIpList = new HashSet<String>();

	private HashSet getTrustedIpList() {
		if (trustedIpList.isEmpty()) {
			// Newlines are removed and the text is split on single spaces, so the value "A B"
			// gives the two entries A and B.
			String[] ipListRaw = Policy.passcodeTrustedIpList.replace("\n", "").split(" ");
			for (int i = 0; i < ipListRaw.length; i++) {
				trustedIpList.add(ipListRaw[i].trim());	
			}
		}
		return trustedIpList;
	}

	/**
	 * Replacing the set with an empty one makes the next getTrustedIpList call rebuild it from the
	 * current Policy value.
	 */
	public void reloadTrustedIpList() {
		//need to be made thread safe
		trustedIpList = new HashSet<String>();
	}

	public void destroy() {

	}
}
