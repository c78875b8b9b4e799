/*
 * Lists the three sort modes, each tied to a fixed int code from 1 to 3. fromInteger maps a code
 * back to its mode, and toString(Context) turns it into a localized label. getValue and
 * getSortType both return that same code.
 */
package app.sorting;

import android.content.Context;

import info.cyvatix.cyvatix.R;

public enum SortOrder {
    DEFAULT(1),
    RANDOM(2),
    CUSTOM(3);

    private final int sortType;

    SortOrder(int value) {
        this.sortType = value;
    }

    public String toString(Context c) {
        // Each constant has one of the codes 1 to 3, so one of the three labelled cases always
        // matches.
        switch (this.sortType) {
            case 1:
                return c.getString(R.string.sort_default);
            case 2:
                return c.getString(R.string.sort_random);
            case 3:
                return c.getString(R.string.sort_custom);
            default:
                return null;
        }
    }

    public int getValue() {
        return this.sortType;
    }

    public int getSortType() {
        return this.sortType;
    }

    /**
     * Any code other than 1, 2 or 3 returns null, so callers reading a stored code must handle
     * that.
     */
    public static SortOrder fromInteger(int x) {
        switch(x) {
            case 1:
                return DEFAULT;
            case 2:
                return RANDOM;
            case 3:
                return CUSTOM;
        }
        return null;
    }

}
