package app.insights.model;

/**
 * One labelled row with percent and time figures, each holding value, baseline and delta. The
 * delta is stored separately and is not derived from the other two, so callers must keep the three
 * consistent themselves. Every field is a nullable Double that stays null until its setter is
 * called.
 */
public class WeeklySummary
{
    String label;
    Double
        percentValue, percentBaseline, percentDelta,
        timeValue, timeBaseline, timeDelta;

    public WeeklySummary() { }

    public Double getPercentDelta()
    {
        return percentDelta;
    }

    public Double getTimeDelta()
    {
        return timeDelta;
    }

    public String getLabel()
    {
        return label;
    }

    public Double getTimeValue()
    {
        return timeValue;
    }

    public Double getTimeBaseline()
    {
        return timeBaseline;
    }

    public Double getPercentValue()
    {
        return percentValue;
    }

    public Double getPercentBaseline()
    {
        return percentBaseline;
    }

    public void setPercentDelta(Double percentDelta)
    {
        this.percentDelta = percentDelta;
    }

    public void setTimeDelta(Double timeDelta)
    {
        this.timeDelta = timeDelta;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setTimeValue(Double timeValue)
    {
        this.timeValue = timeValue;
    }

    public void setTimeBaseline(Double timeBaseline)
    {
        this.timeBaseline = timeBaseline;
    }

    public void setPercentValue(Double percentValue)
    {
        this.percentValue = percentValue;
    }

    public void setPercentBaseline(Double percentBaseline)
    {
        this.percentBaseline = percentBaseline;
    }
}
