/*
 * Two raw lists are created empty by the constructor and never replaced, so callers fill them
 * through the getters, which never return null.
 */
package app.insights.model;

import java.util.ArrayList;

public class ReportSections
{
    private ArrayList primaryItems, secondaryItems;

    public ReportSections()
    {
        this.primaryItems = new ArrayList();
        this.secondaryItems = new ArrayList();
    }

    public ArrayList getPrimaryItems()
    {
        return primaryItems;
    }

    public ArrayList getSecondaryItems()
    {
        return secondaryItems;
    }
}
