/*
 * Renders the HTML page shown after an unexpected exception. The page holds a simple menu, an
 * error image, a header, localized explanation texts, a list of context details about the failing
 * command, and a contact list of support users read from the database. Exception messages and the
 * database values go through escapeHtml before they are written into the page.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.MenuBuilder;

import java.sql.ResultSet;
import java.sql.Statement;

public class ErrorUnknown {

	/**
	 * e must not be null, since its message is read unconditionally.
	 */
	public static StringBuilder getPageContent(Command c, Security s, Exception e, String message) {
		String exmessage = "";
		if (e.getMessage() != null) {
			exmessage = "<li>Error message: " + escapeHtml(e.getMessage()) + "</li>";
		}

		// Without a message, the localized default header is used. With a message, the exception's
		// escaped message still wins when it has one, so the message argument only appears when
		// e.getMessage() is null.
		String header = c.language.ErrorUnknownHeader;
		if (message != null) {
			header = message;
			if (e.getMessage() != null) {
				header = escapeHtml(e.getMessage());
			}
		}

		StringBuilder page = new StringBuilder();
		page.append(MenuBuilder.getSimpleMenu(c, s));
		page.append("<table>").append("<tr><td style='vertical-align:top; padding:10px;'>")
				.append("<img src='").append(Policy.errorUnkownImage).append("'/>")
				.append("</td><td style='vertical-align:top; padding:10px;'>")
				.append(ElementContent.wrapErrorMessage("<p style='font-size:16px;'>" + header + "</p>"))
				.append("<br/>").append("<p>").append(c.language.ErrorUnknownMessage).append("</p>")
				.append("<p>").append(c.language.ErrorUnknownDetails).append("</p>")
				.append("<ul>").append(contextInformation(c)).append(exmessage).append("</ul>")
				.append(contactAdministrators(c)).append("</td></tr>").append("</table>");
		return page;
	}

	private static StringBuilder contextInformation(Command c) {
		StringBuilder s = new StringBuilder();

		// Command codes with no known name show the translator's fallback text.
		s.append(getDetailLine("Operation", getCommandName(c.COMMAND)));

		// The solution and data-item lines appear only for positive IDs, so a list command built
		// with DataID 0 shows no data-item line.
		if (c.SagID > 0) {
			s.append(getDetailLine("Solution", c.getDefinition().FORMNAME));
		}

		if (c.DataID > 0) {
			s.append(getDetailLine("Dataitem", getResumFromDataItem(c)));
		}

		return s;
	}

	private static String getResumFromDataItem(Command c) {
		// Reads the Resume column of the command's table for this data ID, using the command's own
		// connection.
		return DbConnection.dLookup("Resume", c.tablename, "DataID=" + c.DataID, c.getConnection());
	}

	private static String getCommandName(int cid) {
		return CommandTranslator.translateCommandId(cid);
	}

	private static String getDetailLine(String name, String value) {
		// A null value stays null after escaping and is concatenated as the text "null".
		return "<li>" + name + ": " + escapeHtml(value) + "</li>\n";
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;". A null input is returned as null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	static String sqlAdmins = "SELECT Name, EMAIL, InfoMobile FROM user WHERE IsSupport=1";

	/**
	 * Any database failure discards everything built so far, including the help paragraph, and
	 * returns an empty builder.
	 */
	private static StringBuilder contactAdministrators(Command c) {
		StringBuilder s = new StringBuilder();

		s.append("<p>").append(c.language.ErrorUnknownCallHelp).append("</p>");

		// At the end get the sysadmins
		ResultSet rs = null;
		Statement st = null;
		try {
			// The statement and result set are closed in the finally block.
			st = c.getConnection().createStatement();
			rs = st.executeQuery(sqlAdmins);

			s.append("<ul>");
			while (rs.next()) {
				String name = escapeHtml(rs.getString(1));
				String mail = escapeHtml(rs.getString(2));
				String tele = rs.getString(3);
				// A missing phone number adds nothing; otherwise it is escaped and put in
				// parentheses, so 5551234 becomes " (5551234)".
				tele = tele == null ? "" : " (" + escapeHtml(tele) + ")";
				s.append("<li><a href='mailto:").append(mail).append("'>").append(name).append(tele).append("</a></li>");
			}
			s.append("</ul>");

		} catch (Exception e) {
			return new StringBuilder("");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ex) {
			}
		}

		return s;

	}

}
