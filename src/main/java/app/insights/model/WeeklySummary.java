package app.insights.model;

/**
 * One labelled row with the mean, spread (standard deviation) and dynamic (mean step between
 * neighbouring values) of a period and of its baseline. Every field is a nullable Double that
 * stays null until its setter is called.
 */
public class WeeklySummary
{
    String label;
    Double
        mean, baselineMean, dynamic,
        spread, baselineSpread, baselineDynamic;

    public WeeklySummary() { }

    public Double getDynamic()
    {
        return dynamic;
    }

    public Double getBaselineDynamic()
    {
        return baselineDynamic;
    }

    public String getLabel()
    {
        return label;
    }

    public Double getSpread()
    {
        return spread;
    }

    public Double getBaselineSpread()
    {
        return baselineSpread;
    }

    public Double getMean()
    {
        return mean;
    }

    public Double getBaselineMean()
    {
        return baselineMean;
    }

    public void setDynamic(Double dynamic)
    {
        this.dynamic = dynamic;
    }

    public void setBaselineDynamic(Double baselineDynamic)
    {
        this.baselineDynamic = baselineDynamic;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setSpread(Double spread)
    {
        this.spread = spread;
    }

    public void setBaselineSpread(Double baselineSpread)
    {
        this.baselineSpread = baselineSpread;
    }

    public void setMean(Double mean)
    {
        this.mean = mean;
    }

    public void setBaselineMean(Double baselineMean)
    {
        this.baselineMean = baselineMean;
    }
}
