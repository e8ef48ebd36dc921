package dk.p2e.blanket;

import dk.lanlarex.lucene.search.Search;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.fields.InterfaceAutocomplete;
import dk.p2e.blanket.form.handler.QuicksearchAutocomplete;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;

/**
 * The source of the pages' autocomplete inputs (ScriptElements.buildAjaxConnector):
 * `autocomplete?type=<class>&subtype=<n>&term=<typed text>`. The type names an InterfaceAutocomplete
 * class, whose query for the term and subtype gives the suggestions, answered as a JSON list of
 * strings (the first column of each row). The quick search of a solution
 * (QuicksearchAutocomplete, subtype = SagID) is answered from the full-text index by Search while
 * records or files are indexed.
 */
public class autocomplete extends HttpServlet
{

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession(true);
		Security user = (Security)session.getAttribute(SessionNames.SESSION_SECURITY);
		// Suggestions are only given to a session with a Security object.
		if (user == null) throw new ServletException();

		String type = request.getParameter("type");
		int subtype = Parser.getInteger(request.getParameter("subtype"));
		// A missing term is treated as empty text.
		String term = request.getParameter("term") == null ? "" : request.getParameter("term");

		Connection conn = null;
		ResultSet rs = null;
		try {
			// type must be a fully qualified class name; an unknown one ends in a
			// ServletException.
			Class<?> source = Class.forName(type);
			// Only InterfaceAutocomplete classes are instantiated; any other class gets 400.
			if (!InterfaceAutocomplete.class.isAssignableFrom(source)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// The session decides between the live and the design database.
			conn = DbConnection.getConnection(RequestHelper.isSessionLive(request));
			String answer;
			// The index answers only while data or files are indexed; otherwise the class's own
			// query does.
			if (source == QuicksearchAutocomplete.class && (Policy.fulltextIndexData || Policy.fulltextIndexFile)) {
				answer = Search.getSearchResults(subtype, term, user, conn);
			} else {
				// The class needs a no-argument constructor.
				String sql = ((InterfaceAutocomplete) source.getDeclaredConstructor().newInstance())
						.getAutoCompleteQuery(term, Parser.isInteger(term), subtype, conn, user);
				ArrayList<String> values = new ArrayList<String>();
				rs = conn.createStatement().executeQuery(sql);
				while (rs.next()) {
					// Only the first column of each row is used.
					values.add(rs.getString(1));
				}
				answer = new JSONArray(values).toString();
			}
			response.setContentType("application/json; charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print(answer);
			out.close();
		} catch (Exception e) {
			// The finally block closes the result set and connection in both cases.
			throw new ServletException(e);
		} finally {
			DbClose.close(rs);
			DbClose.close(conn);
		}
	}
}
