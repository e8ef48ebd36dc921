/*
 * Builds an HTML dashboard for a contracts form, with expiry counts per month and per year plus a
 * panel of totals. execute wraps renderDashboard in a div and turns any exception into a logged
 * event and a text reply. renderDashboard picks the solution, from the "Variant" parameter or the
 * default, and points the command at that form. It then builds one WHERE clause that keeps only
 * visible statuses and the user's allowed records, and passes it to getRollingMonths and
 * get5yearSummary, which group rows by DATOUDLB and turn each count into a search link through
 * wrapLinkSearch. The helpers read the inherited field c and the monthNames field, so
 * renderDashboard has to assign both before calling them.
 */
package dk.lanlarex.solution.contracts;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.Section;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DateHelper;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * <p>
 * PageDashboardContracts
 * </p>
 * <p>
 * This CodeUnit will render dashboard summary information for the Contracts
 * form. An optional "Variant" parameter selects another solution.
 * </p>
 */
public class PageDashboardContracts extends CodeunitPagecontent {

	/**
	 * Key looked up in the parameters table; when it is absent, the solution name "kontrakter" is
	 * used.
	 */
	static final String PARAMETER_VARIANT = "Variant";

	public String execute(Command c, Security user, Hashtable parameters) {
		try {
			// The rendered dashboard is wrapped in a single outer div here, so renderDashboard
			// returns only the inner markup.
			return "<div class='contractsDashboard'>" + renderDashboard(c, user, parameters) + "</div>";
		} catch (Exception e) {
			// Any failure, including one from a query or a missing definition, is logged under the
			// codeunit domain, and the page shows the exception message in place of the dashboard.
			EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "dk.lanlarex.solution.contracts.PageDashboardContracts", null, e);
			return e.getMessage();
		}
	}

	/**
	 * Short month names in the command's language, filled by renderDashboard and read by getMonth,
	 * so getMonth must not run before renderDashboard.
	 */
	String[] monthNames;

	private String renderDashboard(Command c, Security user, Hashtable parameters) {

		String solution = "kontrakter";

		// Handle variants; without one the default solution's form is used
		// The variant name is used both to look up the form definition and, quoted, as the data
		// table name, so it must name an existing solution.
		if (parameters.containsKey(PARAMETER_VARIANT)) {
			solution = (String) parameters.get(PARAMETER_VARIANT);
		}
		// SagID is set to the chosen form's id before initialize runs, and wrapLinkSearch later
		// reads it to build links into that same form.
		c.SagID = c.getDefinition(solution).FORMID;
		c.initialize();

		// Render the report part
		String labelContractBuyers = getConfigurationValueLabelI18N("ContractBuyers", "Købs kontrakter");
		getConfigurationValueLabelI18N("ContractSeller", "Salgs kontrakter");

		String labelExpire12months = getConfigurationValueLabelI18N("Expire12months", "udløb næste 12 måneder");
		String labelExpire5years = getConfigurationValueLabelI18N("Expire5years", "udløb kommende 5 år");

		// Render infopanel
		String labelInfoTitle = getConfigurationValueLabelI18N("InfoHeader", "Samlede informationer");
		String labelInfoAllCount = getConfigurationValueLabelI18N("InfoAllCount", "Kontrakter antal");
		String labelInfoAllSum = getConfigurationValueLabelI18N("InfoAllSum", "Kontrakter sum");

		String labelInfoOldCount = getConfigurationValueLabelI18N("InfoOldCount", "Forfaldne antal");
		String labelInfoOldSum = getConfigurationValueLabelI18N("InfoOldSum", "Forfaldne sum");

		String labelInfoWarn1months = getConfigurationValueLabelI18N("InfoWarn1months", "Udløb <1 mdr");
		String labelInfoWarn3months = getConfigurationValueLabelI18N("InfoWarn3months", "Udløb <3 mdr");
		// Get localized month names
		monthNames = c.language.getMonthNamesShort();

		// =========================================================================

		// Setup for the report query
		StringBuilder out = new StringBuilder();
		Definition contract = c.getDefinition(solution);
		Section section = c.cache.getSection(contract.SectionID,
				c.getConnection());

		// Page content for the form section is added before the shared header content is read on
		// the next line.
		section.addContent(c);

		// Limit records to the ones that have actual status - and have the user
		// access to
		out.append(c.getSharedContent().getHeaderContent());
		// Every query below reuses this clause: rows whose status is flagged hidden in formstatus
		// are left out, and the user's record restriction is appended after a separating space.
		String sqlWhere = "StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1)";
		sqlWhere += " ";
		sqlWhere += user.getAllowedRecordsSQL(contract, c.getConnection());

		// The solution name is quoted as a MySQL identifier, with any backtick doubled, and
		// prefixed with data_, so "kontrakter" becomes `data_kontrakter`.
		String tableName = "`data_" + solution.replace("`", "``") + "`";

		// Prepare reusable querypart
		String sqlPart2 = "FROM " + tableName + " WHERE " + sqlWhere;

		// Get current month and year
		int month = DateHelper.getMonthNumber();
		// Month and year are read once and passed to both helpers, so the month strip and the year
		// strip start from the same point.
		int year = DateHelper.getYear();

		// Loop trough the subreports and render
		reportType[] reports = {
				new reportType("subReportBuyer", labelContractBuyers, "1=1")
		};

		// A single table holds one header cell per report, each holding the tab link from
		// reportType, followed by one tbody per report whose id is the report name. The script
		// appended afterwards hides every tbody whose id begins with subReport, then shows
		// reports[0] and marks its link, so the reports array must not be empty.
		out.append("<div id='contractsSummary1'>")
				.append("<table>");

		// =========================================================================
		// Add the tabs as tableheader
		out.append("<tr>");
		for (int i = 0; i < reports.length; i++) {
			out.append("<th>").append(reports[i].getTitle()).append("</th>");
		}
		out.append("</tr>");

		// Run subreports queries
		for (int i = 0; i < reports.length; i++) {

			// add the report specific filter part
			String where = sqlPart2 + reports[i].getFilter();

			// Create the monthlines
			String mSum = getRollingMonths(year, month, where);

			// Create the yearsum lines.
			String ySum = get5yearSummary(year, where);

			// Add subreport to content
			out.append("<tbody id='").append(reports[i].getName()).append("'>")
					.append("<tr><td colspan='").append(reports.length)
					.append("'>").append("<p>").append(reports[i].title)
					.append(" ").append(labelExpire12months).append("</p>")
					.append(mSum).append("<p>").append(reports[i].title)
					.append(" ").append(labelExpire5years).append("</p>")
					.append(ySum).append("</td></tr>").append("</tbody>");
		}

		// =========================================================================
		// Close tables and drop in some utility js
		out.append("</table>")
				.append("</div>")
				.append("<script>\n")
				.append("function hideAllSubReports() {\n")
				.append("var v = document.getElementById('contractsSummary1').getElementsByTagName('tbody');\n")
				.append("for( var i=0; i<v.length; i++ ) {\n")
				.append("if( v[i].id.substring(0,9) == 'subReport' ) \n")
				.append("v[i].style.display='none';\n").append("};\n")
				// Unselect the selected tab
				.append("var l = document.getElementById('contractsSummary1').getElementsByTagName('tbody')[0].getElementsByTagName('a');\n")
				.append("for( var i=0; i<l.length; i++ ) {\n")
				.append("l[i].className='';\n").append("};\n").append("};\n")
				.append("hideAllSubReports();\n")
				// Show the first as default
				.append("document.getElementById('"
						+ reports[0].name
						+ "').style.display='';\n")
				// And select the tab - heading 1
				.append("document.getElementById('link_"
						+ reports[0].name
						+ "').className='subreportSelected';\n")
				.append("</script>");

		// =========================================================================
		// Now handle the summary paragraph
		int sqlCount = DbConnection.dLookupInt("COUNT(*)", tableName, sqlWhere,
				c.getConnection());
		// dLookupInt returns the aggregate as an int, so the contract sum is shown as a whole
		// number.
		int sqlValue = DbConnection.dLookupInt("SUM(KONTRAKTSUM)", tableName,
				sqlWhere, c.getConnection());

		// DATEDIFF(DATOUDLB,CURDATE()) is the number of days from today to the expiry date, so a
		// negative value selects contracts that have already expired.
		int sqlCountOld = DbConnection.dLookupInt("COUNT(*)", tableName,
				sqlWhere + " AND DATEDIFF(DATOUDLB,CURDATE()) < 0", c.getConnection());
		int sqlValueOld = DbConnection.dLookupInt("SUM(KONTRAKTSUM)",
				tableName, sqlWhere + " AND DATEDIFF(DATOUDLB,CURDATE()) < 0", c.getConnection());

		// Only an upper bound is applied, so these two counts also include the already expired
		// rows counted above.
		int sqlAge30 = DbConnection.dLookupInt("COUNT(*)", tableName, sqlWhere
				+ " AND DATEDIFF(DATOUDLB,CURDATE()) < 31", c.getConnection());
		int sqlAge90 = DbConnection.dLookupInt("COUNT(*)", tableName, sqlWhere
				+ " AND DATEDIFF(DATOUDLB,CURDATE()) < 93", c.getConnection());

		out.append("<div id='contractsSummary2'>")
				.append("<table>")
				.append("<tr><th colspan='2'>")
				.append(labelInfoTitle)
				.append("</th></tr>")
				.append("<tbody class='contractsSummaryBlok'>")
				.append("<tr><td>")
				.append(labelInfoAllCount)
				.append("</td><td>")
				.append(sqlCount)
				.append("</td></tr>")
				.append("<tr><td>")
				.append(labelInfoAllSum)
				.append("</td><td>")
				.append(sqlValue)
				.append("</td></tr>")
				.append("</tbody>")
				.append("<tbody class='contractsSummaryBlok'>")
				.append("<tr><td>")
				.append(labelInfoOldCount)
				.append("</td><td>")
				.append(sqlCountOld)
				.append("</td></tr>")
				.append("<tr><td>")
				.append(labelInfoOldSum)
				.append("</td><td>")
				.append(sqlValueOld)
				.append("</td></tr>")
				.append("</tbody>")
				.append("<tbody class='contractsSummaryBlok'>")
				.append("<tr><td>")
				.append(labelInfoWarn1months)
				.append("</td><td>")
				.append(sqlAge30)
				.append("</td></tr>")
				.append("<tr><td>")
				.append(labelInfoWarn3months)
				.append("</td><td>")
				.append(sqlAge90)
				.append("</td></tr>")
				.append("</tbody>").append("</table>").append("</div>");

		return out.toString();
	}

	/**
	 * Maps a month number from 1 to 12 to its upper-cased short name; any other number yields an
	 * empty string and never indexes monthNames.
	 */
	private String getMonth(int month) {
		if (month > 0 && month < 13)
			return monthNames[month - 1].toUpperCase();
		return "";
	}

	private String getRollingMonths(int year, int month, String sqlPart2) {
		// Get next 12 months and prepare sql for counting amound within these
		// months
		String sql1year = "SELECT COUNT(*), MONTH(DATOUDLB) " + sqlPart2 + " AND DATEDIFF(DATOUDLB,CURDATE()) BETWEEN 0 AND 335 GROUP BY MONTH(DATOUDLB) ORDER BY DATOUDLB";
		// The result is a one-row table: each month cell holds a linked count and the month name,
		// followed by a separator cell.
		StringBuilder out1year = new StringBuilder();

		// Prepare default set of rolling year counts so months without rows show empty
		Hashtable<Integer, String> months = new Hashtable<Integer, String>();
		// Each of the 12 months from the current one is seeded with an empty count. Month 11, for
		// example, gives keys 11, 12, 1 and on through 10.
		for (int i = month; i < month + 12; i++) {
			int monthNr = i > 12 ? i - 12 : i;
			months.put(monthNr, "");
		}

		// Overwrite with month values found in DB
		ResultSet rs1 = null;
		try {
			// The query uses the connection of the field c, not a parameter, so c must be set
			// before this runs.
			rs1 = c.getConnection().createStatement().executeQuery(sql1year);
			while (rs1.next()) {
				// Column 2 is the month number and column 1 the count. Every month from 1 to 12 is
				// already a key, so each row overwrites a seeded entry.
				months.put(rs1.getInt(2), rs1.getInt(1) + "");
			}
		} catch (Exception e) {
			// When the query fails, the error is only printed and the seeded empty counts are
			// rendered as if nothing was found.
			e.printStackTrace();
		} finally {
			DbClose.close(rs1);
		}

		out1year.append("<table class='contractsSummaryList'>");

		out1year.append("<tr>");
		// The months are walked in the same order as when seeding. With month 11, i runs from 11
		// to 22: 13 becomes month 1 of year+1, and 22 becomes month 10 of year+1.
		for (int i = month; i < month + 12; i++) {
			int monthNr = i > 12 ? i - 12 : i;
			int yearNr = i > 12 ? year + 1 : year;
			out1year.append("<td class='contractsSummaryItem'>");
			out1year.append("<p class='contractsSummaryCount'>").append(wrapLinkSearch(months.get(monthNr), yearNr, monthNr)).append("</p>");
			out1year.append("<p class='contractsSummaryPeriod'>").append(getMonth(monthNr)).append("</p>");
			out1year.append("</td>").append("<td class='contractsSummaryLine'>|</td>");
		}
		out1year.append("</tr>");

		out1year.append("</table>");
		return out1year.toString();
	}

	/**
	 * Works like getRollingMonths, but covers five calendar years starting at the given year, and
	 * its links search a whole year.
	 */
	private String get5yearSummary(int year, String sqlPart2) {
		// Same with the yearly summary

		// Prepare
		String sql5year = "SELECT COUNT(*),  YEAR(DATOUDLB) " + sqlPart2 + " AND YEAR(DATOUDLB) >= YEAR(CURRENT_DATE()) GROUP BY YEAR(DATOUDLB)  ORDER BY YEAR(DATOUDLB)";
		StringBuilder out5year = new StringBuilder();
		Hashtable<Integer, String> years = new Hashtable<Integer, String>();
		// Keys run from year to year+4. Rows the query returns for later years are stored too, but
		// the render loop only reads these five keys.
		for (int i = year; i < year + 5; i++) {
			years.put(i, "");
		}

		ResultSet rs2 = null;
		try {
			rs2 = c.getConnection().createStatement().executeQuery(sql5year);
			while (rs2.next()) {
				years.put(rs2.getInt(2), rs2.getInt(1) + "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs2);
		}

		out5year.append("<table class='contractsSummaryList'>");

		out5year.append("<tr>");
		for (int i = year; i < year + 5; i++) {
			out5year.append("<td class='contractsSummaryItem'>");
			// Passing month 0 tells wrapLinkSearch to build a whole-year search rather than a
			// one-month search.
			out5year.append("<p class='contractsSummaryCount'>").append(wrapLinkSearch(years.get(i), i, 0)).append("</p>");
			out5year.append("<p class='contractsSummaryPeriod'>").append(i).append("</p>").append("</td>").append("<td class='contractsSummaryLine'>|</td>");
		}
		out5year.append("</tr>");

		out5year.append("</table>");
		return out5year.toString();
	}

	/**
	 * Builds a link that opens the list command of the current form (c.SagID) with a fresh query
	 * on DATOUDLB. Month 3 gives the value 01/03/year with operator 16, and month 0 gives
	 * 01/00/year with operator 17.
	 */
	private String wrapLinkSearch(String value, int year, int month) {
		// Build a list search link filtering DATOUDLB on the given month (or year when month is 0)
		String mstr = month > 9 ? month + "" : "0" + month;

		String datfield = "&" + HttpNames.QUERY_FIELD_PREFIX + "1=" + "DATOUDLB";
		String operator = "&" + HttpNames.QUERY_OPERATOR_PREFIX + "1=" + (month == 0 ? "17" : "16");
		// The year case needs this override, since the padding above would otherwise produce "00"
		// only by chance.
		if (month == 0)
			mstr = "00";
		
		String datefind = "&" + HttpNames.QUERY_VALUE_PREFIX + "1=" + "01/" + mstr + "/" + year;

		String url = "main?SagID=" + c.SagID + "&command=list" + datfield + datefind + operator + "&QUERY_NEW=1";
		return "<a href='" + url + "'>" + value + "</a>";
	}

	/**
	 * Renders the dashboard for the system user with an empty parameter table, so the default
	 * solution is used, and prints the HTML.
	 */
	public static void main(String[] args) {
		Policy.connectionPoolActive = false;
		DbConnection.setConnectionInformation(1, "localhost", "sandboxlive", "sandboxtest", "lanlarex", "<password>");
		Command c = new Command(true);
		Security s = SecurityFactory.getSystemUser();
		Hashtable n = new Hashtable();

		PageDashboardContracts p = new PageDashboardContracts();
		// The helper methods read the inherited field c, so it has to be set here because this
		// path does not go through execute.
		p.c = c;
		System.out.println(p.renderDashboard(c, s, n));
	}

}
