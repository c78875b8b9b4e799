/*
 * Extends Person with a minimum, maximum and mean, each a nullable Double that is only stored and
 * never checked against the others, so a mean outside min and max is accepted.
 */
package app.insights.model;

import app.model.Person;

public class PeriodBreakdown extends Person
{
    public PeriodBreakdown()
    {
    }

    private Double minValue, maxValue, meanValue;

    public Double getMeanValue()
    {
        return meanValue;
    }

    public Double getMaxValue()
    {
        return maxValue;
    }

    public Double getMinValue()
    {
        return minValue;
    }

    public void setMeanValue(Double meanValue)
    {
        this.meanValue = meanValue;
    }

    public void setMaxValue(Double maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setMinValue(Double minValue)
    {
        this.minValue = minValue;
    }
}
