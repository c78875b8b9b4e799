/*
 * Row data for SimpleReportAdapter: a null delta makes the row show only its name, and the
 * improved flag picks the high or low colour for a value other than the dash.
 */
package app.insights.model;

public class SimpleUsageItem
{
    private String value, name, delta;
    private boolean improved;

    public String getValue()
    {
        return value;
    }

    public String getName()
    {
        return name;
    }

    public String getDelta()
    {
        return delta;
    }

    public boolean isImproved()
    {
        return improved;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setImproved(boolean improved)
    {
        this.improved = improved;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDelta(String delta)
    {
        this.delta = delta;
    }
}
