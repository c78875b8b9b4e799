/*
 * Pairs a TimeUnit2 with a count of that unit, such as 3 and WEEK; neither value is checked.
 */
package app.range;

public class TimeSpan {
    TimeUnit2 unit;
    int count;

    public TimeSpan(TimeUnit2 unit, int count) {
        this.unit = unit;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public TimeUnit2 getUnit() {
        return unit;
    }
}
