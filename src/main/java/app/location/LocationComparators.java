package app.location;

import java.util.Comparator;

public class LocationComparators {
    /**
     * By name, case-insensitive, A to Z. A null name throws.
     */
    public static Comparator<LocationItem> NAME_ORDER = new Comparator<LocationItem>() {
        @Override
        public int compare(LocationItem lhs, LocationItem rhs) {
            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
        }
    };
    public static Comparator<LocationItem> BY_NAME = NAME_ORDER;
    public static Comparator<LocationItem> byName = NAME_ORDER;
    public static Comparator<LocationItem> ALPHABETICAL = NAME_ORDER;
    /**
     * By name, Z to A.
     */
    public static Comparator<LocationItem> REVERSE_ALPHABETICAL = NAME_ORDER.reversed();
    /**
     * Most recently used first: the larger timestamp sorts earlier.
     */
    public static Comparator<LocationItem> BY_RECENT = new Comparator<LocationItem>() {
        @Override
        public int compare(LocationItem lhs, LocationItem rhs) {
            return Long.compare(rhs.getTimestamp(), lhs.getTimestamp());
        }
    };
}
