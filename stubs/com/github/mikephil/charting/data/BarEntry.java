// Stand-in for MPAndroidChart's BarEntry: a bar at x, of one value or a stack of values (y is their
// sum), optionally with an icon drawn over it.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class BarEntry extends Entry {
    private final float[] yVals;
    private final Drawable icon;

    public BarEntry(float x, float y) {
        super(x, y);
        yVals = null;
        icon = null;
    }

    public BarEntry(float x, float[] yVals, Drawable icon) {
        super(x, sum(yVals));
        this.yVals = yVals;
        this.icon = icon;
    }

    private static float sum(float[] values) {
        float sum = 0;
        if (values != null) for (float v : values) sum += v;
        return sum;
    }

    /** The stacked values, or null for a single value. */
    public float[] getYVals() {
        return yVals;
    }

    public Drawable getIcon() {
        return icon;
    }
}
