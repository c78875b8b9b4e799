/*
 * Pairs two raw lists, items and entries, that start null; each getter returns the very list given
 * to its setter, not a copy.
 */
package app.insights.model;

import java.util.ArrayList;

public class ItemGroups
{
    private ArrayList items;
    private ArrayList entries;

    public ItemGroups()
    {
    }

    public ArrayList getItems()
    {
        return items;
    }

    public ArrayList getEntries()
    {
        return entries;
    }

    public void setItems(ArrayList items)
    {
        this.items = items;
    }

    public void setEntries(ArrayList entries)
    {
        this.entries = entries;
    }
}
