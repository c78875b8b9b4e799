// Stand-in for MPAndroidChart's CombinedData: the data of a CombinedChart (here its line data).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    private LineData lineData;

    public void setData(LineData data) {
        lineData = data;
        mDataSets.clear();
        if (data != null) mDataSets.addAll(data.getDataSets());
    }

    public LineData getLineData() {
        return lineData;
    }
}
