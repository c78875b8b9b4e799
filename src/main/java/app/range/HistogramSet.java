/*
 * Holds five raw HashMap count tables for moods, activities, sleep, notes and tags.
 */
package app.range;

import java.util.HashMap;

public class HistogramSet {
    private HashMap moodCounts;

    private HashMap activityCounts;

    private HashMap sleepCounts;

    private HashMap noteCounts;

    private HashMap tagCounts;

    /**
     * Arguments are taken by position in that order and stored as given. The getters return these
     * same map instances, so a change made through one is seen by every holder.
     */
    public HistogramSet(HashMap moodCounts, HashMap activityCounts, HashMap sleepCounts, HashMap noteCounts, HashMap tagCounts) {
        this.moodCounts = moodCounts;
        this.activityCounts = activityCounts;
        this.sleepCounts = sleepCounts;
        this.noteCounts = noteCounts;
        this.tagCounts = tagCounts;
    }


    public HashMap getActivityCounts() {
        return activityCounts;
    }

    public HashMap getTagCounts() {
        return tagCounts;
    }

    public HashMap getNoteCounts() {
        return noteCounts;
    }

    public HashMap getMoodCounts() {
        return moodCounts;
    }

    public HashMap getSleepCounts() {
        return sleepCounts;
    }
}
