/*
 * Holds a boxed score and count, with four static comparators that order Ranking objects by one of
 * them. All four unbox, so a null score or count throws NullPointerException, and equal values
 * give 0.
 */
package app.range;

import java.util.Comparator;

public class Ranking {
    public static Comparator byScoreAscending = new Comparator() {
        public int compareByScoreAscending(Ranking obj1, Ranking obj2) {
            // Returns 1 when obj1 scores higher, so a sort places lower scores first: for scores 3
            // and 5, compare gives -1 and 3 comes before 5.
            if (obj2.getScore() < obj1.getScore()) {
                return 1;
            }
            else
                return obj2.getScore() > obj1.getScore() ? -1 : 0;
        }
        public int compare(Object obj1, Object obj2) {
            return compareByScoreAscending((Ranking) obj1, (Ranking) obj2);
        }
    };

    public static Comparator byScoreDescending = new Comparator() {
        public int compareByScoreDescending(Ranking obj1, Ranking obj2) {
            // Returns 1 when obj2 scores higher, so a sort places higher scores first: for scores
            // 3 and 5, compare gives 1 and 5 comes before 3.
            if (obj2.getScore() > obj1.getScore()) {
                return 1;
            }
            else
                return obj2.getScore() < obj1.getScore() ? -1 : 0;
        }
        public int compare(Object obj1, Object obj2) {
            return compareByScoreDescending((Ranking) obj1, (Ranking) obj2);
        }
    };
    public static Comparator byCountAscending = new Comparator() {
        public int compareByCountAscending(Ranking obj1, Ranking obj2) {
            // Works like byScoreAscending but on count, so higher counts sort later.
            if (obj2.getCount() < obj1.getCount()) {
                return 1;
            }
            else
                return obj2.getCount() > obj1.getCount() ? -1 : 0;
        }
        public int compare(Object obj1, Object obj2) {
            return compareByCountAscending((Ranking) obj1, (Ranking) obj2);
        }
    };

    public static Comparator byCountDescending = new Comparator() {
        public int compareByCountDescending(Ranking obj1, Ranking obj2) {
            // Works like byScoreDescending but on count, so higher counts sort first.
            if (obj2.getCount() > obj1.getCount()) {
                return 1;
            }
            else
                return obj2.getCount() < obj1.getCount() ? -1 : 0;
        }
        public int compare(Object obj1, Object obj2) {
            return compareByCountDescending((Ranking) obj1, (Ranking) obj2);
        }
    };

    private Integer score, count;

    public Integer getScore() {
        return score;
    }

    public Integer getCount() {
        return count;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
