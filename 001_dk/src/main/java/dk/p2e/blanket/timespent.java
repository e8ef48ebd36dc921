package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;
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
import javax.servlet.http.HttpSession;

/**
 * The time measure an open record page posts (ScriptElements.buildMeasureTime): SagID, DataID,
 * UserID and its SecurityCheck token (AeSimpleMD5.SecurityTokenTimespent), with the seconds
 * secActive and secTotal. On a form with DoMeasureTime the time is added to the measure of the
 * session's database, which writes it to data_<form>_measure when the record is saved (or on
 * service?SaveMeasure). Answers OTHER when another user has the record open (with
 * Policy.concurrencyWarnings), otherwise ALONE.
 */
public class timespent extends HttpServlet
{

	public timespent()
	{
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		processRequest(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		processRequest(req, resp);
	}

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession(true);
		Security user = (Security)session.getAttribute(SessionNames.SESSION_SECURITY);
		// Without a logged-in Security object the request fails as a server error, not as 403.
		if (user == null) throw new ServletException();

		int SagID = Parser.getInteger(request.getParameter(HttpNames.REF_SAGID));
		int DataID = Parser.getInteger(request.getParameter(HttpNames.REF_DATAID));
		int UserID = Parser.getInteger(request.getParameter(HttpNames.REF_USERID));
		String token = request.getParameter(HttpNames.SECURITYTOKEN);
		// The posted UserID must be the session's user, and the token must validate for this
		// UserID, SagID and DataID. Otherwise the answer is 403, sent before any database work.
		if (UserID != user.getUserID() || token == null || !AeSimpleMD5.ValidateTokenTimespent(UserID, SagID, DataID, token)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		boolean isLive = RequestHelper.isSessionLive(request);
		Connection conn = null;
		try {
			conn = DbConnection.getConnection(isLive);
			// On forms without DOMEASURETIME the posted seconds are ignored, but the concurrency
			// answer is still sent.
			if (ServerRessources.getCache(isLive).getDefinition(SagID, conn).DOMEASURETIME) {
				int secActive = Parser.getInteger(request.getParameter(HttpNames.AJAX_MEASURE_ACTIVE));
				int secTotal = Parser.getInteger(request.getParameter(HttpNames.AJAX_MEASURE_TOTAL));
				ServerRessources.getMeasure(isLive).addTime(UserID, SagID, DataID, secActive, secTotal);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			DbClose.close(conn);
		}

		// Runs after the connection is closed. When concurrencyWarnings is off, the handler is not
		// asked and the answer is always ALONE.
		boolean other = Policy.concurrencyWarnings && ServerRessources.getConcurrencyHandler(isLive).isBeingEdited(UserID, SagID, DataID);
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		out.print(other ? HttpNames.AJAX_CONCURRENCY_OTHER : HttpNames.AJAX_CONCURRENCY_ALONE);
		out.close();
	}
}
