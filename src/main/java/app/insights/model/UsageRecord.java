/*
 * Extends UsageEntry with a duration in milliseconds, a baseline share and a percent value, all
 * nullable. UnusualUsageAdapter shows the duration and baseline share as the reference for its
 * changes, and UsageComparators sorts by the percent value.
 */
package app.insights.model;

import app.usage.UsageEntry;

public class UsageRecord extends UsageEntry
{
    public UsageRecord() { }
    private Long durationMillis;
    private Double baselinePercent, percentValue;

    public Double getPercentValue()
    {
        return percentValue;
    }

    public Long getDurationMillis()
    {
        return durationMillis;
    }

    public Double getBaselinePercent()
    {
        return baselinePercent;
    }

    public void setPercentValue(Double value)
    {
        percentValue = value;
    }

    public void setDurationMillis(Long durationMillis)
    {
        this.durationMillis = durationMillis;
    }

    public void setBaselinePercent(Double baselinePercent)
    {
        this.baselinePercent = baselinePercent;
    }
}
