/*
 * Holds summaries and details as two raw lists, null until their setters run; the stored lists are
 * the callers' own, so later changes to them are seen here.
 */
package app.insights.model;

import java.util.ArrayList;

public class SummaryGroups
{
    private ArrayList summaries;
    private ArrayList details;

    public SummaryGroups()
    {
    }

    public ArrayList getSummaries()
    {
        return summaries;
    }

    public ArrayList getDetails()
    {
        return details;
    }

    public void setSummaries(ArrayList summaries)
    {
        this.summaries = summaries;
    }

    public void setDetails(ArrayList details)
    {
        this.details = details;
    }
}
