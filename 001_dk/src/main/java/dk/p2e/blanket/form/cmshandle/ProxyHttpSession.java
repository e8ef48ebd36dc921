/*
 * Implements the servlet HttpSession interface with no state: each getter returns 0, null or false
 * and each setter or remover does nothing, so code that reads session attributes gets null and
 * anything it stores is dropped.
 */
package dk.p2e.blanket.form.cmshandle;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class ProxyHttpSession implements HttpSession{

    public long getCreationTime() {
        return 0;
    }

    @Override
    public String getId() {
        return null;
    }

    public long getLastAccessedTime() {
        return 0;
    }

    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public void setMaxInactiveInterval(int i) {
    }

    @Override
    public int getMaxInactiveInterval() {
        return 0;
    }

    /**
     * getSessionContext, getValue, getValueNames, putValue and removeValue are deprecated
     * HttpSession members that implementations still have to provide; they behave like the
     * attribute methods, returning null or doing nothing.
     */
    public HttpSessionContext getSessionContext() {
        return null;
    }

    @Override
    public Object getAttribute(String string) {
        return null;
    }

    public Object getValue(String string) {
        return null;
    }

    @Override
    public Enumeration getAttributeNames() {
        return null;
    }

    public String[] getValueNames() {
        return null;
    }

    @Override
    public void setAttribute(String string, Object o) {
    }

    public void putValue(String string, Object o) {
    }

    @Override
    public void removeAttribute(String string) {
    }

    public void removeValue(String string) {
    }

    @Override
    public void invalidate() {
        
    }

    public boolean isNew() {
        return false;
    }

}
