// Stand-in for MPAndroidChart's YAxis: a vertical axis (left or right of the chart); its computed
// range leaves 10 % of the data range free above and below.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public YAxis() {
        spaceMin = 0.1f;
        spaceMax = 0.1f;
    }
}
