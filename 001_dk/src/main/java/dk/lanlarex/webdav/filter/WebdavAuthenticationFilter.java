/*
 * Guards the WebDAV path: when WebDAV is enabled, a request with valid Basic credentials goes on
 * down the chain in a wrapper that reports the logged-in user, and any other request gets a 401
 * challenge. BasicAuthenticationHelper parses and checks the credentials, and RequestWrapperTS
 * exposes the user.
 */
package dk.lanlarex.webdav.filter;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebdavAuthenticationFilter implements Filter {

    public void init(FilterConfig fc) throws ServletException {}

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {
        if(!Policy.webdavSupport) throw new ServletException("WebDAV is disabled in this installation");

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        RequestWrapperTS requestWrapped = null;
        try{
            if(BasicAuthenticationHelper.isLogin(httpRequest)){
                Security userSecurity = BasicAuthenticationHelper.doLogin(httpRequest);
                if(userSecurity != null){
                    requestWrapped = new RequestWrapperTS(userSecurity,httpRequest);
                }
            }
        }catch(Exception e){}
        if(requestWrapped != null){
            fc.doFilter(requestWrapped, httpResponse);
            // Returning here keeps the challenge below from also being written to the response.
            return;
        }

        // for any reason login could not be performed.
        BasicAuthenticationHelper.requestLogin(httpResponse);
    }

    public void destroy() {}
}
