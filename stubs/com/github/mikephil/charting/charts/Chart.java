// Stand-in for MPAndroidChart's Chart (with what its bar/line chart base adds): a view holding the
// chart data the app gives it and drawing it plainly: axes with their ranges computed from the data
// (unless set), labels through the axis formatters, grid and limit lines, data values, a legend;
// taps select the nearest value, drags and pinches move and zoom along x.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {
    };

    protected T mData;
    protected XAxis mXAxis;
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Description mDescription;
    protected Legend mLegend;
    protected ViewPortHandler mViewPortHandler;
    protected ChartAnimator mAnimator;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected Paint mPaint;
    protected float mDensity;
    private String noDataText;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private ChartGesture lastGesture;
    private boolean touchEnabled;
    private boolean pinchZoom;
    private boolean drawGridBackground;
    private float extraTopOffset;
    private float extraBottomOffset;
    private float minOffset;
    private float visibleXRangeMin;
    private float visibleXRangeMax;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setWillNotDraw(false);
        mDensity = getResources().getDisplayMetrics().density;
        mXAxis = new XAxis();
        mAxisLeft = new YAxis();
        mAxisRight = new YAxis();
        mDescription = new Description();
        mLegend = new Legend();
        mViewPortHandler = new ViewPortHandler();
        mAnimator = new ChartAnimator(a -> postInvalidate());
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        noDataText = "No chart data available.";
        touchEnabled = true;
        minOffset = 15f;
        GestureDetector.SimpleOnGestureListener gestures = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartGesture.SINGLE_TAP;
                if (gestureListener != null) gestureListener.onChartSingleTapped(e);
                selectValueAt(e.getX());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                lastGesture = ChartGesture.DOUBLE_TAP;
                if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
                zoom(e, 1.4f);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartGesture.LONG_PRESS;
                if (gestureListener != null) gestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                lastGesture = ChartGesture.DRAG;
                android.graphics.Matrix m = new android.graphics.Matrix(mViewPortHandler.getMatrixTouch());
                m.postTranslate(-dx, -dy);
                mViewPortHandler.refresh(m, Chart.this, true);
                if (gestureListener != null) gestureListener.onChartTranslate(e2, -dx, -dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // A fling is only reported here; by default the library keeps the chart moving
                // after a drag is released, slowing it to a stop.
                lastGesture = ChartGesture.FLING;
                if (gestureListener != null) gestureListener.onChartFling(e1, e2, vx, vy);
                return true;
            }
        };
        gestureDetector = new GestureDetector(getContext(), gestures);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                lastGesture = ChartGesture.PINCH_ZOOM;
                float s = detector.getScaleFactor();
                android.graphics.Matrix m = new android.graphics.Matrix(mViewPortHandler.getMatrixTouch());
                // Without pinch zoom only x scales here; the library then scales x or y, by the
                // direction in which the fingers spread.
                m.postScale(s, pinchZoom ? s : 1f, detector.getFocusX(), detector.getFocusY());
                mViewPortHandler.refresh(m, Chart.this, true);
                if (gestureListener != null) gestureListener.onChartScale(null, s, pinchZoom ? s : 1f);
                return true;
            }
        });
    }

    private void zoom(MotionEvent e, float scale) {
        android.graphics.Matrix m = new android.graphics.Matrix(mViewPortHandler.getMatrixTouch());
        // A double tap scales y only with pinch zoom on; the library zooms each axis that may
        // scale by 1.4, and by default both may.
        m.postScale(scale, pinchZoom ? scale : 1f, e.getX(), e.getY());
        mViewPortHandler.refresh(m, this, true);
        if (gestureListener != null) gestureListener.onChartScale(e, scale, pinchZoom ? scale : 1f);
    }

    /** Selects the entry nearest in x to the tapped pixel, and tells the selection listener. */
    private void selectValueAt(float px) {
        // Picks by x alone and marks nothing on the chart; in the library the selected value is
        // drawn highlighted, and a tap on the value already selected clears the selection.
        if (selectionListener == null || mData == null) return;
        float[] value = {px, 0};
        mLeftAxisTransformer.pixelsToValue(value);
        Entry best = null;
        int bestSet = -1;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (best == null || Math.abs(e.getX() - value[0]) < Math.abs(best.getX() - value[0])) {
                    best = e;
                    bestSet = s;
                }
            }
        }
        if (best == null) selectionListener.onNothingSelected();
        else selectionListener.onValueSelected(best, new Highlight(best.getX(), best.getY(), bestSet));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || mData == null) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (gestureListener != null) gestureListener.onChartGestureStart(event, lastGesture);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        float[] v = new float[9];
        mViewPortHandler.getMatrixTouch().getValues(v);
        if (v[android.graphics.Matrix.MSCALE_X] > 1f && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null)
            gestureListener.onChartGestureEnd(event, lastGesture);
        return true;
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    private boolean isEmpty() {
        return mData == null || mData.getEntryCount() == 0;
    }

    /** Extra x room on each side of the data (bars use half their width). */
    protected float getXSpace() {
        return 0f;
    }

    /** Recomputes the axis ranges, the content area and the value-to-pixel mapping. */
    public void notifyDataSetChanged() {
        if (isEmpty()) return;
        float space = getXSpace();
        mXAxis.calculate(mData.getXMin() - space, mData.getXMax() + space);
        float yMin = mData.getYMin();
        float yMax = mData.getYMax();
        if (getXSpace() > 0) {
            yMin = Math.min(0, yMin);
            yMax = Math.max(0, yMax);
        }
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
        calculateOffsets();
    }

    private float textSize(float dp) {
        return dp * mDensity;
    }

    private float maxLabelWidth(AxisBase axis) {
        mPaint.setTextSize(textSize(axis.getTextSize()));
        float width = 0;
        for (float v : axis.computeLabelValues())
            width = Math.max(width, mPaint.measureText(axis.getValueFormatter().getFormattedValue(v)));
        return width;
    }

    private void calculateOffsets() {
        float pad = minOffset * mDensity;
        float left = pad;
        float right = pad;
        float top = pad + extraTopOffset * mDensity;
        float bottom = pad + extraBottomOffset * mDensity;
        if (mAxisLeft.isEnabled()) left += maxLabelWidth(mAxisLeft);
        if (mAxisRight.isEnabled()) right += maxLabelWidth(mAxisRight);
        if (mXAxis.isEnabled()) {
            double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
            float h = textSize(mXAxis.getTextSize());
            float labelHeight = (float) (Math.abs(Math.sin(angle)) * maxLabelWidth(mXAxis) + Math.abs(Math.cos(angle)) * h);
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom += labelHeight;
            else top += labelHeight;
        }
        if (mLegend.isEnabled()) bottom += textSize(mLegend.getTextSize()) + 8 * mDensity;
        mViewPortHandler.setContentRect(left, top, Math.max(left + 1, getWidth() - right), Math.max(top + 1, getHeight() - bottom));
        if (visibleXRangeMax > 0) {
            float range = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
            mViewPortHandler.setScaleXLimits(range / visibleXRangeMax, visibleXRangeMin > 0 ? range / visibleXRangeMin : Float.MAX_VALUE);
        }
        mViewPortHandler.refresh(mViewPortHandler.getMatrixTouch(), this, false);
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum(),
                mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum(),
                mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum() - mAxisRight.getAxisMinimum());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notifyDataSetChanged();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /** Draws the data sets (lines, bars) inside the content area. */
    protected abstract void drawData(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        if (isEmpty()) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(textSize(12));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        if (drawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }
        // The description is never drawn here; by default the library writes it at the lower right
        // of the chart.
        drawXAxis(canvas, content);
        drawYAxis(canvas, content, mAxisLeft, mLeftAxisTransformer, true);
        drawYAxis(canvas, content, mAxisRight, mRightAxisTransformer, false);
        int save = canvas.save();
        canvas.clipRect(content);
        // Grid and limit lines were drawn above, so the data covers them; the library draws limit
        // lines over the data unless they are set to go behind it.
        drawData(canvas);
        drawValues(canvas);
        canvas.restoreToCount(save);
        drawLegend(canvas, content);
    }

    private void drawXAxis(Canvas canvas, RectF content) {
        if (!mXAxis.isEnabled()) return;
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottom ? content.bottom : content.top;
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(mXAxis.getAxisLineColor());
        canvas.drawLine(content.left, lineY, content.right, lineY, mPaint);
        mPaint.setTextSize(textSize(mXAxis.getTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        float[] p = new float[2];
        for (float v : mXAxis.computeLabelValues()) {
            p[0] = v;
            p[1] = 0;
            mLeftAxisTransformer.pointValuesToPixel(p);
            if (p[0] < content.left - 1 || p[0] > content.right + 1) continue;
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(p[0], content.top, p[0], content.bottom, mPaint);
            }
            // X labels are drawn even when labels are turned off on the axis; the library then
            // skips them.
            mPaint.setColor(mXAxis.getTextColor());
            float y = bottom ? content.bottom + mPaint.getTextSize() + 2 * mDensity : content.top - 4 * mDensity;
            int save = canvas.save();
            canvas.rotate(mXAxis.getLabelRotationAngle(), p[0], y);
            canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(v), p[0], y, mPaint);
            canvas.restoreToCount(save);
        }
        for (LimitLine line : mXAxis.getLimitLines()) {
            p[0] = line.getLimit();
            p[1] = 0;
            mLeftAxisTransformer.pointValuesToPixel(p);
            drawLimitLine(canvas, line, p[0], content.top, p[0], content.bottom);
        }
    }

    private void drawYAxis(Canvas canvas, RectF content, YAxis axis, Transformer trans, boolean left) {
        if (!axis.isEnabled()) return;
        float x = left ? content.left : content.right;
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(axis.getAxisLineColor());
        canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        mPaint.setTextSize(textSize(axis.getTextSize()));
        mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float[] p = new float[2];
        for (float v : axis.computeLabelValues()) {
            p[0] = 0;
            p[1] = v;
            trans.pointValuesToPixel(p);
            if (p[1] < content.top - 1 || p[1] > content.bottom + 1) continue;
            // Only the left axis draws grid lines here; in the library each enabled axis draws its
            // own by default.
            if (left && axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, p[1], content.right, p[1], mPaint);
            }
            if (!axis.isDrawLabelsEnabled()) continue;
            mPaint.setColor(axis.getTextColor());
            canvas.drawText(axis.getValueFormatter().getFormattedValue(v), x + (left ? -4 : 4) * mDensity,
                    p[1] + mPaint.getTextSize() / 3, mPaint);
        }
        for (LimitLine line : axis.getLimitLines()) {
            p[0] = 0;
            p[1] = line.getLimit();
            trans.pointValuesToPixel(p);
            drawLimitLine(canvas, line, content.left, p[1], content.right, p[1]);
        }
    }

    private void drawLimitLine(Canvas canvas, LimitLine line, float x0, float y0, float x1, float y1) {
        mPaint.setColor(line.getLineColor());
        mPaint.setStrokeWidth(line.getLineWidth() * mDensity);
        canvas.drawLine(x0, y0, x1, y1, mPaint);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(line.getTextColor());
        mPaint.setTextSize(textSize(line.getTextSize()));
        mPaint.setTextAlign(Paint.Align.LEFT);
        // Labels start at the line's left or top end; the library's default puts a limit line's
        // label at its right end, above the line.
        canvas.drawText(line.getLabel(), x0 + 4 * mDensity,
                (y1 == y0 ? y0 : y0 + mPaint.getTextSize()) - 2 * mDensity, mPaint);
    }

    /** Writes the values of the data sets that draw them, above their points / bars. */
    protected void drawValues(Canvas canvas) {
        ValueFormatter formatter = mData.getValueFormatter() != null ? mData.getValueFormatter() : DEFAULT_FORMATTER;
        mPaint.setTextSize(textSize(mData.getValueTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(mData.getValueTextColor());
        float[] p = new float[2];
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            int count = (int) Math.ceil(set.getEntryCount() * mAnimator.getPhaseX());
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                p[0] = e.getX();
                p[1] = e.getY() * mAnimator.getPhaseY();
                mLeftAxisTransformer.pointValuesToPixel(p);
                canvas.drawText(formatter.getFormattedValue(e.getY()), p[0], p[1] - 5 * mDensity, mPaint);
            }
        }
    }

    private void drawLegend(Canvas canvas, RectF content) {
        if (!mLegend.isEnabled()) return;
        mPaint.setTextSize(textSize(mLegend.getTextSize()));
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setStyle(Paint.Style.FILL);
        float size = mPaint.getTextSize();
        float x = content.left;
        float y = getHeight() - 4 * mDensity;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
            mPaint.setColor(set.getColor(0));
            // The swatch takes the legend's text size; the library's default legend form is an 8
            // dp square.
            canvas.drawRect(x, y - size, x + size, y, mPaint);
            x += size + 4 * mDensity;
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(set.getLabel(), x, y, mPaint);
            x += mPaint.measureText(set.getLabel()) + 12 * mDensity;
        }
    }

    public void animateX(int durationMillis) {
        mAnimator.animateX(durationMillis);
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /** Maps values to pixels on the left axis's scale. */
    public Transformer getTransformer() {
        return mLeftAxisTransformer;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Pinches zoom both axes alike; otherwise they zoom along x only. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean draw) {
        drawGridBackground = draw;
    }

    /** The x range that can be shown at once, at least minXRange and at most maxXRange. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRangeMin = minXRange;
        visibleXRangeMax = maxXRange;
        notifyDataSetChanged();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** Offsets in dp. */
    public void setExtraTopOffset(float offset) {
        extraTopOffset = offset;
        notifyDataSetChanged();
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
        notifyDataSetChanged();
    }

    public void setMinOffset(float offset) {
        minOffset = offset;
        notifyDataSetChanged();
    }

    /** Recomputes the content area from the axes, labels and legend. */
    public void resetViewPortOffsets() {
        notifyDataSetChanged();
        invalidate();
    }
}
