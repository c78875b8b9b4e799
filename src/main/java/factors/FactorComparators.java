/*
 * Provides ready-made orderings for lists of Factor objects, one for each sort field and
 * direction. Each is a raw Comparator whose compare casts both arguments to Factor and passes them
 * to a typed helper, so sorting a list holding anything else throws ClassCastException. Descending
 * variants swap the operands instead of negating a result. The numeric ones return only -1, 0 or
 * 1.
 */
package factors;

import java.util.Comparator;

/**
 * Declared abstract, so it can't be instantiated; the comparators are reached as static fields.
 */
public abstract class FactorComparators {
    /** BY DISTANCE ASCENDING */
    public static Comparator BY_DISTANCE_ASC = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareFactors((Factor) o1, (Factor) o2);
        }

        public int compareFactors(Factor f1, Factor f2) {
            // Compares with > and == rather than subtraction; e.g. distances 0.2 and 0.7 give -1,
            // so the nearer factor sorts first.
            if (f1.getDistance() > f2.getDistance()) {
                return 1;
            } else if (f1.getDistance() == f2.getDistance()) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /** BY NAME ASCENDING */
    public static Comparator BY_NAME_ASC = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareFactors((Factor) o1, (Factor) o2);
        }

        public int compareFactors(Factor f1, Factor f2) {
            // Lower-cases both names first, so "apple" and "Apple" compare equal and "banana"
            // sorts before "Cherry". Both names must be non-null.
            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    };

    /** BY NAME DESCENDING */
    public static Comparator BY_NAME_DESC = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareFactors((Factor) o1, (Factor) o2);
        }

        public int compareFactors(Factor f1, Factor f2) {
            String f1name = f1.getName();
            String f2name = f2.getName();
            // Operands are swapped relative to BY_NAME_ASC, giving Z-to-A order with the same case
            // folding.
            return f2name.toLowerCase().compareTo(f1name.toLowerCase());
        }
    };

    /** BY TIME STAMP DESCENDING */
    public static Comparator BY_TIMESTAMP_DESC = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareFactors((Factor) o1, (Factor) o2);
        }

        public int compareFactors(Factor f1, Factor f2) {
            // Tests f2 against f1 so that larger timestamps sort first; e.g. f1 = 100 and f2 = 200
            // returns 1, which puts f1 after f2.
            if (f2.getTimestamp() > f1.getTimestamp()) {
                return 1;
            } else if (f2.getTimestamp() == f1.getTimestamp()) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /** BY TIME STAMP ASCENDING */
    public static Comparator BY_TIMESTAMP_ASC = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareFactors((Factor) o1, (Factor) o2);
        }

        public int compareFactors(Factor f1, Factor f2) {
            if (f1.getTimestamp() > f2.getTimestamp()) {
                return 1;
            } else if (f1.getTimestamp() == f2.getTimestamp()) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /** BY COUNT DESCENDING */
    public static Comparator BY_COUNT_DESC = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareFactors((Factor) o1, (Factor) o2);
        }

        public int compareFactors(Factor f1, Factor f2) {
            // Uses the same swapped test, so the factor with the higher count sorts first. Equal
            // counts return 0 and keep their relative order under a stable sort.
            if (f2.getCount() > f1.getCount()) {
                return 1;
            } else if (f2.getCount() == f1.getCount()) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /** BY COUNT ASCENDING */
    public static Comparator BY_COUNT_ASC = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareFactors((Factor) o1, (Factor) o2);
        }

        public int compareFactors(Factor f1, Factor f2) {
            if (f1.getCount() > f2.getCount()) {
                return 1;
            } else if (f1.getCount() == f2.getCount()) {
                return 0;
            } else {
                return -1;
            }
        }
    };
    
    /** BY RANK DESCENDING */
    public static Comparator BY_RANK_DESC = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareFactors((Factor) o1, (Factor) o2);
        }

        public int compareFactors(Factor f1, Factor f2) {
            // Higher ranks sort first; e.g. ranks 1 and 3 end up ordered 3 then 1.
            if (f2.getRank() > f1.getRank()) {
                return 1;
            } else if (f2.getRank() == f1.getRank()) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /** BY RANK ASCENDING */
    public static Comparator BY_RANK_ASC = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareFactors((Factor) o1, (Factor) o2);
        }

        public int compareFactors(Factor f1, Factor f2) {
            // Ascending by rank. Comparing with > and == avoids the int overflow that returning
            // f1.getRank() - f2.getRank() could hit for far-apart values.
            if (f1.getRank() > f2.getRank()) {
                return 1;
            } else if (f1.getRank() == f2.getRank()) {
                return 0;
            } else {
                return -1;
            }
        }
    };
}
