/*
 * Test servlet that, on GET, creates a WebDAV session for the user id given in "setUserID" and
 * prints links for trying it out. The session is only created when the caller's HTTP session holds
 * that same user or an administrator. Any online session for that id is deregistered first, and
 * then a freshly loaded user is registered. The user's WebDAV token is stored as the session value
 * "webdavtoken" and is built into the printed links.
 */
package dk.lanlarex.webdav.testing;

import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.util.RequestHelper;
import dk.lanlarex.webdav.SessionManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class loginProxy extends HttpServlet {

    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
                throws ServletException, IOException {

	Security user = null;
        int UserID = 0;
        // Defaults to 1, so the [login] link points at user 1 unless an authorized id was given.
        int suggestedUserID = 1;
        try {
            UserID = RequestHelper.getInteger(req, "setUserID");
            // only the logged-in user itself or an administrator gets a session for the user
            Security login = (Security) req.getSession(true).getAttribute(SessionNames.SESSION_SECURITY);
            if(UserID > 0 && login != null && (login.getUserID() == UserID || login.isAdministrator())){
                suggestedUserID = UserID;
                if (SessionManager.isUserOnline(UserID)) {
                    SessionManager.deregisterUser(UserID);
                }
                user = SecurityFactory.getUser(UserID);
                SessionManager.registerUser(user);
            }
        } catch (Exception e) {
            // Any failure here, such as a bad parameter or a failed lookup, leaves user null, so
            // the page shows NOT_LOGGED_IN.
            e.printStackTrace();
        }

        String SessionID = "NOT_LOGGED_IN";
        if(user != null){
            SessionID = user.getWebdavToken();
            RequestHelper.setSessionValue(req, "webdavtoken", SessionID);
        }

	res.setContentType("text/html");
	PrintWriter pw = res.getWriter();
        // Null only if getWebdavToken() returned null. The NOT_LOGGED_IN placeholder is not null,
        // so the links are still printed, using it as the token.
        if(SessionID != null){
			pw.println("Your TS UserID is : "+UserID +" <a href='login?setUserID="+suggestedUserID+"'>[login]</a></br>");
			pw.println("Your session Id is : "+ SessionID+"<br/>");
			pw.println("<a href='webdav/"+SessionID+"/kontoplan/8385/VEJLEDNING/' target='_blank'>Browse Webdav Session</a></br>");

			String serverUrl = "http://webdav-server.example:8080/WebdavServlet2/";
			String driveUrl = "webdav/drive/kontoplan/8385/VEJLEDNING/";
			// Uses the fixed "drive" segment instead of a token and prints a NET USE command that
			// joins the server URL with it, for mapping the share as a Windows drive.
			pw.println("<a href='"+driveUrl+"' target='_blank'>Browse Webdav Drive</a> NET USE * "+serverUrl+driveUrl+" PASSWORD /user:USERNAME </br>");

			pw.println("<a href='index.jsp?webdavtoken="+SessionID+"' target='_blank'>office test page</a></br>");
        }else{
            pw.println("Your session is not created yet");
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
                throws ServletException, IOException {
        processRequest(req, resp);
    }
}
