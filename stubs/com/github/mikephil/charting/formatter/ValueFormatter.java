// Stand-in for MPAndroidChart's ValueFormatter: turns a value (axis label or data value) into text.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public abstract class ValueFormatter {
    private final DecimalFormat format = new DecimalFormat("#,##0.#");

    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
