/*
 * Holds a scale id, time and value lists, and a number of days.
 */
package app.range;

import java.util.ArrayList;

public class ReportSummary {
    private String scaleId;

    private ArrayList times;

    private ArrayList values;

    /**
     * The constructor doesn't set days, so it stays 0 until setDays; being package-private, it
     * can also be written directly from app.range.
     */
    int days;

    public ReportSummary(String scaleId, ArrayList times, ArrayList values) {
        this.scaleId = scaleId;
        this.times = times;
        this.values = values;
    }

    public int getDays() {
        return days;
    }

    public String getScaleId() {
        return scaleId;
    }

    public ArrayList getTimes() {
        return times;
    }

    public ArrayList getValues() {
        return values;
    }

    public void setDays(int days) {
        this.days = days;
    }
}
