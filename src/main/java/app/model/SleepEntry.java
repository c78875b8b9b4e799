package app.model;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

/**
 * One night of sleep: the day it is logged for, the times of going to bed, falling asleep and
 * waking up, the quality (0 to 100, the slider value), and the interruptions (count and total
 * minutes awake).
 */
public class SleepEntry {
    private Date date;
    private Time bedTime;
    private Time sleepTime;
    private Time wakeTime;
    private int quality;
    private int interrupts;
    private int interruptDuration;
    /**
     * True when nothing is stored for this date yet, so saving inserts instead of updating.
     */
    private boolean isNew;

    public SleepEntry(Date date, Time bedTime, Time sleepTime, Time wakeTime, int quality,
                      int interrupts, int interruptDuration, boolean isNew) {
        this.date = date;
        this.bedTime = bedTime;
        this.sleepTime = sleepTime;
        this.wakeTime = wakeTime;
        this.quality = quality;
        this.interrupts = interrupts;
        this.interruptDuration = interruptDuration;
        this.isNew = isNew;
    }

    public Date getDate() { return date; }

    public Time getBedTime() { return bedTime; }

    public Time getSleepTime() { return sleepTime; }

    public Time getStartTime() { return sleepTime; }

    public Time getWakeTime() { return wakeTime; }

    public Time getEndTime() { return wakeTime; }

    public int getQuality() { return quality; }

    public int getQualityPercent() { return quality; }

    public int getScore() { return quality; }

    public int getInterrupts() { return interrupts; }

    public int getInterruptCount() { return interrupts; }

    public int getInterruptDuration() { return interruptDuration; }

    public int getAwakeMinutes() { return interruptDuration; }

    public int getPercent() { return quality; }

    /** Waking up, in epoch seconds: the wake time on the entry's date (the wake-up day). */
    public long getEnd() { return at(wakeTime); }

    /** Falling asleep, in epoch seconds: on the evening before when later than the wake time. */
    public long getStart() { return at(sleepTime) - (sleepTime.after(wakeTime) ? 86400 : 0); }

    private long at(Time time) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        java.util.Calendar t = java.util.Calendar.getInstance();
        day.setTime(date);
        t.setTime(time);
        day.set(java.util.Calendar.HOUR_OF_DAY, t.get(java.util.Calendar.HOUR_OF_DAY));
        day.set(java.util.Calendar.MINUTE, t.get(java.util.Calendar.MINUTE));
        day.set(java.util.Calendar.SECOND, 0);
        return day.getTimeInMillis() / 1000;
    }

    public Time getSleepStart() { return sleepTime; }

    public int getInterruptionCount() { return interrupts; }

    public int getInterruptionMinutes() { return interruptDuration; }

    /**
     * Day of the week of the date, 0 (Sunday) to 6 (Saturday).
     */
    public int getDayOfWeek() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Whether this entry is new (nothing stored for its date yet).
     */
    public boolean getValue() { return isNew; }
}
