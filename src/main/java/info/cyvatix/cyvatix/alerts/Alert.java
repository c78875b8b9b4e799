/*
 * Models one alert as a serializable set of settings and state, plus four enums that each map a
 * stable integer code to a constant and back. The codes are what getValue returns and fromInteger
 * reads. The enums also turn codes into labels through string-array resources of a Context, with
 * size giving factors and duration giving a day count. A new Alert starts as an active
 * level-change, decrease, medium, one-week alert that is neither archived nor manual, and the copy
 * constructor carries over settings but not timing or state.
 */
package info.cyvatix.cyvatix.alerts;

import android.content.Context;

import info.cyvatix.cyvatix.R;

import java.io.Serializable;

/**
 * Enum fields serialize by constant name, so the integer codes below serve getValue and
 * fromInteger round trips, not Java serialization.
 */
public class Alert implements Serializable {

    /**
     * Codes 0 to 2 also serve as indices into the alert_types array in toString(Context).
     */
    public enum AlertType {
        LEVEL_CHANGE(0),
        VARIATION_CHANGE(1),
        DYNAMICS_CHANGES(2),;

        private final int type;

        AlertType(int type) {
            this.type = type;
        }

        public int getValue() {
            return type;
        }

        /**
         * Inverse of getValue; any value outside 0 to 2 gives null, for example fromInteger(5)
         * returns null.
         */
        public static AlertType fromInteger(int value) {
            switch (value) {
                case 0:
                    return LEVEL_CHANGE;
                case 1:
                    return VARIATION_CHANGE;
                case 2:
                    return DYNAMICS_CHANGES;
            }
            return null;
        }

        public String toString(Context context) {
            // Indexes the array by the code itself, so the resource must list labels in code order
            // and hold at least three entries, or the lookup throws
            // ArrayIndexOutOfBoundsException.
            return context.getResources().getStringArray(R.array.alert_types)[type];
        }
    }

    /**
     * Codes are signs, +1 and -1, not indices; toString maps them to positions 0 and 1 of
     * alert_directions.
     */
    public enum AlertDirection {
        INCREASE(1),
        DECREASE(-1);

        private final int direction;

        AlertDirection(int direction) {
            this.direction = direction;
        }

        public int getValue() {
            return direction;
        }

        /**
         * Any value other than 1 or -1, including 0, gives null.
         */
        public static AlertDirection fromInteger(int value) {
            switch (value) {
                case 1:
                    return INCREASE;
                case -1:
                    return DECREASE;
            }
            return null;
        }

        public String toString(Context context) {
            switch (direction) {
                case 1:
                    return context.getResources().getStringArray(R.array.alert_directions)[0];
                case -1:
                    return context.getResources().getStringArray(R.array.alert_directions)[1];
            }
            return null;
        }
    }

    /**
     * Codes run 1 to 3, one above the label index used in toString, so SMALL reads alert_sizes[0]
     * and LARGE reads alert_sizes[2].
     */
    public enum AlertSize {
        SMALL (1),
        MEDIUM (2),
        LARGE (3);

        private final int size;

        AlertSize(int size) {
            this.size = size;
        }

        public int getValue() {
            return size;
        }

        public static AlertSize fromInteger(int value) {
            switch (value) {
                case 1:
                    return SMALL;
                case 2:
                    return MEDIUM;
                case 3:
                    return LARGE;
            }
            return null;
        }

        public String toString(Context context) {
            switch (size) {
                case 1:
                    return context.getResources().getStringArray(R.array.alert_sizes)[0];
                case 2:
                    return context.getResources().getStringArray(R.array.alert_sizes)[1];
                case 3:
                    return context.getResources().getStringArray(R.array.alert_sizes)[2];
            }
            return null;
        }

        /**
         * SMALL, MEDIUM and LARGE give 0.2, 0.5 and 0.8; variation_factor and dynamics_factor
         * return the same three values, so editing one table alone makes the factors differ by
         * alert type.
         */
        public double level_factor() {
            switch (size) {
                case 1:
                    return 0.2;
                case 2:
                    return 0.5;
                case 3:
                    return 0.8;
            }
            // Reached only by a constant with no case here; each of the three current constants
            // returns earlier.
            return 0;
        }

        public double variation_factor() {
            switch (size) {
                case 1:
                    return 0.2;
                case 2:
                    return 0.5;
                case 3:
                    return 0.8;
            }
            return 0;
        }

        public double dynamics_factor() {
            switch (size) {
                case 1:
                    return 0.2;
                case 2:
                    return 0.5;
                case 3:
                    return 0.8;
            }
            return 0;
        }
    }

    /**
     * Codes 0 to 3 equal the label indices in alert_durations, so toString reads
     * alert_durations[code].
     */
    public enum AlertDuration {
        THREE_DAYS(0),
        ONE_WEEK(1),
        TWO_WEEKS(2),
        ONE_MONTH(3);

        private final int duration;

        AlertDuration(int duration) {
            this.duration = duration;
        }

        public int getValue() {
            return duration;
        }

        public static AlertDuration fromInteger(int value) {
            switch (value) {
                case 0:
                    return THREE_DAYS;
                case 1:
                    return ONE_WEEK;
                case 2:
                    return TWO_WEEKS;
                case 3:
                    return ONE_MONTH;
            }
            return null;
        }

        public String toString(Context context) {
            switch (duration) {
                case 0:
                    return context.getResources().getStringArray(R.array.alert_durations)[0];
                case 1:
                    return context.getResources().getStringArray(R.array.alert_durations)[1];
                case 2:
                    return context.getResources().getStringArray(R.array.alert_durations)[2];
                case 3:
                    return context.getResources().getStringArray(R.array.alert_durations)[3];
            }
            return null;
        }

        /**
         * Maps THREE_DAYS, ONE_WEEK, TWO_WEEKS and ONE_MONTH to 3, 7, 14 and 30 days, so a month
         * always counts as 30 days; the trailing 3 matches THREE_DAYS.
         */
        public int get_days()
        {
            switch (duration) {
                case 0:
                    return 3;
                case 1:
                    return 7;
                case 2:
                    return 14;
                case 3:
                    return 30;
            }
            return 3;
        }
    }

    /**
     * Copied by the copy constructor, and the fragments' saveAlertOrder hands this value to
     * updateAlertOrder as each alert's id.
     */
    private int threshold;
    private String name;
    private String subtitle;
    private String notes;
    /**
     * Boxed so that null can mean unset; the fragments set endTime in whole seconds, from
     * System.currentTimeMillis() / 1000.
     */
    private Long startTime;
    private Long endTime;
    /**
     * These initializers give every new Alert a full setting, so the getters return non-null enums
     * unless a setter stores null.
     */
    private AlertType type = AlertType.LEVEL_CHANGE;
    private AlertDirection direction = AlertDirection.DECREASE;
    private AlertSize size = AlertSize.MEDIUM;
    private AlertDuration duration = AlertDuration.ONE_WEEK;
    /**
     * The fragments read and set these: restoring sets active true, a change reported from the
     * current list clears it, and a draft from the add button is created archived and manual.
     */
    private boolean active = true;
    private boolean archived = false;
    private boolean manual = false;
    private int sortOrder;
    private int currentLevel;

    /**
     * Copies settings only: start and end time, active, archived, manual and currentLevel keep
     * their defaults. A null name, subtitle or notes stays null in the copy.
     */
    public Alert(Alert alert) {
        threshold = alert.getThreshold();
        name = alert.getName();
        subtitle = alert.getSubtitle();
        notes = alert.getNotes();
        type = alert.getType();
        direction = alert.getDirection();
        size = alert.getSize();
        duration = alert.getDuration();
        sortOrder = alert.getSortOrder();
    }

    /**
     * Leaves every field at its initializer or Java default: threshold, sortOrder and currentLevel
     * 0, strings and times null.
     */
    public Alert() {}

    public AlertDirection getDirection() {
        return direction;
    }

    public AlertDuration getDuration() {
        return duration;
    }

    public int getThreshold() {
        return threshold;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public String getNotes() {
        return notes;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public AlertSize getSize() {
        return size;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public AlertType getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isManual() {
        return manual;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public void setManual(boolean value) {
        manual = value;
    }

    public void setDirection(AlertDirection direction) {
        this.direction = direction;
    }

    public void setDuration(AlertDuration duration) {
        this.duration = duration;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSize(AlertSize size) {
        this.size = size;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setCurrentLevel(int currentLevel) {
        this.currentLevel = currentLevel;
    }

    /**
     * Accepts null, for instance fromInteger's result for an unknown code, and getType then
     * returns null; the other enum setters behave the same way.
     */
    public void setType(AlertType type) {
        this.type = type;
    }
}
