/*
 * Implements HTTP Basic authentication for WebDAV clients: it spots a credentials header, checks
 * the decoded name and password with the session manager together with the client address, can
 * attach the resulting Security to an HTTP session, and answers with a 401 challenge when login
 * fails.
 */
package dk.lanlarex.webdav.filter;

import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.lanlarex.webdav.SessionManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class BasicAuthenticationHelper {
    /**
     * Only checks that the header is present; its content is checked later in doLogin.
     */
    public static boolean isLogin(HttpServletRequest httpRequest) {
        return httpRequest.getHeader("Authorization") != null;
    }

    public static Security doLogin(HttpServletRequest httpRequest) {
        try {
            String auth = httpRequest.getHeader("Authorization");
            int index = auth.indexOf(' ');
            if( index <= 0) return null;

            // Splits at the first colon only, so a password may hold colons; with no colon the
            // next line's index fails and the catch returns null.
            String[] credentials = new String(Base64.decodeBase64(auth.substring(index).getBytes()), "UTF-8").split(":", 2);
            String ipAddress = httpRequest.getRemoteAddr();
            Security userSecurity = SessionManager.checkLogin(credentials[0], credentials[1], ipAddress);
            if(userSecurity == null) return null;

            return userSecurity;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same session keys as a browser login, creating the session if none exists.
     */
    public static void setupBrowserSession(HttpServletRequest httpRequest, Security userSecurity) {
        // make session just like the one in a browser
        HttpSession session = httpRequest.getSession(true);
        session.setAttribute(SessionNames.SESSION_USERID, "" + userSecurity.getUserID());
        session.setAttribute(SessionNames.SESSION_SECURITY, userSecurity);
    }

    public static void requestLogin(HttpServletResponse httpResponse) throws IOException{
        httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"LanlaRex\"");
        httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
