// Stand-in for MPAndroidChart's BarChart: a chart of bars from 0 to each value (stacked values
// one above the other, in the data set's colours), icons above the bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends Chart<BarData> {
    private boolean valueAboveBar;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        valueAboveBar = true;
    }

    /** Values are written above the bars, or else just inside their tops. */
    public void setDrawValueAboveBar(boolean above) {
        valueAboveBar = above;
    }

    @Override
    protected float getXSpace() {
        return mData.getBarWidth() / 2;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2;
        float phaseY = mAnimator.getPhaseY();
        float[] r = new float[4];
        mPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            int count = (int) Math.ceil(set.getEntryCount() * mAnimator.getPhaseX());
            for (int i = 0; i < count; i++) {
                BarEntry e = set.getEntryForIndex(i);
                float[] stack = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
                float base = 0;
                for (int k = 0; k < stack.length; k++) {
                    r[0] = e.getX() - half;
                    r[1] = (base + stack[k]) * phaseY;
                    r[2] = e.getX() + half;
                    r[3] = base * phaseY;
                    mLeftAxisTransformer.pointValuesToPixel(r);
                    mPaint.setColor(set.getColor(e.getYVals() != null ? k : i));
                    canvas.drawRect(r[0], Math.min(r[1], r[3]), r[2], Math.max(r[1], r[3]), mPaint);
                    base += stack[k];
                }
                Drawable icon = e.getIcon();
                if (icon != null && set.isDrawIconsEnabled()) {
                    r[0] = e.getX();
                    r[1] = e.getY() * phaseY;
                    mLeftAxisTransformer.pointValuesToPixel(r);
                    // Icons get a fixed 16 dp square here, whereas the library draws them at their
                    // intrinsic size.
                    int size = (int) (16 * mDensity);
                    icon.setBounds((int) r[0] - size / 2, (int) r[1] - size - 2, (int) r[0] + size / 2, (int) r[1] - 2);
                    icon.draw(canvas);
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        if (valueAboveBar) {
            super.drawValues(canvas);
            return;
        }
        canvas.save();
        // Every label moves down by one text height plus 10 dp, whatever the bar's sign; the
        // library puts such labels just inside the bar's end, which for a negative bar is its
        // bottom.
        canvas.translate(0, mData.getValueTextSize() * mDensity + 10 * mDensity);
        super.drawValues(canvas);
        canvas.restore();
    }
}
