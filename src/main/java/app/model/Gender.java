/*
 * Lists gender options with integer codes from -1 (unselected) to 9 and maps each one to a
 * localized label through a Context string resource lookup.
 */
package app.model;

import android.content.Context;

import info.cyvatix.cyvatix.R;

public enum Gender {
    NOTSELECTED (-1),
    FEMALE (0),
    MALE (1),
    CIS_MAN (2),
    CIS_WOMAN (3),
    TRANS_MAN (4),
    TRANS_WOMAN (5),
    GENDERQUEER (6),
    NON_BINARY (7),
    TWO_SPIRIT (8),
    OTHER (9);

    /**
     * The ordinal is always the code plus one here, which matters wherever a list position stands
     * for a constant. For example, TRANS_MAN has code 4 and ordinal 5.
     */
    private final int personCode;

    Gender(int code) {
        this.personCode = code;
    }

    public int getPersonCode() {
        return personCode;
    }

    /**
     * The filter grid in PersonFilterDialog builds its labels from values() in declaration order,
     * so these strings appear in ordinal order.
     */
    public String toString(Context ctx) {
        String s = null;

        switch (personCode) {
            case -1: s = ctx.getString(R.string.notSelected);
                break;
            case 0: s = ctx.getString(R.string.female);
                break;
            case 1: s = ctx.getString(R.string.male);
                break;
            case 2: s = ctx.getString(R.string.cis_man);
                break;
            case 3: s = ctx.getString(R.string.cis_woman);
                break;
            case 4: s = ctx.getString(R.string.trans_man);
                break;
            case 5: s = ctx.getString(R.string.trans_woman);
                break;
            case 6: s = ctx.getString(R.string.genderqueer);
                break;
            case 7: s = ctx.getString(R.string.non_binary);
                break;
            case 8: s = ctx.getString(R.string.two_spirit);
                break;
            case 9: s = ctx.getString(R.string.other);
                break;
        }

        return s;
    }
}
