/*
 * Holds a scale id, time and value lists, and a score.
 */
package app.range;

import java.util.ArrayList;

public class ReportSummary {
    private String scaleId;

    private ArrayList times;

    private ArrayList values;

    /**
     * The constructor doesn't set score, so it stays 0 until setScore; being package-private, it
     * can also be written directly from app.range.
     */
    int score;

    public ReportSummary(String scaleId, ArrayList times, ArrayList values) {
        this.scaleId = scaleId;
        this.times = times;
        this.values = values;
    }

    public int getScore() {
        return score;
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

    public void setScore(int score) {
        this.score = score;
    }
}
