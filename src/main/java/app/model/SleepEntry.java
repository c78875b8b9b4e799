package app.model;

import java.sql.Time;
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

    /**
     * Whether this entry is new (nothing stored for its date yet).
     */
    public boolean getValue() { return isNew; }
}
