// Stand-in for MPAndroidChart's IBarDataSet: a series drawn as bars (stacks take the colours in turn).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
