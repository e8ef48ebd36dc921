/*
 * Extends the WebDAV servlet so each request first passes the installation's WebDAV switch before
 * normal handling.
 */
package dk.lanlarex.webdav;

import dk.p2e.blanket.form.Policy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.webdav.WebdavServlet;

public class WebdavServletTS extends WebdavServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // With the switch off the request fails here and the parent servlet never sees it.
        if(!Policy.webdavSupport) throw new ServletException("WebDAV is disabled in this installation");
        super.service(req, resp);
    }
}
