/*
 * Counts the records in data_kunde per StatusID for the status IDs listed in the statusLevel1 to
 * statusLevel3 settings, and renders an HTML table of each count and its share of the total. A
 * single grouped query fetches the counts for all three levels at once. Each returned row is then
 * added to every level list whose IDs contain it. The lists are printed in level order, indented
 * by 0, 2 and 4 non-breaking spaces. A status listed in several levels gets a line in each of them
 * but adds to the total once.
 */
package dk.p2e.blanket.solution.move2market;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

public class ReportStatusSummary extends CodeunitPagecontent {

	/**
	 * This report adds subtotals for a subset of StatusID values - with the option of adding indents to create a tree structure.
	 */
	@Override
	public String execute(Command c, Security user, Hashtable parameters) {
		StringBuilder result = new StringBuilder();

		String tableName = "data_kunde";
		// Each level setting is a list of status IDs separated by spaces or commas, parsed by
		// getList.
		String statusLevel1 = c.getConfigurationValue(c.SagID, "statusLevel1", "VIRKSOMHED");
		String statusLevel2 = c.getConfigurationValue(c.SagID, "statusLevel2", "VIRKSOMHED");
		String statusLevel3 = c.getConfigurationValue(c.SagID, "statusLevel3", "VIRKSOMHED");
		String statusLevel4 = c.getConfigurationValue(c.SagID, "statusLevel4", "VIRKSOMHED");
		String statusLevel5 = c.getConfigurationValue(c.SagID, "statusLevel5", "VIRKSOMHED");

		Vector<Integer> level1 = getList(statusLevel1);
		Vector<Integer> level2 = getList(statusLevel2);
		Vector<Integer> level3 = getList(statusLevel3);

		int total = 0;
		Vector<StatusSummary> lines1 = new Vector<StatusSummary>();
		Vector<StatusSummary> lines2 = new Vector<StatusSummary>();
		Vector<StatusSummary> lines3 = new Vector<StatusSummary>();

		ResultSet rs = null;
		try {
			// The three settings are joined with spaces and parsed again so that the IN clause
			// covers every level; "1,2", "3", "4" becomes "1,2 3 4", then [1,2,3,4], then
			// "1,2,3,4".
			String sqlAll = getSqlList(getList(statusLevel1 + " " + statusLevel2 + " " + statusLevel3));

			String sql = "SELECT StatusID, COUNT(*)" + " FROM " + tableName + " WHERE StatusID IN (" + sqlAll + ") GROUP BY 1";
			rs = c.getConnection().createStatement().executeQuery(sql);
			while (rs.next()) {
				int status = rs.getInt(1);
				int counts = rs.getInt(2);
				// The total sums every returned row, so percentages are relative to all statuses
				// found in any level.
				total += counts;
				if (level1.contains(status)) {
					lines1.add(new StatusSummary(status, counts));
				}
				if (level2.contains(status)) {
					lines2.add(new StatusSummary(status, counts));
				}
				if (level3.contains(status)) {
					lines3.add(new StatusSummary(status, counts));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}

		result.append("<table>");
		// Lines are grouped by level rather than nested under a parent; within a level they follow
		// the result-set order.
		for (int i = 0; i < lines1.size(); i++) {
			result.append(lines1.get(i).getLine(0, total) + "\n");
		}
		for (int i = 0; i < lines2.size(); i++) {
			result.append(lines2.get(i).getLine(2, total) + "\n");
		}
		for (int i = 0; i < lines3.size(); i++) {
			result.append(lines3.get(i).getLine(4, total) + "\n");
		}

		result.append("</table>");
		return result.toString();
	}

	/**
	 * Commas become spaces and one pass turns double spaces into single ones, so "10, 20" becomes
	 * "10  20", then "10 20", and gives [10, 20].
	 */
	private Vector<Integer> getList(String s) {
		Vector v = new Vector();
		s = s.replace(",", " ");
		s = s.replace("  ", " ");
		String[] parts = s.split(" ");
		for (int i = 0; i < parts.length; i++) {
			v.add(Parser.getInteger(parts[i]));
		}
		return v;
	}

	/**
	 * Joins the IDs with commas and no trailing comma: [1, 2, 3] gives "1,2,3".
	 */
	private String getSqlList(Vector<Integer> v) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < v.size(); i++) {
			s.append(v.elementAt(i));
			if (i < v.size() - 1) {
				s.append(",");
			}
		}
		return s.toString();
	}

	public class StatusSummary {

		int StatusID;
		int count;

		public StatusSummary(int StatusID, int count) {
			this.StatusID = StatusID;
			this.count = count;
		}

		/**
		 * Each unit of padding adds one &nbsp; before the ID. The percentage uses integer division
		 * and is truncated, so a count of 1 out of 3 shows 33%.
		 */
		public String getLine(int padding, int sum) {
			String status = "" + StatusID;
			for (int i = 0; i < padding; i++) {
				status = "&nbsp;" + status;
			}
			return "<tr><th>" + status + "</th><td>" + count + "</td><td>" + (100 * count / sum) + "%</td></tr>";
		}
	}
}
