/*
 * Answers the edit form's unique-key check with a single letter. It loads the form fields the
 * session user may see. For each field marked isUniqueKey, it adds an equality condition and reads
 * the field's value from the request. It then counts records of the form's table, other than this
 * DataID and outside the statuses flagged IsHidden, that hold all those values. The result is "D"
 * for a duplicate and "U" otherwise.
 */
package dk.p2e.blanket;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The unique-key check of the edit form (ScriptElements.checkUniqueKey): SagID, DataID and the
 * value of each unique-key field (formfield.IsUniquePart, on a form with DoUniqueTest) under its
 * input name DATA_<field>. Answers "D" when another record, outside the hidden statuses, holds the
 * same values (as FormViewSingle.isDuplicate does on save), otherwise "U".
 */
public class uniquekey extends HttpServlet
{

	public uniquekey()
	{
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		processRequest(req, resp);
	}

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession(true);
		Security user = (Security)session.getAttribute(SessionNames.SESSION_SECURITY);
		// Without a Security object in the session, the request fails with a ServletException
		// rather than an answer.
		if (user == null) throw new ServletException();

		int SagID = Parser.getInteger(request.getParameter(HttpNames.REF_SAGID));
		int DataID = Parser.getInteger(request.getParameter(HttpNames.REF_DATAID));
		// c supplies both the table name and the connection for the query. Its connection is
		// closed in the finally block.
		Command c = new Command(SagID, DataID, HttpNames.COMMAND_SHOW, RequestHelper.isSessionLive(request));
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c.initialize();
			// Only the fields this user may see on the form
			FieldCollection fields = new FieldCollection();
			fields.parseFeltDefinition(user, c, 0);
			// A user with no loaded fields on this form gets 403 instead of an answer.
			if (!fields.anyFieldsLoaded) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// The record being edited is excluded, so it never counts as its own duplicate.
			StringBuilder where = new StringBuilder("DataID<>?");
			Vector<String> values = new Vector<String>();
			for (int i = 0; i < fields.size(); i++) {
				Field f = (Field) fields.get(i);
				if (f.isUniqueKey) {
					where.append(" AND ").append(f.FieldName).append("=?");
					// Conditions and values are added in the same loop, so value i belongs to the
					// (i+1)th field placeholder. The value is read under the field's input name
					// and passed through translateInputValue before binding.
					values.add(f.translateInputValue(request.getParameter(f.getFieldName())));
				}
			}
			where.append(" AND StatusID NOT IN (SELECT StatusID FROM " + DbNames.FORMSTATUS + " WHERE IsHidden=1 AND SagID=?)");

			String answer = "U";
			// A form with no unique-key fields answers "U" without querying.
			if (!values.isEmpty()) {
				// The placeholders bind in this order: DataID at index 1, the values at 2 to n+1,
				// and SagID at n+2. With two unique fields, that is DataID at 1, values at 2 and
				// 3, and SagID at 4.
				ps = c.getConnection().prepareStatement("SELECT COUNT(*) FROM " + c.tablename + " WHERE " + where);
				ps.setInt(1, DataID);
				for (int i = 0; i < values.size(); i++) {
					ps.setString(i + 2, values.get(i));
				}
				ps.setInt(values.size() + 2, SagID);
				rs = ps.executeQuery();
				// A single matching record is enough for "D".
				if (rs.next() && rs.getInt(1) > 0) answer = "D";
			}
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(answer);
			out.close();
		} catch (Exception e) {
			// Any failure, including SQL errors, becomes a ServletException. The finally block
			// still closes the result set, the statement and c's connection.
			throw new ServletException(e);
		} finally {
			DbClose.close(rs);
			DbClose.close(ps);
			c.closeConnection();
		}
	}
}
