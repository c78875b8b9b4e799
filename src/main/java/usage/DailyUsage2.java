package usage;

/**
 * Total app use on one day (yyyyMMdd) in milliseconds. One made with the empty constructor has no
 * date and stands for "no usage recorded".
 */
public class DailyUsage2 {
    private String date;
    private long duration;

    public DailyUsage2() {
    }

    public DailyUsage2(String date, long duration) {
        this.date = date;
        this.duration = duration;
    }

    public String getDate() { return date; }

    public long getDuration() { return duration; }
}
