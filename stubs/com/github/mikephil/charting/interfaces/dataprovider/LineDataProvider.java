// Stand-in for MPAndroidChart's LineDataProvider: a chart that holds line data, as a renderer sees it.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.Transformer;

public interface LineDataProvider {
    LineData getLineData();

    /** Maps values to pixels on the left axis's scale. */
    Transformer getTransformer();

    YAxis getAxisLeft();
}
