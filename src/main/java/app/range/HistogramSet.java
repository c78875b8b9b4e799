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
     * Arguments are taken by position in that order, map to map5, and stored as given. The getters
     * return these same map instances, so a change made through one is seen by every holder.
     */
    public HistogramSet(HashMap map, HashMap map2, HashMap map3, HashMap map4, HashMap map5) {
        moodCounts = map;
        activityCounts = map2;
        sleepCounts = map3;
        noteCounts = map4;
        tagCounts = map5;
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
