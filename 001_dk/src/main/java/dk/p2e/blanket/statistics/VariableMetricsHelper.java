/*
 * Renders descriptive statistics as HTML, using one VariableMetrics per group. The output has a
 * description table, a table with one row per group, and a candle diagram script. The metric
 * constants are array indexes shared with VariableMetrics and with the titles array. order sets
 * which column each metric appears in. Labels that go inside the script are passed through
 * jsString, and text that goes into HTML attributes or cells is passed through escape.
 */
package dk.p2e.blanket.statistics;

import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;

import org.apache.commons.lang.StringEscapeUtils;

import java.util.Vector;

/**
 * Metric indexes of VariableMetrics (in the column order of the descriptive statistics query) and the HTML
 * rendering of a list of metrics: description, table per group and a candle diagram (min, mean -/+ std. dev., max).
 */
public class VariableMetricsHelper {

    /**
     * Indexes 0–8 address both the VariableMetrics value array and titles. METRIC_COUNT sizes that
     * array, so a new metric needs a new index, a title and a place in order.
     */
    public static final int COUNT = 0;
    public static final int COUNT_DISTINCT = 1;
    public static final int SUM = 2;
    public static final int MIN = 3;
    public static final int MAX = 4;
    public static final int AVERAGE = 5;
    public static final int STDDEV = 6;
    public static final int VARIANCE = 7;
    public static final int MEDIAN = 8;
    public static final int METRIC_COUNT = 9;

    /**
     * Indexed by metric constant, not by display position.
     */
    static final String[] titles = { "Count", "Distinct", "Sum", "Min", "Max", "Mean", "Std. deviation", "Variance", "Median" };
    /** Display order of the metrics */
    static final int[] order = { COUNT, COUNT_DISTINCT, SUM, MIN, MAX, AVERAGE, MEDIAN, STDDEV, VARIANCE };

    /**
     * vDisplay, groupByDisplay, queryItems and otherLinks are inserted as given, as HTML. Only
     * dbVariable, dbGroup and the group values are HTML-escaped.
     */
    public static String render(Vector<VariableMetrics> metrics, String dbVariable, String vDisplay, String dbGroup, String groupByDisplay,
            boolean useGrouping, boolean fixZeros, String queryItems, String otherLinks, String nullDisplay) {
        StringBuilder out = new StringBuilder();
        out.append("<table class='").append(StyleNames.TABLE_LIST).append("'>");
        out.append("<tr><th colspan=2>Descriptive statistics</th></tr>\n");
        out.append("<tr><td>Variable</td><td title='").append(escape(dbVariable)).append("'>").append(vDisplay).append("</td></tr>\n");
        if (useGrouping)
            out.append("<tr><td>Group by</td><td title='").append(escape(dbGroup)).append("'>").append(groupByDisplay).append("</td></tr>\n");
        // fixZeros only adds a note here; any removal of zero or empty values is not done in this
        // method.
        String fix = fixZeros ? "<p>Zero / empty removed</p>" : "";
        out.append("<tr><td>Data subset</td><td>").append(queryItems).append(fix).append("</td></tr>\n");
        out.append("</table>");

        out.append("<table class='").append(StyleNames.TABLE_LIST).append("'>");
        out.append("<tr>");
        if (useGrouping) out.append("<th>").append(groupByDisplay).append("</th>");
        // Headers follow order, so Median comes before Std. deviation. The data cells below use
        // the same loop, so the columns line up.
        for (int m : order) out.append("<th>").append(titles[m]).append("</th>");
        out.append("</tr>\n");

        StringBuilder chartData = new StringBuilder();
        for (VariableMetrics vm : metrics) {
            // A null or empty group value is shown as nullDisplay, both in the table and as the
            // chart label.
            String group = Parser.isEmpty(vm.getGroup()) ? nullDisplay : vm.getGroup();
            out.append("<tr>");
            if (useGrouping) out.append("<td>").append(escape(group)).append("</td>");
            for (int m : order) {
                double v = vm.getValue(m);
                // The two counts are shown as whole numbers by casting to long; every other metric
                // goes through DecimalFormatter.
                String s = (m == COUNT || m == COUNT_DISTINCT) ? "" + (long) v : DecimalFormatter.format(v);
                out.append("<td>").append(s).append("</td>");
            }
            out.append("</tr>\n");

            // Each candle row is [label, min, mean−sd, mean+sd, max]. For example, mean 10, sd 2,
            // min 5 and max 15 give ['x',5.0,8.0,12.0,15.0].
            double avg = vm.getValue(AVERAGE), sd = vm.getValue(STDDEV);
            // Without grouping there is one candle, labelled with the variable name.
            String label = useGrouping ? group : vDisplay;
            chartData.append("['").append(jsString(label)).append("',")
                .append(vm.getValue(MIN)).append(",").append(avg - sd).append(",").append(avg + sd).append(",")
                .append(vm.getValue(MAX)).append("],\n");
        }
        out.append("</table>");

        out.append(ScriptDiagrams.getDiagram());
        // getDiagram is appended first, followed by the candle script built from chartData.
        out.append(ScriptDiagrams.getDiagramCandle(1, chartData, jsString(vDisplay), useGrouping ? jsString(groupByDisplay) : "", "Min, mean -/+ std. deviation, max"));

        // The links paragraph appears only when otherLinks is not empty.
        if (!Parser.isEmpty(otherLinks)) out.append("<p>").append(otherLinks).append("</p>");
        return out.toString();
    }

    /** Text for a single quoted JavaScript string inside a script element */
    private static String jsString(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003C").replace("\r", " ").replace("\n", " ");
    }

    private static String escape(String s) {
        // null becomes an empty string, so callers may pass missing names.
        return s == null ? "" : StringEscapeUtils.escapeHtml(s);
    }
}
