package app.usage;

import android.graphics.drawable.Drawable;

/**
 * Use of one app: its name and icon, the time used (milliseconds) and a value, plus the baseline
 * and current durations it is compared by. Fields stay null until set.
 */
public class UsageEntry {
    private String name;
    private Drawable icon;
    private Long valueMillis;
    private Double value;
    private Long baselineDurationMillis;
    private Long currentDuration;

    public UsageEntry() {
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Drawable getIcon() { return icon; }

    public void setIcon(Drawable icon) { this.icon = icon; }

    public Long getValueMillis() { return valueMillis; }

    public void setValueMillis(Long valueMillis) { this.valueMillis = valueMillis; }

    public Double getValue() { return value; }

    public void setValue(Double value) { this.value = value; }

    public Long getBaselineDurationMillis() { return baselineDurationMillis; }

    public void setBaselineDurationMillis(Long millis) { this.baselineDurationMillis = millis; }

    public Long getCurrentDuration() { return currentDuration; }

    public void setCurrentDuration(Long millis) { this.currentDuration = millis; }
}
