/*
 * Builds HTML pages of line charts for a form's indicators over a date period. showData checks the
 * user's rights and reads the item, view and period from the request. It then either lists the
 * active dashboard indicators as small charts with detail links, or shows one indicator as a large
 * chart above a selection form. Every chart goes through getChart and showIndicatorData, which
 * build a grouped SQL query from the indicator and the view and turn the rows into script array
 * lines. The fields below are shared state: showData sets them, and the chart, query, link and
 * selector methods read them.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.IndicatorData;
import dk.p2e.blanket.form.objects.IndicatorView;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.Current;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Renders indicator run charts as line diagrams, optionally with lower and
 * upper bounds.
 */
public class ViewRunchart
{
  Command    command         = null;
  Security   security        = null;
  /**
   * Selected indicator. Zero from the request means show the list, and the list loop overwrites it
   * per row so each details link points at its own row.
   */
  int        indicatorItemID = 1;
  /**
   * Selected view. Zero makes getChart take the indicator's default view and store it back here.
   */
  int        indicatorViewID = 1;
  String     periodStart     = "1/1/2012";
  String     periodEnd       = "31/12/2012";
  /**
   * SQL text appended right after the WHERE clause in buildQuery. It is set by showData, or by
   * showResults in the freeform view.
   */
  String     securityFilter  = "";

  public ViewRunchart(Command command, Security security)
  {
    this.command = command;
    this.security = security;
    // The default period runs from the same day one year back to today.
    periodStart = getDateWithYearOffset(-1);
    periodEnd = getDateWithYearOffset(0);
  }

  protected String getDateWithYearOffset(int offset)
  {
    // Builds today's day/month/year string with only the year shifted, so -1 gives the same day
    // and month last year.
    return Current.Day() + "/" + Current.Month() + "/" + (Current.Year() + offset);
  }

  public StringBuilder showData(Hashtable parameters)
  {
    // Users who are not normal users, or who may not view this form, get an empty page.
    if (security.isNormalUser() == false)
      return new StringBuilder("");

    if (security.displaySolutions.allow(command.SagID) == false)
      return new StringBuilder("");

    securityFilter = security.getAllowedRecordsSQL(command.getDefinition(), command.getConnection());

    indicatorItemID = Parser.getInteger((String) parameters.get(HttpNames.QUERY_RUNCHART_ITEM));
    indicatorViewID = Parser.getInteger((String) parameters.get(HttpNames.QUERY_RUNCHART_VIEW));
    // An item ID of 0 shows the overview list instead of a single chart.
    if (indicatorItemID == 0)
    {
      return showIndicatorList();
    }

    // These may be null when the request lacks them; getChart then fills them from today and the
    // indicator's default length.
    periodStart = (String) parameters.get(HttpNames.QUERY_RUNCHART_FROM);
    periodEnd = (String) parameters.get(HttpNames.QUERY_RUNCHART_ENDS);

    return showIndicatorItem(indicatorItemID);
  }

  public String getHeaderTitle()
  {
    return ElementContent.wrapTableHeader(command.SagID, command.getDefinition(command.SagID).getDisplayName(command.getLanguageID()), command.language.HeaderDashboard);
  }

  private StringBuilder showIndicatorList()
  {
    StringBuilder page = new StringBuilder();

    if (command.flagNoLinks == false)
    {
      page.append(MenuBuilder.getListMenu(command, security));
      page.insert(0, ScriptElements.jsImports(command));
    }

    page.append(ElementContent.getContentStart());
    page.append(getHeaderTitle());
    page.append("<div class='tsReportLine'>");
    page.append(ScriptDiagrams.getDiagram());
    ResultSet rs = null;
    try
    {
      // Rows for this form and for SagID 1 are both listed. When this form's ID is above 1, the
      // shared SagID 1 rows sort first.
      rs = command.getConnection().createStatement().executeQuery("SELECT * FROM " + DbNames.FORMINDICATOR + " WHERE IsActive=1 AND IsDashboard=1 AND (SagID=" + command.SagID + " OR SagID=1) ORDER BY SagID");
      boolean useDefault = true;
      // getChart overwrites indicatorViewID with a row's default when it is 0. Restoring the
      // requested value on each row stops one row's default from leaking into the next.
      int requestedViewID = indicatorViewID;
      while (rs.next())
      {
        useDefault = false;
        page.append("<div class='tsReportLineItem'>");
        IndicatorData i = new IndicatorData();
        i.IndicatorID = rs.getInt("IndicatorID");
        i.measureTitle = rs.getString("Indicator");
        i.queryExpression = rs.getString("QueryValue");
        i.queryDataFilter = rs.getString("QueryFilter");
        // A missing filter becomes 1=1 so the WHERE clause built later stays valid.
        if (i.queryDataFilter == null)
          i.queryDataFilter = "1=1";
        i.queryPeriodName = rs.getString("QueryPeriod");
        i.isAverage = rs.getBoolean("IsAverage");
        i.useBounds = rs.getBoolean("IsBound");
        i.lowerBounds = rs.getDouble("BoundLower");
        i.upperBounds = rs.getDouble("BoundUpper");
        i.defaultIndicatorViewID = rs.getInt("DefaultIndicatorViewID");
        i.defaultPeriodDaysLength = rs.getInt("DefaultPeriodLength");
        indicatorItemID = i.IndicatorID;
        indicatorViewID = requestedViewID;
        String chart = getChart(i, false);
        // The link carries the view getChart settled on for this row.
        String usrLink = getLink() + "&" + HttpNames.QUERY_RUNCHART_VIEW + "=" + indicatorViewID;
        page.append(chart + "<a class='btn btn-default' href='" + usrLink + "'>" + command.language.RunchartDetails + "</a>");
        page.append("</div>");
      }
      // With no dashboard rows, the built-in default indicator (ID -1) is charted instead.
      if (useDefault)
      {
        IndicatorData i = getDefaultIndicator();
        indicatorItemID = i.IndicatorID;
        String chart = getChart(i, false);
        String usrLink = getLink() + "&" + HttpNames.QUERY_RUNCHART_VIEW + "=" + indicatorViewID;
        page.append(chart + "<a class='btn btn-default' href='" + usrLink + "'>" + command.language.RunchartDetails + "</a>");
      }
    }
    catch (Exception e)
    {
      // On failure the stack trace is printed and the page is closed with whatever was built so
      // far.
      e.printStackTrace();
    }
    finally
    {
      DbClose.close(rs);
    }

    page.append("</div>");
    page.append(ElementContent.getContentEnd());
    return page;
  }

  /**
   * Marks the built-in indicator that has no database row. showIndicatorItem and getItemSelector
   * compare against it.
   */
  static int defultIndicatorID = -1;

  /**
   * Only the ID and form are set; every other field keeps its IndicatorData default.
   */
  IndicatorData getDefaultIndicator()
  {
    IndicatorData i = new IndicatorData();
    i.IndicatorID = defultIndicatorID;
    i.SagID = command.SagID;
    return i;
  }

  private StringBuilder showIndicatorItem(int indicatorItemID)
  {
    // The default ID skips the database lookup.
    IndicatorData i = indicatorItemID == defultIndicatorID ? getDefaultIndicator() : IndicatorData.factory(indicatorItemID, command.getConnection());
    return showIndicatorItemInner(i);
  }

  /**
   * Public so a subclass can pass in an indicator it built itself rather than one loaded by ID.
   */
  public StringBuilder showIndicatorItemInner(IndicatorData i)
  {
    StringBuilder page = new StringBuilder();

    if (command.flagNoLinks == false)
    {
      page.append(MenuBuilder.getListMenu(command, security));
      page.insert(0, ScriptElements.jsImports(command));
    }
    page.append(getHeaderTitle());

    page.append("<p>");
    page.append(ScriptDiagrams.getDiagram());
    page.append(getChart(i, true));
    page.append("</p>");

    if (command.flagNoLinks == false)
    {
      page.append("<p>");
      page.append(getFormSelector());
      page.append("</p>");
    }

    return page;
  }

  private String getChart(IndicatorData indicator, boolean isLarge)
  {
    // The chosen view stays in the field, so getViewSelector and the links show the view actually
    // charted.
    if (indicatorViewID == 0)
      indicatorViewID = indicator.defaultIndicatorViewID;
    IndicatorView view = command.cache.getIndicatorView(indicatorViewID, command.getConnection());
    Calendar now = Calendar.getInstance();
    // Calendar months start at 0, hence the +1. The end is computed before now is shifted below,
    // so it stays today.
    if (periodEnd == null)
      periodEnd = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
    if (periodStart == null)
    {
      // For example, a default length of 30 days sets the start 30 days before today.
      now.add(Calendar.DAY_OF_MONTH, -1 * indicator.defaultPeriodDaysLength);
      periodStart = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
    }

    // The legend is hidden only when both the view and the indicator use bounds.
    boolean hasLegend = !view.useBounds() || !indicator.useBounds;
    String chartStyle = isLarge ? ScriptDiagrams.getStyle(Policy.diagramLargeWidth, Policy.diagramLargeHeight) : ScriptDiagrams.getStyle(Policy.diagramSmallWidth, Policy.diagramSmallHeight);

    try
    {
      StringBuilder data = showIndicatorData(indicator, view);
      // The chart id names a script variable, so the default indicator's -1 is taken as 1
      return ScriptDiagrams.getDiagramCore(Math.abs(indicator.IndicatorID), data, false, hasLegend, indicator.measureTitle, ScriptDiagrams.CHART_LINE, chartStyle);
    }
    catch (Exception e)
    {
      // Any exception, including the no-data one from showIndicatorData, falls through to the
      // no-data message.
      e.printStackTrace();
    }

    return ScriptDiagrams.getHeader(indicator.measureTitle) + ElementContent.wrapErrorMessage(command.language.ErrorNoDataInRange);
  }

  /**
   * Bootstrap layouts get an addon box; plain layouts get a "label: " prefix.
   */
  String wrapInputAddon(String s)
  {
    return command.flagUseBootstrap ? "<div class='input-group-addon'>" + s + "</div>" : s + ": ";
  }

  String inputGroupStart()
  {
    return command.flagUseBootstrap ? "<div class='input-group'>" : " &nbsp; ";
  }

  String inputGroupEnd()
  {
    return command.flagUseBootstrap ? "</div>" : " &nbsp; ";
  }

  public String getCommand()
  {
    return HttpNames.COMMAND_TIME;
  }

  /**
   * The form submits by GET with the time command, so the request returns here with the chosen
   * item, period and view.
   */
  public String getFormSelector()
  {
    StringBuilder form = new StringBuilder();
    form.append(ElementInput.htmlHidden("SagID", command.SagID));
    form.append(ElementInput.htmlHidden(HttpNames.COMMAND, HttpNames.COMMAND_TIME));
    form.append(getItemSelector());
    form.append(inputGroupStart());
    form.append(wrapInputAddon(command.language.PeriodFrom));
    form.append(ElementContent.getFieldCalendar(HttpNames.QUERY_RUNCHART_FROM, command.style, command.language));
    form.append(ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_FROM, periodStart, 10, false));
    form.append(inputGroupEnd());
    form.append(inputGroupStart());
    form.append(wrapInputAddon(command.language.PeriodTo));
    form.append(ElementContent.getFieldCalendar(HttpNames.QUERY_RUNCHART_ENDS, command.style, command.language));
    form.append(ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_ENDS, periodEnd, 10, false));
    form.append(inputGroupEnd());
    form.append(inputGroupStart());
    form.append(wrapInputAddon(command.language.RunchartViewtype));
    form.append(getViewSelector());
    form.append(inputGroupEnd());
    form.append(ElementInput.htmlSubmitButton("Show", "btn btn-primary"));

    return ElementContent.wrapFormGetVertical(form.toString());
  }

  public String getViewSelector()
  {
    String sql = "SELECT ID, Title FROM " + DbNames.INDICATORVIEW;
    return ElementInput.renderSelectBox(HttpNames.QUERY_RUNCHART_VIEW, "" + indicatorViewID, sql, command.getConnection(), false);
  }

  public String getItemSelector()
  {
    String sql = "SELECT IndicatorID, Indicator FROM " + DbNames.FORMINDICATOR + " WHERE SagID=" + command.SagID;
    String selector = ElementInput.renderSelectBox(HttpNames.QUERY_RUNCHART_ITEM, "" + indicatorItemID, sql, command.getConnection(), false);

    // If the form has no indicators, a hidden field carries -1 so the submitted request charts the
    // default indicator.
    if (Parser.isEmpty(selector))
    {
      return ElementInput.htmlHidden(HttpNames.QUERY_RUNCHART_ITEM, "" + defultIndicatorID);
    }

    return selector;
  }

  private String getLink()
  {
    // The period strings go into the URL exactly as stored.
    return HttpNames.SERVLET_MAIN + "?SagID=" + command.SagID + "&" + HttpNames.COMMAND + "=" + HttpNames.COMMAND_TIME + "&" + HttpNames.QUERY_RUNCHART_FROM + "=" + periodStart + "&" + HttpNames.QUERY_RUNCHART_ENDS + "=" + periodEnd + "&" + HttpNames.QUERY_RUNCHART_ITEM + "=" + indicatorItemID;
  }

  /**
   * URL-encodes as UTF-8 and returns an empty string if encoding throws.
   */
  public static String encodeHtml(String s)
  {
    try
    {
      return URLEncoder.encode(s, "UTF-8");
    }
    catch (Exception e)
    {
      return "";
    }
  }

  private StringBuilder showIndicatorData(IndicatorData data, IndicatorView view) throws Exception
  {
    // Bounds are drawn only when both the view and the indicator ask for them.
    boolean useBounds = view.useBounds() && data.useBounds;
    String periodFilter = buildQueryFilter(data.queryPeriodName, periodStart, periodEnd);
    Definition form = command.getDefinition(command.SagID);

    String upperBound = "";
    String lowerBound = "";
    if (useBounds)
    {
      // Averages use the bounds as given, while sums scale them by the view's days per period. An
      // upper bound of 2 with a 7-day view gives "14.0".
      upperBound = "" + (data.isAverage ? data.upperBounds : data.upperBounds * view.periodDayLength);
      lowerBound = "" + (data.isAverage ? data.lowerBounds : data.lowerBounds * view.periodDayLength);
    }

    StringBuilder resultTableLines = new StringBuilder("");
    // The header row reads ['Date','<title>'] and adds the two bound columns when bounds are used.
    resultTableLines.append("['Date',");
    resultTableLines.append("'" + data.measureTitle + "'");
    if (useBounds)
    {
      resultTableLines.append(", 'Lower bound'");
      resultTableLines.append(", 'Upper bound'");
    }
    resultTableLines.append("],\n");
    boolean hasData = false;
    String sql = buildQuery(DbNames.DATA_PREFIX + form.FORMSYSTEMNAME, periodFilter, data, view);
    ResultSet rs = null;
    try
    {
      rs = command.getConnection().createStatement().executeQuery(sql);
      while (rs.next())
      {
        hasData = true;
        // Each row takes the period label and value from the first two result columns, plus the
        // same bound values on every row.
        String chartRow = useBounds ? chartRowValue(rs.getString(1), rs.getString(2), upperBound, lowerBound) : chartRowValue(rs.getString(1), rs.getString(2));
        resultTableLines.append(chartRow + "\n");
      }
    }
    catch (Exception e)
    {
      // A query error is only printed; hasData stays false, so the throw below still follows.
      e.printStackTrace();
    }
    finally
    {
      DbClose.close(rs);
    }

    // Throwing instead of returning a header-only table lets getChart show the no-data message.
    if (hasData == false)
    {
      throw new Exception("No data in resultset: " + sql);
    }

    return resultTableLines;
  }

  /**
   * The label is quoted and the value is inserted unquoted as a number; label W3 with value 5
   * gives ['W3',5],.
   */
  private String chartRowValue(String name, String value)
  {
    return "['" + name + "'," + value + "],\n";
  }

  private String chartRowValue(String name, String value, String upper, String lower)
  {
    return "['" + name + "'," + value + "," + upper + ", " + lower + "],\n";
  }

  private String buildQuery(String tableName, String periodFilter, IndicatorData data, IndicatorView view)
  {
    // The result has the form SELECT <view select>, <expression> FROM <table><joins> WHERE
    // ((<filter>) AND <period>)<securityFilter> GROUP BY <view group>. securityFilter and
    // queryJoinTables are glued on without spaces, so they must bring their own leading space and
    // connector.
    return "SELECT " + view.getSelect(data.queryPeriodName) + ", " + data.queryExpression + " FROM " + tableName + data.queryJoinTables + " WHERE (" + "(" + data.queryDataFilter + ")" + " AND " + periodFilter + ")" + securityFilter + " GROUP BY " + view.getGroupBy(data.queryPeriodName);
  }

  private String buildQueryFilter(String queryPeriodName, String start, String end)
  {
    // Converts the displayed dates to database format, then limits the chosen period column to the
    // quoted start and end.
    String dbStart = ParserDate.dateFormattedToDatabase(start);
    String dbEnd = ParserDate.dateFormattedToDatabase(end);

    return DbConnection.between(queryPeriodName, "'" + dbStart + "'", "'" + dbEnd + "'");
  }
}
