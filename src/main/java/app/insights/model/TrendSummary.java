package app.insights.model;

import java.util.ArrayList;

/**
 * Holds the most used apps and the unusually used apps with the average daily use and the baseline
 * (the average of the span before); these are set separately and are not computed from the lists.
 */
public class TrendSummary
{
    private ArrayList topApps, unusualApps;
    private Double average, baseline;

    public Double getAverage()
    {
        return average;
    }

    public Double getBaseline()
    {
        return baseline;
    }

    public ArrayList getTopApps()
    {
        return topApps;
    }

    public ArrayList getUnusualApps()
    {
        return unusualApps;
    }

    public void setAverage(Double average)
    {
        this.average = average;
    }

    public void setBaseline(Double baseline)
    {
        this.baseline = baseline;
    }

    public void setTopApps(ArrayList topApps)
    {
        this.topApps = topApps;
    }

    public void setUnusualApps(ArrayList unusualApps)
    {
        this.unusualApps = unusualApps;
    }
}
