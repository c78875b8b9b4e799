/*
 * Holds start and end as longs, stored unchecked, so end may come before start.
 */
package app.range;

public class TimeRange {
    long start;
    long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }
}
