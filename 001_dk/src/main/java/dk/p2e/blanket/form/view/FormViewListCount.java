/*
 * Counts the records of the current list per distinct value of one chosen field, and returns the
 * counts as an HTML table with a diagram or as tab-separated text. showList parses the field
 * definitions, resolves the group-by field and format from the request parameters, and calls
 * collectDataList. collectDataList runs one grouped SQL query and fills resultTableLines,
 * resultDiagramData and resultLines, which buildPage or buildPageCSV then wrap. A query failure
 * sets hasErrors, which both builders check before using the buffers. The buffers are appended to
 * and never cleared, so they hold the rows of every collectDataList call made on the instance.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Style;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;
import dk.p2e.util.XmlHelper;

import java.sql.ResultSet;
import java.util.Hashtable;

public class FormViewListCount extends FormViewList {
	String GroupByFormat;
	String GroupByFieldName;
	Field GroupByField;
	StringBuilder page = new StringBuilder();

	public FormViewListCount(Command command, Security security) {
		super(command, security);
	}

	@Override
	public StringBuilder showList(Hashtable parameters) {
		// The field definitions are parsed first, because the group-by field is looked up among
		// them on the next lines.
		fields.parseFeltDefinition(security, command, 0);

		GroupByFieldName = (String) parameters.get(HttpNames.QUERY_GROUPBY);
		GroupByField = fields.getElementByFieldName(GroupByFieldName);

		GroupByFormat = (String) parameters.get(HttpNames.QUERY_GROUPBY_FORMAT);

		// Any format other than "csv", including a missing format parameter, falls through to the
		// HTML page.
		if ("csv".equals(GroupByFormat)) {
			command.setResponseType(HttpNames.FORMAT_SPREADSHEET);
			collectDataList(FORMAT_CSV);
			command.setResponseTypeCSV();

			return buildPageCSV();
		} else {
			collectDataList(FORMAT_HTM);
			return buildPage();
		}
	}

	/**
	 * Only collectDataList sets this, on an exception, and nothing resets it.
	 */
	boolean hasErrors = false;

	@Override
	public StringBuilder buildPage() {
		// A local builder that hides the page field, so each call starts from an empty page.
		StringBuilder page = new StringBuilder();
		if (!command.flagNoLinks) {
			page.append(MenuBuilder.getListMenu(command, security));
		}
		if (Policy.doListShowNameHeader) {
			page.append(getHeaderTitle(command.language.HeaderStatSums));
		}
		// Two side-by-side report items: the count table, then the diagram with the CSV link when
		// links are allowed.
		if (!this.hasErrors) {
			page.append("<div class='tsReportLine'>");
			page.append("<div class='tsReportLineItem'>");

			page.append("<table class='" + StyleNames.TABLE_LIST + "'>");
			page.append("<tr><th>" + GroupByField.getDisplayName() + "</th><th>Count</th></tr>");
			page.append(resultTableLines);
			page.append("</table>");

			page.append("</div>");

			if (!command.flagNoLinks) {
				page.append("<div class='tsReportLineItem'>");

				page.append(ScriptDiagrams.getDiagram());
				page.append(ScriptDiagrams.getDiagramCore(1, resultDiagramData, true, true, null,
						getDiagramType(), ScriptDiagrams.getStyle()));

				page.append("<p>" + footerOptionMenu() + "</p>");

				page.append("</div>");
			}
			page.append("</div>");
		} else {
			page.append("Error calculating sums - please select another field");}

		if (!command.flagNoLinks) {
			page.append(buildQueryItems());
			// The script imports are inserted at the front after everything else has been
			// appended, so they come before the menu.
			page.insert(0, ScriptElements.jsImports(command));
		}
		return page;
	}

	/** Picks the diagram type from the number of result rows */
	private int getDiagramType() {
		// Chosen by row count: 0–3 rows give a pie, 4–5 give columns, 6–11 give horizontal bars,
		// and 12 or more give a line chart. For example, 5 groups give CHART_BAR_COLS.
		if (resultLines < 4) {
			return ScriptDiagrams.CHART_PIE;
		} else if (resultLines < 6) {
			return ScriptDiagrams.CHART_BAR_COLS;
		} else if (resultLines < 12) {
			return ScriptDiagrams.CHART_BAR_ROWS;
		}
		else {
			return ScriptDiagrams.CHART_LINE;}
	}

	public StringBuilder buildPageCSV() {
		if (this.hasErrors) {
			return new StringBuilder("Error calculating sums - please select another field");
		}
		// Each CSV row already ends in a newline. For example, the header "Status\tCount\n"
		// followed by "Open\t4\n" ends the text with a newline.
		return new StringBuilder(GroupByField.getDisplayName() + "\t" + "Count" + "\n" + resultTableLines);
	}

	/**
	 * Counts every row read, whatever the format; only getDiagramType uses it.
	 */
	int resultLines = 0;

	/**
	 * Holds HTML table rows or CSV lines, depending on the format given to collectDataList.
	 */
	StringBuilder resultTableLines = new StringBuilder("");
	/**
	 * Filled only for HTML, with one "['label',count],\n" entry per group for the diagram script.
	 */
	StringBuilder resultDiagramData = new StringBuilder("");

	/**
	 * The switch in collectDataList handles only HTM and CSV, so any other code counts rows but
	 * adds no output.
	 */
	public static final int FORMAT_HTM = 1;
	public static final int FORMAT_XML = 2;
	public static final int FORMAT_CSV = 3;

	private String stripAsClause(String sqlPart) {
		// Keeps the text before the first case-sensitive "AS". For example, "t.Date AS Date"
		// becomes "t.Date ". The item must contain "AS", or indexOf returns -1 and substring
		// throws.
		return sqlPart.substring(0, sqlPart.indexOf("AS"));
	}

	/** Escapes a value for use inside a quoted JavaScript string literal */
	private static String encodeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void collectDataList(int format) {

		String dataTableName = command.tablename;
		// Called before collectDataSqlFROM is read below.
		collectDataSql(true);
		// The allowed-records SQL from security is appended directly after the list's own filter.
		String sqlWhere = " WHERE " + this.command.getWhereList()
				+ this.security.getAllowedRecordsSQL(command.getDefinition(SagID), conn);

		String sql = "";

		// For numeric fields the category handler builds the whole query from the FROM and WHERE
		// parts.
		if (GroupByField.isTypeNumber) {
			sql = GroupByField.getCategoryHandler().getSql(GroupByField.FieldName, collectDataSqlFROM, sqlWhere);
		} else {

			String groupItem = GroupByField.getSelectSQL(dataTableName);
			if (GroupByField.isTypePeriod) {
				// For period fields the alias is cut off and the expression is wrapped so that
				// records group by year.
				groupItem = DbConnection.yearExpression(stripAsClause(groupItem));
			}

			// Number of records for each group (year or category)
			String sqlSelectGroup = "SELECT COUNT(*) AS CountDataID, " 
					+ groupItem + " FROM " + collectDataSqlFROM;

			// GROUP BY 2 groups on the second select column, so column 1 is the count and column 2
			// is the group value read below.
			sql = sqlSelectGroup + sqlWhere + " GROUP BY 2 ";
		}
		Systemout.printsql(sql);
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery(sql);

			while (rs.next()) {
				this.resultLines++;
				String value = rs.getString(2);
				if (value == null)
					value = "N/A";
				// Only the text between the first and second '@' is kept. For example,
				// "12@Copenhagen" becomes "Copenhagen", and "a@b@c" becomes "b".
				if (value.contains("@"))
					value = value.split("@")[1]; // keep only the part after '@'
				value = value.trim();

				switch (format) {
				case FORMAT_HTM:
					// The value is XML-encoded for the table cell and JavaScript-escaped for the
					// diagram entry.
					resultTableLines.append("<tr><td>" + XmlHelper.encodeXML(value) + "</td><td align='right'>" + rs.getInt(1) + "</td></tr>");

					resultDiagramData.append("['" + encodeJsString(value) + "'," + rs.getInt(1) + "],\n");

					break;
				case FORMAT_CSV:
					resultTableLines.append(value).append("\t").append(rs.getInt(1)).append("\n");
					break;

				}
			}
		} catch (Exception e) {
			// hasErrors stays set and any rows added before the failure are kept. buildPage then
			// and buildPageCSV show the error text instead of the partial lines.
			this.hasErrors = true;
			EventHandler.addEventSolutionError("Error collecting count data", command, this, e, security.getUserID());
		} finally {
			DbClose.close(rs);
		}
	}

	// ***************************************
	// *** List Menu
	// **************************************
	public String footerOptionMenu() {
		Style s = command.style;
		// One CSV download link for the same form and group-by field.
		return ElementCommand.groupByValue(SagID, GroupByFieldName, "csv",
				s.SearchGroupByColumnCsv, "menuStatisticsCsv btn btn-default") + "";

	}

}
