/*
 * Sends every client whose User-Agent does not start with "Apache" to the main servlet with its
 * query string, and requires the remaining clients to pass HTTP Basic authentication. Credentials
 * are checked through AuthenticationCache; on success the user's ID and Security go into the
 * session, the request is marked as search indexing, and the chain continues. Any other outcome
 * answers 401 with a Basic challenge, and unexpected exceptions are rethrown as ServletException.
 */
package dk.p2e.filter;

import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.RequestHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class SearchRedirectFilter implements Filter {
	private static String lastAuthUsername = "";
	private static String lastAuthPassword = "";
	private static int lastUserID = 0;
	private static Security lastSecurity = null;

	public void init(FilterConfig fc) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		try {
			//redirect every client except the Apache search bot to the main servlet
			String userAgent = httpRequest.getHeader("User-Agent");
			System.out.println("Server contacted by: " + userAgent);
			if (userAgent == null || !userAgent.startsWith("Apache")) {

				String params = ((HttpServletRequest) request).getQueryString();
				if (params == null) {
					params = "";
				} else {
					// The original query is kept, so "a=1" becomes "?a=1" after the main servlet
					// path.
					params = "?" + params;
				}
				httpResponse.sendRedirect(HttpNames.SERVLET_MAIN + params);
				return;
			}

			String auth = httpRequest.getHeader("Authorization");
			if (auth != null) {
				int index = auth.indexOf(' ');
				if (index > 0) {
					// Everything after the scheme word is Base64-decoded and split at the first
					// colon only, so passwords may contain colons; with no colon the password
					// index throws and the final catch wraps it.
					String[] credentials = new String(Base64.decodeBase64(auth.substring(index).getBytes()), "UTF-8").split(":", 2);

					String authenticatedUsername = credentials[0];
					String authenticatedPassword = credentials[1];

					int UserID = 0;
					Security userSecurity = null;

					AuthenticationCacheItem login = AuthenticationCache.getAuthentication(authenticatedUsername, authenticatedPassword);
					if (login != null) {
						UserID = login.getUserID();
						userSecurity = login.getSecurity();

						HttpSession session = httpRequest.getSession(true);
						// The user ID is stored as a String, not an Integer.
						session.setAttribute(SessionNames.SESSION_USERID, "" + UserID);
						session.setAttribute(SessionNames.SESSION_SECURITY, userSecurity);

						RequestHelper.setSessionValue(httpRequest, HttpNames.SEARCHINDEXING, "true");
						RequestHelper.setForensicLogInfo(session, authenticatedUsername);

						fc.doFilter(httpRequest, httpResponse);
						return;
					}

				}
			}


			// Reached when the header is missing, malformed, or the cache rejects the credentials.
			httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"FormServer\"");
			httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);

		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	public void destroy() {
	}
}
