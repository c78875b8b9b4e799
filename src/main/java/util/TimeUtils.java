/*
 * Converts milliseconds to whole seconds by integer division, so 1999 gives 1. It keeps -1 as -1
 * rather than truncating it to 0.
 */
package util;

public abstract class TimeUtils {
    public static int toSeconds(int timeInMillis) {
        if (timeInMillis == -1) return -1;
        return timeInMillis / 1000;
    }
}
