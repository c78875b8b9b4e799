/*
 * A rough/smooth line chart that can lay a dashed grey comparison series over whichever of the two
 * series is shown. setCompareData builds two combined LineData objects from the base view's
 * current data sets. setShow_comp or a click on the toggle button then chooses between the plain
 * and the combined data. The base view's showSmooth flag, flipped through toggleSmooth, decides
 * between rough and smooth in both places, so setRoughSmoothData has to run before setCompareData.
 */
package app.chart;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

public class CompareLineChart extends RoughSmoothChartView {

    private Context context;
    private final String tag = "LineChart_Compare";
    private LineData roughCompareData;
    private LineData smoothCompareData;
    /**
     * Remembered even when no comparison data exists yet, so a later toggle click uses it once
     * setCompareData has run.
     */
    private boolean showCompare = false;

    public CompareLineChart(Context context) {
        super(context);
        this.context = context;
        setupToggleButton();
    }

    /**
     * setOnClickListener replaces the listener the base view put on the same button, so this
     * handler alone decides what a click shows.
     */
    private void setupToggleButton() {
        ImageButton tb = getImageButton();
        tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hasData()) {
                    animateChart();
                    // The flag is flipped before isSmoothShown is read, so the branches below pick
                    // the mode being switched to. The icon that is set belongs to the other mode,
                    // the one a further click would show.
                    toggleSmooth();
                    // Combined data is used only when comparison was requested and setCompareData
                    // has run; otherwise the base view's plain rough or smooth data is shown.
                    if (showCompare & roughCompareData != null) {
                        if (isSmoothShown()) {
                            getLineChart().setData(smoothCompareData);
                            tb.setBackground(context.getDrawable(R.drawable.ic_linechart));
                        } else {
                            getLineChart().setData(roughCompareData);
                            tb.setBackground(context.getDrawable(R.drawable.ic_linechart_smooth));
                        }
                    } else {
                        if (isSmoothShown()) {
                            getLineChart().setData(getLd_smooth());
                            tb.setBackground(context.getDrawable(R.drawable.ic_linechart));
                        } else {
                            getLineChart().setData(getLd_rough());
                            tb.setBackground(context.getDrawable(R.drawable.ic_linechart_smooth));
                        }
                    }

                    getLineChart().invalidate();
                }

            }
        });
    }

    public void setShow_comp(boolean b) {
        showCompare = b;

        // Without chart data or comparison data only the flag changes. The button icon is never
        // touched here because the rough/smooth mode stays the same.
        if (hasData() & roughCompareData != null) {

            animateChart();

            if (showCompare) {
                if (isSmoothShown()) {
                    getLineChart().setData(smoothCompareData);
                } else {
                    getLineChart().setData(roughCompareData);
                }
            } else {
                if (isSmoothShown()) {
                    getLineChart().setData(getLd_smooth());
                } else {
                    getLineChart().setData(getLd_rough());
                }
            }

            getLineChart().invalidate();

        }

    }

    public boolean hasCompareData() {
        return roughCompareData != null;
    }

    /**
     * Reads the base view's current rough and smooth data sets, so it must follow
     * setRoughSmoothData, and yValuesRough needs at least as many entries as xValuesRough. Nothing
     * is redrawn here.
     */
    public void setCompareData(double[] xValuesRough, double[] yValuesRough) {

        List<Entry> values = new ArrayList<>();

        for (int i = 0, j = xValuesRough.length; i < j; i++) {
            values.add(new Entry((float) xValuesRough[i], (float) yValuesRough[i]));
        }

        LineDataSet ds = new LineDataSet(values, "compare");
        ds.setColor(getResources().getColor(R.color.grey_600, null));
        ds.setLineWidth(2f);
        ds.setDrawCircles(false);
        // Dashes 10 px long with 10 px gaps, phase 1; the same data set object is shared by both
        // combined LineData.
        ds.enableDashedLine(10, 10, 1);

        ArrayList<ILineDataSet> listDS_rough = new ArrayList<>();
        listDS_rough.add(getDataSet_rough());
        listDS_rough.add(ds);
        roughCompareData = new LineData(listDS_rough);
        roughCompareData.setDrawValues(false);

        // A smooth data set exists only when the base data had more than 10 rough points;
        // otherwise smoothCompareData keeps its earlier value.
        if (getDataSet_smooth() != null) {
            ArrayList<ILineDataSet> listDS_smooth = new ArrayList<>();
            listDS_smooth.add(getDataSet_smooth());
            listDS_smooth.add(ds);
            smoothCompareData = new LineData(listDS_smooth);
            smoothCompareData.setDrawValues(false);
        }

    }

}
