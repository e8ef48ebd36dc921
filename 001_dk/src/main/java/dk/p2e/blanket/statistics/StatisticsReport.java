/*
 * Turns the result of a two population test into HTML, using only the public fields the caller has
 * filled in. It writes a heading table with the test name and variable, then the data table from
 * tableLines, then a results table only when testResult is set, and finally a list of the table
 * and the two group conditions. toHtml only reads these fields, so they must be set before it is
 * called. Text is HTML-escaped, and cell values that parse as numbers are formatted first.
 */
package dk.p2e.blanket.statistics;

import dk.p2e.blanket.html.StyleNames;

import org.apache.commons.lang.StringEscapeUtils;

import java.util.Vector;

/**
 * Report of a two population test (1 = Pearsons Chi2, 2 = Student t): the data table and the test result as HTML.
 */
public class StatisticsReport {

    public static final int TEST_CHI2 = 1;
    public static final int TEST_STUDENT = 2;

    public int testType = 0;
    public String nameTable = "";
    public String nameParam = "";
    public String groupWhere1 = "";
    public String groupWhere2 = "";
    /** First line is the header, the following lines hold a title and one value per group */
    public Vector<Vector> tableLines = new Vector<Vector>();
    public StatisticsReportResult testResult = null;

    public String getTestName() {
        // Any testType other than TEST_CHI2, the default 0 included, is named as the Student t
        // test.
        return testType == TEST_CHI2 ? "Pearsons Chi2 test" : "Student t test";
    }

    public String toHtml() {
        StringBuilder t = new StringBuilder();
        t.append("<div class='").append(StyleNames.TABLE_STATISTICS).append("'>");
        t.append("<table class='").append(StyleNames.TABLE_LIST).append("'>");
        t.append("<tr><th colspan=2>").append(getTestName()).append("</th></tr>\n");
        t.append("<tr><td>Variable</td><td>").append(escape(nameParam)).append("</td></tr>\n");
        t.append("</table>");

        t.append("<table class='").append(StyleNames.TABLE_LIST).append("'>");
        for (int i = 0; i < tableLines.size(); i++) {
            String cell = i == 0 ? "th" : "td";
            t.append("<tr>");
            Vector line = tableLines.get(i);
            for (int col = 0; col < line.size(); col++) {
                Object value = line.get(col);
                // A null cell gives an empty string, so escape and isNumber never see null.
                String s = value == null ? "" : value.toString();
                // Values (not the titles in the header line and first column) are shown formatted
                if (i > 0 && col > 0 && isNumber(s)) s = DecimalFormatter.format(s);
                // Escaping comes after formatting, so formatted numbers are escaped as well.
                t.append("<").append(cell).append(">").append(escape(s)).append("</").append(cell).append(">");
            }
            t.append("</tr>\n");
        }
        t.append("</table>");

        if (testResult != null) {
            // The label follows the same rule as getTestName, so every type other than Chi2 shows
            // "t value".
            String valueName = testType == TEST_CHI2 ? "Chi2 value" : "t value";
            t.append("<table class='").append(StyleNames.TABLE_LIST).append("'>");
            t.append("<tr><th colspan=2>Results</th></tr>\n");
            // The result values are appended as they are, with no escaping or formatting.
            t.append("<tr><td>").append(valueName).append("</td><td>").append(testResult.testValue).append("</td></tr>\n");
            t.append("<tr><td>df</td><td>").append(testResult.df).append("</td></tr>\n");
            t.append("<tr><td>p value</td><td>").append(testResult.bestP).append("</td></tr>\n");
            t.append("<tr><td>p target</td><td>").append(testResult.testPrecision).append("</td></tr>\n");
            t.append("<tr><td>Significant</td><td>").append(testResult.isSignificant() ? "Yes" : "No").append("</td></tr>\n");
            t.append("</table>");
        }

        t.append("<h3>Datasources</h3>");
        t.append("<ul>");
        t.append("<li>Table: <small>").append(escape(nameTable)).append("</small></li>");
        t.append("<li>Group1: <small>").append(escape(groupWhere1)).append("</small></li>");
        t.append("<li>Group2: <small>").append(escape(groupWhere2)).append("</small></li>");
        t.append("</ul>");
        t.append("</div>");
        return t.toString();
    }

    /**
     * Accepts whatever Double.parseDouble accepts: "3.5" and "-2e3" are numbers, " 7 " counts
     * after trimming, and so do "NaN" and "Infinity". "" and "n/a" give false.
     */
    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A null string gives an empty string.
     */
    private static String escape(String s) {
        return s == null ? "" : StringEscapeUtils.escapeHtml(s);
    }
}
