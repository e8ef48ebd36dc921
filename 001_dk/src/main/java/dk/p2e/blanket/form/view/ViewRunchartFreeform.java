/*
 * Shows a run chart for an output variable and a date field the user picks, rather than for a
 * stored indicator. showData reads the fix-zero flag, variable, date field, view and period from
 * the request. Without a date field it renders the selection form; with one, showResults builds an
 * IndicatorData on the fly and hands it to the inherited showIndicatorItemInner. Because
 * getFormSelector is overridden, that inherited page shows this class's form.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.IndicatorData;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.statistics.SelectorBuilder;
import dk.p2e.util.Parser;

import java.util.Hashtable;

/**
 * Run chart for a freely chosen output variable and period field.
 */
public class ViewRunchartFreeform extends ViewRunchart
{

  public ViewRunchartFreeform(Command command, Security security)
  {
    super(command, security);
  }

  public String getHeaderTitle()
  {
    return ElementContent.wrapTableHeader(command.SagID, command.getDefinition(command.SagID).getDisplayName(command.getLanguageID()), command.language.HeaderStatusHistory);
  }

  /**
   * Set from the request and only echoed back into the form here.
   */
  boolean fixZeros      = false;
  String  variable      = null;
  String  period        = null;

  public StringBuilder showData(Hashtable parameters)
  {
    // Only the exact value "1" turns the flag on.
    if (parameters.containsKey(HttpNames.STATISTIC_FIXZERO) && parameters.get(HttpNames.STATISTIC_FIXZERO).equals("1"))
    {
      fixZeros = true;
    }
    if (parameters.containsKey(HttpNames.STATISTIC_AXISX))
    {
      // Column names are escaped, then reduced to null unless they pass safeIdentifier. A null
      // variable later means counting rows; a null period means showing the form.
      variable = safeIdentifier(DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_AXISX)));
    }
    if (parameters.containsKey(HttpNames.STATISTIC_AXISY))
    {
      period = safeIdentifier(DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_AXISY)));
    }

    indicatorViewID = Parser.getInteger((String) parameters.get(HttpNames.QUERY_RUNCHART_VIEW));
    periodStart = (String) parameters.get(HttpNames.QUERY_RUNCHART_FROM);
    // An empty or missing period end falls back to one year back through today.
    if (Parser.isEmpty(periodStart))
      periodStart = getDateWithYearOffset(-1);
    periodEnd = (String) parameters.get(HttpNames.QUERY_RUNCHART_ENDS);
    if (Parser.isEmpty(periodEnd))
      periodEnd = getDateWithYearOffset(0);

    StringBuilder page = new StringBuilder(20000);
    // A chosen date field means the results are shown instead of the form.
    if (period != null)
    {
      page.append(ElementContent.getContentStart());
      page.append(showResults());
    }
    else
    {
      if (command.flagNoLinks == false && command.flagInclude == false)
        page.append(MenuBuilder.getListMenu(command, security));

      page.append(ElementContent.getContentStart());
      if (Policy.doListShowNameHeader)
      {
        page.append(getHeaderTitle());
      }

      page.append(getFormSelector());
    }
    // Script imports go to the front of the page in both branches.
    page.insert(0, ScriptElements.jsImports(command));
    page.append(ElementContent.getContentEnd());
    return page;

  }

  /**
   * Returns null for null, or for any character outside letters, digits, underscore and dot. An
   * empty string passes unchanged.
   */
  private static String safeIdentifier(String value)
  {
    if (value == null || !value.matches("[A-Za-z0-9_.]*"))
      return null;
    return value;
  }

  public String getFormSelector()
  {
    SelectorBuilder form = new SelectorBuilder(command.language.ParameterHeader, command.SagID, command.getConnection());
    form.addVariableSelectorRow("Output variable", HttpNames.STATISTIC_AXISX, variable, true);
    form.addDateSelectorRow("Period indicator", HttpNames.STATISTIC_AXISY, period, false);
    form.addFreeformRow(command.language.PeriodFrom, ElementContent.getFieldCalendar(HttpNames.QUERY_RUNCHART_FROM, command.style, command.language) + ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_FROM, periodStart, 10, false));
    form.addFreeformRow(command.language.PeriodTo, ElementContent.getFieldCalendar(HttpNames.QUERY_RUNCHART_ENDS, command.style, command.language) + ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_ENDS, periodEnd, 10, false));
    form.addFreeformRow(command.language.RunchartViewtype, getViewSelector());
    form.addFixZerosSelectorRow("Fix zero", fixZeros);

    // Submits with the TIFF command and appends the command's query parts after the form.
    return form.render(HttpNames.COMMAND_TIFF, command.language.ReportSubmit) + command.getQueryParts();
  }

  public StringBuilder showResults()
  {
    // The parent's showData does not run on this path, so the row filter has to be fetched here.
    securityFilter = security.getAllowedRecordsSQL(command.getDefinition(), command.getConnection());
    boolean useCount = false;
    // With no variable, rows are counted per period. Otherwise the variable is summed: variable
    // Amount with period Created gives sum(Amount), titled "Amount via Created".
    if (Parser.isEmpty(variable))
    {
      variable = "count(*)";
      useCount = true;
    }

    IndicatorData data = new IndicatorData();
    data.SagID = command.SagID;
    data.queryExpression = useCount ? variable : "sum(" + variable + ")";
    data.queryPeriodName = period;
    // The requested view becomes the default, so getChart uses it when indicatorViewID is 0.
    data.defaultIndicatorViewID = indicatorViewID;
    data.measureTitle = (useCount ? "Count" : variable) + " via " + period;

    return showIndicatorItemInner(data);
  }
}
