/*
 * Collects HTML table rows for one report section, each row holding four value cells and a hash
 * cell. addReportLines runs a query, copies up to cols columns of each result row into val0 to
 * val3, and hashes the context string joined to toString (the section type plus the four values)
 * through AeSimpleMD5. The hash therefore depends on the section type, the row values and the
 * report context. addReportHeader writes a bold title row whose hash cell holds a label instead of
 * a hash.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class LicenseContent {
	String type;
	/**
	 * The four value fields are reused for every row; each row overwrites them before
	 * appendToResult reads them.
	 */
	String val0 = "";
	String val1 = "";
	String val2 = "";
	String val3 = "";
	int cols = 0;
	Connection conn;
	LicenseContext session;
	StringBuilder s = new StringBuilder();

	public LicenseContent(final LicenseContext context, final String type, final int cols, final Connection conn) {
		this.type = type;
		this.cols = cols;
		this.conn = conn;
		this.session = context;
	}

	public void addReportLines(final String sql) {
		ResultSet rs = null;
		try {
			final Statement st = conn.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				val0 = rs.getString(1);
				// Columns beyond cols are set to "", so a two-column query such as label and count
				// gives cells label, count, "", "" and the blanks enter the hash as well.
				val1 = cols > 1 ? rs.getString(2) : "";
				val2 = cols > 2 ? rs.getString(3) : "";
				val3 = cols > 3 ? rs.getString(4) : "";
				// getHashValue reads the current fields through toString, so it must run after all
				// four are set.
				appendToResult(getHashValue(session, this));
			}
		} catch (final Exception e) {
		} finally {
			DbClose.close(rs);
		}
	}

	public void addReportHeader(final String titles1, final String titles2, final String titles3, final String titles4) {
		// The header overwrites the value fields; the next data row replaces them.
		this.val0 = "<strong>" + titles1 + "</strong>";
		this.val1 = "<strong>" + titles2 + "</strong>";
		this.val2 = "<strong>" + titles3 + "</strong>";
		this.val3 = "<strong>" + titles4 + "</strong>";
		appendToResult("<strong>hash</strong>");
	}

	private void appendToResult(final String hash) {
		s.append("<tr>");
		s.append("<td nowrap>").append(val0).append("</td>");
		s.append("<td nowrap>").append(val1).append("</td>");
		s.append("<td nowrap>").append(val2).append("</td>");
		s.append("<td nowrap>").append(val3).append("</td>");
		s.append("<td><small>").append(hash).append("</small></td>");
		s.append("</tr>");
	}

	public String getResult() {
		return s.toString();
	}

	private static String getHashValue(final LicenseContext context, final LicenseContent content) {
		final StringBuilder s = new StringBuilder();
		s.append(context.toString());
		s.append(LicenseCalculator.HASHSEPERATOR);
		s.append(content.toString());
		return AeSimpleMD5.SafeMD5(s.toString());
	}

	@Override
	public String toString() {
		// E.g. type sums with the row Active users, 12 gives "sums@Active users@12@@".
		return type + LicenseCalculator.HASHSEPERATOR + val0 + LicenseCalculator.HASHSEPERATOR + val1 + LicenseCalculator.HASHSEPERATOR + val2 + LicenseCalculator.HASHSEPERATOR + val3;
	}
}
