/*
 * Raw Comparators that order RegressionEntry objects. Each one casts its arguments and delegates
 * to a typed overload.
 */
package app.util;

import java.util.Comparator;

public abstract class ResultComparators {
    /**
     * Orders entries by value, largest first. Equal values compare as 0.
     */
    public static Comparator BY_VALUE = new Comparator() {
        public int compare(RegressionEntry left, RegressionEntry right) {
            return right.getValue() > left.getValue() ? 1 : (right.getValue() < left.getValue() ? -1 : 0);
        }

        @Override
        public int compare(Object left, Object right) {
            return compare((RegressionEntry) left, (RegressionEntry) right);
        }
    };

    /**
     * Orders entries by timestamp, earliest first. Equal timestamps compare as 0.
     */
    public static Comparator BY_TIMESTAMP = new Comparator() {
        public int compare(RegressionEntry left, RegressionEntry right) {
            return right.getTimestamp() < left.getTimestamp() ? 1 : (right.getTimestamp() > left.getTimestamp() ? -1 : 0);
        }

        @Override
        public int compare(Object left, Object right) {
            return compare((RegressionEntry) left, (RegressionEntry) right);
        }
    };
}
