/*
 * Lists business relationship types, each with a fixed integer code from -1 for the unselected
 * state up to 9. A value is turned into a localized label by looking up a string resource through
 * an Android Context.
 */
package app.model;

import android.content.Context;

import info.cyvatix.cyvatix.R;

public enum BusinessRelation {
    NOTSELECTED (-1),
    COLLEAGUE (0),
    ASSOCIATE (1),
    BOSS (2),
    EMPLOYEE (3),
    SUPERIOR (4),
    SUBORDINATE (5),
    CUSTOMER (6),
    CLIENT (7),
    AGENT (8),
    OTHER (9);

    /**
     * Set from the constructor argument. Here the code always equals the declaration position
     * minus one, so COLLEAGUE (code 0) has ordinal 1.
     */
    private final int personCode;

    BusinessRelation(int code) {
        this.personCode = code;
    }

    public int getPersonCode() {
        return personCode;
    }

    /**
     * Switches on the code, not on the constant. Every declared code has a case, so the result is
     * a resource string and never the initial null.
     */
    public String toString(Context ctx) {
        String s = null;

        switch (personCode) {
          case -1: s = ctx.getString(R.string.notSelected);
              break;
            case 0: s = ctx.getString(R.string.colleague);
                break;
            case 1: s = ctx.getString(R.string.associate);
                break;
            case 2: s = ctx.getString(R.string.boss);
                break;
            case 3: s = ctx.getString(R.string.employee);
                break;
            case 4: s = ctx.getString(R.string.superior);
                break;
            case 5: s = ctx.getString(R.string.subordinate);
                break;
            case 6: s = ctx.getString(R.string.customer);
                break;
            case 7: s = ctx.getString(R.string.client);
                break;
            case 8: s = ctx.getString(R.string.agent);
                break;
            case 9: s = ctx.getString(R.string.other);
                break;
        }

        return s;
    }
}
