// Stand-in for MPAndroidChart's IDataSet: a labelled series of entries with its colours.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {
    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    /** Colour of the entry at index (the colours repeat). */
    int getColor(int index);

    void setDrawValues(boolean draw);

    boolean isDrawValuesEnabled();

    boolean isDrawIconsEnabled();
}
