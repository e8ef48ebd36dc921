/*
 * Splits a form's statuses into shown and hidden ones and turns each group into a StatusID IN
 * (...) clause; the show clause may be rewritten as a NOT IN of the hidden IDs.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.StringHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StatusFilterHandler {
	/**
	 * @return String[2] - 0: where clause for showing items with status in included list, 1: where clause for hiding items with status in hidden list
	 */
	public static String[] getStatusFilter(int SagID, Connection conn) {
		StringBuilder show = new StringBuilder();
		StringBuilder hide = new StringBuilder();
		int showCount = 0;
		int hideCount = 0;

		String sql = "SELECT IsHidden, StatusID FROM " + DbNames.FORMSTATUS +
			" WHERE SagID=" + SagID;

		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next()) {
				if (rs.getBoolean(1)) {
					hide.append(rs.getString(2)+",");
					hideCount++;
				} else {
					show.append(rs.getString(2)+",");
					showCount++;
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(rs);
		}

		String showList = showCount > 0 ? "StatusID IN (" + StringHelper.removeLast(show, 1) + ")" : "";
		String hideList = hideCount > 0 ? "StatusID IN (" + StringHelper.removeLast(hide, 1) + ")" : "";

		// With shown 1,2,3 and hidden 4, showCount 3 exceeds hideCount 1, so the show clause
		// becomes StatusID NOT IN (4).
		if (showCount > hideCount) {
			showList = hideList.replace(" IN ", " NOT IN ");
		}

		// When no status is hidden, both clauses are empty and no filter applies.
		if (hideList.equals("")) {
			showList = "";
		}

		return new String[] {showList, hideList};
	}
}
