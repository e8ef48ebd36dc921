/*
 * Lets WebDAV requests through when they carry a session token in the URL path segment right after
 * the WebDAV servlet name. A token equal to "drive" is passed on unchanged. Any other token is
 * looked up in SessionManager. If the lookup fails, or the session is too old, the filter may fall
 * back to HTTP Basic login and bind the new user to that same token. A resolved user gets a hit
 * counted and is passed downstream wrapped in a RequestWrapperTS. Policy flags decide at each step
 * whether WebDAV, session tokens and revalidation are allowed.
 */
package dk.lanlarex.webdav.filter;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.HttpNames;
import dk.lanlarex.webdav.SessionManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Purpose of this filter is to allow requests contaned the token to be passed through.
*
*/
public class WebdavSessionTokenFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        if(!Policy.webdavSupport) throw new ServletException("WebDAV is disabled in this installation");
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        String token = getToken(httpRequest.getRequestURI());
        // This check comes before the session-token policy check, so "drive" requests pass even
        // when tokens are disabled.
        if(token.equals("drive")){
            // create a map and request from Windows Webdav client
            chain.doFilter(request, response);
            return;
        }
        if(!Policy.webdavSessionTokens) throw new ServletException("WebDav session tokens are not allowed");

        Security user = null;
        try{
            user = SessionManager.getSecurity(token);
            // An expired session is thrown into the catch below, so it is handled like an unknown
            // token. For example, with a lifetime of 30 and an age of 31, the request goes to
            // revalidation.
            if(user.getSessionAgeMinutes() > Policy.webdavSessionLifetime) throw new Exception("Token expired");
        }catch(Exception e) {
            // Could not validate user. Check if we are allowed to try anyway
            user = null;
            if(!Policy.webdavSessionTokensRevalidate) throw new ServletException("Could not authenticate token: "+token);
            try{
                // With no Basic credentials yet, the response asks for them and the chain is not
                // called.
                if(!BasicAuthenticationHelper.isLogin(httpRequest)){
                    HttpServletResponse httpResponse = (HttpServletResponse) response;
                    BasicAuthenticationHelper.requestLogin(httpResponse);
                    return;
                }
                user = BasicAuthenticationHelper.doLogin(httpRequest);
                if(user != null) {
                    // The fresh login takes over the old token, so later requests using the same
                    // URL find it in SessionManager.
                    user.setWebdavToken(token);
                    SessionManager.registerUser(user);
                }
            }catch(Exception ee){}
        }
        // Still null here when doLogin returned null or threw.
        if(user == null){
            // revalidation failed, ask for credentials again
            BasicAuthenticationHelper.requestLogin((HttpServletResponse) response);
            return;
        }
        user.incrementWebdavHits();
        RequestWrapperTS requestWrapped = new RequestWrapperTS(user, httpRequest);
        chain.doFilter(requestWrapped, response);
    }

    /**
     * Splits the path on '/' and returns the segment after the first one equal to the servlet
     * name. For example, with that name followed by "abc123", the token is "abc123". Throws when
     * no segment matches.
     */
    private static String getToken(String path) throws ServletException{
        String[] urlParts = path.split("/");
        for(int i=0;i < urlParts.length;i++){
            if(urlParts[i].equals(HttpNames.SERVLET_WEBDAV)){
                return urlParts[i+1];
            }
        }
        throw new ServletException("Not a valid query string");
    }

    public void destroy() {
    }

}
