// Stand-in for MPAndroidChart's AxisBase: an axis's range (set, or computed from the data), its
// labels (count, granularity, formatter), grid and limit lines.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.ValueFormatter;
import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {
    };

    private final List<LimitLine> limitLines = new ArrayList<>();
    private ValueFormatter valueFormatter;
    private boolean customMin;
    private boolean customMax;
    private float axisMinimum;
    private float axisMaximum;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private boolean forceLabels;
    private boolean centerAxisLabels;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private int axisLineColor = Color.GRAY;
    protected float spaceMin;
    protected float spaceMax;

    public void setAxisMinimum(float min) {
        customMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Sets the range from the data, where it is not set; spaceMin / spaceMax widen it by parts of the data range
     * (a range starting at 0 keeps 0 as its minimum). */
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        // When all data values are equal, this stub pads the range by spaces of max(1, |dataMax|),
        // whereas MPAndroidChart first widens the range by 1 at each end and then pads it.
        if (range == 0) range = Math.max(1f, Math.abs(dataMax));
        if (!customMin) axisMinimum = dataMin == 0 && dataMax > 0 ? 0 : dataMin - range * spaceMin;
        if (!customMax) axisMaximum = dataMax + range * spaceMax;
        if (axisMaximum <= axisMinimum) {
            if (customMin) axisMaximum = axisMinimum + 1f;
            else axisMinimum = axisMaximum - 1f;
        }
    }

    /**
     * In MPAndroidChart, setting a granularity also turns granularity on, but this stub needs
     * setGranularityEnabled(true) as well.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** force: exactly count labels, evenly spread from minimum to maximum. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(count, 25));
        forceLabels = force;
    }

    public void setCenterAxisLabels(boolean center) {
        centerAxisLabels = center;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : DEFAULT_FORMATTER;
    }

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean draw) {
        drawLabels = draw;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    /** Values at which labels (and grid lines) stand. */
    public float[] computeLabelValues() {
        float min = axisMinimum;
        float max = axisMaximum;
        float range = max - min;
        if (forceLabels) {
            float[] values = new float[labelCount];
            for (int i = 0; i < labelCount; i++) values[i] = min + range * i / (labelCount - 1);
            return values;
        }
        double raw = range / (labelCount - 1);
        double step;
        if (granularityEnabled && granularity > 0) {
            step = Math.max(1, Math.ceil(raw / granularity)) * granularity;
        } else {
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double norm = raw / magnitude;
            step = (norm > 5 ? 10 : norm > 2 ? 5 : norm > 1 ? 2 : 1) * magnitude;
        }
        if (!(step > 0) || Double.isInfinite(step)) return new float[]{min};
        double offset = centerAxisLabels ? step / 2 : 0;
        double first = Math.ceil((min - offset) / step) * step + offset;
        List<Float> list = new ArrayList<>();
        for (double v = first; v <= max + step * 1e-6 && list.size() < 100; v += step) list.add((float) v);
        float[] values = new float[list.size()];
        for (int i = 0; i < values.length; i++) values[i] = list.get(i);
        return values;
    }
}
