/*
 * Two shared comparators that order scales ascending by one int field: byScaleId by id and byCount
 * by custom position. Each casts both arguments to Scale, so sorting a list that holds anything
 * else throws ClassCastException.
 */
package app.sorting;

import java.util.Comparator;

// Ascending comparators for scales.
public abstract class ScaleComparators {

    public static Comparator byScaleId = new Comparator() {
        public int compareScales(Scale e1, Scale e2) {
            // For example, ids 5 and 3 return 1, so the scale with id 3 sorts first; equal ids
            // return 0, so a stable sort keeps their input order.
            if (e2.getScaleId() < e1.getScaleId()) {
                return 1;
            } else if (e2.getScaleId() == e1.getScaleId()) {
                return 0;
            }
            return -1;
        }
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareScales((Scale)arg0, (Scale)arg1);
        }
    };
    /**
     * Compares count, which the sort dialog sets to each scale's list index.
     */
    public static Comparator byCount = new Comparator() {
        public int compareScales(Scale e1, Scale e2) {
            if (e2.getCount() < e1.getCount()) {
                return 1;
            } else if (e2.getCount() == e1.getCount()) {
                return 0;
            }
            return -1;
        }
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareScales((Scale)arg0, (Scale)arg1);
        }
    };
}
