/*
 * Extends Factor with current, baseline and delta values, each a nullable Double held as set;
 * nothing here derives the delta from the other two, so it matches them only if the caller sets it
 * that way.
 */
package app.insights.model;

import factors.Factor;

public class WeeklyBreakdown extends Factor
{
    private Double currentValue, baselineValue, deltaValue;

    public WeeklyBreakdown() { }

    public Double getCurrentValue()
    {
        return currentValue;
    }

    public Double getBaselineValue()
    {
        return baselineValue;
    }

    public Double getDeltaValue()
    {
        return deltaValue;
    }

    public void setCurrentValue(Double currentValue)
    {
        this.currentValue = currentValue;
    }

    public void setBaselineValue(Double baselineValue)
    {
        this.baselineValue = baselineValue;
    }

    public void setDeltaValue(Double deltaValue)
    {
        this.deltaValue = deltaValue;
    }
}
