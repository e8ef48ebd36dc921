/*
 * Renders a page with one titled HTML table per row of the widget table, in SortOrder. Each
 * widget's Content column is run as SQL on the page's connection, and its result set becomes the
 * table's header and rows. Exceptions are swallowed in both methods, so a failing query yields an
 * empty or partial table while rendering continues.
 */
package dk.lanlarex.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Hashtable;

public class CustomQueryList extends CodeunitPagecontent {
	String sqlWidgets = "SELECT Title, Content FROM widget ORDER BY SortOrder";
	
	@Override
	public String execute(Command c, Security user, Hashtable parameters) {
		StringBuilder s = new StringBuilder();
		s.append("<div class='CustomQueryList'>");
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(sqlWidgets);
			while (rs.next()) {
				String title = rs.getString("Title");
				String query = rs.getString("Content");
				s.append(getQueryInTable(c,title,query));
			}
		} catch (Exception e) {
		} finally {
			DbClose.close(rs);
		}
		s.append("</div>");	
		return s.toString();
	}

	private String getQueryInTable(Command c, String title, String query) {
		StringBuilder s = new StringBuilder();
		s.append("<div class='CustomQueryListItem'>");
		s.append("<h3>").append(title).append("</h3>\n");
		s.append("<table class='table table-striped'>\n");
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(query);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			s.append("\t<tr>\n");
			// the heading is the query's alias, such as Login_name (the driver gives the table's column as the name)
			for (int i=1; i<=columnCount ; i++) {
				// Underscores become spaces, so Login_name is shown as Login name.
				s.append("\t\t<th>").append(rsmd.getColumnLabel(i).replace("_"," ")).append("</th>\n");
			}
			s.append("\t</tr>\n");
			while ( rs.next()) {
				s.append("\t<tr>\n");
				for (int i=1; i<=columnCount ; i++) {
					String data = rs.getString(i);
					// SQL NULL prints as an empty cell. Every cell value is HTML-escaped before
					// output.
					if ( data == null ) { data = ""; }
					s.append("\t\t<td>").append(escapeHtml(data)).append("</td>\n");
				}
				s.append("\t</tr>\n");
			}
		} catch (Exception e) {
		} finally {
			DbClose.close(rs);
		}
		s.append("</table>\n");
		s.append("</div>");
		return s.toString();
	}

	/**
	 * The ampersand is replaced first, so the entities produced by the later replacements are not
	 * escaped a second time.
	 */
	private static String escapeHtml(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
