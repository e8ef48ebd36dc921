package dk.lanlarex.blanket.security.authenticators;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.handler.UserHandler;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*
 * The OAuth callback servlets SignInGoogle, SignInFB and SignInLinkedin (the names that the
 * authenticators' getServletName() give): the provider returns the user here with a code, which
 * the authenticator exchanges for the user's e-mail and name. The user whose user name is that
 * e-mail is logged in; an unknown one is first created as UserHandler creates users from an
 * e-mail (a new exclusive group, a welcome mail). Without a provider allowed by policy, a code or
 * an identity the browser goes back to the login page.
 */
public class SignIn extends HttpServlet {

    /**
     * The servlet name picks the provider; a name not matched, or a provider not allowed by
     * policy, gives null and so the login page.
     */
    Authenticate getAuthenticator(HttpServletRequest request) {
        String name = getServletName();
        if (name.equals(AuthenticateGoogle.servletName) && Policy.oauthGoogleAllow) {
            return new AuthenticateGoogle(request);
        } else if (name.equals(AuthenticateFacebook.servletName) && Policy.oauthFacebookAllow) {
            return new AuthenticateFacebook(request);
        } else if (name.equals(AuthenticateLinkedin.servletName) && Policy.oauthLinkedinAllow) {
            return new AuthenticateLinkedin(request);
        }
        return null;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Authenticate authenticator = getAuthenticator(request);
        String code = request.getParameter("code");
        // Stays 0 unless loginUser returns an id; only a positive id logs in.
        int UserID = 0;
        try {
            // Order matters: authenticate only runs with a code, and email is checked after it
            // because authenticate is what fills it in.
            if (authenticator != null && code != null && authenticator.authenticate(code) && authenticator.email != null) {
                String email = authenticator.email;
                Connection conn = DbConnection.getConnectionLive();
                try {
                    if (!UserHandler.existsUser(email, conn)) {
                        // With no first or last name, the e-mail becomes the new user's name.
                        String name = authenticator.lname == null ? authenticator.fname : authenticator.fname + " " + authenticator.lname;
                        UserHandler.addUser(name == null ? email : name, email, conn);
                        UserHandler.failsafeUserCreation(email, email);
                    }
                } finally {
                    // The connection is closed before loginUser, which is given no connection.
                    DbClose.close(conn);
                }
                UserID = Security.loginUser(email, request.getRemoteAddr());
            }
        } catch (Exception e) {
            // Any failure, including a provider error, only leaves UserID at 0 and sends the
            // browser to the login page.
            e.printStackTrace();
        }
        if (UserID > 0) {
            HttpSession session = request.getSession(true);
            RequestHelper.setSessionLive(request);
            session.setAttribute(SessionNames.SESSION_USERID, "" + UserID);
            // The session gets a new id once the user is set, so an id known before login does not
            // carry the login.
            request.changeSessionId();
            // authenticator is non-null here, as UserID is only set inside the check above.
            RequestHelper.setForensicLogInfo(session, authenticator.email);
            response.sendRedirect(HttpNames.SERVLET_MAIN);
        } else {
            response.sendRedirect(HttpNames.SERVLET_LOGIN);
        }
    }
}
