/*
 * Counts list records per value of one chosen field and returns them in one of four forms: an HTML
 * table, tab-separated text, an XML row list filled into a configured chart template, or a page
 * embedding a chart component that loads that XML through a second request. showList picks the
 * path from the format parameter. "htm" and "csv" run the query at once. Any other value renders
 * the chart page, whose data URL repeats the request with the XML-data parameter, so the next call
 * runs the query in XML form. collectDataList fills resultTableLines in the requested format and
 * sets hasErrors on failure. The class is annotated @Deprecated.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Style;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;
import dk.p2e.util.XmlHelper;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.Hashtable;

@Deprecated
public class FormViewListCountOLD extends FormViewList
{
	String GroupByFormat;

	String GroupByFieldName;

	Field GroupByField;

	StringBuilder page = new StringBuilder();

	public FormViewListCountOLD(Command command, Security security)
	{
		super(command, security);
	}

	@Override
	public StringBuilder showList(Hashtable parameters)
	{
		fields.parseFeltDefinition(security, command,0);

		GroupByFieldName = (String) parameters.get(HttpNames.QUERY_GROUPBY);
		GroupByField = fields.getElementByFieldName(GroupByFieldName);

		GroupByFormat = (String) parameters.get(HttpNames.QUERY_GROUPBY_FORMAT);

		// The format parameter must be present; if it is missing, equals is called on null and
		// throws.
		if (GroupByFormat.equals("htm"))
		{
			collectDataList(FORMAT_HTM);
			return buildPage();
		}
		else if (GroupByFormat.equals("csv"))
		{
			command.setResponseType(HttpNames.FORMAT_SPREADSHEET);
			collectDataList(FORMAT_CSV);

			// The flag is set on the shared command object, so anything else rendering with the
			// same command also sees it.
			command.flagNoLinks = true;
			return buildPageCSV();
		}
		else
		{
			String xmlDataParameter = (String) parameters.get(HttpNames.QUERY_XMLDATA);
			if (xmlDataParameter != null)
			{
				// This is the request made by the chart component. The links and the page template
				// are switched off so that only the filled XML is returned.
				collectDataList(FORMAT_XML);
				command.flagNoLinks = true;
				command.templateHtml = false;
				return buildPageXML();				
			}
			else
			{
				// No query runs here; the page only embeds the component, which fetches its data
				// from the link built in buildPageChart.
				return buildPageChart(GroupByFormat);
			}
		}
	}

	boolean hasErrors = false;

	@Override
	public StringBuilder buildPage()
	{
		StringBuilder page = new StringBuilder();
		if (!command.flagNoLinks)
		{
			page.append(MenuBuilder.getListMenu(command, security));
		}
        if (Policy.doListShowNameHeader)
        {
        	page.append(getHeaderTitle(command.language.HeaderStatSums));
        }
		if (!this.hasErrors)
		{
			page.append("<table class='" + StyleNames.TABLE_LIST + "'>");
			page.append("<tr><th>" + GroupByField.getDisplayName() + "</th><th>Count</th></tr>");
			page.append(resultTableLines);
			page.append("</table>");
		}
		else
			page.append("Error calculating sums - please select another field");

		if (!command.flagNoLinks)
		{
			page.append("<p>" + footerOptionMenu() + "</p>");
			page.append(buildQueryItems());
		}
		return page;
	}

	public StringBuilder buildPageCSV()
	{
		// Each CSV row begins with a newline, so the header needs none of its own. For example,
		// the output is "Status\tCount\nOpen\t4\nClosed\t7", with no trailing newline.
		return new StringBuilder(GroupByField.getDisplayName() + "\t" + "Count" + resultTableLines);
	}

	public StringBuilder buildPageXML()
	{
		String content = "";
		// Only "bar", "pie" and "dot" load a template; any other format leaves content empty, so
		// the replacements below return an empty string.
		if (GroupByFormat.equals("bar"))
		{
			content = command.getSystemConfigurationValue("ChartXml.Bar");
		}
		if (GroupByFormat.equals("pie"))
		{ 
			content = command.getSystemConfigurationValue("ChartXml.Pie");
		}
		if (GroupByFormat.equals("dot"))
		{
			content = command.getSystemConfigurationValue("ChartXml.Dot");
		}

		// The title and field name pass through encodeXml, which also turns a bare "1" or "0" into
		// Yes or No.
		content = content.replace("---TITLE---", encodeXml(command.language.ChartDistribution + " " + GroupByField.getDisplayName()));
		content = content.replace("---FIELDNAME---", encodeXml(GroupByField.getDisplayName()));
		// The rows are inserted as they are, since collectDataList already encoded each name.
		content = content.replace("---RESULTLINES---", this.resultTableLines);

		return new StringBuilder(content);
	}

	public StringBuilder buildPageChart(String type)
	{
		StringBuilder page = new StringBuilder();
        
		if (!command.flagNoLinks)
        {
        	page.append(MenuBuilder.getListMenu(command, security));
        }

        if (Policy.doListShowNameHeader)
        {
        	page.append(getHeaderTitle(command.language.HeaderStatSums));
        }
		String chartComponent = "FlashChart.swf";

		// Points back at this view: with QUERY_XMLDATA set, showList takes the XML branch for the
		// same field and format.
		String xmlLink = "" + HttpNames.SERVLET_MAIN
				+ "?SagID=" + command.SagID + "&"
				+ HttpNames.COMMAND + "=" + HttpNames.COMMAND_SUMS + "&" + HttpNames.QUERY_GROUPBY + "=" + GroupByFieldName + "&"
				+ HttpNames.QUERY_GROUPBY_FORMAT + "=" + GroupByFormat + "&" + HttpNames.QUERY_XMLDATA + "=1" + // switch to XML output
				"&stamp=" + System.currentTimeMillis(); // break cache
		// The whole link, including its ? and &, is URL-encoded so it travels as the single value
		// of the XMLDataFile parameter.
		xmlLink = encodeHtml(xmlLink);

		page.append("\n<p>");
		page.append("\n<object title='Adgange' tabindex='1' accesskey='q' height='500' width='700' codebase='http://fpdownload.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=8,0,0,0' classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000'>");
		// The object parameter and the embed fallback carry the same data URL.
		page.append("\n  <param name='movie' value=\"" + chartComponent + "?XMLDataFile=" + xmlLink + "\" />");
		page.append("\n  <param name='quality' value='high' />");
		page.append("\n  <param name='wmode' value='transparent' />");
		page.append("\n  <param name='scale' value='exactfit' />");
		page.append("\n  <embed src='" + chartComponent + "?XMLDataFile=" + xmlLink
				+ "' quality='high' pluginspage='http://www.macromedia.com/go/getflashplayer' type='application/x-shockwave-flash' width='700' height='600' scale='exactfit' wmode='transparent'>");
		page.append("\n</object>");
		page.append("\n</p>");
		if (!command.flagNoLinks)
		{
			page.append("<p>" + footerOptionMenu() + "</p>");
			// The current query parts are wrapped in the list parameter markers.
			page.append(ElementContent.LIST_PARAM_start + command.getQueryParts() + ElementContent.LIST_PARAM_end);
		}
		return page;
	}

	StringBuilder resultTableLines = new StringBuilder("");

	public static final int FORMAT_HTM = 1;
	public static final int FORMAT_XML = 2;
	public static final int FORMAT_CSV = 3;

	private String stripAsClause(String sqlPart)
	{
		// Cuts at the first case-sensitive "AS". The item must contain it, or substring receives
		// -1 and throws.
		return sqlPart.substring(0, sqlPart.indexOf("AS"));
	}
	
	private void collectDataList(int format)
	{
		String dataTableName = command.tablename;
		collectDataSql(true);
		String sqlWhere = " WHERE " + this.command.getWhereList()
				+ this.security.getAllowedRecordsSQL(command.getDefinition(SagID), conn);

		String sql = "";

		if (GroupByField.isTypeNumber)
		{
			sql = GroupByField.getCategoryHandler().getSql(GroupByField.FieldName, collectDataSqlFROM, sqlWhere);
		}
		else
		{
			String groupItem = GroupByField.getSelectSQL(dataTableName);
			if (GroupByField.isTypePeriod)
				groupItem = DbConnection.yearExpression(stripAsClause(groupItem));

			// Number of records for each group (year or category)
			String sqlSelectGroup = "SELECT COUNT(*) AS CountDataID, " + groupItem + " FROM "
					+ collectDataSqlFROM;

			// GROUP BY 2 groups on the group item, leaving the count in column 1 and the value in
			// column 2.
			sql = sqlSelectGroup + sqlWhere + " GROUP BY 2 ";
		}
		Systemout.printsql(sql);
		ResultSet rs = null;
		try
		{
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next())
			{
				String value = rs.getString(2);
				// Records with no value are grouped under the label "N/A".
				if (value == null)
					value = "N/A";

				switch (format)
				{
					case FORMAT_HTM:
						resultTableLines.append("<tr><td>" + XmlHelper.encodeXML(value) + "</td><td align='right'>" + rs.getInt(1) + "</td></tr>");
						break;
					case FORMAT_XML:
						// The count goes in col1 and the name goes through encodeXml. For example,
						// a value of "1" is shown as name="Yes".
						resultTableLines.append("<row col1=\"" + rs.getInt(1) + "\" name=\"" + encodeXml(value) + "\"/>");
						break;
					case FORMAT_CSV:
						resultTableLines.append("\n" + value + "\t" + rs.getInt(1));
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Rows appended before the failure remain; buildPage checks the flag and prints the
			// error text instead.
			this.hasErrors = true;
			EventHandler.addEventSolutionError("Error collecting count data", command, this, e, security.getUserID());
		}
		finally
		{ 
			DbClose.close(rs);
		}
	}

	
	// ***************************************
	// *** List Menu
	// **************************************

	public String footerOptionMenu()
	{
		Style s = command.style;
		
		// One link per output format, all pointing at the same form and group-by field.
		return ElementCommand.groupByValue(SagID, GroupByFieldName, "htm", s.SearchGroupByColumnHtm, "menuStatisticsHtm")
		+ ElementCommand.groupByValue(SagID, GroupByFieldName, "csv", s.SearchGroupByColumnCsv, "menuStatisticsCsv")
		+ ElementCommand.groupByValue(SagID, GroupByFieldName, "bar", s.SearchGroupByColumnBar, "menuStatisticsBar")
		+ ElementCommand.groupByValue(SagID, GroupByFieldName, "dot", s.SearchGroupByColumnDot, "menuStatisticsDot")
		+ ElementCommand.groupByValue(SagID, GroupByFieldName, "pie", s.SearchGroupByColumnPie, "menuStatisticsPie")
		
		+""; 
	}

	public static String encodeHtml(String s)
	{
		try
		{
			// Percent-encodes in UTF-8 for use in a query string. For example, "a&b c" becomes
			// "a%26b+c". An empty string is returned if encoding throws.
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static String encodeXml(String s)
	{
		// XML-escapes first, then maps an exact "1" to Yes and "0" to No. A value such as "10" is
		// left unchanged.
		s = XmlHelper.encodeXML(s);
		if (s.equals("1"))
			s = "Yes";
		if (s.equals("0"))
			s = "No";
		return s;
	}
}
