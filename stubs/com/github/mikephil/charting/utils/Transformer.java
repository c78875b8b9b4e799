// Stand-in for MPAndroidChart's Transformer: maps data values to pixels of the content area
// (value matrix), then applies the zoom / pan of the ViewPortHandler.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.Path;

public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private final Matrix valueMatrix = new Matrix();
    private final Matrix all = new Matrix();

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /** The axis ranges that span the content area. */
    public void prepareMatrixValuePx(float xMin, float xRange, float yMin, float yRange) {
        valueMatrix.reset();
        valueMatrix.postTranslate(-xMin, -yMin);
        valueMatrix.postScale(viewPortHandler.contentRect.width() / (xRange == 0 ? 1 : xRange),
                -viewPortHandler.contentRect.height() / (yRange == 0 ? 1 : yRange));
        valueMatrix.postTranslate(viewPortHandler.contentRect.left, viewPortHandler.contentRect.bottom);
    }

    private Matrix matrix() {
        all.set(valueMatrix);
        all.postConcat(viewPortHandler.getMatrixTouch());
        return all;
    }

    /** Converts x,y value pairs to pixels in place. */
    public void pointValuesToPixel(float[] points) {
        matrix().mapPoints(points);
    }

    public void pathValueToPixel(Path path) {
        path.transform(matrix());
    }

    /** Converts x,y pixel pairs to values in place. */
    public void pixelsToValue(float[] pixels) {
        Matrix inverse = new Matrix();
        matrix().invert(inverse);
        inverse.mapPoints(pixels);
    }
}
