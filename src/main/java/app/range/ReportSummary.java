/*
 * Holds a title, entry and tag lists, and a score.
 */
package app.range;

import java.util.ArrayList;

public class ReportSummary {
    private String title;

    private ArrayList entries;

    private ArrayList tags;

    /**
     * The constructor doesn't set score, so it stays 0 until setScore; being package-private, it
     * can also be written directly from app.range.
     */
    int score;

    public ReportSummary(String title, ArrayList entries, ArrayList tags) {
        this.title = title;
        this.entries = entries;
        this.tags = tags;
    }

    public int getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList getEntries() {
        return entries;
    }

    public ArrayList getTags() {
        return tags;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
