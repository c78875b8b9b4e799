/*
 * Holds one episode of a period as start and end times and offers static checks over lists of
 * episodes. hasOverlap, groupOverlaps and mergeOverlaps each walk a list ordered newest start
 * first. Each compares an older episode's end against the start of what came before. A null or 0
 * end counts as open, so it always overlaps. EpisodeGroup collects the ids of a run of overlapping
 * episodes.
 */
package app.period;

import java.util.ArrayList;

public class PeriodEpisode {

    private int episodeId;
    private Long startTime;
    private Long endTime;
    private Long nextStart;
    private Long prevEnd;

    /**
     * As episodes are added, startTime and nextStart move to the earliest member, while endTime
     * and prevEnd stay those of the first episode.
     */
    public static class EpisodeGroup {

        private ArrayList episodeIds = new ArrayList();
        private Long startTime;
        private Long endTime;
        private Long nextStart;
        private Long prevEnd;

        public EpisodeGroup(PeriodEpisode episode) {
            this.startTime = episode.getStartTime();
            this.endTime = episode.getEndTime();
            this.nextStart = episode.getNextStart();
            this.prevEnd = episode.getPrevEnd();
            episodeIds.add(episode.getEpisodeId());
        }

        public Long getEndTime() {
            return endTime;
        }

        public Long getPrevEnd() {
            return prevEnd;
        }

        public ArrayList getEpisodeIds() {
            return episodeIds;
        }

        public Long getStartTime() {
            return startTime;
        }

        public Long getNextStart() {
            return nextStart;
        }

        public void addEpisode(PeriodEpisode episode) {
            episodeIds.add(episode.getEpisodeId());
            // Only an earlier start widens the group, so the first episode's end remains the
            // group's end.
            if (episode.getStartTime() < this.startTime) {
                this.startTime = episode.getStartTime();
                this.nextStart = episode.getNextStart();
            }

        }
    }

    /**
     * Example with starts [100, 50] and ends [150, 120]: the second end, 120, is at or after 100,
     * so it returns true. With an end of 90 instead, it returns false.
     */
    public static boolean hasOverlap(ArrayList episodes) {
        if (episodes.size() <= 1) {
            return false;
        } else {
            long endAfter = ((PeriodEpisode) episodes.get(0)).getStartTime();
            for (int i = 1; i < episodes.size(); i++) {
                if (((PeriodEpisode) episodes.get(i)).getEndTime() == null
                        || ((PeriodEpisode) episodes.get(i)).getEndTime() == 0
                        || ((PeriodEpisode) episodes.get(i)).getEndTime() >= endAfter) {
                    return true;
                } else {
                    endAfter = ((PeriodEpisode) episodes.get(i)).getStartTime();
                }
            }
            return false;
        }
    }

    /**
     * Only groups of two or more episodes are returned. A list with no overlaps, or one of size 0
     * or 1, gives an empty list.
     */
    public static ArrayList groupOverlaps(ArrayList episodes) {
        ArrayList groups = new ArrayList();
        if (episodes.size() <= 1) {
            return groups;
        } else {
            EpisodeGroup episodeGroup = new EpisodeGroup((PeriodEpisode) episodes.get(0));
            for (int i = 1; i < episodes.size(); i++) {
                // Compared against the group's start, which has already moved back to its earliest
                // member, so a chain of overlaps ends up in one group.
                if (((PeriodEpisode) episodes.get(i)).getEndTime() == null
                        || ((PeriodEpisode) episodes.get(i)).getEndTime() == 0
                        || ((PeriodEpisode) episodes.get(i)).getEndTime() >= episodeGroup.getStartTime()) {
                    episodeGroup.addEpisode((PeriodEpisode) episodes.get(i));
                } else {
                    if (episodeGroup.getEpisodeIds().size() > 1) {
                        groups.add(episodeGroup);
                    }
                    episodeGroup = new EpisodeGroup((PeriodEpisode) episodes.get(i));
                }
            }
            if (episodeGroup.getEpisodeIds().size() > 1) {
                groups.add(episodeGroup);
            }
            return groups;
        }
    }

    /**
     * Merged entries are the input objects themselves, and their start times are changed in place.
     * Example: [start 100, end 150] then [start 50, end 120] becomes one episode with start 50 and
     * end 150. Lists of size 0 or 1 are returned as they are.
     */
    public static ArrayList mergeOverlaps(ArrayList episodes) {
        if (episodes.size() <= 1) {
            return episodes;
        } else {
            ArrayList episodesMerged = new ArrayList();
            episodesMerged.add(episodes.get(0));
            for (int i = 1; i < episodes.size(); i++) {
                if (((PeriodEpisode) episodes.get(i)).getEndTime() == null
                        || ((PeriodEpisode) episodes.get(i)).getEndTime() == 0
                        || ((PeriodEpisode) episodes.get(i)).getEndTime() >= ((PeriodEpisode) episodesMerged.get(episodesMerged.size() - 1)).getStartTime()) {
                    ((PeriodEpisode) episodesMerged.get(episodesMerged.size() - 1)).setStartTime(((PeriodEpisode) episodes.get(i)).getStartTime());
                } else {
                    episodesMerged.add(episodes.get(i));
                }
            }
            return episodesMerged;

        }
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getPrevEnd() {
        return prevEnd;
    }

    public int getEpisodeId() {
        return episodeId;
    }

    public Long getStartTime() {
        return startTime;
    }

    /**
     * Unboxes startTime, so it throws NullPointerException if no start has been set.
     */
    public long getStart() {
        return startTime;
    }

    /**
     * The end in seconds, or 0 while the episode is open (end time null or 0).
     */
    public long getEnd() {
        return endTime == null ? 0 : endTime;
    }

    public Long getNextStart() {
        return nextStart;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setPrevEnd(Long prevEnd) {
        this.prevEnd = prevEnd;
    }

    public void setEpisodeId(int episodeId) {
        this.episodeId = episodeId;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setNextStart(Long nextStart) {
        this.nextStart = nextStart;
    }

}
