/*
 * Lists intimate relationship types with integer codes, -1 meaning unselected, and resolves each
 * one to a localized label from a string resource.
 */
package app.model;

import android.content.Context;

import info.cyvatix.cyvatix.R;

public enum IntimateRelation {
    NOTSELECTED (-1),
    FRIEND (0),
    LOVER (1),
    HEARTTHROB (2),
    EX (3),
    /**
     * OTHER jumps to code 9, so its code and its ordinal (5) differ by more than one, unlike the
     * other constants.
     */
    OTHER (9);

    private final int personCode;

    IntimateRelation(int code) {
        this.personCode = code;
    }

    public int getPersonCode() {
        return personCode;
    }

    public String toString(Context ctx) {
        String s = null;

        switch (personCode) {
            case -1: s = ctx.getString(R.string.notSelected);
                break;
            case 0: s = ctx.getString(R.string.friend);
                break;
            case 1: s = ctx.getString(R.string.lover);
                break;
            case 2: s = ctx.getString(R.string.heartthrob);
                break;
            case 3: s = ctx.getString(R.string.ex);
                break;
            case 9: s = ctx.getString(R.string.other);
                break;
        }

        return s;
    }
}
