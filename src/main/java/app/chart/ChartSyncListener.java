/*
 * Keeps the horizontal zoom and scroll of a group of MPAndroidChart charts in step with one source
 * chart. Scale and translate gestures call syncViewPort, which reads the source chart's touch
 * matrix and copies its X scale and X translation into the touch matrix of each visible chart in
 * the array, leaving their Y values unchanged. Every other gesture callback does nothing.
 */
package app.chart;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public class ChartSyncListener implements OnChartGestureListener {

    /** chart that has been manipulated and the others (charts) are synchronised to this*/
    private Chart<?> chart;
    /** array of the charts that should be synchronized*/
    private Chart<?>[] charts;


    /**
     * Values are always read from chart, whichever chart raised the gesture.
     */
    public ChartSyncListener(Chart<?> chart, Chart<?>[] charts) {
        this.chart = chart;
        this.charts = charts;
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGestureAction) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGestureAction) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

        syncViewPort();

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

        syncViewPort();

    }

    /**
     * Copies only the MSCALE_X and MTRANS_X entries of the 3x3 matrix, so each target keeps its
     * own vertical zoom and offset; a source X scale of 2 and translation of -300 px gives every
     * visible target the same doubled, shifted X window.
     */
    public void syncViewPort() {
        Matrix mainMatrix;
        float[] mainValues = new float[9];
        float[] targetValues = new float[9];

        //get matrix from chart that was changed
        mainMatrix = chart.getViewPortHandler().getMatrixTouch();
        mainMatrix.getValues(mainValues);

        for (Chart<?> mChart : charts) {
            // Hidden or gone charts are skipped and keep their old viewport until a later gesture
            // arrives while they are visible.
            if (mChart.getVisibility() == View.VISIBLE) {
                mainMatrix = mChart.getViewPortHandler().getMatrixTouch();
                mainMatrix.getValues(targetValues);

                //apply matrix from main chart to current chart
                targetValues[Matrix.MSCALE_X] = mainValues[Matrix.MSCALE_X]; //scale x
                targetValues[Matrix.MTRANS_X] = mainValues[Matrix.MTRANS_X]; //translate x
                mainMatrix.setValues(targetValues);
                // refresh with invalidate true hands the matrix to the target's viewport handler,
                // which limits it to that chart's content bounds and then redraws the chart.
                mChart.getViewPortHandler().refresh(mainMatrix, mChart, true);
            }
        }
    }

}
