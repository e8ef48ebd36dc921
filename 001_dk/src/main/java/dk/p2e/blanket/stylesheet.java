package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the stylesheet that pages link to (Element.getStylesheetHeaderLink, with Policy.DoLinkedCSS):
 * the CSS the application cache holds for the StylesheetID of the request, with its parent
 * stylesheets' CSS first and compiled from LESS when Policy.cssCompileLessCode is on. The login
 * page links it too, so no session is needed.
 */
public class stylesheet extends HttpServlet {

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The live flag picks both the connection and the cache, so the CSS comes from the same
		// database the session uses.
		boolean isLive = RequestHelper.isSessionLive(request);
		int StylesheetID = Parser.getInteger(RequestHelper.getLast(request, HttpNames.STYLESHEETID));

		Connection conn = null;
		try {
			conn = DbConnection.getConnection(isLive);
			String css = ServerRessources.getCache(isLive).getStyleSheet(StylesheetID, conn);

			response.setContentType("text/css;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print(css);
			// Closing the writer ends the response body.
			out.close();
		} finally {
			// Closed in finally, so the connection is released even when the cache lookup throws.
			DbClose.close(conn);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	public String getServletInfo() {
		return "Service: Stylesheets";
	}
}
