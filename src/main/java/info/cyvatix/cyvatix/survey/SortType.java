/*
 * Sort orders, each with a numeric code, a localized label, and a conversion back from the code.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;

import info.cyvatix.cyvatix.R;

public enum SortType {
    ALPHA(1),
    RECENT(2),
    DISTANCE(3);

    private final int sortType;

    private SortType(int sortType) {
        this.sortType = sortType;
    }

    public String toString(Context context) {
        // The three constants hold codes 1 to 3, so none of them reaches the null default.
        switch (this.sortType) {
            case 1:
                return context.getString(R.string.sort_alpha);
            case 2:
                return context.getString(R.string.sort_recent);
            case 3:
                return context.getString(R.string.sort_distance);
            default:
                return null;
        }
    }

    /**
     * Inverse of getValue; returns null for any code outside 1 to 3.
     */
    public static SortType fromInteger(int x) {
        switch(x) {
            case 1:
                return ALPHA;
            case 2:
                return RECENT;
            case 3:
                return DISTANCE;
        }
        return null;
    }

    /**
     * Returns ALPHA and RECENT only, leaving out DISTANCE.
     */
    public static SortType[] getValuesWithoutSmart(){
        return new SortType[]{ALPHA, RECENT};
    }

    public int getSortType() {
        return this.sortType;
    }

    /**
     * Returns the same code as getSortType.
     */
    public int getValue() {
        return this.sortType;
    }
}
