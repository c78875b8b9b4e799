// Stand-in for MPAndroidChart's CombinedChart: a chart of combined data (here its lines).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;

public class CombinedChart extends Chart<CombinedData> implements LineDataProvider {
    private LineChartRenderer renderer;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        renderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    public LineData getLineData() {
        return mData == null ? null : mData.getLineData();
    }

    @Override
    protected void drawData(Canvas canvas) {
        // This stub draws only the line data, whereas MPAndroidChart's CombinedChart also draws
        // its bar, bubble, candle and scatter data.
        renderer.drawData(canvas);
    }
}
