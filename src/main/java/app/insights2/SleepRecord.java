package app.insights2;

import java.util.Date;

/**
 * One night of sleep paired with the value a mood scale had next to it: the times of going to
 * bed, falling asleep and waking up, the quality (0 to 100), the interruptions (count and minutes
 * awake) and the scale value. Callers name some fields in two ways: sleep onset is the sleep time,
 * the score is the scale value.
 */
public class SleepRecord {
    private final Date bedTime;
    private final Date sleepTime;
    private final Date wakeTime;
    private final int quality;
    private final int interruptCount;
    private final int interruptDuration;
    private final int scaleValue;

    public SleepRecord(Date bedTime, Date sleepTime, Date wakeTime, int quality, int interruptCount,
                       int interruptDuration, int scaleValue) {
        this.bedTime = bedTime;
        this.sleepTime = sleepTime;
        this.wakeTime = wakeTime;
        this.quality = quality;
        this.interruptCount = interruptCount;
        this.interruptDuration = interruptDuration;
        this.scaleValue = scaleValue;
    }

    public Date getBedTime() {
        return bedTime;
    }

    public Date getSleepTime() {
        return sleepTime;
    }

    public Date getSleepOnset() {
        return sleepTime;
    }

    public Date getWakeTime() {
        return wakeTime;
    }

    public int getQuality() {
        return quality;
    }

    public int getInterruptCount() {
        return interruptCount;
    }

    public int getInterruptionCount() {
        return interruptCount;
    }

    public int getInterruptDuration() {
        return interruptDuration;
    }

    public int getInterruptionDuration() {
        return interruptDuration;
    }

    public int getScaleValue() {
        return scaleValue;
    }

    public int getScore() {
        return scaleValue;
    }
}
