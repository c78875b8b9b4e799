/*
 * Holds two raw lists, history and alerts, both null until set; setters keep the passed list
 * itself, so caller and holder share one list.
 */
package app.insights.model;

import java.util.ArrayList;

public class HistoryGroups
{
    private ArrayList history;
    private ArrayList alerts;

    public HistoryGroups()
    {
    }

    public ArrayList getHistory()
    {
        return history;
    }

    public ArrayList getAlerts()
    {
        return alerts;
    }

    public void setHistory(ArrayList history)
    {
        this.history = history;
    }

    public void setAlerts(ArrayList alerts)
    {
        this.alerts = alerts;
    }
}
