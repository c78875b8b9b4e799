/*
 * Holds shared comparators for sorting Action lists, plus alias fields that point to the same
 * instances.
 */
package app.actions;

import java.util.Comparator;

public class ActionComparator {
    /**
     * Comparator: Sort by name
     */
    public static Comparator<Action> NAME_ORDER = new Comparator<Action>() {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Action lhs, Action rhs) {
            // Lower-cases both names in the default locale, so "apple" and "Apple" compare as
            // equal.
            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
        }
    };
    /**
     * Comparator: Sort by timestamp
     */
    public static Comparator<Action> TIMESTAMP_ORDER = new Comparator<Action>() {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Action lhs, Action rhs) {
            // Descending order: the larger timestamp sorts first, so 200 comes before 100.
            if (rhs.getTimestamp() > lhs.getTimestamp())
                return 1;
            if (rhs.getTimestamp() == lhs.getTimestamp()) {
                return 0;
            }
            return -1;
        }
    };
    /**
     * Comparator: Sort by score
     */
    public static Comparator<Action> SCORE_ORDER = new Comparator<Action>() {


        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Action lhs, Action rhs) {
            // Ascending order, the reverse of TIMESTAMP_ORDER. For example, lhs 0.8 against rhs
            // 0.3 returns 1, so 0.3 sorts first.
            if (rhs.getScore() < lhs.getScore())
                return 1;
            if (rhs.getScore() == lhs.getScore()) {
                return 0;
            }
            return -1;
        }
    };
    /**
     * BY_NAME and byName are the NAME_ORDER instance itself, and BY_RECENT is TIMESTAMP_ORDER.
     */
    public static Comparator<Action> BY_NAME = NAME_ORDER;
    public static Comparator<Action> byName = NAME_ORDER;
    public static Comparator<Action> BY_RECENT = TIMESTAMP_ORDER;
}
