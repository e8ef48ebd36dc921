package dk.p2e.blanket.statistics;

/**
 * Descriptive metrics of one variable for one group; the value indexes are the constants in VariableMetricsHelper.
 */
public class VariableMetrics {

    private String group = null;
    /**
     * Sized METRIC_COUNT and indexed by the VariableMetricsHelper constants. Any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private final double[] values = new double[VariableMetricsHelper.METRIC_COUNT];

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public double getValue(int metric) {
        return values[metric];
    }

    public void setValue(int metric, double value) {
        values[metric] = value;
    }
}
