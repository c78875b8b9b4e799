/*
 * Extends LocationItem with an average, a peak and a total, each a nullable Double that is stored
 * as given, never derived from the others, and null until its setter runs.
 */
package app.insights.model;

import app.location.LocationItem;

public class DailyBreakdown extends LocationItem
{
    private Double averageValue, peakValue, totalValue;

    public DailyBreakdown() { }

    public Double getTotalValue()
    {
        return totalValue;
    }

    public Double getAverageValue()
    {
        return averageValue;
    }

    public Double getPeakValue()
    {
        return peakValue;
    }

    public void setTotalValue(Double totalValue)
    {
        this.totalValue = totalValue;
    }

    public void setAverageValue(Double averageValue)
    {
        this.averageValue = averageValue;
    }

    public void setPeakValue(Double peakValue)
    {
        this.peakValue = peakValue;
    }
}
