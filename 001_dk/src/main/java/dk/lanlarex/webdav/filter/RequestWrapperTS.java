/*
 * Wraps a request so getUserPrincipal reports the Basic-authenticated user as a PrincipalTS, while
 * every other call goes to the wrapped request.
 */
package dk.lanlarex.webdav.filter;

import dk.p2e.blanket.form.Security;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestWrapperTS extends HttpServletRequestWrapper {
    Security user;
    HttpServletRequest realRequest;
    public RequestWrapperTS(Security user, HttpServletRequest request) {
        super(request);
        this.user = user;
        this.realRequest = request;
    }

    @Override
    public Principal getUserPrincipal(){
        // With no user, the container's own principal is returned.
        if(user == null) return realRequest.getUserPrincipal();
        return new PrincipalTS(user);
    }
}
