/*
 * Renders a scatter plot of two numeric form fields, together with a least-squares linear
 * regression table. showList shows the selector form unless both axis parameters are present, in
 * which case showResults runs. showResults checks that both names are known fields made of word
 * characters, then reads value pairs from the form's table under the list filter and record
 * security. Each pair feeds both the chart data and getRegressionAnalysis, which computes slope,
 * intercept, R² and sums of squares in two passes over the data. formatShort shortens the printed
 * numbers.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.statistics.SelectorBuilder;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scatter plot with linear regression.
 * <p>
 */
public class FormViewStatisticsScatter extends FormViewList {
    /** 
     * The FormViewList list construct.
     * @param command Command object
     * @param security Security object
     */
    public FormViewStatisticsScatter(Command command, Security security) {
        super(command, security);
    }

    /** 
     * Render the selector, or the scatter plot when both axes are given. <br>
     *
     * @param parameters Hashtable with the request parameters
     *
     * @return StringBuilder with the page HTML
     */
    public StringBuilder showList(Hashtable parameters) {
        final StringBuilder page = new StringBuilder(20000);

        if (!command.flagNoLinks && !command.flagInclude) {
            page.append(MenuBuilder.getListMenu(command, security));
        }

        page.append(ElementContent.getContentStart());

        if (Policy.doListShowNameHeader) {
            page.append(getHeaderTitle(command.language.HeaderStatXY));
        }

        // parse/parameterize selectors
        boolean fixZeros=false;
        if (parameters.containsKey(HttpNames.STATISTIC_FIXZERO)) {
            if (parameters.get(HttpNames.STATISTIC_FIXZERO).equals("1")) fixZeros=true;
        }
        String x=null; // AxisX
        if (parameters.containsKey(HttpNames.STATISTIC_AXISX))
            x = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_AXISX));
        String y = null; // AxisY
        if (parameters.containsKey(HttpNames.STATISTIC_AXISY))
            y = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_AXISY));

        // Both axes are required; a request carrying only one of them falls back to the selector.
        if (x != null && y != null) {
            page.append(showResults( x, y, fixZeros)); // post processing
        } else {
            page.append( showSelector(command,security )); // selector/search page
        }

        page.insert(0, ScriptElements.jsImports(command));
        page.append(ElementContent.getContentEnd());
        return page;
    }

    /** Render the Selector display. <br>
     *
     * @return String HTML form.
     */
    public String showSelector(Command c, Security s) {
        SelectorBuilder form = new SelectorBuilder(c.language.HeaderStatXY, c.SagID, c.getConnection());
        form.addVariableSelectorRow("Variable X",HttpNames.STATISTIC_AXISX,  false);
        form.addVariableSelectorRow("Variable Y",HttpNames.STATISTIC_AXISY, false);
        form.addFixZerosSelectorRow("Fix zero");
        return form.render(HttpNames.COMMAND_STAS, c.language.ReportSubmit) + buildQueryItems();
    }

    /**
     * Load data and render scatterplot and statistical result. <br>
     *
     * @param x string 
     * @param y string
     * @param fixZeros exclude zero and null values
     * @return StringBuilder, the regression table and chart, or an error message.
     */
    // post data processing
    public StringBuilder showResults(String x, String y, boolean fixZeros) {
        final StringBuilder page = new StringBuilder(20000);

        fields.parseFeltDefinition(security, command, 0);
        // Field definitions must be parsed before isColumnName can find fields. Names that are not
        // plain \w+ identifiers of a known field stop here, before reaching the SQL text.
        if (!isColumnName(x) || !isColumnName(y)) {
            page.append( ElementContent.wrapErrorMessage("Unknown variable"));
            return page;
        }

        // search
        final StringBuilder sqlWhere = new StringBuilder("");
        sqlWhere.append(command.getWhereList());
        sqlWhere.append( security.getAllowedRecordsSQL(command.getDefinition(SagID), conn));
        String where =sqlWhere.toString();
        // With fixZeros, a row is dropped when either X or Y is zero or NULL, so both regression
        // inputs come from the same rows.
        if (fixZeros) {
            where = where  + " AND " + x + " <> 0 AND " + x + " IS NOT NULL " ;
            where = where  + " AND " + y + " <> 0 AND " + y + " IS NOT NULL " ;
        }

        final StringBuilder chartData = new StringBuilder();
        ResultSet rs = null;

        // axis titles
        chartData.append("['" + x + "','" + y + "'],\n");

        final Vector<Double> xx = new Vector<Double>(); // inv column
        final Vector<Double> yy = new Vector<Double>(); // target column

        try {
            // There is no ORDER BY or LIMIT, so every matching row enters both the plot and the
            // regression.
            final String sql = "SELECT "+x+","+y+" FROM "+ command.tablename + " WHERE "+where;

            rs = command.getConnection().createStatement().executeQuery(sql);
            while (rs.next()) {
                // getDouble yields 0 for SQL NULL, so without fixZeros null values take part as
                // zeros.
                final double xv =rs.getDouble(1);
                final double yv =rs.getDouble(2);
                chartData.append("[" + xv + "," + yv + "],\n");
                xx.add(Double.valueOf( xv ));
                yy.add(Double.valueOf( yv ));
            }
        } catch (final Exception e) {
            // After a failure, processing continues with whatever rows were already read; if none
            // were read, the empty-data message below is shown.
            e.printStackTrace();
        } finally {
            DbClose.close(rs); // close subrecord ResultSet
        }

        // Both vectors are filled together, so they have equal length; the check keeps
        // getRegressionAnalysis from dividing by a count of zero.
        if (xx.size()>0 && yy.size() > 0) {
            page.append( getRegressionAnalysis(xx, yy, x, y, fixZeros));
            page.append(buildQueryItems());
            page.append(ScriptDiagrams.getDiagram());
            // Y is passed before X here, matching the order the diagram call takes its titles.
            page.append(ScriptDiagrams.getDiagramScatter(1, chartData, y, x));
        }
        else
        {
            page.append( ElementContent.wrapErrorMessage("Empty data set"));
        }
        return page;
    }

    /** Util: linear regression analysis
     * @return StringBuilder, HTML table with the regression results
     *
     */
    public static StringBuilder getRegressionAnalysis(Vector<Double> xx, Vector<Double> yy, String xTitle, String yTitle, boolean fixZeros) {
        // The suffix marks the table heading when zero rows were filtered out, since that changes
        // n and all the results.
        String fixZeroStr;
        if (fixZeros ) fixZeroStr=" (zeroes removed)"; else fixZeroStr="";
        final StringBuilder page = new StringBuilder(20000);

        page.append( "<table class='"+StyleNames.TABLE_LIST+"'>");
        page.append("<tr><th colspan=2>Linear regression"+fixZeroStr+"</th></tr>\n" );

        // linear regression
        final int n = xx.size();
        double[] x = new double[n];
        double[] y = new double[n];

        // first pass: read in data, compute xbar and ybar
        double sumx = 0.0, sumy  = 0.0, sumx2 = 0.0;
        // The first pass copies the vectors into arrays and accumulates Σx, Σx² and Σy; sumx2 is
        // needed for the second intercept error formula.
        for (int i = 0; i < x.length; i++) {
            x[i] = xx.get(i);
            y[i] = yy.get(i);
            sumx  += x[i];
            sumx2 += x[i] * x[i];
            sumy  += y[i];
        }
        // The means divide by n, which callers keep above zero.
        final double xbar = sumx / n;
        final double ybar = sumy / n;

        // second pass: compute summary statistics
        double xxbar = 0.0, yybar = 0.0, xybar = 0.0;
        // Despite their names, xxbar, yybar and xybar are sums of centered squares and products
        // (Sxx, Syy, Sxy), not means.
        for (int i = 0; i < n; i++) {
            xxbar += (x[i] - xbar) * (x[i] - xbar);
            yybar += (y[i] - ybar) * (y[i] - ybar);
            xybar += (x[i] - xbar) * (y[i] - ybar);
        }
        // Slope = Sxy/Sxx and intercept = ȳ − slope·x̄. For x=1,2,3 and y=2,4,7: x̄=2, ȳ≈4.333,
        // Sxx=2, Sxy=5, so the slope is 2.5 and the intercept ≈ −0.667. If all x are equal, Sxx is
        // 0 and the double division gives infinity or NaN rather than an exception.
        final double beta1  = xybar / xxbar;
        final double beta0  = ybar - beta1 * xbar;

        // print results
        final String formula = yTitle + " = " + formatShort(beta1) + " * " + xTitle + " + " + formatShort(beta0);
        page.append("<tr><th>Formula</th><td>" + formula + "</td></tr>\n");

        // analyze results
        int df = n - 2;
        double rss = 0.0;      // residual sum of squares
        double ssr = 0.0;      // regression sum of squares
        // The fitted values give the residual sum (SSE) and the explained sum around ȳ (SSR); in
        // the example the fits are 1.833, 4.333 and 6.833, giving SSE≈0.167 and SSR=12.5.
        for (int i = 0; i < n; i++) {
            final double fit = beta1*x[i] + beta0;
            rss += (fit - y[i]) * (fit - y[i]);
            ssr += (fit - ybar) * (fit - ybar);
        }
        // R² = SSR/SSTO, which is 12.5/12.667 ≈ 0.987 in the example. The residual variance uses
        // df = n−2, so n=2 gives a zero divisor and n=1 a negative one.
        final double R2    = ssr / yybar;
        final double svar  = rss / df;
        double svar1 = svar / xxbar;
        double svar0 = svar/n + xbar*xbar*svar1;

        page.append("<tr><th>R^2</th><td>"  + formatShort(R2)     + "</td></tr>\n" );
        if (Policy.statisticsRegressionInfo) {
            page.append("<tr><th>std error of beta_1</th><td>"  + formatShort(Math.sqrt(svar1)) + "</td></tr>\n");
            page.append("<tr><th>std error of beta_0</th><td>"  + formatShort(Math.sqrt(svar0))  + "</td></tr>\n");
            // This recomputes the intercept variance by the algebraically equal form
            // svar·Σx²/(n·Sxx), so both printed rows should agree up to rounding.
            svar0 = svar * sumx2 / (n * xxbar);
            page.append("<tr><th>std error of beta_0</th><td>"  + formatShort(Math.sqrt(svar0)) + "</td></tr>\n");
        }
        // SSTO is Syy, the total sum of squares around ȳ, which equals SSE + SSR for a
        // least-squares fit.
        page.append("<tr><th>SSTO</th><td>" + formatShort(yybar) + "</td></tr>\n");
        page.append("<tr><th>SSE</th><td>" + formatShort(rss)  + "</td></tr>\n");
        page.append("<tr><th>SSR</th><td>" +  formatShort(ssr)  + "</td></tr>\n");
        page.append( "</table>");
        return page;
    }

    private boolean isColumnName(String name) {
        // Both conditions must hold: the name must be a parsed field, and the whole name must
        // consist of letters, digits or underscores.
        return fields.getElementByFieldName(name) != null && name.matches("\\w+");
    }

    private static String formatShort(double v) {
        // Decimal strings longer than 7 characters are cut at 6 characters, or at the decimal
        // point when the integer part is longer. Examples: 0.98684210 becomes "0.9868", −0.6666667
        // becomes "-0.666", and 123.456789 becomes "123.45". The digits are truncated, not
        // rounded. Values above 999999 and exponent forms are returned unchanged.
        final String s= ""+v;
        if (s.length()>7 && !(v>999999) && s.indexOf('E') < 0)
        {
            return s.substring(0, Math.max(6, s.indexOf('.')));
        }
        else
        {
           return s;
        }
    }


} // FormViewStatisticsScatter
