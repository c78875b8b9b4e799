/*
 * Ties a Scale to two point lists that the constructor creates empty; neither the lists nor the
 * scale can be replaced afterwards, so points are added through the getters.
 */
package app.insights.model;

import java.util.ArrayList;

import app.sorting.Scale;

public class UsageSeries
{
    private Scale source;
    private ArrayList primaryPoints, secondaryPoints;

    public UsageSeries(Scale source)
    {
        this.source = source;
        this.primaryPoints = new ArrayList();
        this.secondaryPoints = new ArrayList();
    }

    public ArrayList getSecondaryPoints()
    {
        return secondaryPoints;
    }

    public Scale getSource()
    {
        return source;
    }

    public ArrayList getPrimaryPoints()
    {
        return primaryPoints;
    }
}
