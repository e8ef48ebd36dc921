package dk.p2e.blanket.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the statistical tests on known results (no server): Student t with pooled
 * variance and its two-sided p, the degenerate groups, Pearson's chi-square of a 2x3 table, the
 * two-sided p of Fisher's exact test and the significance rule against the target p.
 */
public class StatisticsRulesTest {

    static final double EPS = 1e-9;

    @Test
    public void studentTUsesThePooledVarianceAndATwoSidedP() {
        // means 12 and 10, variances 4 and 6 of 6 each: pooled 5, se = sqrt(5/3), t = 2/1.2910
        StatisticsReportResult r = StatisticsTInterface.doTest(new double[] { 6, 6 }, new double[] { 12, 10 }, new double[] { 4, 6 });
        assertEquals(10, r.df);
        assertEquals(1.5491933385, r.testValue, 1e-9);
        assertEquals(0.1523775509, r.bestP, 1e-9);
        assertEquals(0.05, r.testPrecision, EPS);
        // t = 2 with df 10 gives p 0.07339 (tables), not significant at 0.05
        r = StatisticsTInterface.doTest(new double[] { 6, 6 }, new double[] { 12, 10 }, new double[] { 3, 3 });
        assertEquals(2.0, r.testValue, EPS);
        assertEquals(0.0733880348, r.bestP, 1e-9);
        assertFalse(r.isSignificant());
    }

    @Test
    public void studentTOfDegenerateGroups() {
        // too few observations: no test, p 1
        StatisticsReportResult r = StatisticsTInterface.doTest(new double[] { 1, 0 }, new double[] { 5, 0 }, new double[] { 0, 0 });
        assertEquals(0, r.testValue, EPS);
        assertEquals(1.0, r.bestP, EPS);
        // no spread but different means: infinitely far apart, p 0
        r = StatisticsTInterface.doTest(new double[] { 3, 3 }, new double[] { 4, 2 }, new double[] { 0, 0 });
        assertEquals(Double.POSITIVE_INFINITY, r.testValue, EPS);
        assertEquals(0.0, r.bestP, EPS);
        assertTrue(r.isSignificant());
    }

    @Test
    public void chiSquareOfATable() {
        // rows 60 and 50 by columns 30, 40, 40: chi2 12.5278, df 2, p 0.001904
        StatisticsReportResult r = StatisticsChi.doTest(new double[][] { { 10, 20 }, { 20, 20 }, { 30, 10 } });
        assertEquals(2, r.df);
        assertEquals(12.5277777778, r.testValue, 1e-9);
        assertEquals(0.0019038276, r.bestP, 1e-9);
        assertTrue(r.isSignificant());
    }

    @Test
    public void chiSquareOfASingleCategory() {
        // one row: df 0, no test, p 1
        StatisticsReportResult r = StatisticsChi.doTest(new double[][] { { 3, 1 } });
        assertEquals(0, r.df);
        assertEquals(1.0, r.bestP, EPS);
    }

    @Test
    public void fisherGivesTheTwoSidedExactP() throws Exception {
        // 5 1 / 1 5: the tables of these margins have the probabilities (1 36 225 400 225 36 1)/924;
        // those no more probable than the observed 36/924: p = 74/924 = 0.080087, not 0.038961
        assertEquals(0.0800865801, new FischerTest(5, 1, 1, 5).getP(), 1e-9);
        // 1 9 / 0 4: the observed table (10/14) is the more probable of the two, so p = 1
        assertEquals(1.0, new FischerTest(1, 9, 0, 4).getP(), 1e-9);
        assertEquals(14, new FischerTest(1, 9, 0, 4).n);
    }
}
