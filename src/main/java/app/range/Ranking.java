/*
 * Holds a boxed score and count, with four static comparators that order Ranking objects by one of
 * them. All four unbox, so a null score or count throws NullPointerException, and equal values
 * give 0.
 */
package app.range;

import java.util.Comparator;

public class Ranking {
    public static Comparator byScoreDesc = new Comparator() {
        public int compareByScoreDesc(Ranking obj1, Ranking obj2) {
            // Returns 1 when obj1 scores higher, so a sort places lower scores first: for scores 3
            // and 5, compare gives -1 and 3 comes before 5.
            if (obj2.getScore() < obj1.getScore()) {
                return 1;
            }
            else
                return obj2.getScore() > obj1.getScore() ? -1 : 0;
        }
        public int compare(Object obj1, Object obj2) {
            return compareByScoreDesc((Ranking) obj1, (Ranking) obj2);
        }
    };

    public static Comparator byScoreAsc = new Comparator() {
        public int compareByScoreAsc(Ranking obj1, Ranking obj2) {
            // Returns 1 when obj2 scores higher, so a sort places higher scores first: for scores
            // 3 and 5, compare gives 1 and 5 comes before 3.
            if (obj2.getScore() > obj1.getScore()) {
                return 1;
            }
            else
                return obj2.getScore() < obj1.getScore() ? -1 : 0;
        }
        public int compare(Object obj1, Object obj2) {
            return compareByScoreAsc((Ranking) obj1, (Ranking) obj2);
        }
    };
    public static Comparator byCountDesc = new Comparator() {
        public int compareByCountDesc(Ranking obj1, Ranking obj2) {
            // Works like byScoreDesc but on count, so higher counts sort later.
            if (obj2.getCount() < obj1.getCount()) {
                return 1;
            }
            else
                return obj2.getCount() > obj1.getCount() ? -1 : 0;
        }
        public int compare(Object obj1, Object obj2) {
            return compareByCountDesc((Ranking) obj1, (Ranking) obj2);
        }
    };

    public static Comparator byCountAsc = new Comparator() {
        public int compareByCountAsc(Ranking obj1, Ranking obj2) {
            // Works like byScoreAsc but on count, so higher counts sort first.
            if (obj2.getCount() > obj1.getCount()) {
                return 1;
            }
            else
                return obj2.getCount() < obj1.getCount() ? -1 : 0;
        }
        public int compare(Object obj1, Object obj2) {
            return compareByCountAsc((Ranking) obj1, (Ranking) obj2);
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
