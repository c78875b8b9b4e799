/*
 * Keeps a trends list and a forecasts list, each null until set and shared with whoever passed it
 * in, with no check of their contents.
 */
package app.insights.model;

import java.util.ArrayList;

public class TrendGroups
{
    private ArrayList trends;
    private ArrayList forecasts;

    public TrendGroups()
    {
    }

    public ArrayList getTrends()
    {
        return trends;
    }

    public ArrayList getForecasts()
    {
        return forecasts;
    }

    public void setTrends(ArrayList trends)
    {
        this.trends = trends;
    }

    public void setForecasts(ArrayList forecasts)
    {
        this.forecasts = forecasts;
    }
}
