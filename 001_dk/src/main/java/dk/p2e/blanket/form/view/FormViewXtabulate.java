/*
 * Builds a cross tabulation (pivot) page from form data. showList checks the two axis fields, the
 * value field and the function index taken from the request, then renders either a GET selection
 * form (responseSelect) or the result (responseResult). responseResult runs one grouped SQL query,
 * and populateMatrix stores its rows in the instance's sorted xList and yList sets and in the
 * values map. renderTable then reads that shared state, so it must run after populateMatrix. It
 * emits an HTML table with row and column totals, plus two bar charts built from the same data,
 * one of them transposed.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.statistics.DecimalFormatter;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Cross tabulation (pivot table) of form data
 */
public class FormViewXtabulate extends FormViewList {

  /**
   * Labels for the aggregate functions. Each index matches a value in fMappings and an SQL
   * function in fFuncReal. The constructor replaces these defaults with language texts.
   */
  String[] fFuncShow = {"", "", "", "", ""};

  public FormViewXtabulate(Command command, Security security) {
    super(command, security);
    Language l = command.language;
    // The order here is count, sum, avg, max, min. It must line up with fFuncReal, where index 0
    // is blank because count is rendered as Count(*).
    String[] names = {l.MeasurelogFunctionCount, l.MeasurelogFunctionSum, l.MeasurelogFunctionAvg, l.MeasurelogFunctionMax, l.MeasurelogFunctionMin};
    this.fFuncShow = names;
  }

  public StringBuilder showList(Hashtable parameters) {
    // An axis value of length one or less is treated as not chosen by the checks below.
    String x = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_GROUP1));
    String y = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_GROUP2));
    String z = DbConnection.escapeSQL((String) parameters.get(HttpNames.PIVOT_VALUE));
    int f = Parser.getInteger((String) parameters.get(HttpNames.PIVOT_FUNCTION));
    StringBuilder page = new StringBuilder(20000);
    if (!command.flagNoLinks && !command.flagInclude) page.append(MenuBuilder.getListMenu(command, security));
    page.append(ElementContent.getContentStart());
    if (Policy.doListShowNameHeader) {
      page.append(getHeaderTitle(command.language.HeaderPivottable));
    }
    try {
      boolean noError = true;
      // The length check keeps two unset axes from being reported as the same field.
      if (x.equals(y) && x.length()>1) {
        page.append(ElementContent.wrapErrorMessage("Columns and rows cannot be the same"));
        noError = false;
      }
      // Any function other than count (f above 0) aggregates a value column, so z must be chosen.
      if (f>0 && z.equals("") ) {
        page.append(ElementContent.wrapErrorMessage("Select result data for function "));
        noError = false;
      }
      // The form is shown again when both axes are unset or a check failed. Choosing only one axis
      // is enough, and the other axis collapses to a single "all" item.
      if ((x.length()<=1 && y.length()<=1) || !noError) {
        page.append(responseSelect(security.getUserID()));
      }
      else {
        page.append(responseResult(x, y, z, f));
      }
      // Query parts
      page.append(command.getQueryParts());
    }
    catch (Exception e) {
      // This also catches the RuntimeException that populateMatrix throws on query failure, so the
      // page shows an error text instead of failing.
      e.printStackTrace(); page.append(ElementContent.wrapErrorMessage(command.language.ErrorListCollectData));
    }
    // Script imports are put in front only after the body has been built.
    page.insert(0, ScriptElements.jsImports(command));
    // Footer
    page.append(ElementContent.getContentEnd());
    return page;
  }

  private String responseSelect(int UserID) {
    StringBuilder form = new StringBuilder();
    form.append(ElementContent.wrapTableHeaderRow(command.language.PivotHeader, 2));
    String fieldList="SELECT FeltSystemNavn, FeltNavn FROM " + DbNames.FORMFELT +
        " JOIN " + DbNames.DATATYPE + " ON " + DbNames.DATATYPE + ".FeltTypeID = " + DbNames.FORMFELT + ".FeltTypeID" +
        " WHERE " + DbNames.FORMFELT + ".IsActive=1 AND " + DbNames.DATATYPE + ".IsGroupable=1" +
        " AND SagID=" + command.SagID + " AND ParentFeltID=0 ORDER BY FeltNavn";
    // The select box is rendered once with a placeholder name. The token is then replaced per
    // axis, so both axis selects share the same option list.
    String token = "@@@INSERTNAME@@@";
    String selectBox = ElementInput.renderSelectBox(token, "", fieldList, conn, true);
    // Add manually defined option to the list
    selectBox = ElementInput.appendSelectOption(selectBox, "StatusID", "Status");
    form.append( ElementContent.wrapTableRow(ElementContent.wrapTableCellValue(command.language.PivotCols)+ElementContent.wrapTableCellValue(selectBox.replace(token, HttpNames.STATISTIC_GROUP1))) );
    form.append( ElementContent.wrapTableRow(ElementContent.wrapTableCellValue(command.language.PivotRows)+ElementContent.wrapTableCellValue(selectBox.replace(token, HttpNames.STATISTIC_GROUP2))) );
    // Function choices use fFuncShow as labels and fMappings as values, with "0" (count)
    // preselected.
    String functionSelectBox = ElementInput.renderSelectBox(HttpNames.PIVOT_FUNCTION, "0", fFuncShow, fMappings, false);
    // Only fields whose datatype has StatisticTestType=2 are offered as values to aggregate.
    String resultList="SELECT FeltSystemNavn, FeltNavn FROM " + DbNames.FORMFELT +
        " JOIN " + DbNames.DATATYPE + " ON " + DbNames.DATATYPE + ".FeltTypeID = " + DbNames.FORMFELT + ".FeltTypeID" +
        " WHERE " + DbNames.DATATYPE + ".StatisticTestType=2" +
        " AND SagID=" + command.SagID + " AND ParentFeltID=0 ORDER BY FeltNavn";
    String valueSelectBox = ElementInput.renderSelectBox(HttpNames.PIVOT_VALUE, "", resultList, conn, true);
    form.append(ElementContent.wrapTableRow(ElementContent.wrapTableCellValue(command.language.ReportParameter)+ElementContent.wrapTableCellValue(functionSelectBox+valueSelectBox)));
    // Format selector
    form.append(ElementContent.wrapTableRow(ElementContent.wrapTableCellValue(command.language.ReportFormat)+ElementContent.wrapTableCellValue(ElementCommand.getFormatSelector())));
    form.append( ElementContent.wrapTableRow( ElementContent.wrapTableCellValue("")+ElementContent.wrapTableCellValue(ElementInput.htmlSubmitButton(command.language.ReportSubmit).toString())) );
    form.append( ElementInput.htmlHidden("command", HttpNames.COMMAND_XTAB) );
    form.append( ElementInput.htmlHidden("SagID", SagID) );
    return ElementContent.wrapFormGet (ElementContent.wrapTableGrid(form.toString(), StyleNames.TABLE_STATISTICS));
  }

  /**
   * fMappings values are the indexes that come back as PIVOT_FUNCTION and are used to index
   * fFuncShow and fFuncReal.
   */
  final static String[] fMappings = {"0", "1", "2", "3", "4"};
  /**
   * SQL aggregate per function index. Index 0 stays empty because responseResult uses Count(*)
   * when f is 0.
   */
  final static String[] fFuncReal = {"", "SUM", "AVG", "MAX", "MIN"};
  /**
   * TreeSet keeps axis labels sorted as strings, so "10" sorts before "9". These sets and the
   * values map persist on the instance across calls.
   */
  TreeSet xList = new TreeSet();
  TreeSet yList = new TreeSet();
  /**
   * Maps getKey(x, y) to the aggregate value, kept as a string.
   */
  Hashtable values = new Hashtable();

  private String responseResult(String x, String y, String z, int f) {
    String tableDescription = "";
    // Find field objects
    fields.parseFeltDefinition(security, command, 0);
    Field xField = fields.getElementByFieldName(x);
    Field yField = fields.getElementByFieldName(y);
    Field zField = fields.getElementByFieldName(z);

    String xDisplay ="", yDisplay="", zDisplay="";

    String sqlFrom = command.tablename;
    String nameX = "ALL";
    // Without an x field, a constant literal aliased X puts every row into one column. The same
    // applies to Y below.
    String sqlX = "'"+command.language.PivotAllItem+"' as X";
    if (xField != null) {
      xField.doInitialize(command, security);
      xDisplay = xField.getDisplayName();
      sqlX = xField.getSelectFormattedSQL(command.tablename);
      sqlFrom += xField.getJoinSQL(command.tablename);
    }

    String sqlY = "'"+command.language.PivotAllItem+"' as Y";
    if (yField != null) {
      yField.doInitialize(command, security);
      yDisplay = yField.getDisplayName();
      sqlY = yField.getSelectFormattedSQL(command.tablename);
      sqlFrom += yField.getJoinSQL(command.tablename);
    }

    if (xField!=null && yField!=null) tableDescription = xDisplay+" "+command.language.PivotAgainst+" "+yDisplay;

    // f indexes the labels directly, so it must be 0 to 4.
    String functionName = fFuncShow[f];
    String sqlZ = "Count(*)";
    if (f>0) {
      zDisplay = zField.getDisplayName();
      // For example, f=2 with a value field named amount gives "AVG(amount)".
      sqlZ = fFuncReal[f]+"("+zField.FieldName+")";
    }

    // Combines the command's list filter with the records the user is allowed to see.
    String where = security.wrapAllowedRecordsSQL(command.getWhereList(), formProperties, conn);
    // Build SQL to get values
    String sql = "SELECT "+sqlX+", "+sqlY+", "+sqlZ+" FROM "+sqlFrom+" WHERE "+where + " GROUP BY 1,2";

    Systemout.printsql(sql);

    // GROUP BY 1,2 yields one row per x/y pair, so each key in values is written once.
    populateMatrix(sql);

    return renderTable(tableDescription, functionName, xDisplay, yDisplay, zDisplay);
  }

  private void populateMatrix(String sql) {
    String x="", y="", z="";
    ResultSet rs = null;
    try {
      rs = command.getConnection().createStatement().executeQuery(sql);
      while( rs.next() ) {
        x = rs.getString(1); y = rs.getString(2); z = rs.getString(3);
        // A null axis value is shown as the NullDisplay text and becomes its own row or column. A
        // null aggregate is stored as "0".
        if (x==null) x = command.language.NullDisplay;
        if (y==null) y = command.language.NullDisplay;
        if (z==null) z = "0";
        if (!xList.contains(x)) xList.add(x);
        if (!yList.contains(y)) yList.add(y);
        // store element
        values.put(getKey(x, y), z);
      }
    }
    catch (Exception e) {
      // Rethrown unchecked so showList's catch block reports it.
      throw new RuntimeException(e);
    }
    finally {
      DbClose.close(rs);
    }
  }

  /**
   * chartX collects array rows in the form ['label','colA','colB',], with the function name as the
   * header row and then one row per y label. The trailing commas are passed to
   * ScriptDiagrams.fixData.
   */
  private String renderTable(String tableDescription, String functionName, String x, String y, String z) {
    StringBuilder chartX = new StringBuilder();
    StringBuilder html = new StringBuilder();
    html.append("<h3>"+tableDescription+"</h3>");
    html.append("<div class='"+ StyleNames.TABLE_STATISTICS +"'>");
    html.append("<table class='"+ StyleNames.TABLE_LIST +"' style='text-align:right'>");
    html.append("<tr><th>" + functionName + "</th>");
    chartX.append("['").append(functionName).append("',");
    String headerCell;
    int colCount = 0;
    Iterator header = xList.iterator();
    while (header.hasNext()) {
      headerCell = (String)header.next();
      html.append("<th>"+StringEscapeUtils.escapeHtml(headerCell)+"</th>");
      chartX.append("'").append(StringEscapeUtils.escapeJavaScript(headerCell)).append("',");
      colCount++;
    }
    // The totals column appears only when there is more than one column.
    if (colCount>1) html.append("<td>"+command.language.PivotSumItem+"</td>");
    html.append("</tr>");
    chartX.append("],\n");

    String yKey, xKey, zKey, cellValue;
    double value;
    float lineSum;
    double[] colSum = new double[xList.size()];

    int colNumber;
    int rowCount = 0;
    Iterator yListIterator = yList.iterator();
    Iterator xListIterator;
    while (yListIterator.hasNext()) {
      yKey = (String)yListIterator.next();
      html.append("<tr><th>"+StringEscapeUtils.escapeHtml(yKey)+"</th>");
      chartX.append("['").append(StringEscapeUtils.escapeJavaScript(yKey)).append("',");
      xListIterator = xList.iterator();
      lineSum = 0;
      colNumber = 0;
      while (xListIterator.hasNext()) {
        xKey = (String)xListIterator.next();
        zKey = getKey(xKey, yKey);
        // A pair with no query row shows as 0. For example, with columns A and B, row 1, and only
        // "A*1"=5 stored, row 1 shows 5, 0 and a total of 5.
        cellValue = (String)(values.containsKey(zKey) ? values.get(zKey) : "0");
        html.append("<td valign='right'>"+DecimalFormatter.format(cellValue)+"</td>");
        chartX.append(cellValue).append(",");
        // Add to sum
        value = Parser.getDouble(cellValue);
        lineSum += value;
        // Add to column
        colSum[colNumber] += value;
        // Next column
        colNumber++;
      }
      if (colCount>1) html.append("<td valign='right'>" + formatNumber(lineSum) + "</td>");
      html.append("</tr>");
      chartX.append("],\n");
      rowCount++;
    }
    // The totals row appears only with more than one row. Its grand total is the sum of the column
    // sums.
    if (rowCount>1) {
      html.append("<tr><td valign='right'>" + command.language.PivotSumItem + "</td>");
      double total = 0;
      for (int i=0; i<colCount; i++) {
        html.append("<td valign='right'>" + formatNumber(colSum[i]) + "</td>");
        total += colSum[i];
      }
      if (colCount>1) html.append("<td valign='right'>" + formatNumber(total) + "</td></tr>");
    }
    html.append("</table>");
    html.append("</div>");
    // Charts
    chartX = ScriptDiagrams.fixData(chartX);
    // The transposed data lets the second chart group bars by the other axis.
    StringBuilder chartY = ScriptDiagrams.transposeData(chartX);
    html.append(ScriptDiagrams.getDiagram());
    html.append(ScriptDiagrams.getDiagramBar2D(1, chartX, x+" vs "+y+": "+functionName+" "+z, y));
    html.append(ScriptDiagrams.getDiagramBar2D(2, chartY, x+" vs "+y+": "+functionName+" "+z, x));
    return html.toString();
  }

  private static String formatNumber(double val) {
    return DecimalFormatter.format(val);
  }

  /**
   * Combines the column and row labels into one key, for example "A*1".
   */
  private static String getKey(String x, String y) {
    return x+"*"+y;
  }



}
