package app.util;

/**
 * One predictor's regression result: its label, significance (p value) and slope. In
 * {@link ResultComparators}, BY_SIGNIFICANCE puts the most significant entry first.
 */
public class RegressionEntry {
    private final String label;
    private final double significance;
    private final double slope;

    public RegressionEntry(String label, double significance, double slope) {
        this.label = label;
        this.significance = significance;
        this.slope = slope;
    }

    public String getLabel() { return label; }

    public double getSignificance() { return significance; }

    public double getSlope() { return slope; }
}
