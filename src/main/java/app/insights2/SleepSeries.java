package app.insights2;

import java.util.ArrayList;

/**
 * The sleep records of a range paired with one scale, and that scale's color string.
 */
public class SleepSeries {
    private final String color;
    private final ArrayList<SleepRecord> records;

    public SleepSeries(String color, ArrayList<SleepRecord> records) {
        this.color = color;
        this.records = records;
    }

    public String getColor() {
        return color;
    }

    public ArrayList<SleepRecord> getRecords() {
        return records;
    }
}
