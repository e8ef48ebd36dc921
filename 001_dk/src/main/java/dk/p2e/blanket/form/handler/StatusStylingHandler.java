/*
 * Builds a CSS style block with one rule for each status of a form that has a custom style,
 * applied to td cells inside elements carrying the status' class.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StatusStylingHandler {

	public static String getStyleScript(int SagID, Connection conn) {
		StringBuilder styleLines = new StringBuilder();

		String sql = "SELECT Status, CustomStyle FROM " + DbNames.FORMSTATUS +
			" WHERE SagID=" + SagID;

		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next()) {
				String style = getStyleCode(rs.getString(1), rs.getString(2));
				styleLines.append(style);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
		if (styleLines.length() > 0) {
			return "<style type='text/css'>\n" + styleLines.toString() + "</style>";
		} else {
			return "";
		}
	}
	
	private static String getStyleCode(String status, String style) {
		// For example, status "In progress" with style color:red gives .customStyle_In_progress td
		// { color:red }; blank styles add nothing, and a form with no rules returns an empty
		// string.
		return Parser.isEmpty(style) ? "" : "." + getStyleName(status) + " td { " + style + " }\n";
	}
	
	public static String getStyleName(String statusTitle) {
		return "customStyle_" + statusTitle.replace(" ", "_");
	}
}
