/*
 * Serves pages for search indexing: it flags the session with SEARCHINDEXING, then runs a new main
 * servlet's processRequest on the same request and response.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.RequestHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class search extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse resp)
			throws ServletException, IOException {
		
		// The flag is set before processing starts, so the content provider sees it on this
		// request.
		RequestHelper.setSessionValue(request, HttpNames.SEARCHINDEXING, "true");
		main contentProvider = new main();
		contentProvider.processRequest(request, resp);
	}
}
