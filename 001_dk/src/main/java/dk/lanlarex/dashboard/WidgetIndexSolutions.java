/*
 * Shows links to the list view of each form that the user's groups have permission for, ordered by
 * the form's SortOrder. Rows come from joining form with formpermission. Any error leaves only the
 * title header.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;

public class WidgetIndexSolutions extends Widget {

	public WidgetIndexSolutions() {
		layoutWidth = 2;
		layoutHeight = 2;
	}

	private static String escapeHtml(String v) {
		if (v == null) return null;
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	@Override
	public String renderInner(Command c, Security s) {
		
		// DISTINCT removes duplicate rows when several of the user's groups grant the same form.
		String sql = "SELECT DISTINCT form.SagID, form.SagNavn " +
			"FROM form " +
			"INNER JOIN formpermission ON formpermission.SagID = form.SagID "+
			"WHERE formpermission.GroupID IN "+ s.getGroupListSql() + " " +
			"ORDER BY form.SortOrder "+
			getQueryLimit();
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(sql);
			StringBuilder builder = new StringBuilder();
			builder.append("<ul>");
			while(rs.next()) {
				int SagID = rs.getInt("SagID");
				String name = rs.getString("SagNavn");
				  
			    // SagID is read as an int, so it goes into the URL as digits. Only the name needs
			    // escaping.
			    String url = "main?command=list&SagID="+SagID;
			    String tlt = escapeHtml(name);
			    

				builder.append("<li><a href='").append(url).append("'>").append(tlt).append("</a></li>\n");
			}		
			builder.append("</ul>");
			return getTitleHeader() + builder.toString();
		} catch (Exception e) {
		} finally {
			DbClose.close(rs);
		}		
		
		// Only reached when the query or the reading fails, since the try block returns on
		// success.
		return getTitleHeader();
	}

}
