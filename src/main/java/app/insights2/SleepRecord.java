package app.insights2;

import app.model.SleepEntry;

/** A night of sleep with the answer to the chosen scale that the sleep insights set against it. */
public class SleepRecord extends SleepEntry {
    private final int scaleValue;

    public SleepRecord(SleepEntry night, int scaleValue) {
        super(night.getDate(), night.getBedTime(), night.getSleepTime(), night.getWakeTime(), night.getQuality(),
                night.getInterrupts(), night.getInterruptDuration(), false);
        this.scaleValue = scaleValue;
    }

    public int getScaleValue() { return scaleValue; }

    /** The scale's answer, the score the charts plot. */
    @Override
    public int getScore() { return scaleValue; }
}
