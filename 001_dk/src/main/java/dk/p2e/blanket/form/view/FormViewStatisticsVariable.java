package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.StatisticsGroup;
import dk.p2e.blanket.form.fields.StatisticsGroupQuery;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.statistics.SelectorBuilder;
import dk.p2e.blanket.statistics.VariableMetrics;
import dk.p2e.blanket.statistics.VariableMetricsHelper;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Descriptive statistics on one variable
 * command = STAV
 *
 */
public class FormViewStatisticsVariable extends FormViewList {

	/**
	 * Constructor
	 * @param command
	 * @param security
	 */
	public FormViewStatisticsVariable(Command command, Security security) { super(command, security); }

	/**
	 * Override showList
	 * @param parameters
	 * @return HTML string
	 */
	public StringBuilder showList(Hashtable parameters) {
		// Start buffer is large because a whole list page with menu, header and result table is
		// built in it.
		StringBuilder page = new StringBuilder(20000);
		// Menu and Header
		if (!command.flagNoLinks && !command.flagInclude) page.append(MenuBuilder.getListMenu(command, security));
		page.append(ElementContent.getContentStart());
		if (Policy.doListShowNameHeader) page.append(getHeaderTitle(getPageName()));
		// Main
		page.append( new StringBuilder(getContent(command, security, parameters)) );

		page.append(ElementContent.getContentEnd());
		// Script imports are prepended only after the body is built, so they end up before the
		// menu and content.
		page.insert(0, ScriptElements.jsImports(command));
		return page;
	}

	/**
	 * what is the page title ?
	 * @return String
	 */
	protected String getPageName() { return command.language.HeaderStatVars;	}

	/**
	 * Encode a run for a selected statistic variable
	 * @param c Command
	 * @param user Security
	 * @param parameters
	 * @return html string
	 */
	public String getContent(Command c, Security user, Hashtable parameters) {
		boolean fixZeros = false;
		// Zero-fixing is on only when the parameter is exactly "1"; any other value or a missing
		// key leaves it off.
		if (parameters.containsKey(HttpNames.STATISTIC_FIXZERO)) {
			if (parameters.get(HttpNames.STATISTIC_FIXZERO).equals("1")) fixZeros = true;
		}
		// The presence of the variable parameter alone decides between the result and the
		// selector; a missing group parameter just means no grouping.
		if (parameters.containsKey(HttpNames.STATISTIC_PARAM))
			return getResult(c, user, (String)parameters.get(HttpNames.STATISTIC_PARAM), (String)parameters.get(HttpNames.STATISTIC_GROUP1), fixZeros);
		else
			return getSelector(c, user);
	}

	/**
	 * Render a selector for variables
	 * @param c
	 * @param s
	 * @return html string
	 */
	public String getSelector(Command c, Security s) {
		SelectorBuilder form = new SelectorBuilder(getPageName(), SagID,conn);
		form.addVariableSelectorRow("Variable");
		form.addGroupingSelectorRow("Grouping");
		form.addFixZerosSelectorRow("Fix zero");
		// Render table & exit
		return form.render(HttpNames.COMMAND_STAV, command.language.ReportSubmit) + buildQueryItems();
	}

	/**
	 * Override helper to indicate that grouping can be empty
	 * @return flag
	 */
	protected boolean allowEmptyGroup() { return true; }

	/**
	 * Command
	 * @return code
	 */
	protected String getCommand() { return HttpNames.COMMAND_STAV; }

	/**
	 * Run query
	 * @param c
	 * @param s
	 * @param variable
	 * @param group
	 * @param fixZeros
	 * @return html string
	 */
	protected String getResult(Command c, Security s, String variable, String group, boolean fixZeros) {
		String table = c.tablename;
		try {
			// The variable must be a field of this SagID; a failed, null or blank lookup ends with
			// an error before the name reaches any statistics SQL.
			String vfid = DbConnection.dLookup("FeltID", "formfield", "FeltSystemNavn='" + DbConnection.escapeSQL(variable) + "' AND SagID="+c.SagID, c.getConnection());
			if (vfid == null || vfid.trim().equals("")) return ElementContent.wrapErrorMessage("A problem occured while collecting fields");
		}
		catch (Exception e) { return ElementContent.wrapErrorMessage("A problem occured while collecting fields"); }
		String dbGroup = c.tablename + "." + DbConnection.escapeSQL(group);
		String dbVariable = c.tablename + "." +  DbConnection.escapeSQL(variable);
		Vector<VariableMetrics> metrics = new Vector<VariableMetrics>();

		// Build SQL and fetch values
		boolean useGrouping = false;
		String gSelect = "";
		String groupBy = "";
		String groupByDisplay = "";
		String orderBy = "";
		// A null or empty group means one ungrouped result row.
		if (group!=null && !group.equals("")) {
			useGrouping = true;
			gSelect = dbGroup + ", ";
			// GROUP BY 1 and ORDER BY 1 refer to the first select column, which is the group
			// column placed first by gSelect.
			groupBy = " GROUP BY 1";
			orderBy = " ORDER BY 1";
			try {
				String ffid = DbConnection.dLookup("FeltID", "formfield", "FeltSystemNavn='" + DbConnection.escapeSQL(group) + "' AND SagID="+c.SagID, c.getConnection());
				if (ffid == null || ffid.trim().equals("")) return ElementContent.wrapErrorMessage("A problem occured while collecting fields");
				// The group's query handler may replace both the table and the selected group
				// expression, so later queries must use table and gSelect, not dbGroup.
				StatisticsGroupQuery sgq = StatisticsGroup.getQueryHandlerByID(table, ffid, c.getConnection());
				table = sgq.getTablename();
				gSelect = sgq.getSelectName() + ", ";
				groupByDisplay = sgq.getDisplayName();
			}
			catch (Exception e) { return ElementContent.wrapErrorMessage("A problem occured while collecting fields"); }
		}

		// SQL to execute list
		StringBuilder sqlWhere = new StringBuilder("");
		sqlWhere.append( command.getWhereList() );
		sqlWhere.append( security.getAllowedRecordsSQL(command.getDefinition(this.SagID), conn) );
		String where = sqlWhere.toString();
		// With zero-fixing, zero and NULL values of the variable are excluded from every aggregate
		// and from the median queries that reuse this where clause.
		if (fixZeros) where += " AND " + dbVariable + " <> 0 AND " + dbVariable + " IS NOT NULL ";

		// Get all
		String simpleSql = "SELECT " + gSelect +
		" COUNT(*), COUNT(DISTINCT " + dbVariable + "), " +
		"SUM(" + dbVariable + "), " +
		"MIN(" + dbVariable + "), MAX(" + dbVariable + "), " +
		"AVG(" + dbVariable + "), STDDEV(" + dbVariable + "), VARIANCE(" + dbVariable + ") " +
		"FROM " + table + " WHERE " + where + groupBy + orderBy;
		Systemout.printsql(simpleSql);
		// Metric columns follow the optional group column
		final int offset = useGrouping ? 1 : 0;
		// A query failure is only printed; metrics then stay empty and the caller shows "Empty
		// data set".
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(simpleSql);
			while (rs.next()) {
				// The eight values are read in SELECT order: COUNT, COUNT DISTINCT, SUM, MIN, MAX,
				// AVG, STDDEV, VARIANCE. SQL NULL reads as 0.0 through getDouble.
				VariableMetrics vm = new VariableMetrics();
				if (useGrouping) vm.setGroup( rs.getString(1) );
				// Set metrics at this group
				for (int i=0; i<8; i++) vm.setValue(i, rs.getDouble(1+offset+i));
				// Set vector and continue
				metrics.add(vm);
			}
		}
		catch (Exception e) { e.printStackTrace();}
		finally { DbClose.close(rs);	}

		// Get medians
		try {
			// One median query runs per result row, so a grouping with many groups issues that
			// many extra queries.
			for (int i=0; i<metrics.size(); i++) {
				VariableMetrics vm = metrics.get(i);
				double median = getMedianValue(dbVariable, gSelect, vm.getGroup(), table, where, c);
				vm.setValue(VariableMetricsHelper.MEDIAN, median);
			}
		}
		catch (Exception e) { e.printStackTrace(); }

		String options = "";
		options = getOptions( c.getDefinition().FORMID, c, variable, group, fixZeros, useGrouping );
		String vDisplay = lookupFieldDisplayName(variable);
		// No extra links are passed to the renderer.
		String otherLinks = "";
		// Result table
		if (metrics.size() > 0) {
			StringBuilder out = new StringBuilder();
			out.append("<div class='").append(StyleNames.TABLE_STATISTICS).append("'>");
			out.append(VariableMetricsHelper.render(metrics, dbVariable, vDisplay, dbGroup, groupByDisplay, useGrouping, fixZeros, buildQueryItems(), otherLinks, c.language.NullDisplay));
			out.append(options);
			out.append("</div>");
			return out.toString();
		}
		return ElementContent.wrapErrorMessage("Empty data set");
	}

	protected String getOtherLinks(String command, String v, String g, String title, boolean fixZero) {
		// Encoded as 1 or 0 to match the "1" check in getContent.
		int fix = (fixZero) ? 1 : 0;
		String link =
			"main?SagID=" + SagID +
			"&command=" + command +
			"&" + HttpNames.STATISTIC_PARAM + "=" + v +
			"&" + HttpNames.STATISTIC_GROUP1 + "=" + g +
			"&" + HttpNames.STATISTIC_FIXZERO + "=" + fix;
		link = "<a href='" + link + "'>" + title + "</a>";
		return link;
	}

	/**
	 * Get median value
	 * @param v variable
	 * @param groupField already suffixed with ","
	 * @param groupValue
	 * @param table of data
	 * @param where string
	 * @param c Command
	 * @return double
	 */
	private double getMedianValue(String v, String groupField, String groupValue, String table, String where, Command c) {
		// gSelect carries a trailing ", "; every comma is removed so the name can be used in a
		// comparison.
		if (groupField != null) groupField = groupField.replace(",", "");
		// Add optional grouping field
		String whereFiltered = (groupField != null && groupField.trim().length() > 0) ? where + " AND " + groupField + "='" + DbConnection.escapeSQL(groupValue) + "' " : where;
		// Get optimized median value

		double recordsNr = DbConnection.dLookupInt("COUNT(*)", table, whereFiltered + " ORDER BY " + v, c.getConnection());
		// One middle record for an odd count, two middle records to average for an even count
		int limit = (recordsNr%2 == 1) ? 1 : 2;
		// Example: 5 records give offset 2 and limit 1, the third value; 6 records give offset 2
		// and limit 2, the third and fourth averaged. 0 records give offset 0 and no row.
		int midRecord = (int) Math.max(0, Math.floor((recordsNr-1)/2));

		String query = "SELECT "+ v +" FROM " + table + " WHERE " + whereFiltered +
		" ORDER BY " + v + " LIMIT " + limit + " OFFSET " + midRecord;
		double first;
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(query);
			first = 0.0;
			// No row means no matching records, and the median is reported as 0.0.
			if (rs.next()) { first = rs.getDouble(1); }
			else { return 0.0; }

			// A second row exists only for an even count, and the two middle values are averaged.
			if (rs.next()) { return (first + rs.getDouble(1)) / 2.0; }
			else { return first; }
		}
		catch (Exception e) { e.printStackTrace(); System.out.println(query); return 0.0; }
		finally { DbClose.close(rs); }
	}

	/**
	 * Build list of statistic actions
	 * @param SagID
	 * @param variable
	 * @param grouping
	 * @param nonZero
	 * @param useGrouping
	 * @return html string
	 */
	private String getOptions(int SagID, Command c, String variable, String grouping, boolean nonZero, boolean useGrouping) {
		StringBuilder out = new StringBuilder();
		// Split out options as different groupings
		out.append("<div class='btn-toolbar'>");
		out.append("<div class='btn-group'>");
		String query = "SELECT FeltSystemNavn, FeltNavn " +
		" FROM formfield" +
		" INNER JOIN systemdatatype ON systemdatatype.FeltTypeID = formfield.FeltTypeID " +
		" WHERE systemdatatype.StatisticTestType = 1 AND SagID =" + SagID +
		" ORDER BY FeltNavn";
		// The ANOVA link is offered only when a grouping is selected.
		if (useGrouping) {
			// Anova from full data table
			String anovaOptionLink = getOtherLinks(HttpNames.COMMAND_STAA, variable, grouping, c.language.HeaderStatAnova, nonZero);
			// Adds button classes to the anchor by rewriting its opening tag.
			out.append( anovaOptionLink.replace("<a", "<a class='menuItem btn btn-default'"));
		}
		ResultSet rs = null;
		try {
			// Errors here are swallowed, and the toolbar keeps whatever links were added before
			// the failure.
			rs = c.getConnection().createStatement().executeQuery(query);
			while (rs.next()) {
				String splitOptionName = c.language.PivotAgainst + " " + rs.getString(2);
				out.append( ElementCommand.getStatisticsVariable(SagID, variable, splitOptionName, rs.getString(1), nonZero).replace("<a", "<a class='menuItem btn btn-default'"));
			}
		}
		catch (Exception e) { }
		finally { DbClose.close(rs); }
		out.append("</div>");
		out.append("</div>");
		return out.toString();
	}
}
