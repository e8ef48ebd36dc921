/*
 * Renders the user's allowed forms as a bare sequence of list items, each linking to that form's
 * list. It uses the same form query as ViewMainMenu but adds no menu, sections, views or wrapper
 * element. On an SQLException the output becomes a short error text.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ViewMainMenuSearch extends ViewMainMenu {

	@Override
	public StringBuilder showList(Command c, Security s, boolean showHidden) {
		StringBuilder output = new StringBuilder(20000);
		Connection conn = null;
		ResultSet rs = null;

		try {
			conn = c.getConnection();
			String sql = getSqlQuery(s, showHidden);
			rs = conn.createStatement().executeQuery(sql);

			while (rs.next()) {
				int SagID = rs.getInt("SagID");

				Definition definition = c.getDefinition(SagID);

				String SagName = definition.getDisplayName(c.getLanguageID());
				String description = definition.getDescription(c.getLanguageID());
				String SagLink = ElementCommand.getListLink(SagName, SagID, description);

				output.append("\n<li>").append(SagLink);
			}
		} catch (SQLException ex) {
			output = new StringBuilder("ERROR ON PAGE ...");
		} finally {
			DbClose.close(rs);
		}
		// Set after the finally block, so it applies both on success and after an SQL error.
		c.flagExport = true;
		return output;
	}
}
