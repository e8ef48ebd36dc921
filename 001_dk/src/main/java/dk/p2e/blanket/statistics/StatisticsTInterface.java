/*
 * Runs a two-sample Student t test on one numeric column of one table, where each group is the set
 * of rows matching its own WHERE clause. A single UNION ALL query returns the count, sum and sum
 * of squares for each group. The mean and sample variance are derived from those three totals.
 * test fills a StatisticsReport with a five-row summary table. doTest then turns the totals into
 * the t value, the degrees of freedom and a p value taken from PValueCalculator.
 */
package dk.p2e.blanket.statistics;

import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Two sample Student t test (pooled variance, two-sided) of a numeric variable between two populations,
 * each given as a WHERE clause on the same table.
 */
public class StatisticsTInterface {

    /** SQL errors are thrown, so that the caller shows its error text instead of a test of empty groups. */
    public static StatisticsReport test(String nameTable, String paramSystem, String paramDisplay, String groupWhere1, String groupWhere2, Connection conn)
            throws SQLException {
        // count, sum and sum of squares per group
        double[][] data = new double[2][3];
        // Only rows where the variable is not null are counted. The group clause is added in
        // parentheses, so an OR inside it cannot bypass that null filter.
        String part = "COUNT(" + paramSystem + "), SUM(" + paramSystem + "), SUM(" + paramSystem + "*" + paramSystem + ") FROM " + nameTable
                + " WHERE (" + paramSystem + " IS NOT null) AND ";
        // GroupNr tags each row as group 1 or 2, so the read loop files a row correctly whatever
        // order the database returns the rows in.
        String sql = "SELECT 1 as GroupNr, " + part + "(" + groupWhere1 + ") UNION ALL SELECT 2 as GroupNr, " + part + "(" + groupWhere2 + ")";
        Systemout.printsql(sql);

        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(sql);
            while (rs.next()) {
                // GroupNr 1 or 2 becomes array index 0 or 1. Without GROUP BY, each half of the
                // union returns one row even when no rows match. That row has COUNT 0, and its
                // null SUMs read as 0.
                int groupIndex = rs.getInt(1) - 1;
                for (int i = 0; i < 3; i++) data[groupIndex][i] = rs.getDouble(2 + i);
            }
        } finally {
            DbClose.close(rs);
        }

        double[] count = new double[2];
        double[] mean = new double[2];
        double[] variance = new double[2];
        for (int g = 0; g < 2; g++) {
            count[g] = data[g][0];
            // An empty group gets mean 0 rather than a division by zero.
            mean[g] = count[g] > 0 ? data[g][1] / count[g] : 0;
            // Sample variance is (Σx² − (Σx)²/n)/(n−1). For the values 2 and 4: n=2, sum 6, sum of
            // squares 20, giving (20−36/2)/1 = 2. Math.max clamps small negative rounding results
            // to 0. A group of one or no values gets variance 0.
            variance[g] = count[g] > 1 ? Math.max(0, (data[g][2] - data[g][1] * data[g][1] / count[g]) / (count[g] - 1)) : 0;
        }

        StatisticsReport result = new StatisticsReport();
        result.testType = StatisticsReport.TEST_STUDENT;

        result.nameTable = nameTable;
        result.groupWhere1 = groupWhere1;
        result.groupWhere2 = groupWhere2;
        result.nameParam = paramDisplay;

        // The first row holds the column headers. Each row is a three-element Vector: a title and
        // one value per group.
        result.tableLines.add(line("", "Group1", "Group2"));
        result.tableLines.add(line("Count", "" + count[0], "" + count[1]));
        result.tableLines.add(line("Mean", "" + mean[0], "" + mean[1]));
        result.tableLines.add(line("Std. deviation", "" + Math.sqrt(variance[0]), "" + Math.sqrt(variance[1])));
        result.tableLines.add(line("Variance", "" + variance[0], "" + variance[1]));

        result.testResult = doTest(count, mean, variance);
        return result;
    }

    /** Student t with pooled variance; the p value is two-sided */
    static StatisticsReportResult doTest(double[] count, double[] mean, double[] variance) {
        StatisticsReportResult result = new StatisticsReportResult();
        // Pooled-variance degrees of freedom are n1+n2−2. For example, groups of 3 and 3 give 4.
        result.df = (int) (count[0] + count[1] - 2);
        result.testPrecision = PValueCalculator.getTargetPValue();
        // With fewer than one degree of freedom, or with an empty group, no test is made: t is 0
        // and p is 1.
        if (result.df < 1 || count[0] < 1 || count[1] < 1) {
            result.testValue = 0;
            result.bestP = 1.0;
            return result;
        }
        // Example: n1=n2=3 with variances 2 and 4 give pooled (2·2+2·4)/4 = 3. The standard error
        // is then √(3·(1/3+1/3)) ≈ 1.414, so a mean difference of 1.5 gives t ≈ 1.06.
        double pooled = ((count[0] - 1) * variance[0] + (count[1] - 1) * variance[1]) / result.df;
        double se = Math.sqrt(pooled * (1.0 / count[0] + 1.0 / count[1]));
        double diff = mean[0] - mean[1];
        // se is 0 only when both groups have no spread. Then t is infinite with the sign of the
        // mean difference, or 0 when the means are equal.
        if (se > 0) result.testValue = diff / se;
        else result.testValue = diff == 0 ? 0 : Math.signum(diff) * Double.POSITIVE_INFINITY;
        // The value PValueCalculator returns for |t| is doubled for a two-sided p and capped at 1.
        result.bestP = Math.min(1.0, 2 * PValueCalculator.getPfromStudentT(Math.abs(result.testValue), result.df));
        return result;
    }

    private static Vector line(String title, String value1, String value2) {
        Vector line = new Vector();
        line.add(title);
        line.add(value1);
        line.add(value2);
        return line;
    }
}
