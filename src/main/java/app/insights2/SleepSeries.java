package app.insights2;

import java.util.ArrayList;

/** The nights of a range with the answers to one scale, and the scale's color. */
public class SleepSeries {
    private final ArrayList<SleepRecord> records;
    private final String color;

    public SleepSeries(ArrayList<SleepRecord> records, String color) {
        this.records = records;
        this.color = color;
    }

    public ArrayList<SleepRecord> getRecords() { return records; }

    public String getColor() { return color; }
}
