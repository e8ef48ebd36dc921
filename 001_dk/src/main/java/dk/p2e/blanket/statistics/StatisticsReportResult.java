package dk.p2e.blanket.statistics;

/**
 * Outcome of a statistical test: test value, degrees of freedom, target p value and the p value found.
 */
public class StatisticsReportResult {

    public double testValue = 0;
    public int df = 0;
    public double testPrecision = 0;
    /**
     * Starts at 1.0 so that a result that was never tested is never significant, since 1.0 <
     * testPrecision does not hold.
     */
    public double bestP = 1.0;

    /** True when the p value found is below the target p value */
    public boolean isSignificant() {
        return bestP < testPrecision;
    }
}
