package app.event;

import java.util.Comparator;

/**
 * Holds a comparator that orders occasions by date alone, ignoring the associated flag, unlike
 * Occasion.compareTo.
 */
public abstract class OccasionDateComparator {

    public static Comparator dateComparator = new Comparator() {

        /**
         * The order in which occasion dates shall be compared. Returns
         * a negative value if @date1 is older than @date2,
         * positive value if @date1 is newer than @date2,
         * or 0, if the @date1 and @date2 are of same time.
         */
        public int compareOccasions(Occasion date1, Occasion date2) {
            // Both dates must be non-null. An explicit comparison is used here instead of
            // subtracting the longs, which could overflow an int.
            long a = date1.getDate().getTime();
            long b = date2.getDate().getTime();

            if (a > b) {
                return 1;
            } else {
                if (a < b) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }

        @Override
        public int compare(Object date1, Object date2) {
            // Both arguments must be Occasions, or the cast throws.
            return compareOccasions((Occasion) date1, (Occasion) date2);
        }
    };
}
