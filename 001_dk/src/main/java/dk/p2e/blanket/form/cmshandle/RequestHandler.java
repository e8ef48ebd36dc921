package dk.p2e.blanket.form.cmshandle;

import dk.p2e.blanket.controller.Controller;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

public class RequestHandler {

    // --------------------------------- INIT ---------------------------------------------
    /**
     * Initializes request handler, and loads all configurations required to serve pages.
     */
    public RequestHandler() {
        loadConnectors();
    }

    /**
     * loads all pages that are available from the database. Only pages from production instance are loaded. 
     */
    private void loadConnectors() {
        // Rebuilt from scratch, so calling this again drops connectors added through
        // forTestAddConnectorItem.
        allConnectors = new Hashtable<String, ConnectorItem>();

        ResultSet rs = null;
        Connection conn = DbConnection.getConnectionLive();
        String sql="SELECT * FROM "+DbNames.CONTENT+" WHERE IsActive=1";
        try {
            rs=conn.createStatement().executeQuery(sql);
            while (rs.next()) {
                // A QueryRequest of null makes setQuery throw, which aborts the whole load through
                // the catch below.
                ConnectorItem ci = new ConnectorItem(rs.getString("ContentName"), rs.getInt("MaxCacheMinutes"), rs.getInt("SagID"), rs.getString("QueryRequest"), rs.getString("QueryCommand"), rs.getString("QueryParamName"));
                allConnectors.put(ci.getUniqueName(), ci);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any load failure stops construction with a bare Error, so the handler never exists
            // half-loaded.
            throw new Error();
        } finally{
            DbClose.close(rs);
                
        }
    }
    PageCache cache = new PageCache();

    // --------------------------------- DATA OBJECTS AND UTILITIES --------------------
    
    /**
     * All available pages. Key is unique ContentName.
     */
    Hashtable<String, ConnectorItem> allConnectors;

    public Hashtable<String, ConnectorItem> getAllConnectors() {
        return allConnectors;
    }
    public void forTestAddConnectorItem(ConnectorItem ci) {
        allConnectors.put(ci.getUniqueName(), ci);
    }
    
    // --------------------------------- METHODS --------------------------
    // ----------------------------------------------- MAIN HANDLING ---------------------------------
    
    /**
     * Gets page that matches the request given. For a valid "ContentName" the associated page will be served fresh or from cache.
     * If the name doesn't match a loaded connector, an error message will be returned.
     * @return the HTML page content.
     */
    public StringBuilder getPageContent(Request request) {
        if (allConnectors.containsKey(request.name)) {
            ConnectorItem connector = allConnectors.get(request.name);
            StringBuilder content = cache.getPageContent(connector, request);

            if (content != null) return content;

            // Only non-null content is cached; getNormalPage as shown never returns null, so every
            // fresh page is stored.
            content = getNormalPage(connector, request);
            if (content != null) {
                cache.setPageContent(connector, request, content);
                return content;
            }

        }
        return getErrorPage(request);
    }

    // ----------------------------------------------- PAGE CREATION ---------------------------------

    /**
     * Generates the Request information for the standard blanket engine by using the Command and related objects.
     * @return StringObject with full HTML page
     */
    private StringBuilder getNormalPage(ConnectorItem connector, Request request) {
        // ----------------------- Create emulated ServletRequest -----------------------------
        ProxyHttpServletRequest proxyRequest = new ProxyHttpServletRequest(connector.getParameters());
        HttpServletResponse proxyResponse = new ProxyHttpServletResponse();
        
        // Apply any parameter dynamically given
            int DataID=0;
            // For the show command the variable is the record id: it goes into DataID for the
            // Command and into the request as "DataID".
            if (connector.queryCommand.equals(HttpNames.COMMAND_SHOW)) {
                DataID = Parser.getInteger(request.variable);
                proxyRequest.setParameter("DataID", request.variable);
            } else if (request.variable != null) {
                // Other commands pass the variable under the connector's parameter name, so a
                // different variable gives a different cache key and a fresh page.
                proxyRequest.setParameter(connector.queryParameter, request.variable);
            }

        Command command = new Command(connector.SagID, DataID, connector.queryCommand, true);
        command.flagNoLinks=true;
        command.flagInclude=true;
        // Flags must be set before initialize so they take effect during it.
        command.initialize();
        
        // ** MISSING VALIDATION: Is the file configured to use either this lang or a lower one?
        if (proxyRequest.hasParameter(HttpNames.LANGUAGEID)) {
            command.setLanguageID(Parser.getInteger(proxyRequest.getParameter(HttpNames.LANGUAGEID)));
        }
        // Security is always fetched with the fixed argument 4, not from the request.
        Security security = command.cache.getSecurity(4);
        StringBuilder s=new StringBuilder();
        try {
            s=Controller.handleResponse(proxyRequest, proxyResponse, command, security);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Error();
        } finally {
            // The command's connection is closed even when rendering fails.
            command.closeConnection();
        }

        return s;
    }

    private StringBuilder getErrorPage(Request request) {
        return new StringBuilder("ERROR: Unknown command (" + request.name + ")");
    }
}
