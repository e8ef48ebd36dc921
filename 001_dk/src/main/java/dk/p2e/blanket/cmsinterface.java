package dk.p2e.blanket;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.cmshandle.Request;
import dk.p2e.blanket.form.cmshandle.RequestHandler;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Serves the content connectors of sharecontent to an external site (CMS) without a login:
 * q = ContentName, v = variable (record id for "show", else the connector's parameter),
 * f = format (0 HTML, 1 JSON, 2 XML). Pages come from the connector's cache while fresh.
 */
public class cmsinterface extends HttpServlet {

    /** Connectors and page cache; built on first use, dropped by invalidateCache. */
    private static RequestHandler handler;

    /**
     * Synchronized so concurrent first requests build only one handler.
     */
    private static synchronized RequestHandler getHandler() {
        if (handler == null) handler = new RequestHandler();
        return handler;
    }

    /** Forgets all cached pages and reloads the connectors on the next request. */
    public static synchronized void invalidateCache() {
        // A request that already holds the old handler finishes with it.
        handler = null;
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Request r = new Request();
        r.name = RequestHelper.get(request, HttpNames.CMSINTERFACE_QUERY);
        r.format = RequestHelper.getInteger(request, HttpNames.CMSINTERFACE_FORMAT);
        // Without the parameter, variable keeps Request's default.
        if (RequestHelper.has(request, HttpNames.CMSINTERFACE_PARAMETER)) {
            r.variable = RequestHelper.getSafe(request, HttpNames.CMSINTERFACE_PARAMETER);
        }

        String content;
        try {
            RequestHandler rh = getHandler();
            // A missing or unknown name gets 404 before anything is rendered.
            if (r.name == null || !rh.getAllConnectors().containsKey(r.name)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown content: " + r.name);
                return;
            }
            content = rh.getPageContent(r).toString();
        } catch (Throwable t) {
            // RequestHandler signals load and render failures with an Error
            t.printStackTrace();
            // The details are only printed; the client gets a generic message.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Content could not be generated");
            return;
        }

        String output;
        if (r.format == Request.FORMAT_JSON) {
            response.setContentType("application/json;charset=UTF-8");
            // The rendered content is sent as the string value of "content".
            output = new JSONObject().put("name", r.name).put("content", content).toString();
        } else if (r.format == Request.FORMAT_XML) {
            response.setContentType("text/xml;charset=UTF-8");
            // Both name and content are escaped, so HTML content arrives as element text.
            output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<content name=\"" + StringEscapeUtils.escapeXml(r.name) + "\">"
                    + StringEscapeUtils.escapeXml(content) + "</content>";
        } else {
            // Any other format, including 0, sends the content as it is.
            response.setContentType(Policy.defaultHtmlEncoding);
            output = content;
        }
        PrintWriter out = response.getWriter();
        out.print(output);
        out.close();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST is handled exactly like GET.
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Service: content connectors for external sites";
    }
}
