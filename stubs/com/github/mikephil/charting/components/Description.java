// Stand-in for MPAndroidChart's Description: the chart's description label (no text unless set).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
