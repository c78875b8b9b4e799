// Stand-in for MPAndroidChart's LineChartRenderer: draws the line data of a chart: each data set as
// a line through its points (as far as the x animation has come), its circles and its fill.
package com.github.mikephil.charting.renderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer {
    protected final LineDataProvider mChart;
    protected final ChartAnimator mAnimator;
    protected final ViewPortHandler mViewPortHandler;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Path mGenerateFilledPathBuffer = new Path();
    protected final XBounds mXBounds = new XBounds();
    private final Path linePath = new Path();
    private final float density = Resources.getSystem().getDisplayMetrics().density;

    /** The indices of a data set's entries that are drawn: min to min + range. */
    protected class XBounds {
        public int min;
        public int max;
        public int range;

        /**
         * This stub takes every entry of the set, whereas MPAndroidChart's bounds cover only the
         * entries in the visible x range.
         */
        protected void set(ILineDataSet dataSet) {
            min = 0;
            max = dataSet.getEntryCount() - 1;
            range = (int) ((max - min) * Math.max(0f, Math.min(1f, mAnimator.getPhaseX())));
        }
    }

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
    }

    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) return;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 0) drawDataSet(c, set);
        }
    }

    /**
     * Only straight segments are drawn here, with neither the cubic nor the stepped mode of
     * MPAndroidChart.
     */
    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {
        Transformer trans = mChart.getTransformer();
        mXBounds.set(dataSet);
        if (dataSet.isDrawFilledEnabled()) drawLinearFill(c, dataSet, trans, mXBounds);
        float phaseY = mAnimator.getPhaseY();
        int end = mXBounds.min + mXBounds.range;
        linePath.reset();
        for (int i = mXBounds.min; i <= end; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            if (i == mXBounds.min) linePath.moveTo(e.getX(), e.getY() * phaseY);
            else linePath.lineTo(e.getX(), e.getY() * phaseY);
        }
        trans.pathValueToPixel(linePath);
        mRenderPaint.setStyle(Paint.Style.STROKE);
        // The whole line takes the first colour, whereas MPAndroidChart colours each segment by
        // its entry's colour.
        mRenderPaint.setColor(dataSet.getColor(0));
        mRenderPaint.setStrokeWidth(dataSet.getLineWidth() * density);
        mRenderPaint.setPathEffect(dataSet.getDashPathEffect());
        c.drawPath(linePath, mRenderPaint);
        mRenderPaint.setPathEffect(null);
        if (dataSet.isDrawCirclesEnabled()) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(dataSet.getCircleColor());
            float[] point = new float[2];
            for (int i = mXBounds.min; i <= end; i++) {
                Entry e = dataSet.getEntryForIndex(i);
                point[0] = e.getX();
                point[1] = e.getY() * phaseY;
                trans.pointValuesToPixel(point);
                // Circles are a fixed filled dot of 4 dp here, whereas MPAndroidChart draws them
                // in a separate pass at the set's circle radius (8 dp by default), with a hole.
                c.drawCircle(point[0], point[1], 4 * density, mRenderPaint);
            }
        }
    }

    /** Fills between the line and the y value its fill formatter gives. */
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, Transformer trans, XBounds bounds) {
        Path filled = mGenerateFilledPathBuffer;
        float fillMin = dataSet.getFillFormatter().getFillLinePosition(dataSet, mChart);
        float phaseY = mAnimator.getPhaseY();
        Entry first = dataSet.getEntryForIndex(bounds.min);
        Entry last = dataSet.getEntryForIndex(bounds.min + bounds.range);
        filled.reset();
        filled.moveTo(first.getX(), fillMin);
        for (int i = bounds.min; i <= bounds.min + bounds.range; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            filled.lineTo(e.getX(), e.getY() * phaseY);
        }
        filled.lineTo(last.getX(), fillMin);
        filled.close();
        trans.pathValueToPixel(filled);
        Drawable drawable = dataSet.getFillDrawable();
        if (drawable != null) drawFilledPath(c, filled, drawable);
        else drawFilledPath(c, filled, dataSet.getFillColor(), dataSet.getFillAlpha());
    }

    /** Paints drawable over the content area, inside filledPath. */
    protected void drawFilledPath(Canvas c, Path filledPath, Drawable drawable) {
        int save = c.save();
        c.clipPath(filledPath);
        android.graphics.RectF r = mViewPortHandler.getContentRect();
        drawable.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
        drawable.draw(c);
        c.restoreToCount(save);
    }

    /** Fills filledPath with fillColor at fillAlpha (0..255). */
    protected void drawFilledPath(Canvas c, Path filledPath, int fillColor, int fillAlpha) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor((fillAlpha << 24) | (fillColor & 0xffffff));
        c.drawPath(filledPath, mRenderPaint);
    }
}
