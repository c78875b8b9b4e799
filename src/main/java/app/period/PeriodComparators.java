package app.period;

import java.util.Comparator;

/**
 * Orders of periods ({@link Episode}): by title, and by last activity (the start time, where 0
 * marks a period still going on and counts as the most recent; no start time counts as the oldest).
 */
public class PeriodComparators {
    /**
     * By title, case-insensitive, A to Z. A null title throws.
     */
    public static final Comparator<Episode> ALPHA = new Comparator<Episode>() {
        @Override
        public int compare(Episode lhs, Episode rhs) {
            return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
        }
    };
    public static final Comparator<Episode> ALPHA_ORDER = ALPHA;
    public static final Comparator<Episode> BY_NAME = ALPHA;
    public static final Comparator<Episode> BY_NAME_REVERSED = ALPHA.reversed();

    /**
     * Most recent first.
     */
    public static final Comparator<Episode> RECENT = new Comparator<Episode>() {
        @Override
        public int compare(Episode lhs, Episode rhs) {
            return Long.compare(lastActivity(rhs), lastActivity(lhs));
        }
    };
    public static final Comparator<Episode> RECENT_ORDER = RECENT;
    public static final Comparator<Episode> BY_LAST = RECENT;
    public static final Comparator<Episode> BY_LAST_REVERSED = RECENT.reversed();

    private static long lastActivity(Episode e) {
        Long start = e.getStartTime();
        if (start == null) return Long.MIN_VALUE;
        return start == 0 ? Long.MAX_VALUE : start;
    }
}
