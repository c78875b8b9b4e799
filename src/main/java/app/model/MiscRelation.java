/*
 * Lists miscellaneous relationship types, each tied to an integer code with -1 for the unselected
 * state. A code is mapped to a localized label using a Context string lookup.
 */
package app.model;

import android.content.Context;

import info.cyvatix.cyvatix.R;

public enum MiscRelation {
    NOTSELECTED (-1),
    ACQUAINTANCE (0),
    STRANGER (1),
    NEIGHBOR (2),
    TEACHER (3),
    PUPIL (4),
    COMPETITOR (5),
    MODEL (6),
    CAREPROVIDER (7),
    /**
     * Code 8 is unused. Every constant before OTHER has an ordinal equal to its code plus one, but
     * OTHER has code 9 and ordinal 9.
     */
    OTHER (9);

    private final int personCode;

    MiscRelation(int code) {
        this.personCode = code;
    }

    public int getPersonCode() {
        return personCode;
    }

    /**
     * The lookup goes by code, so changing a constant's code without moving its case changes its
     * label.
     */
    public String toString(Context ctx) {
        String s = null;

        switch (personCode) {
            case -1: s = ctx.getString(R.string.notSelected);
                break;
            case 0: s = ctx.getString(R.string.acquaintance);
                break;
            case 1: s = ctx.getString(R.string.stranger);
                break;
            case 2: s = ctx.getString(R.string.neighbor);
                break;
            case 3: s = ctx.getString(R.string.teacher);
                break;
            case 4: s = ctx.getString(R.string.pupil);
                break;
            case 5: s = ctx.getString(R.string.competitor);
                break;
            case 6: s = ctx.getString(R.string.model);
                break;
            case 7: s = ctx.getString(R.string.care_provider);
                break;
            case 9: s = ctx.getString(R.string.other);
                break;
        }

        return s;
    }
}
