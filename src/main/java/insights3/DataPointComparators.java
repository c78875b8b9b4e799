/*
 * Comparator over DataPoint order values.
 */
package insights3;

import java.util.Comparator;

public abstract class DataPointComparators {
    public static Comparator byOrderAscending = new Comparator() {
        public int compareByOrderAscending(DataPoint obj1, DataPoint obj2) {
            // Returns 1 when obj1 has the higher order, -1 when it has the lower, and 0 on ties. For orders
            // 2 and 5, compare gives -1, so a sort places 2 first. A null order throws
            // NullPointerException.
            if (obj2.getOrder() < obj1.getOrder()) {
                return 1;
            }
            else if (obj1.getOrder() < obj2.getOrder())
                return -1;
            else
                return 0;
        }
        public int compare(Object obj1, Object obj2) {
            return compareByOrderAscending((DataPoint) obj1, (DataPoint) obj2);
        }
    };
}
