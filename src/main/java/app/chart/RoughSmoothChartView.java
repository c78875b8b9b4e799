/*
 * Wraps an MPAndroidChart LineChart with a toggle button and a vertical caption, showing one
 * series either as raw points or as a smoothed line. initViews inflates the layout and styles the
 * axes. setRoughSmoothData or setRoughSmoothDataInRange then builds a rough LineData and, when
 * there are more than 10 points, a smooth one. The showSmooth flag decides which of the two
 * refreshChartData puts on the chart, and the button flips that flag. X values count minutes since
 * the epoch and are labelled as local date and time, in a 12- or 24-hour format read from shared
 * preferences at construction.
 */
package app.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.VerticalTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RoughSmoothChartView extends ConstraintLayout {

    private Context context;
    private final String tag = "LineChart_RoughSmooth";
    private ImageButton toggleButton;
    private VerticalTextView descriptionText;
    private LineChart chart;
    private LineDataSet roughDataSet;
    private LineDataSet smoothDataSet;
    private LineData roughData;
    private LineData smoothData;
    /**
     * True while the smooth series is displayed; each setRoughSmoothData call resets it to false.
     */
    private boolean showSmooth = false;
    /**
     * Set once any data has been supplied and never cleared; it gates the toggle.
     */
    private boolean hasData = false;
    private boolean flagUnused = false;

    /**
     * Chosen once in initViews, so a later change to the 12/24-hour preference applies only to new
     * views.
     */
    private SimpleDateFormat dateFormat;

    public RoughSmoothChartView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Must run from every constructor before any other method, because every view field is looked
     * up here from the inflated layout.
     */
    private void initViews() {

        inflate(context, R.layout.linechart_roughsmooth, this);
        toggleButton = findViewById(R.id.btn_rough_smooth);
        chart = findViewById(R.id.chart);
        chart.setNoDataText(context.getString(R.string.wait_till_loaded));

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        // The theme's primary text colour, so axis labels and lines follow light or dark themes.
        @ColorInt int textColor = context.getColor(typedValue.resourceId);

        chart.getXAxis().setTextColor(textColor);
        chart.getXAxis().setAxisLineColor(textColor);

        chart.getAxisLeft().setTextColor(textColor);
        chart.getAxisLeft().setAxisLineColor(textColor);

        chart.getAxisRight().setTextColor(textColor);
        chart.getAxisRight().setAxisLineColor(textColor);

        // ViewGroups skip their own drawing by default; clearing this flag lets onDraw run for
        // this layout.
        setWillNotDraw(false);

        // The animation starts even without data, but the series only switches once data is
        // present. CompareLineChart replaces this listener.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateChart();
                if (hasData) {
                    showSmooth = !showSmooth;
                    refreshChartData();
                    chart.invalidate();
                }
            }
        });

        descriptionText = findViewById(R.id.vtv_rough_smooth);

        try {
            // A missing preference counts as 24-hour, and any failure while reading it also falls
            // back to the 24-hour format.
            final boolean userSet24h = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(context.getString(R.string.prefvalue_24h), true);
            if (userSet24h) {
                dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_24h));
            } else {
                dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_12h));
            }

        } catch (Exception e) {
            e.printStackTrace();
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_24h));
        }


    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

    }

    /**
     * Animates along the X axis over 500 ms.
     */
    public void animateChart() {
        chart.animateX(500);
    }

    public LineDataSet getDataSet_rough() {
        return roughDataSet;
    }

    public LineDataSet getDataSet_smooth() {
        return smoothDataSet;
    }

    public ImageButton getImageButton() {
        return toggleButton;
    }

    public LineData getLd_rough() {
        return roughData;
    }

    public LineData getLd_smooth() {
        return smoothData;
    }

    public LineChart getLineChart() {
        return chart;
    }

    public LineChart get_linechart() {
        return chart;
    }

    public boolean hasData() {
        return hasData;
    }

    public boolean isSmoothShown() {
        return showSmooth;
    }

    /**
     * Makes the inner constraint layout fill this view in both directions.
     */
    public void fillLayout() {
        ConstraintLayout cl = findViewById(R.id.cl_roughsmooth);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cl.setLayoutParams(lp);
    }

    /**
     * The icon shows the mode a click would switch to, for example the smooth icon while rough
     * data is shown. Nothing is redrawn here; callers invalidate afterwards.
     */
    public void refreshChartData() {
        if (showSmooth) {
            chart.setData(smoothData);
            toggleButton.setBackground(context.getDrawable(R.drawable.ic_linechart));

        } else {
            chart.setData(roughData);
            toggleButton.setBackground(context.getDrawable(R.drawable.ic_linechart_smooth));
        }
    }

    /**
     * Each y array pairs index by index with its x array and must be at least as long. The smooth
     * arrays are read only when there are more than 10 rough points. With 10 or fewer they may be
     * empty, the button is hidden, and smoothData keeps its value from any earlier call.
     */
    public void setRoughSmoothData(double[] xValuesRough, double[] yValuesRough,
                                   double[] xValuesSmooth, double[] yValuesSmooth,
                                   String graphName, String colorHex) {

        chart.clear();

        List<Entry> values_rough = new ArrayList<>();

        for (int i = 0, j = xValuesRough.length; i < j; i++) {
            values_rough.add(new Entry((float) xValuesRough[i], (float) yValuesRough[i]));
        }

        roughDataSet = new LineDataSet(values_rough, graphName);

        // Color.parseColor throws IllegalArgumentException for a string it does not recognise,
        // leaving the chart already cleared.
        roughDataSet.setColor(Color.parseColor(colorHex));
        roughDataSet.setLineWidth(2f);
        roughDataSet.setCircleColor(Color.parseColor(colorHex));

        roughData = new LineData(roughDataSet);
        roughData.setDrawValues(false);


        int valuesCount = xValuesRough.length;
        if (valuesCount > 10) {

            toggleButton.setVisibility(View.VISIBLE);

            List<Entry> values_smooth = new ArrayList<>();

            for (int i = 0, j = xValuesSmooth.length; i < j; i++) {
                values_smooth.add(new Entry((float) xValuesSmooth[i], (float) yValuesSmooth[i]));
            }

            smoothDataSet = new LineDataSet(values_smooth, graphName);

            smoothDataSet.setColor(Color.parseColor(colorHex));
            smoothDataSet.setLineWidth(2f);
            smoothDataSet.setDrawCircles(false);

            smoothData = new LineData(smoothDataSet);
            smoothData.setDrawValues(false);

        } else {
            toggleButton.setVisibility(View.GONE);

        }

        // The rough series is always shown first and showSmooth is reset to match, so the button
        // icon agrees with the visible series.
        hasData = true;
        showSmooth = false;

        refreshChartData();

        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);

        AxisBase xAxis = chart.getXAxis();
        // Granularity 60 keeps labels at least 60 minutes (one hour) apart, and at most two labels
        // are requested.
        xAxis.setGranularity(60f);
        xAxis.setLabelCount(2);
        xAxis.setGranularityEnabled(true);

        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                // The cast binds before the multiplication, so the float is cut to whole minutes
                // first: 90.7 becomes 90 and then 5,400,000 ms.
                Date mDate = new Date((long) value * 60000);
                // Setting the zone on every call makes labels follow the device's current default
                // time zone.
                dateFormat.setTimeZone(TimeZone.getDefault());
                return dateFormat.format(mDate);
            }

        });

        // notifyDataSetChanged recomputes the chart's ranges for the new data, and postInvalidate
        // queues the redraw on the UI thread.
        chart.notifyDataSetChanged();
        chart.postInvalidate();

        descriptionText.setText(graphName);

    }

    /**
     * Builds the same rough and smooth data as setRoughSmoothData but pins the X axis to
     * rangeXMin..rangeXMax. It puts the rough data on the chart directly, without resetting
     * showSmooth or updating the button icon.
     */
    public void setRoughSmoothDataInRange(double[] xValuesRough, double[] yValuesRough, double[] xValuesSmooth, double[] yValuesSmooth, String graphName, String colorHex, double rangeXMin, double rangeXMax) {
        chart.clear();

        List<Entry> values_rough = new ArrayList<>();

        for (int i = 0, j = xValuesRough.length; i < j; i++) {
            values_rough.add(new Entry((float) xValuesRough[i], (float) yValuesRough[i]));
        }

        roughDataSet = new LineDataSet(values_rough, graphName);

        roughDataSet.setColor(Color.parseColor(colorHex));
        roughDataSet.setLineWidth(2f);
        roughDataSet.setCircleColor(Color.parseColor(colorHex));

        roughData = new LineData(roughDataSet);
        roughData.setDrawValues(false);


        int valuesCount = xValuesRough.length;
        if (valuesCount > 10) {

            toggleButton.setVisibility(View.VISIBLE);

            List<Entry> values_smooth = new ArrayList<>();

            for (int i = 0, j = xValuesSmooth.length; i < j; i++) {
                values_smooth.add(new Entry((float) xValuesSmooth[i], (float) yValuesSmooth[i]));
            }

            smoothDataSet = new LineDataSet(values_smooth, graphName);

            smoothDataSet.setColor(Color.parseColor(colorHex));
            smoothDataSet.setLineWidth(2f);
            smoothDataSet.setDrawCircles(false);

            smoothData = new LineData(smoothDataSet);
            smoothData.setDrawValues(false);

        } else {
            toggleButton.setVisibility(View.GONE);

        }

        hasData = true;

        chart.setData(roughData);

        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);

        AxisBase xAxis = chart.getXAxis();

        // Fixed limits override the range computed from the data, so points outside them fall off
        // the axis.
        xAxis.setAxisMinimum((float) rangeXMin);
        xAxis.setAxisMaximum((float) rangeXMax);

        xAxis.setGranularity(60f);
        xAxis.setLabelCount(2);
        xAxis.setGranularityEnabled(true);

        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                Date mDate = new Date((long) value * 60000);
                dateFormat.setTimeZone(TimeZone.getDefault());
                return dateFormat.format(mDate);
            }

        });

        chart.notifyDataSetChanged();
        chart.postInvalidate();

        descriptionText.setText(graphName);
    }

    /**
     * Sets the caption at once, before any data arrives; setRoughSmoothData later replaces it with
     * graphName.
     */
    public RoughSmoothChartView(Context context, String description) {
        super(context);
        this.context = context;
        initViews();
        descriptionText.setText(description);
    }

    /**
     * Only changes the message the chart shows while it has no data; data already on the chart
     * stays.
     */
    public void showNoData() {
        chart.setNoDataText(context.getString(R.string.no_data_to_display));
        chart.notifyDataSetChanged();
        chart.postInvalidate();
    }

    /**
     * Fixed X limits; nothing is redrawn until the next invalidate.
     */
    public void setXAxisRange(float min, float max) {
        chart.getXAxis().setAxisMinimum(min);
        chart.getXAxis().setAxisMaximum(max);
    }

    /**
     * Left and right axes get the same limits, so their scales line up.
     */
    public void setYAxisRange(float min, float max) {
        chart.getAxisLeft().setAxisMinimum(min);
        chart.getAxisRight().setAxisMinimum(min);
        chart.getAxisLeft().setAxisMaximum(max);
        chart.getAxisRight().setAxisMaximum(max);
    }

    /**
     * Flips the flag without changing data, icon or drawing; CompareLineChart sets the data itself
     * after calling it.
     */
    public void toggleSmooth() {
        showSmooth = !showSmooth;
    }

    /**
     * Forwards to the inner chart, for example a ChartSyncListener that keeps several of these
     * views in step.
     */
    public void setOnChartGestureListener(OnChartGestureListener l) {
        chart.setOnChartGestureListener(l);
    }

}
