// Stand-in for MPAndroidChart's ViewPortHandler: the chart's content area and its zoom / pan
// matrix (in pixels), kept so that the content always fills the area.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class ViewPortHandler {
    final RectF contentRect = new RectF();
    private final Matrix matrixTouch = new Matrix();
    private final float[] values = new float[9];
    private float minScaleX = 1f;
    private float maxScaleX = Float.MAX_VALUE;

    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public Matrix getMatrixTouch() {
        return matrixTouch;
    }

    public void setScaleXLimits(float min, float max) {
        minScaleX = Math.max(1f, min);
        maxScaleX = Math.max(minScaleX, max);
    }

    /** Takes newMatrix as the zoom / pan, limited so the content covers the area; redraws chart if asked. */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        matrixTouch.set(newMatrix);
        matrixTouch.getValues(values);
        values[Matrix.MSCALE_X] = Math.min(Math.max(values[Matrix.MSCALE_X], minScaleX), maxScaleX);
        values[Matrix.MSCALE_Y] = Math.max(values[Matrix.MSCALE_Y], 1f);
        values[Matrix.MTRANS_X] = limit(values[Matrix.MTRANS_X], values[Matrix.MSCALE_X], contentRect.left, contentRect.right);
        values[Matrix.MTRANS_Y] = limit(values[Matrix.MTRANS_Y], values[Matrix.MSCALE_Y], contentRect.top, contentRect.bottom);
        matrixTouch.setValues(values);
        if (invalidate) chart.invalidate();
        return matrixTouch;
    }

    private static float limit(float trans, float scale, float low, float high) {
        return Math.min(Math.max(trans, high - scale * high), low - scale * low);
    }
}
