package app.period;

import java.util.Comparator;

public abstract class EpisodeComparators {

    // Ongoing episodes (no end time) first, then by end time, latest first
    public static Comparator descendingComparator = new Comparator() {
        @Override
        public int compare(Object ob1, Object ob2) {
            return compareEpisodes((PeriodEpisode) ob1, (PeriodEpisode) ob2);
        }

        public int compareEpisodes(PeriodEpisode e1, PeriodEpisode e2) {
            // An end time of null or 0 counts as ongoing, so e2 ongoing returns 1 and sorts
            // e1 after it, unless both are ongoing.
            if (e2.getEndTime() != null && e2.getEndTime() != 0) {
                if (e1.getEndTime() != null && e1.getEndTime() != 0) {
                    if (e2.getEndTime() > e1.getEndTime()) {
                        return 1;
                    } else if (e2.getEndTime().longValue() == e1.getEndTime().longValue()) {
                        return 0;
                    }
                }
                // e1 is ongoing or ends later than e2, so it sorts first.
                return -1;
            }
            return (e1.getEndTime() != null && e1.getEndTime() != 0) ? 1 : 0;
        }
    };
    // Episodes by end time, earliest first, ongoing episodes (no end time) last
    public static Comparator ascendingComparator = new Comparator() {
        @Override
        public int compare(Object ob1, Object ob2) {
            return compareEpisodes((PeriodEpisode) ob1, (PeriodEpisode) ob2);
        }

        public int compareEpisodes(PeriodEpisode e1, PeriodEpisode e2) {
            // This mirrors the descending rule with the roles swapped, so an ongoing e1 sorts
            // after any episode that has ended.
            if (e1.getEndTime() != null && e1.getEndTime() != 0) {
                if (e2.getEndTime() != null && e2.getEndTime() != 0) {
                    if (e1.getEndTime() > e2.getEndTime()) {
                        return 1;
                    } else if (e1.getEndTime().longValue() == e2.getEndTime().longValue()) {
                        return 0;
                    }
                }
                // e2 is ongoing or ends after e1, so e1 comes first.
                return -1;
            }
            return (e2.getEndTime() != null && e2.getEndTime() != 0) ? 1 : 0;
        }
    };

    // Episodes by title, A to Z and Z to A
    public static Comparator<Episode> sortByTitleAsc = PeriodComparators.ALPHA;
    public static Comparator<Episode> sortByTitleDesc = PeriodComparators.BY_NAME_REVERSED;
}
