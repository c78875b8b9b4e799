package insights;

import java.util.Comparator;

public abstract class ItemComparators {

    public static Comparator byScoreAscending = new Comparator() {
        public int compare(Object o1, Object o2) {
            ItemStats i1 = (ItemStats) o1;
            ItemStats i2 = (ItemStats) o2;

            // Unboxing throws NullPointerException on a null score. A higher score sorts later.
            if (i2.getScore() < i1.getScore()) {
                return 1;
            } else if (i2.getScore() > i1.getScore()) {
                return -1;
            } else {
                return 0;
            }
        }
    };

}
