// Stand-in for MPAndroidChart's LineChart: a chart of line data, drawn by its LineChartRenderer.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;

/**
 * Extends Chart directly in this stub, whereas MPAndroidChart's LineChart extends
 * BarLineChartBase.
 */
public class LineChart extends Chart<LineData> implements LineDataProvider {
    private LineChartRenderer renderer;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        renderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public void setRenderer(LineChartRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    @Override
    protected void drawData(Canvas canvas) {
        renderer.drawData(canvas);
    }
}
