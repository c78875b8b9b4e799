/*
 * Extends Action with current, baseline and delta values as nullable Doubles; the delta is set on
 * its own and is not recomputed when current or baseline change, so callers keep the three
 * consistent.
 */
package app.insights.model;

import app.actions.Action;

public class UsageBreakdown extends Action
{
    private Double currentValue, baselineValue, deltaValue;

    public UsageBreakdown() { }

    public Double getDeltaValue()
    {
        return deltaValue;
    }

    public Double getBaselineValue()
    {
        return baselineValue;
    }

    public Double getCurrentValue()
    {
        return currentValue;
    }

    public void setDeltaValue(Double deltaValue)
    {
        this.deltaValue = deltaValue;
    }

    public void setBaselineValue(Double baselineValue)
    {
        this.baselineValue = baselineValue;
    }

    public void setCurrentValue(Double currentValue)
    {
        this.currentValue = currentValue;
    }
}
