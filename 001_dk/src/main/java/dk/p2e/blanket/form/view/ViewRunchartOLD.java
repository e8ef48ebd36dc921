/*
 * Renders indicator run charts for the current case type in one of three forms: a dashboard grid
 * of small charts, one large chart with a selector form, or the XML data document that the chart
 * component fetches back through its own link. showData checks analyst rights and case access,
 * reads item, view and period from the request into fields, then picks a branch. The later
 * builders read those fields, so showData has to run before them. Each chart embeds an encoded
 * link that carries the same parameters plus an XML flag, and the request made through that link
 * returns the chart's rows.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.IndicatorData;
import dk.p2e.blanket.form.objects.IndicatorView;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.util.Current;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;
import dk.p2e.util.XmlHelper;

import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Hashtable;

@Deprecated
public class ViewRunchartOLD {

    /**
     * Request context used by every builder: it supplies SagID, the connection and language texts,
     * plus the page flags that showData switches off for XML output.
     */
    Command command = null;
    Security security = null;

    // data query
    int indicatorItemID = 1;
    int indicatorViewID = 1;
    /**
     * Period bounds are kept as d/M/yyyy text without zero padding. They go unchanged into links
     * and form inputs and are converted only when bound into the SQL in showIndicatorXmlData.
     */
    String periodStart = "1/1/2012";
    String periodEnd = "31/12/2012";

    // data in query
    IndicatorData data = null;
    /**
     * Loaded in showData only on the item path; showIndicatorXmlData dereferences both, so it
     * works only after an item ID other than 0 was given.
     */
    IndicatorView view = null;

    /**
     * Starts with a one-year window ending today; showData replaces it only on the item path, so
     * the dashboard list's links keep this window.
     */
    public ViewRunchartOLD(Command command, Security security) {
        this.command = command;
        this.security = security;

        // init dates
        periodStart = Current.Day() + "/" + Current.Month() + "/" + (Current.Year() - 1);
        periodEnd = Current.Day() + "/" + Current.Month() + "/" + Current.Year();
    }

    public StringBuilder showData(Hashtable parameters) {
        // Both checks return an empty builder rather than a message, so a denied user just gets an
        // empty page section.
        if (!security.isAnalyst()) {
            return new StringBuilder("");
        }

        if (!security.displaySolutions.allow(command.SagID)) {
            return new StringBuilder("");
        }
        // get data request parameters
        indicatorItemID = Parser.getInteger((String) parameters.get(HttpNames.QUERY_RUNCHART_ITEM));
        indicatorViewID = Parser.getInteger((String) parameters.get(HttpNames.QUERY_RUNCHART_VIEW));

        // When the item parameter parses to 0 the dashboard list is shown, and the period fields
        // stay as the constructor set them.
        if (indicatorItemID == 0) {
            return showIndicatorList();    //NO ITEM SELECTED
        }

        // get indicatordata and indicatorview (from db)
        data = IndicatorData.factory(indicatorItemID, command.getConnection());
        // A view ID of 0 falls back to the default view stored on the loaded indicator.
        if (indicatorViewID == 0) {
            indicatorViewID = data.defaultIndicatorViewID;
        }
        view = IndicatorView.factory(indicatorViewID, command.getConnection());

        Calendar now = Calendar.getInstance();
        periodStart = (String) parameters.get(HttpNames.QUERY_RUNCHART_FROM);
        periodEnd = (String) parameters.get(HttpNames.QUERY_RUNCHART_ENDS);

        // Calendar.MONTH counts from 0, hence the +1; no zero padding is added, matching the
        // d/M/yyyy text used elsewhere.
        if (periodEnd == null) {
            periodEnd = now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        }

        if (periodStart == null) {
            // The default start is defaultPeriodDaysLength days before today, so a length of 30
            // gives a window of 30 days. periodEnd was built before now is shifted here, so it
            // still holds today.
            now.add(Calendar.DATE, -1 * data.defaultPeriodDaysLength);
            periodStart = now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        }

        // -----------------------------------------------
        // Draw chart
        String xmlDataParameter = (String) parameters.get(HttpNames.QUERY_XMLDATA);
        // Any value of the XML parameter selects the data response. Links and the HTML template
        // are switched off so that only the bare XML document is sent.
        if (xmlDataParameter != null) {
            command.flagNoLinks = true;
            command.templateHtml = false;

            return showIndicatorXmlData();   //XML DATA HOOK
        }

        return showIndicatorItem();
    }

    /**
     * Header for data dashboard...
     */
    public String getHeaderTitle() {
        return ElementContent.wrapTableHeader(command.SagID,
                command.getDefinition(command.SagID).getDisplayName(command.getLanguageID()),
                command.language.HeaderDashboard);
    }

    /**
     * Shows each indicator row returned by the query as a linked small chart. Each loop pass
     * writes the row's ID into the indicatorItemID field, which getLink reads, so the link has to
     * be built after that assignment.
     */
    private StringBuilder showIndicatorList() {
        StringBuilder page = new StringBuilder();
        if (!command.flagNoLinks) {
            page.append(MenuBuilder.getListMenu(command, security));
        }

        ResultSet rs = null;
        page.append(getHeaderTitle());
        page.append("<table><tr><td>");
        int chartCounter = 0;
        try {

            rs = command.getConnection().createStatement().executeQuery("SELECT IndicatorID"
                    + " FROM " + DbNames.FORMINDICATOR
                    + " WHERE IsActive=1 AND IsDashboard=1 AND SagID=" + command.SagID + " OR SagID=1 "
                    + "ORDER BY SagID");
            while (rs.next()) {
                indicatorItemID = rs.getInt(1);

                String xmlLink = getXmlDataLink(11);  //RunChart in view ID 11 is fixed
                String chart = getChart(xmlLink, 300, 500);
                // Removing the XML flag together with the & that follows it turns the data link
                // into a page link, so a click on a chart opens that item's full view instead of
                // raw XML.
                String usrLink = xmlLink.replace(HttpNames.QUERY_XMLDATA + "=1&", "");
                page.append("<a href='" + usrLink + "'>" + chart + "<p>" + command.language.RunchartDetails + "</p></a>");
                chartCounter++;
                // A counter of 1 gives "</td><td>", placing the next chart beside the first; a
                // counter of 2 closes the row, so charts are laid out two per row.
                String seperator = chartCounter % 2 == 0 ? "</td></tr><tr><td>" : "</td><td>";
                page.append(seperator);
            }
        } catch (Exception e) {
            // On a query failure the trace is printed and the page is still closed, keeping the
            // charts already appended.
            e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
        page.append("</td></tr></table>");
        return page;
    }

    /**
     * Relative source of the chart component, used by both the object and the embed tag in
     * getChart.
     */
    static String chartComponent = "FlashChart.swf";

    /**
     * Draws the selected item and view at height 500 and width 700. When links are allowed, the
     * form for changing item, period and view follows the chart.
     */
    private StringBuilder showIndicatorItem() {
        StringBuilder page = new StringBuilder();
        if (!command.flagNoLinks) {
            page.append(MenuBuilder.getListMenu(command, security));
        }

        String xmlLink = getXmlDataLink(indicatorViewID);

        page.append("<p>");
        page.append(getChart(xmlLink, 500, 700));
        if (!command.flagNoLinks) {
            page.append(getFormSelector());
        }
        page.append("</p>");
        return page;
    }

    /**
     * Extends getLink with the view ID, the XML flag and a millisecond stamp that makes every
     * generated URL distinct, so a cache keyed on the URL does not return an earlier response. The
     * parameter shadows the field, which lets the dashboard pass a fixed view.
     */
    private String getXmlDataLink(int indicatorViewID) {
        return new StringBuilder().append(getLink()).append("&").append(HttpNames.QUERY_RUNCHART_VIEW).append("=")
                .append(indicatorViewID).append("&").append(HttpNames.QUERY_XMLDATA).append("=1")
                .append("&stamp=").append(System.currentTimeMillis())
                .toString();
    }

    /**
     * Builds the flash chart object that loads its data from the given link.
     */
    private static String getChart(String xmlLink, int height, int width) {
        // The link contains its own ? and & separators, so it is URL-encoded before it becomes the
        // XMLDataFile value; left raw, its parameters would be read as the component URL's own.
        xmlLink = encodeHtml(xmlLink);

        StringBuilder page = new StringBuilder();
        /* required for swf */
        page.append(
                "\n<object "
                + "title='Runchart' tabindex='1' accesskey='q' "
                + "height='" + height + "' width='" + width + "' "
                + "codebase='http://fpdownload.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=8,0,0,0' "
                + "classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000'>");

        // The object param and the embed tag carry the same source, so either tag form loads the
        // same data.
        page.append("\n  <param name='movie' value=\"" + chartComponent + "?XMLDataFile=" + xmlLink + "\" />");
        page.append("\n  <param name='quality' value='high' />");
        page.append("\n  <param name='wmode' value='transparent' />");
        page.append("\n  <param name='scale' value='exactfit' />");
        page.append("\n  <embed src='" + chartComponent + "?XMLDataFile=" + xmlLink + "' "
                + "quality='high' "
                + "pluginspage='http://www.macromedia.com/go/getflashplayer' "
                + "type='application/x-shockwave-flash' "
                + "width='" + width + "' height='" + height + "' scale='exactfit' wmode='transparent'>");
        page.append("\n</object>");
        page.append("\n");

        return page.toString();
    }

    /**
     * GET form that returns to the time command with SagID, item, period and view, so submitting
     * it reruns showData with the chosen values.
     */
    private String getFormSelector() {
        StringBuilder form = new StringBuilder();

        form.append("<br/>");
        form.append(ElementInput.htmlHidden("SagID", command.SagID));
        form.append(ElementInput.htmlHidden(HttpNames.COMMAND, HttpNames.COMMAND_TIME));
        form.append(getItemSelector());
        form.append(" &nbsp; ");
        form.append(command.language.RunchartPeriod).append(": ");
        form.append(ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_FROM, periodStart, 10, false) + " - ");
        form.append(ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_ENDS, periodEnd, 10, false));
        form.append(" &nbsp; ");
        form.append(command.language.RunchartViewtype).append(": ");
        form.append(getViewSelector());
        form.append(" &nbsp; ");

        form.append(ElementInput.htmlSubmitButton("Show", ""));
        return ElementContent.wrapFormGet(form.toString());
    }

    /**
     * Options come from every row of the view table, with the current indicatorViewID as the
     * selected value.
     */
    private String getViewSelector() {
        String sql = "SELECT ID, Title FROM " + DbNames.INDICATORVIEW;
        return ElementInput.renderSelectBox(HttpNames.QUERY_RUNCHART_VIEW, indicatorViewID + "", sql, command.getConnection(), false);
    }

    private String getItemSelector() {
        String sql = "SELECT IndicatorID, Indicator FROM " + DbNames.FORMINDICATOR;
        return ElementInput.renderSelectBox(HttpNames.QUERY_RUNCHART_ITEM, this.indicatorItemID + "", sql, command.getConnection(), false);
    }

    /**
     * Values are appended as they are; the period text and IDs come from the fields set by
     * showData, the constructor or the dashboard loop.
     */
    private String getLink() {
        return HttpNames.SERVLET_MAIN + "?SagID=" + command.SagID
                + "&" + HttpNames.COMMAND + "=" + HttpNames.COMMAND_TIME
                + "&" + HttpNames.QUERY_RUNCHART_FROM + "=" + periodStart
                + "&" + HttpNames.QUERY_RUNCHART_ENDS + "=" + periodEnd
                + "&" + HttpNames.QUERY_RUNCHART_ITEM + "=" + indicatorItemID;
    }

    /**
     * Performs URL encoding with UTF-8, not HTML escaping; any exception yields an empty string,
     * leaving the chart without a data link.
     */
    public static String encodeHtml(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception ex) {
            return "";
        }

    }

    // -----------------------------------------------------------------------------------	///

    /**
     * Generates XML from a data query
     */
    private StringBuilder showIndicatorXmlData() {
        // get data for
        boolean useBounds = view.useBounds() && data.useBounds;
        // The filter holds two placeholders, which are bound below to start and end in that order.
        String periodFilter = buildQueryFilter(data.queryPeriodName, this.periodStart, this.periodEnd);
        Definition form = command.getDefinition(command.SagID);

        // upperBound/lowerbounds is always based on avg value for given period (day, week etc)
        // so you need to multiply to get bound for counts
        String upperBound = "", lowerBound = "";
        if (useBounds) {
            // Example: with upperBounds 10 and a view periodDayLength of 7, a count indicator gets
            // an upper bound of 70, while an average indicator keeps 10.
            upperBound = "" + (data.isAverage ? data.upperBounds : data.upperBounds * view.periodDayLength);
            lowerBound = "" + (data.isAverage ? data.lowerBounds : data.lowerBounds * view.periodDayLength);
        }
        StringBuilder resultTableLines = new StringBuilder("");
        // The table name is the data prefix plus the form's system name. Column 1 of the result is
        // the view's period label and column 2 the indicator expression, read below as name and
        // value.
        String sql = buildQuery(DbNames.DATA_PREFIX + form.FORMSYSTEMNAME, periodFilter, data, view);

        ResultSet rs = null;
        try {
            PreparedStatement ps = command.getConnection().prepareStatement(sql);
            // ParserDate converts the d/M/yyyy text to the database date form before binding.
            ps.setString(1, ParserDate.dateFormattedToDatabase(this.periodStart));
            ps.setString(2, ParserDate.dateFormattedToDatabase(this.periodEnd));
            rs = ps.executeQuery();
            while (rs.next()) {
                String rowXml = useBounds
                        ? chartRowValue(rs.getString(1), rs.getString(2), upperBound, lowerBound)
                        : chartRowValue(rs.getString(1), rs.getString(2));

                resultTableLines.append(rowXml + "\n");
            }
        } catch (Exception e) {
        } finally {
            DbClose.close(rs);
        }

        StringBuilder chartDataColumns = new StringBuilder("");
        chartDataColumns.append(chartColumn("col1", data.measureTitle));
        // col1 always holds the measure; the bound columns are declared only when rows carry them,
        // so column declarations and row attributes stay in step.
        if (useBounds) {
            chartDataColumns.append(chartColumn("col2", "Lower bound"));	//multi-lang
            chartDataColumns.append(chartColumn("col3", "Upper bound"));	//multi-lang
        }

        String display = form.getDisplayName(command.getLanguageID());
        // The XML skeleton comes from system configuration and is filled by replacing three
        // tokens; a token missing from it is simply not filled. Only the title is XML-encoded
        // here, while columns and rows are inserted as built.
        String content = command.getSystemConfigurationValue("ChartXml.DotMulti");
        content = content.replace("---TITLE---", XmlHelper.encodeXML(display + ": " + data.measureTitle + " (" + view.queryTitle + ")")); //MULTI-LANG
        content = content.replace("---COLUMNS---", chartDataColumns.toString());
        content = content.replace("---RESULTLINES---", resultTableLines.toString());
        return new StringBuilder(content);
    }

    private String chartColumn(String field, String name) {
        return "<column field=\"" + field + "\" name=\"" + XmlHelper.encodeXML(name) + "\"/>";
    }

    private String chartRowValue(String name, String value) {
        return "<row col1=\"" + value + "\" name=\"" + name + "\"/>";
    }

    private String chartRowValue(String name, String value, String upper, String lower) {
        return "<row col1=\"" + value + "\" col2=\"" + upper + "\" col3=\"" + lower + "\" name=\"" + name + "\"/>";
    }

    /**
     * Produces SELECT period-select, expression FROM table plus joins WHERE (data filter) AND
     * period BETWEEN ? AND ? GROUP BY period-grouping. queryJoinTables is appended directly after
     * the table name, so it has to begin with its own space.
     */
    private String buildQuery(String tableName, String periodFilter, IndicatorData data, IndicatorView view) {
        return "SELECT " + view.getSelect(data.queryPeriodName) + ", " + data.queryExpression + " FROM " + tableName + data.queryJoinTables
                + " WHERE (" + data.queryDataFilter + ") AND " + periodFilter
                + " GROUP BY " + view.getGroupBy(data.queryPeriodName);
    }

    /**
     * The period values are not put into the text; they are bound as parameters 1 and 2 in
     * showIndicatorXmlData.
     */
    private String buildQueryFilter(String queryPeriodName, String start, String end) {
        return queryPeriodName + " BETWEEN ? AND ?";
    }
}
