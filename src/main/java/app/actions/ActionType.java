/*
 * Enumerates the action categories. Each carries an integer code from -1 to 9 that fromInteger
 * converts back to the constant and toString(Context) turns into a localised label.
 */
package app.actions;

import android.content.Context;

import info.cyvatix.cyvatix.R;

public enum ActionType {
    /**
     * -1 marks that no type has been chosen; ActionCatalog starts with this value.
     */
    NOTSELECTED(-1),
    BASIC_NEEDS(0),
    GROOMING_HYGIENE(1),
    PAID_WORK(2),
    HOUSEHOLD_CHORES(3),
    UNPAID_WORK(4),
    LEISURE(5),
    PHYSICAL_EXERCISE(6),
    EDUCATION(7),
    ON_WAY(8),
    OTHER(9);
    private final int activityType;

    /**
     * Reverse of getActivityType. Any code outside -1..9 yields null, so callers reading stored
     * codes must handle null.
     */
    public static ActionType fromInteger(int type) {
        switch (type) {
            case -1:
                return NOTSELECTED;
            case 0:
                return BASIC_NEEDS;
            case 1:
                return GROOMING_HYGIENE;
            case 2:
                return PAID_WORK;
            case 3:
                return HOUSEHOLD_CHORES;
            case 4:
                return UNPAID_WORK;
            case 5:
                return LEISURE;
            case 6:
                return PHYSICAL_EXERCISE;
            case 7:
                return EDUCATION;
            case 8:
                return ON_WAY;
            case 9:
                return OTHER;
        }
        return null;
    }

    ActionType(int activityType) {
        this.activityType = activityType;
    }

    public int getActivityType() {
        return activityType;
    }

    /**
     * Returns the same code as getActivityType.
     */
    public int toInt() {
        return activityType;
    }

    /**
     * Looks up the localised label for the code. The switch has a case for every constant, so str
     * is always assigned. This overloads Object.toString rather than replacing it, so the plain
     * toString still returns the constant name.
     */
    public String toString(Context context) {
        String str = null;
        switch (this.activityType) {
            case 0:
                str = context.getString(R.string.activity_type_basic_needs);
                break;
            case 1:
                str = context.getString(R.string.activity_type_grooming_hygiene);
                break;
            case 2:
                str = context.getString(R.string.activity_type_paid_work);
                break;
            case 3:
                str = context.getString(R.string.activity_type_household_chores);
                break;
            case 4:
                str = context.getString(R.string.activity_type_unpaid_work);
                break;
            case 5:
                str = context.getString(R.string.activity_type_leisure);
                break;
            case 6:
                str = context.getString(R.string.activity_type_physical_exercise);
                break;
            case 7:
                str = context.getString(R.string.activity_type_education);
                break;
            case 8:
                str = context.getString(R.string.activity_type_on_way);
                break;
            case 9:
                // OTHER uses the general "other" string rather than an activity_type_ string.
                str = context.getString(R.string.other);
                break;
            case -1:
                str = context.getString(R.string.notSelected);
                break;
        }
        return str;
    }
}
