/*
 * Checks the statistics commands of a list against figures worked out by hand, on the orders
 * solution built by AnalysisViewsTest. install reuses that helper's server, solution and id map,
 * sets the helper's static server to this run's, then saves four filtered list views whose ViewIDs
 * serve as the populations the tests compare, and imports a small second solution with decimal
 * weights. Most tests request a command through AnalysisViewsTest.page and read single cells or
 * chart data out of the returned HTML. The run chart test switches a system policy on and restores
 * it in finally; the server is closed after all tests.
 */
package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The statistics pages of a list (stat, stav, stas, staa, stap, stac, staf, star) on the orders of
 * AnalysisViewsTest, with populations saved as list views by the user. Each figure is compared
 * with the one worked out by hand: North has the amounts 10 12 14 16, South 20 24 30 34.
 */
public class StatisticsViewsTest {

    static AppServer app;
    static int SagID, weights;
    /**
     * The same map object as AnalysisViewsTest.ids, holding its record ids plus the ViewIDs this
     * class adds under view + title.
     */
    static Map<String, Integer> ids;
    /**
     * Tolerance for comparing computed statistics with the hand-worked values, which are given to
     * about ten decimals.
     */
    static final double EPS = 1e-6;

    @BeforeClass
    public static void install() throws Exception {
        app = AnalysisViewsTest.orders(Map.of());
        AnalysisViewsTest.app = app;
        SagID = AnalysisViewsTest.SagID;
        ids = AnalysisViewsTest.ids;
        // The user filters the list and saves each filter as a view: the populations of the tests
        view("North", "REGION", ids.get("North"));
        view("South", "REGION", ids.get("South"));
        view("Open", "StatusID", ids.get("Open"));
        view("Closed", "StatusID", ids.get("Closed"));
        // Starts a new query with no criteria after the last saved view, so the list is not left
        // filtered on Closed.
        AnalysisViewsTest.page("command=list&QUERY_NEW=1");
        // Two rows with fractional weights, P1 1.5 and P2 2.25, for the run chart test.
        weights = SolutionImportTest.importAndDeploy(app, "Weights", "Name;Weight\nP1;1.5\nP2;2.25\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    static void view(String title, String field, int value) throws Exception {
        // The first request sets the filter with operator 1; the second saves the current filter
        // under the title.
        AnalysisViewsTest.page("command=list&QUERY_NEW=1&QUERY_FIELD_1=" + field + "&QUERY_OPERATOR_1=1&QUERY_VALUE_1=" + value);
        AnalysisViewsTest.page("command=list&saveNewQueryName=" + title);
        try (Connection root = Install.root()) {
            // The ViewID is found by title alone, so each title has to be unique in userview.
            ids.put("view" + title, DbConnection.dLookupInt("ViewID", Install.LIVE + ".userview", "ViewTitle='" + title + "'", root));
        }
    }

    static int feltID(String system) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookupInt("FeltID", Install.LIVE + ".formfield", "FeltSystemNavn='" + system + "'", root);
        }
    }

    /** The number in the cell after the cell holding the label */
    static double value(String page, String label) {
        // The label is quoted so its characters match literally; the number class admits sign,
        // point and exponent, e.g. 5.9E-3.
        Matcher m = Pattern.compile("<td>" + Pattern.quote(label) + "</td><td>([-0-9.E]+)</td>").matcher(page);
        assertTrue(label, m.find());
        return Double.parseDouble(m.group(1));
    }

    static String stat(String group1, String group2, String param, int variant) throws Exception {
        // Groups are passed as the saved ViewIDs found by title; variant 0 lets the page pick the
        // test, as the auto comment below relies on.
        return AnalysisViewsTest.page("command=stat&QUERY_StatisticGroup1=" + ids.get("view" + group1) + "&QUERY_StatisticGroup2=" + ids.get("view" + group2)
                + "&QUERY_StatisticParam=" + param + "&QUERY_StatisticVariant=" + variant);
    }

    @Test
    public void studentTTestComparesTheMeansOfTwoViews() throws Exception {
        String form = AnalysisViewsTest.page("command=stat");
        assertTrue(form.contains("<option value='" + ids.get("viewNorth") + "'>North") && form.contains("<option value='" + feltID("AMOUNT") + "'>Amount"));
        // auto picks Student t for a number: pooled variance (3*6.667+3*38.667)/6 = 22.667,
        // t = (13-27)/sqrt(22.667*(1/4+1/4)) = -4.1586, df 6, two-sided p 0.005954
        String page = stat("North", "South", "" + feltID("AMOUNT"), 0);
        assertTrue(page.contains("Student t test"));
        // Sample variances: North's deviations from 13 are -3 -1 1 3, squares summing to 20, 20/3
        // = 6.67; South's from 27 are -7 -3 3 7, sum 116, 116/3 = 38.67.
        assertTrue(page.contains("<tr><td>Mean</td><td>13.00</td><td>27.00</td></tr>"));
        assertTrue(page.contains("<tr><td>Variance</td><td>6.67</td><td>38.67</td></tr>"));
        assertEquals(-4.1586196805, value(page, "t value"), EPS);
        assertEquals(6, (int) value(page, "df"));
        assertEquals(0.0059535559, value(page, "p value"), EPS);
        assertTrue(page.contains("<tr><td>Significant</td><td>Yes</td></tr>"));
    }

    @Test
    public void ageChoicesNameTheirOwnColumns() throws Exception {
        String form = AnalysisViewsTest.page("command=stat");
        // The age choices carry the column they measure from as option value instead of a field
        // id.
        assertTrue(form.contains("<option value='StatusSetAt'>* Age last state"));
        assertTrue(form.contains("<option value='CompletedAt'>* Age completion"));
    }

    @Test
    public void chiSquareTestComparesTheCategoriesOfTwoViews() throws Exception {
        // Open: North 3, South 1; Closed: North 1, South 3; expected 2 in each cell, so
        // chi2 = 4 * (1*1/2) = 2, df 1, p 0.1573
        String page = stat("Open", "Closed", "" + feltID("REGION"), 0);
        assertTrue(page.contains("Pearsons Chi2 test"));
        assertTrue(page.contains("<tr><td>North</td><td>3.00</td><td>1.00</td></tr>"));
        assertEquals(2.0, value(page, "Chi2 value"), EPS);
        assertEquals(1, (int) value(page, "df"));
        assertEquals(0.1572992071, value(page, "p value"), EPS);
        assertTrue(page.contains("<tr><td>Significant</td><td>No</td></tr>"));
    }

    @Test
    public void testOfAFieldWithoutColumnShowsTheErrorText() throws Exception {
        // a field on the live definition whose column the data table lacks (not built by sync)
        try (Connection root = Install.root()) {
            // Type 11, inactive and inserted straight into the live definition, so the data table
            // never gets a DISCOUNT column to query.
            RecordTest.sql(root, "INSERT INTO " + Install.LIVE + ".formfield (SagID,FeltTypeID,FeltNavn,FeltSystemNavn,IsActive) VALUES (?,11,'Discount','DISCOUNT',0)", SagID);
        }
        String page = stat("North", "South", "" + feltID("DISCOUNT"), 2);
        assertTrue(page.contains("A problem occured while testing data"));
        assertFalse(page.contains("Significant"));
    }

    @Test
    public void variableMetricsDescribeEachGroup() throws Exception {
        assertTrue(AnalysisViewsTest.page("command=stav").contains("name='QUERY_StatisticGroup1'"));
        // population variance and deviation (as the database computes them); an even count's
        // median is the mean of the two middle values
        String page = AnalysisViewsTest.page("command=stav&QUERY_StatisticParam=AMOUNT&QUERY_StatisticGroup1=REGION&QUERY_StatisticFixZero=0");
        // North: sum 52, min 10, max 16, mean and median 13, then deviation sqrt(20/4) = 2.24 and
        // variance 5.
        assertTrue(page.contains("<tr><td>North</td><td>4</td><td>4</td><td>52.00</td><td>10.00</td><td>16.00</td><td>13.00</td><td>13.00</td><td>2.24</td><td>5.00</td></tr>"));
        // South: sum 108, mean 27, squared deviations 116, so variance 116/4 = 29 and deviation
        // 5.39.
        assertTrue(page.contains("<tr><td>South</td><td>4</td><td>4</td><td>108.00</td><td>20.00</td><td>34.00</td><td>27.00</td><td>27.00</td><td>5.39</td><td>29.00</td></tr>"));
        // the candle diagram: min, mean -/+ deviation (the database's 2.2361), max
        assertTrue(page.contains("['North',10.0,10.7639,15.2361,16.0],"));
        // without grouping: all eight; the median of 10 12 14 16 20 24 30 34 is 18
        page = AnalysisViewsTest.page("command=stav&QUERY_StatisticParam=AMOUNT&QUERY_StatisticGroup1=&QUERY_StatisticFixZero=0");
        // Sum 160 over 8 gives the mean 20; the median is (16+20)/2.
        assertTrue(page.contains("<tr><td>8</td><td>8</td><td>160.00</td><td>10.00</td><td>34.00</td><td>20.00</td><td>18.00</td>"));
    }

    @Test
    public void scatterFitsALine() throws Exception {
        // least squares of Amount on Qty: b1 = 5.0314, b0 = 3.0189, R^2 = 0.9529, SSTO 528
        String page = AnalysisViewsTest.page("command=stas&QUERY_StatisticAxisX=QTY&QUERY_StatisticAxisY=AMOUNT&QUERY_StatisticFixZero=0");
        // SSTO is the squared deviations of all amounts about 20: North 100+64+36+16 = 216, South
        // 0+16+100+196 = 312, 528 in all; R^2 = 1 - 24.855/528 = 0.9529.
        assertTrue(page.contains("<tr><th>Formula</th><td>AMOUNT = 5.0314 * QTY + 3.0188</td></tr>"));
        assertTrue(page.contains("<tr><th>R^2</th><td>0.9529</td></tr>"));
        assertTrue(page.contains("<tr><th>SSTO</th><td>528.0</td></tr>") && page.contains("<tr><th>SSE</th><td>24.855</td></tr>"));
        // Each order is a point [Qty, Amount]; this one has Qty 1 and Amount 10.
        assertTrue(page.contains("[1.0,10.0],"));
    }

    @Test
    public void anovaSplitsTheVarianceByOneOrTwoGroupings() throws Exception {
        // one way by region: among 392 (df 1), inner 136 (df 6), F 17.294 = t^2, p 0.005954
        String page = AnalysisViewsTest.page("command=staa&QUERY_StatisticParam=AMOUNT&QUERY_StatisticGroup1=REGION&QUERY_StatisticGroup2=&QUERY_StatisticFixZero=0");
        // Among = 4*(13-20)^2 + 4*(27-20)^2 = 196 + 196 = 392; inner adds the groups' squared
        // deviations, 20 + 116 = 136, so F = 392 / (136/6) = 17.294.
        assertTrue(page.contains("<tr><td>Among</td><td>392.0</td><td>1</td><td>392.0</td></tr>"));
        assertTrue(page.contains("<tr><td>Inner</td><td>136.0</td><td>6</td>"));
        assertEquals(17.2941176471, value(page, "F value"), EPS);
        assertEquals(0.0059535559, value(page, "p value"), EPS);
        // two way by region and channel (2 per cell): A 392, B 98, AB 18, error 20 (df 4)
        page = AnalysisViewsTest.page("command=staa&QUERY_StatisticParam=AMOUNT&QUERY_StatisticGroup1=REGION&QUERY_StatisticGroup2=CHANNEL&QUERY_StatisticFixZero=0");
        // Each two-way F is the row's mean square over the error mean square 20/4 = 5: 392/5 =
        // 78.4, 98/5 = 19.6, 18/5 = 3.6.
        assertTrue(page.contains("<tr><td>A</td><td>392.0</td><td>1</td><td>392.0</td><td>78.4</td></tr>"));
        assertTrue(page.contains("<tr><td>B</td><td>98.0</td><td>1</td><td>98.0</td><td>19.6</td></tr>"));
        assertTrue(page.contains("<tr><td>AB</td><td>18.0</td><td>1</td><td>18.0</td><td>3.6</td></tr>"));
        assertTrue(page.contains("<tr><td>Error</td><td>20.0</td><td>4</td><td>5.0</td>"));
        // B's p is followed by Yes, while AB's p of about 0.13 is followed by No.
        Matcher m = Pattern.compile("<tr><td>B</td><td>([0-9.E-]+)</td><td>Yes</td></tr>").matcher(page);
        assertTrue(m.find());
        assertEquals(0.0114469132, Double.parseDouble(m.group(1)), EPS);
        assertTrue(page.contains("<tr><td>AB</td><td>0.13063511375") && page.contains("</td><td>No</td></tr>"));
    }

    @Test
    public void paretoSortsTheGroupsWithTheirRunningShare() throws Exception {
        // South 108 of 160 = 67.5% (rounded 68), then North to 100%
        String page = AnalysisViewsTest.page("command=stap&QUERY_StatisticAxisX=REGION&QUERY_PivotFunction=1&QUERY_StatisticAxisY=AMOUNT&QUERY_StatisticFixZero=0");
        // The first list holds the groups by falling sum, the second the running share in rounded
        // percent, as both label and value.
        assertTrue(page.contains("[['South',108.0],['North',52.0],],\n[['68',68],['100',100],]"));
    }

    @Test
    public void paretoCountsWithoutVariableWhenZerosAreFixed() throws Exception {
        // PivotFunction 0 with no Y field counts the records of each region, four each.
        String page = AnalysisViewsTest.page("command=stap&QUERY_StatisticAxisX=REGION&QUERY_PivotFunction=0&QUERY_StatisticAxisY=&QUERY_StatisticFixZero=1");
        assertTrue(page, page.contains("['North',4.0],") && page.contains("['South',4.0],"));
    }

    @Test
    public void categorizeCountsPerInterval() throws Exception {
        String page = AnalysisViewsTest.page("command=stac&QUERY_StatisticAxisX=AMOUNT&QUERY_StatisticInterval=15+25&QUERY_StatisticFixZero=0");
        // The interval text 15 25 (the + is an encoded space) makes three bins: 10 12 14 below 15,
        // 16 20 24 between, 30 34 above 25.
        assertTrue(page.contains("['15.0-',3.0],\n['15.0 - 25.0',3.0],\n['25.0+',2.0],"));
    }

    @Test
    public void fisherExactTestOfTwoViewsAndAYesNoField() throws Exception {
        // Paid in North 3 of 4, in South 1 of 4: the tables of these margins have the
        // probabilities (1 16 36 16 1)/70; two-sided, those no more probable than the observed 16:
        // p = 34/70 = 0.485714
        String page = AnalysisViewsTest.page("command=staf&QUERY_StatisticGroup1=" + ids.get("viewNorth") + "&QUERY_StatisticGroup2=" + ids.get("viewSouth")
                + "&QUERY_StatisticParam=PAID@Paid");
        // Each row gives one Paid value's count in North, in South and over both.
        assertTrue(page.contains("<tr><td>Paid: true</td><td>3</td><td>1</td><td>4</td></tr>"));
        assertTrue(page.contains("<tr><td>Paid: false</td><td>1</td><td>3</td><td>4</td></tr>"));
        Matcher m = Pattern.compile("p-value: ([0-9.E-]+)").matcher(page);
        assertTrue(m.find());
        assertEquals(0.4857142857, Double.parseDouble(m.group(1)), EPS);
        assertTrue(page.contains("reject / not significant"));
        // the grid of four views: 4 4 / 4 4
        page = AnalysisViewsTest.page("command=staf&QUERY_StatisticGroup1=" + ids.get("viewNorth") + "&QUERY_StatisticGroup2=" + ids.get("viewSouth")
                + "&QUERY_StatisticGroup3=" + ids.get("viewOpen") + "&QUERY_StatisticGroup4=" + ids.get("viewClosed"));
        assertTrue(page.contains("<td>n1x</td><td>4</td><td>4</td><td>8</td>"));
    }

    @Test
    public void runchartPlotsTheValuesInOrder() throws Exception {
        // the interactive run chart is drawn by Google charts only
        try (Connection root = Install.root()) {
            // The policy is changed in the database, then the ReloadPolicies request makes the
            // running server take it up.
            RecordTest.sql(root, "UPDATE " + Install.LIVE + ".systempolicy SET PolicyValue='true' WHERE PolicyName='useGoogleChart'");
        }
        app.get("service?ReloadPolicies");
        try {
            String page = AnalysisViewsTest.page("command=star&QUERY_StatisticAxisY=AMOUNT&QUERY_StatisticAxisX=ORDERED&QUERY_PageSize=50&QUERY_StatisticFixZero=0&QUERY_StatisticNotes=");
            // Rows follow the ORDERED field, each with its amount and four null columns.
            assertTrue(page.contains("['2024-01-05',10,null,null,null,null],['2024-01-10',20,null,null,null,null],['2024-01-15',12,null,null,null,null],"));
            // a decimal field keeps its fractions
            page = app.get("main?SagID=" + weights + "&command=star&QUERY_StatisticAxisY=WEIGHT&QUERY_StatisticAxisX=&QUERY_PageSize=50&QUERY_StatisticFixZero=0&QUERY_StatisticNotes=");
            assertTrue(page, page.contains("['P1',1.5,null,null,null,null],['P2',2.25,null,null,null,null],"));
        } finally {
            // Runs even when an assertion fails, so the policy is false again for the other tests.
            try (Connection root = Install.root()) {
                RecordTest.sql(root, "UPDATE " + Install.LIVE + ".systempolicy SET PolicyValue='false' WHERE PolicyName='useGoogleChart'");
            }
            app.get("service?ReloadPolicies");
        }
    }
}
