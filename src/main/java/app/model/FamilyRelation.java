/*
 * Lists family relationship types with integer codes, where -1 marks the unselected state, and
 * maps each code to a localized label through a Context string lookup.
 */
package app.model;

import android.content.Context;

import info.cyvatix.cyvatix.R;

public enum FamilyRelation {
    NOTSELECTED (-1),
    SPOUSE (0),
    CHILD (1),
    GRANDCHILD (2),
    PARENT (3),
    GRANDPARENT (4),
    SIBLING (5),
    IN_LAW (6),
    /**
     * OTHER keeps code 9 although codes 7 and 8 are unused. Codes are therefore not contiguous,
     * and OTHER has ordinal 8 but code 9.
     */
    OTHER (9);

    private final int personCode;

    FamilyRelation(int code) {
        this.personCode = code;
    }

    public int getPersonCode() {
        return personCode;
    }

    /**
     * A code without a case would fall through to null; each declared constant has a case.
     */
    public String toString(Context ctx) {
        String s = null;

        switch (personCode) {
            case -1: s = ctx.getString(R.string.notSelected);
                break;
            case 0: s = ctx.getString(R.string.spouse);
                break;
            case 1: s = ctx.getString(R.string.child);
                break;
            case 2: s = ctx.getString(R.string.grandchild);
                break;
            case 3: s = ctx.getString(R.string.parent);
                break;
            case 4: s = ctx.getString(R.string.grandparent);
                break;
            case 5: s = ctx.getString(R.string.sibling);
                break;
            case 6: s = ctx.getString(R.string.inlaw);
                break;
            case 9: s = ctx.getString(R.string.other);
                break;
        }

        return s;
    }
}
