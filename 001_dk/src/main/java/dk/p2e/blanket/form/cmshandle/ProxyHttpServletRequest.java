/*
 * Implements a servlet request entirely in memory so the page engine can render for a content
 * connector as if a browser had sent a GET. Parameters sit in an insertion-ordered map with one
 * value each, copied from the connector and changeable through setParameter, and attributes sit in
 * a separate map; both behave as in a container. One ProxyHttpSession instance answers every
 * session call. Everything else, from headers and cookies to dispatching, answers with fixed
 * local, empty or null values, and starting async processing throws.
 */
package dk.p2e.blanket.form.cmshandle;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * In-memory GET request built from a content connector's parameters, so the normal page engine
 * (Controller) can render a page without a browser request. Parameters and attributes work as in
 * a real request; the session is an inert ProxyHttpSession. There are no headers, cookies, body or
 * user, so those methods return empty or neutral values.
 */
public class ProxyHttpServletRequest implements HttpServletRequest {

    /**
     * A LinkedHashMap behind the HashMap type keeps parameters in insertion order, which
     * getParameterNames, getParameterMap and getQueryString all follow.
     */
    private final HashMap<String, String> parameters = new LinkedHashMap<String, String>();
    /**
     * Attribute order is never exposed in a fixed way, so a plain HashMap is enough.
     */
    private final HashMap<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Made once per request object; every getSession call returns this same instance, so what is
     * stored there is shared by all code handling this request.
     */
    private final HttpSession session = new ProxyHttpSession();
    /**
     * Starts at UTF-8; setCharacterEncoding only changes the reported value, as there is no body
     * to decode.
     */
    private String characterEncoding = "UTF-8";

    /** The map is copied, so setParameter never changes the connector's own parameters. */
    public ProxyHttpServletRequest(HashMap<String, String> parameters) {
        // putAll copies the entries, and a null map gives a request with no parameters.
        if (parameters != null) this.parameters.putAll(parameters);
    }

    public boolean hasParameter(String name) {
        // Unlike getParameter, this tells a parameter set to null apart from one that is absent.
        return parameters.containsKey(name);
    }

    public void setParameter(String name, String value) {
        // Replaces any earlier value; a new name is added at the end of the order.
        parameters.put(name, value);
    }

    // ------------------------------ parameters and attributes ------------------------------
    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        // The map holds one string per name, so the array has at most one element, and an absent
        // name gives null.
        return parameters.containsKey(name) ? new String[] { parameters.get(name) } : null;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A fresh map each call, wrapped unmodifiable, so callers cannot change parameters through
        // it; setParameter is the way to do that.
        Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            map.put(e.getKey(), new String[] { e.getValue() });
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public String getQueryString() {
        // Pairs are joined as name=value with '&' in map order and without URL encoding, and a
        // null value gives "name="; e.g. SagID=5 then Page=2 gives "SagID=5&Page=2".
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (s.length() > 0) s.append('&');
            s.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return s.toString();
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(String name, Object o) {
        // Setting null removes the attribute, as the servlet API requires.
        if (o == null) attributes.remove(name);
        else attributes.put(name, o);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    // ------------------------------ session ------------------------------
    @Override
    public HttpSession getSession(boolean create) {
        // The create flag is ignored because the session always exists.
        return session;
    }

    @Override
    public HttpSession getSession() {
        return session;
    }

    @Override
    public String changeSessionId() {
        // There is no real session, so no ID exists to change or report.
        return null;
    }

    @Override
    public String getRequestedSessionId() {
        return null;
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    // ------------------------------ request line and body ------------------------------
    @Override
    public String getMethod() {
        // Always GET, so code that branches on the method takes its GET path.
        return "GET";
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public void setCharacterEncoding(String env) {
        characterEncoding = env;
    }

    @Override
    public int getContentLength() {
        // -1 means the length is unknown, as the servlet API defines it.
        return -1;
    }

    @Override
    public long getContentLengthLong() {
        return -1;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public ServletInputStream getInputStream() {
        // There is no body stream; getReader gives an empty reader instead.
        return null;
    }

    @Override
    public BufferedReader getReader() {
        // A new empty reader each call, so reading it ends at once.
        return new BufferedReader(new StringReader(""));
    }

    @Override
    public String getProtocol() {
        return "HTTP/1.1";
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public String getServerName() {
        return "localhost";
    }

    @Override
    public int getServerPort() {
        return 80;
    }

    @Override
    public String getRemoteAddr() {
        return "127.0.0.1";
    }

    @Override
    public String getRemoteHost() {
        return "localhost";
    }

    @Override
    public int getRemotePort() {
        return 0;
    }

    @Override
    public String getLocalName() {
        return "localhost";
    }

    @Override
    public String getLocalAddr() {
        return "127.0.0.1";
    }

    @Override
    public int getLocalPort() {
        return 80;
    }

    @Override
    public Locale getLocale() {
        // Without an Accept-Language header the JVM default locale is reported, and getLocales
        // lists only that one.
        return Locale.getDefault();
    }

    @Override
    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    @Override
    public String getContextPath() {
        // Empty strings rather than null, so code that concatenates paths does not get the text
        // "null".
        return "";
    }

    @Override
    public String getServletPath() {
        return "";
    }

    @Override
    public String getPathInfo() {
        return null;
    }

    @Override
    public String getPathTranslated() {
        return null;
    }

    @Override
    public String getRequestURI() {
        return "";
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(getScheme() + "://" + getServerName() + getRequestURI());
    }

    // ------------------------------ headers, cookies, user ------------------------------
    @Override
    public String getHeader(String name) {
        // No headers exist; the date and int variants return -1, the API's value for an absent
        // header.
        return null;
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        return Collections.emptyEnumeration();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.emptyEnumeration();
    }

    @Override
    public long getDateHeader(String name) {
        return -1;
    }

    @Override
    public int getIntHeader(String name) {
        return -1;
    }

    @Override
    public Cookie[] getCookies() {
        // null is the servlet API's answer when the request has no cookies.
        return null;
    }

    @Override
    public String getAuthType() {
        return null;
    }

    @Override
    public String getRemoteUser() {
        // There is no user, so role checks fail, authenticate returns false, and login and logout
        // do nothing.
        return null;
    }

    @Override
    public boolean isUserInRole(String role) {
        return false;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public boolean authenticate(HttpServletResponse response) {
        return false;
    }

    @Override
    public void login(String username, String password) {
    }

    @Override
    public void logout() {
    }

    // ------------------------------ container features not available ------------------------------
    @Override
    public Collection<Part> getParts() {
        // No multipart body, so there are no parts.
        return Collections.emptyList();
    }

    @Override
    public Part getPart(String name) {
        return null;
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
        return null;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        // No dispatcher, real path or servlet context exists here; code asking for them gets null.
        return null;
    }

    @Override
    public String getRealPath(String path) {
        return null;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public AsyncContext startAsync() {
        // Starting async throws, in line with isAsyncSupported returning false.
        throw new IllegalStateException("Asynchronous processing is not supported");
    }

    @Override
    public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
        throw new IllegalStateException("Asynchronous processing is not supported");
    }

    @Override
    public boolean isAsyncStarted() {
        return false;
    }

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public AsyncContext getAsyncContext() {
        throw new IllegalStateException("Asynchronous processing is not supported");
    }

    @Override
    public DispatcherType getDispatcherType() {
        // Reported as a plain REQUEST dispatch, not a forward or include.
        return DispatcherType.REQUEST;
    }
}
