/*
 * Raw Comparators that order RegressionEntry objects. Each one casts its arguments and delegates
 * to a typed overload.
 */
package app.util;

import java.util.Comparator;

public abstract class ResultComparators {
    /**
     * Orders entries by slope, largest first. Equal slopes compare as 0.
     */
    public static Comparator BY_SLOPE = new Comparator() {
        public int compare(RegressionEntry left, RegressionEntry right) {
            return right.getSlope() > left.getSlope() ? 1 : (right.getSlope() < left.getSlope() ? -1 : 0);
        }

        @Override
        public int compare(Object left, Object right) {
            return compare((RegressionEntry) left, (RegressionEntry) right);
        }
    };

    /**
     * Orders entries by significance (p value), smallest first. Equal values compare as 0.
     */
    public static Comparator BY_SIGNIFICANCE = new Comparator() {
        public int compare(RegressionEntry left, RegressionEntry right) {
            return right.getSignificance() < left.getSignificance() ? 1 : (right.getSignificance() > left.getSignificance() ? -1 : 0);
        }

        @Override
        public int compare(Object left, Object right) {
            return compare((RegressionEntry) left, (RegressionEntry) right);
        }
    };
}
