package app.insights.model;

import java.util.ArrayList;

/**
 * Holds value and label lists with an average and a maximum; these are set separately and are not
 * computed from the values.
 */
public class TrendSummary
{
    private ArrayList values, labels;
    private Double average, maximum;

    public Double getAverage()
    {
        return average;
    }

    public Double getMaximum()
    {
        return maximum;
    }

    public ArrayList getValues()
    {
        return values;
    }

    public ArrayList getLabels()
    {
        return labels;
    }

    public void setAverage(Double average)
    {
        this.average = average;
    }

    public void setMaximum(Double maximum)
    {
        this.maximum = maximum;
    }

    public void setValues(ArrayList values)
    {
        this.values = values;
    }

    public void setLabels(ArrayList labels)
    {
        this.labels = labels;
    }
}
