package usage;

import java.util.ArrayList;

import app.usage.UsageEntry;

/**
 * App use on one day (yyyyMMdd): the apps used, and the measured period (start and end in
 * milliseconds; start is null when the period is not known).
 */
public class DailyUsage {
    private final String day;
    private final ArrayList<UsageEntry> apps;
    private final Long start;
    private final long end;

    public DailyUsage(String day, ArrayList<UsageEntry> apps, Long start, long end) {
        this.day = day;
        this.apps = apps;
        this.start = start;
        this.end = end;
    }

    public String getDay() { return day; }

    public ArrayList<UsageEntry> getApps() { return apps; }

    public Long getStart() { return start; }

    public long getEnd() { return end; }
}
