/*
 * Builds the Pareto statistics page: a request without both a grouping field and a function gets
 * the selector form, and a complete one gets a chart. The results path reads the list's current
 * filter and the user's allowed-records rule, adds optional zero filters, and groups the records
 * by the chosen field. It sums the aggregate per group, largest first, and turns the running total
 * into cumulative percentages for the Pareto line. The SQL is built from request values, so both
 * field names are checked against the form's fields before the query runs.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.StatisticsGroup;
import dk.p2e.blanket.form.fields.StatisticsGroupQuery;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.statistics.SelectorBuilder;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

public class FormViewStatisticsPareto extends FormViewList {

    public FormViewStatisticsPareto(Command c, Security s) {
        super(c, s);
    }

    /**
     * The heavy lifting of the method
     *
     * @param parameters containing the start record and other incomming parameters
     * @return an HTML page
     */
    public StringBuilder showList(Hashtable parameters) {
        StringBuilder page = new StringBuilder(20000);

        if (!command.flagNoLinks
                && !command.flagInclude) {
            page.append(MenuBuilder.getListMenu(command, security));
        }

        page.append(ElementContent.getContentStart());

        if (Policy.doListShowNameHeader) {
            page.append(getHeaderTitle(command.language.HeaderStatPareto));
        }

        // Only the exact string "1" turns on zero fixing; a missing or any other value leaves it
        // off.
        boolean fixZeros = false;
        if (    (parameters.containsKey(HttpNames.STATISTIC_FIXZERO))
             && (parameters.get(HttpNames.STATISTIC_FIXZERO).equals("1"))
           )
        { fixZeros = true; }

        // x and y stay null when absent; a null y is later treated as "no variable" by
        // Parser.isEmpty.
        String x = null;
        if (parameters.containsKey(HttpNames.STATISTIC_AXISX)) {
            x = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_AXISX));
        }

        String y = null;
        if (parameters.containsKey(HttpNames.STATISTIC_AXISY)) {
            y = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_AXISY));
        }

        String function = null;
        if (parameters.containsKey(HttpNames.PIVOT_FUNCTION)) {
            function = (String) parameters.get(HttpNames.PIVOT_FUNCTION);
        }

        // y is optional here because a non-positive function falls back to COUNT(*), which needs
        // no variable.
        if (    (x != null)
             && (function != null)
        ) {
            page.append(showResults(x, y, function, fixZeros));
        } else {
            page.append(showSelector(command, security));
        }

        page.insert(0,ScriptElements.jsImports(command));
        page.append(ElementContent.getContentEnd());

        return page;
    }

    
    /**
     * Each selector row posts under the same parameter name that showList reads back, so a
     * submitted form lands in the results branch.
     */
    public String showSelector(Command c, Security s) {
        SelectorBuilder form = new SelectorBuilder(c.language.HeaderStatPareto,c.SagID,c.getConnection());
        form.addGroupingSelectorRow("Grouping",HttpNames.STATISTIC_AXISX,false);
        form.addFunctionSelectorRow("Function",HttpNames.PIVOT_FUNCTION,c);
        form.addVariableSelectorRow("Variable",HttpNames.STATISTIC_AXISY,true);

        form.addFixZerosSelectorRow("Fix zero");

        return form.render(HttpNames.COMMAND_STAP, c.language.ReportSubmit) + buildQueryItems();
    }

    /**
     * Definition of the pages to show
     *
     * @param x the x-axis based upon the formfields. Text fields are grouped
     * @param y the variable the function is applied to
     * @return a HTML page
     */
    public StringBuilder showResults(String x, String y, String function, boolean fixZeros) {
        StringBuilder page = new StringBuilder(20000);

        // The list filter and the allowed-records SQL are concatenated as they come, so the rest
        // of the where clause depends on how those two strings are shaped.
        StringBuilder sqlWhere = new StringBuilder("");
        sqlWhere.append(command.getWhereList());
        sqlWhere.append(security.getAllowedRecordsSQL(command.getDefinition(SagID),conn));
        String where = sqlWhere.toString();
        if (fixZeros) {
            where = where + " AND " + x + " <> 0 AND " + x + " IS NOT NULL ";
            if (!Parser.isEmpty(y)) {
                where = where + " AND " + y + " <> 0 AND " + y + " IS NOT NULL ";
            }
        }

        String sqlFunction = null;
        int f = Parser.getInteger(function);
        // A positive function number picks a SQL aggregate name from SelectorBuilder.fFuncReal and
        // applies it to y; zero or an unparsable value counts rows instead.
        if (f > 0) {
            sqlFunction = SelectorBuilder.fFuncReal[f] + "(" + y +")";
        } else {
            // count or something different
            sqlFunction = "COUNT(*)";
        }

        // Data heleper
        String chartData = "";
        ResultSet rs = null;
        Vector<String> groupList = new Vector<>();
        Vector<Double> valueList = new Vector<>();
        double sums = 0;
        // SELECT(:groupby), aggregator(:y) FROM :table WHERE :where
        try {
            // Collect dataset
            String feltID = DbConnection.dLookup("FeltID","formfield","FeltSystemNavn='"+DbConnection.escapeSQL(x)+"' AND SagID="+command.SagID,command.getConnection());
            // Rejects the request when x is not a field system name of this SagID, or when y is
            // given but is not one either, before either name is used in a query.
            if (Parser.isEmpty(feltID)
                    || (!Parser.isEmpty(y) && Parser.isEmpty(DbConnection.dLookup("FeltID","formfield","FeltSystemNavn='"+DbConnection.escapeSQL(y)+"' AND SagID="+command.SagID,command.getConnection())))) {
                return new StringBuilder(ElementContent.wrapErrorMessage("A problem occured while collecting fields"));
            }
            // The grouping handler supplies the select expression and source table for the field,
            // so grouping may read a table other than command.tablename.
            StatisticsGroupQuery sgq = StatisticsGroup.getQueryHandlerByID(command.tablename, feltID, command.getConnection());

            String gSelect = sgq.getSelectName();
            String gTable = sgq.getTablename();

            // GROUP BY 1 groups on the select expression, and ORDER BY 2 DESC puts the largest
            // aggregate first, which the Pareto running total relies on.
            String sql = "SELECT " + gSelect + "," + sqlFunction + " FROM " + gTable + " WHERE " + where + " GROUP BY 1 ORDER BY 2 DESC";
            rs = command.getConnection().createStatement().executeQuery(sql);

            // add data from db
            while (rs.next()) {
                    groupList.add(rs.getString(1));
                    double value = rs.getDouble(2);
                    valueList.add(value);
                    sums += value;
            }

            // step 2 - create chart
            StringBuilder chartLine1 = new StringBuilder();
            StringBuilder chartLine2 = new StringBuilder();
            double aggregateValue = 0;
            // Rows are walked in the descending order from the query, so the cumulative share only
            // rises and ends at 100.
            for (int i = 0; i < groupList.size(); i++) {
                String g = groupList.get(i);
                if (g == null) {
                    g =  "N/A";
                }
                double amount = valueList.get(i);
                aggregateValue = aggregateValue + amount;
                // With values 50, 30 and 20 (sum 100) this gives 50, 80 and 100. If every value is
                // zero, 0/0 is NaN and Math.round returns 0, so each percent shows 0.
                long percent = Math.round(100 * aggregateValue / sums);
                    chartLine1.append("['"+StringEscapeUtils.escapeJavaScript(g) + "',"+amount+"],");
                    chartLine2.append("['"+percent+"',"+ percent +"],");
            }
            // Two JavaScript arrays: the first holds group and amount pairs for the bars, the
            // second holds the cumulative percent pairs for the line.
            chartData = "[" + chartLine1.toString() + "],\n[" + chartLine2.toString() + "]\n";
        } catch (Exception e) {
            e.printStackTrace();
            return new StringBuilder(ElementContent.wrapErrorMessage("A problem occured while collecting fields"));
        } finally {
            DbClose.close(rs);
        }
        // An empty result skips the chart and shows an error message instead.
        if (groupList.size() > 0) {
            page.append(buildQueryItems());

            page.append(ScriptDiagrams.getDiagram());
            page.append(ScriptDiagrams.getDiagramPareto(1,new StringBuilder(chartData), y, x));
        } else {
            page.append(ElementContent.wrapErrorMessage("Empty data set"));
        }

        return page;
    }

}
