/*
 * Lists the dashboards the user can reach as links, each with its glyph icon and name. The query
 * joins widgets to their views and keeps a view when it has a widget with no group, or one whose
 * group is in the user's group list. On any failure only the title header is rendered.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;

public class WidgetIndexDashboards extends Widget {

	
	public WidgetIndexDashboards() {
		layoutWidth = 2;
		layoutHeight = 1;
	}
	
	@Override
	public String renderInner(Command c, Security s) {
		
		// DISTINCT collapses the many widgets of one view into a single row per dashboard. The
		// limit clause from getQueryLimit is appended after the WHERE clause.
		String sql = "SELECT DISTINCT widgetview.WidgetViewID, ViewGlyph, ViewName " +
				"FROM widget " +
				"INNER JOIN widgetview ON widget.WidgetViewID = widgetview.WidgetViewID " +
				"WHERE widget.GroupID IS NULL OR widget.GroupID IN " + s.getGroupListSql()+" "+
				getQueryLimit();
				
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(sql);
			StringBuilder builder = new StringBuilder();
			builder.append("<ul>");
			while(rs.next()) {
				int DashboardId = rs.getInt("WidgetViewID");
				String icon = rs.getString("ViewGlyph");
				String name = rs.getString("ViewName");
				
			    String url = ElementCommand.getDashboardUrl(DashboardId);
				  
				// Icon and name are escaped before they enter HTML. A null column stays null, and
				// string concatenation then writes the text null.
				String tlt = "<i class='fa "+escapeHtml(icon)+"'></i>"+escapeHtml(name);
			    

				builder.append("<li><a href='").append(url).append("'>").append(tlt).append("</a></li>\n");
			}		
			builder.append("</ul>");
			return getTitleHeader() + builder.toString();
		} catch (Exception e) {
		} finally {
			DbClose.close(rs);
		}		
		
		// Reached only after an exception, because the success path returns inside the try block.
		// Any partly built list is discarded.
		return getTitleHeader();
	}

	/**
	 * Ampersands are replaced first, so the entities added by the later replacements are not
	 * escaped a second time.
	 */
	private static String escapeHtml(String v) {
		if (v == null) return null;
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
