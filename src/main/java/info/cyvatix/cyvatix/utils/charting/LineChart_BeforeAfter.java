/*
 * A compound view that inflates a layout holding a LineChart and a vertical side label, and plots
 * series whose x values are seconds on either side of zero. Each plot method turns parallel arrays
 * into data sets and sets the x-axis range, tick spacing and tick labels from intervalType. It
 * then puts one vertical limit line at x = 0, starts the animation, hands the new data to the
 * chart and updates the side label. setBeforeAfterLines draws a dashed before line and a solid
 * after line. setBeforeAfterData draws mean lines over shaded bands. Axis text color is read from
 * the theme once, at construction.
 */
package info.cyvatix.cyvatix.utils.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.VerticalTextView;

import java.util.ArrayList;
import java.util.List;

import app.chart.ListFillFormatter;

public class LineChart_BeforeAfter extends ConstraintLayout {
    private final String tag = "LineChart_BeforeAfter";
    /**
     * The LineChart from the inflated layout; every plot and axis call goes through it, and
     * getLineChart hands it out.
     */
    private LineChart chart;
    /**
     * Rebuilt from scratch by each plot method, so a new plot replaces the old series rather than
     * adding to them.
     */
    private LineData lineData;
    /**
     * Kept for string, plural and theme lookups, including those inside the x-axis formatters,
     * which run at draw time rather than when they are set.
     */
    private Context context;
    private VerticalTextView verticalTextView;
    /**
     * Resolved once in initViews and used for axis lines, axis labels and limit-line text.
     */
    private int textColor;

    /**
     * The only constructor takes an AttributeSet, the form used by layout inflation; initViews
     * runs here, so the chart and label exist before any public method is called.
     */
    public LineChart_BeforeAfter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with this view as root attaches the layout's children to it, which is why the
        // findViewById calls below can find them.
        View.inflate(context, R.layout.linechart_beforeafter, this);
        this.chart = (LineChart) findViewById(R.id.chart);
        // A ViewGroup skips its own onDraw by default; clearing this flag lets the layout draw
        // itself.
        setWillNotDraw(false);

        TypedValue typedValue = new TypedValue();
        // The theme attribute must resolve to a color resource, because its resourceId, not its
        // raw data, is what is passed to getColor.
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        textColor = context.getColor(typedValue.resourceId);
        // Both x-axis and both y-axis sides get the same theme color, so they stay readable in
        // light and dark themes alike.
        chart.getXAxis().setTextColor(textColor);
        chart.getXAxis().setAxisLineColor(textColor);
        chart.getAxisLeft().setTextColor(textColor);
        chart.getAxisLeft().setAxisLineColor(textColor);
        chart.getAxisRight().setTextColor(textColor);
        chart.getAxisRight().setAxisLineColor(textColor);

        this.verticalTextView = (VerticalTextView) findViewById(R.id.vtv_before_after);
    }

    public void animateChart() {
        // A 500 ms animation along the x axis; each plot method calls this just before setData.
        chart.animateX(500);
    }

    public void clearChart() {
        // Removes the chart's data, after which the text given to setNoDataText is shown.
        chart.clear();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Plots a dashed before line and a solid after line around a limit line at zero.
     */
    public void setBeforeAfterLines(double[] beforeX, double[] beforeY, double[] afterX, double[] afterY,
                              String color, int intervalType, String limitLabel, String limitColor,
                              String beforeText){
        // add before data
        List<Entry> beforeVals = new ArrayList<>();
        // The loop is bounded by beforeX.length, so beforeY needs at least that many values or an
        // ArrayIndexOutOfBoundsException is thrown. Narrowing to float keeps whole seconds exact
        // up to 16,777,216, well past the widest range of ±2,592,000.
        for (int i = 0; i < beforeX.length; i++) {
            beforeVals.add(new Entry((float) beforeX[i], (float) beforeY[i]));
        }
        LineDataSet beforeSet = new LineDataSet(beforeVals, context.getString(R.string.before));
        // Color.parseColor throws IllegalArgumentException on an unknown color string; this
        // happens before the chart is touched, so a bad color leaves the current plot as it was.
        beforeSet.setColor(Color.parseColor(color));
        beforeSet.setLineWidth(3f);
        beforeSet.setDrawCircles(false);
        // The dash is the only visual difference from the after line, which shares its color and
        // width.
        beforeSet.enableDashedLine(10f,5f,0f);

        // add after data
        List<Entry> afterVals = new ArrayList<>();
        // The same length rule applies here: afterY needs at least afterX.length values.
        for (int i = 0; i < afterX.length; i++) {
            afterVals.add(new Entry((float) afterX[i], (float) afterY[i]));
        }
        LineDataSet afterSet = new LineDataSet(afterVals, context.getString(R.string.before));
        afterSet.setColor(Color.parseColor(color));
        afterSet.setLineWidth(3f);
        afterSet.setDrawCircles(false);

        ArrayList<ILineDataSet> dataSets= new ArrayList<>();
        dataSets.add(beforeSet);
        dataSets.add(afterSet);

        lineData = new LineData(dataSets);
        // Hides the number that would otherwise be printed at each point.
        lineData.setDrawValues(false);

        // turn off legend/description
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);

        // configure axis before limit line
        AxisBase xAxis = chart.getXAxis();

        // intervalType is a day count: the x axis spans ±intervalType × 86400 seconds, so 3 gives
        // ±259200. Any value other than 1, 3, 7, 14 or 30 matches no case and leaves the
        // granularity, formatter and range from an earlier call, or the library defaults.
        switch (intervalType) {
            case 1:
                // Over the 172,800-second span, this aims for about five labels that are never
                // closer than one hour.
                xAxis.setGranularity(3600f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                // The formatter rounds seconds to whole hours: 5400 gives 1.5 and then 2, while
                // −5400 gives −1.5 and then −1, since Math.round rounds halves upward. Negative
                // values use the mxh plural and the rest use xh, with the negative count passed as
                // both quantity and format argument.
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = context.getResources().getQuantityString(R.plurals.mxh, Math.round(value / 3600), Math.round(value / 3600));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xh, Math.round(value / 3600), Math.round(value / 3600));
                        }
                        return label;
                    }
                });
                // A fixed range keeps the zero line at the center no matter where the data lies.
                xAxis.setAxisMinimum(-86400f);
                xAxis.setAxisMaximum(86400f);
                break;
            case 3:
                // For the 3-day span, ticks are at least 3 hours apart, but labels are still
                // counted in hours.
                xAxis.setGranularity(10800f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = context.getResources().getQuantityString(R.plurals.mxh, Math.round(value / 3600), Math.round(value / 3600));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xh, Math.round(value / 3600), Math.round(value / 3600));
                        }
                        return label;
                    }
                });
                xAxis.setAxisMinimum(-259200f);
                xAxis.setAxisMaximum(259200f);
                break;
            case 7:
                // From 7 days on, labels count days; 129600 seconds is 1.5 days and rounds to 2.
                xAxis.setGranularity(86400f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = context.getResources().getQuantityString(R.plurals.mxd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        return label;
                    }
                });
                xAxis.setAxisMinimum(-604800f);
                xAxis.setAxisMaximum(604800f);
                break;
            case 14:
                xAxis.setGranularity(86400f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = context.getResources().getQuantityString(R.plurals.mxd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        return label;
                    }
                });
                // Same spacing and labels as the 7-day case, over twice the range.
                xAxis.setAxisMinimum(-1209600f);
                xAxis.setAxisMaximum(1209600f);
                break;
            case 30:
                xAxis.setGranularity(86400f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = (context.getResources().getQuantityString(R.plurals.mxd, Math.round(value / 86400), Math.round(value / 86400)));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        return label;
                    }
                });
                // The widest range, ±30 days, still keeps ticks at least one day apart.
                xAxis.setAxisMinimum(-2592000f);
                xAxis.setAxisMaximum(2592000f);
                break;
        }


        // Sits on the x axis at 0, so it is the vertical line that separates the before and after
        // windows.
        LimitLine yLimitLine = new LimitLine(0f, limitLabel);
        // If limitColor cannot be parsed, the exception comes after the legend and the x axis have
        // already been changed, but before the new data is set.
        yLimitLine.setLineColor(Color.parseColor(limitColor));
        yLimitLine.setLineWidth(5f);
        yLimitLine.setTextColor(textColor);
        yLimitLine.setTextSize(12f);

        // addLimitLine appends, so earlier limit lines are removed first to keep a single line at
        // zero.
        xAxis.removeAllLimitLines();
        xAxis.addLimitLine(yLimitLine);
        // Keeps each label on its tick rather than centering it between ticks.
        xAxis.setCenterAxisLabels(false);

        // The animation is started before setData and invalidate, so the new data appears under
        // it.
        animateChart();
        chart.setData(lineData);
        chart.invalidate();

        verticalTextView.setText(beforeText);
        // requestLayout makes the label measure itself again for the new text length; invalidate
        // alone would only redraw it at its old size.
        verticalTextView.requestLayout();
        verticalTextView.invalidate();
    }

    /**
     * Plots mean lines with filled upper/lower ranges for the before and after windows.
     */
    public void setBeforeAfterData(double[] beforeX, double[] beforeYM, double[] beforeYU, double[] beforeYL,
                             double[] afterX, double[] afterYM, double[] afterYU, double[] afterYL,
                             String color, int intervalType, String limitLabel, String limitColor,
                             String beforeText){
        // Parsed once and shared by the two mean lines and the two band fills; a bad string throws
        // before the chart is changed.
        int c = Color.parseColor(color);

        // add before data
        ArrayList<Entry> beforeValsM = new ArrayList<>();
        ArrayList<Entry> beforeValsU = new ArrayList<>();
        ArrayList<Entry> beforeValsL = new ArrayList<>();
        // All three y arrays need at least beforeX.length values, and the mean, upper and lower
        // points share the same x values.
        for (int i = 0; i < beforeX.length; i++) {
            beforeValsM.add(new Entry((float) beforeX[i], (float) beforeYM[i]));
            beforeValsU.add(new Entry((float) beforeX[i], (float) beforeYU[i]));
            beforeValsL.add(new Entry((float) beforeX[i], (float) beforeYL[i]));
        }

        // These labels never show, because the legend is disabled further down.
        LineDataSet beforeSetM = new LineDataSet(beforeValsM, "mean_before");
        LineDataSet beforeSetU = new LineDataSet(beforeValsU, "upper_before");
        LineDataSet beforeSetL = new LineDataSet(beforeValsL, "lower_before");

        beforeSetM.setColor(c);
        beforeSetM.setLineWidth(3f);
        beforeSetM.setDrawCircles(false);
        beforeSetU.setDrawCircles(false);
        // The upper and lower lines are transparent, so only the shaded band and the mean line can
        // be seen.
        beforeSetU.setColor(Color.TRANSPARENT);
        beforeSetL.setDrawCircles(false);
        beforeSetL.setColor(Color.TRANSPARENT);
        beforeSetL.setFillColor(c);
        // 155 out of 255 is about 61% opacity, so grid lines and the limit line still show through
        // the band.
        beforeSetL.setFillAlpha(155);
        beforeSetL.setDrawFilled(true);
        // Only the lower set draws a fill; it is given a ListFillFormatter that holds the upper
        // set.
        beforeSetL.setFillFormatter(new ListFillFormatter(beforeSetU));

        // add after data
        ArrayList<Entry> afterValsM = new ArrayList<>();
        ArrayList<Entry> afterValsU = new ArrayList<>();
        ArrayList<Entry> afterValsL = new ArrayList<>();
        // The same rules as the before block: equal-length arrays and shared x values.
        for (int i = 0; i < afterX.length; i++) {
            afterValsM.add(new Entry((float) afterX[i], (float) afterYM[i]));
            afterValsU.add(new Entry((float) afterX[i], (float) afterYU[i]));
            afterValsL.add(new Entry((float) afterX[i], (float) afterYL[i]));
        }

        LineDataSet afterSetM = new LineDataSet(afterValsM, "mean_after");
        LineDataSet afterSetU = new LineDataSet(afterValsU, "upper_after");
        LineDataSet afterSetL = new LineDataSet(afterValsL, "lower_after");

        afterSetM.setColor(c);
        afterSetM.setLineWidth(3f);
        afterSetM.setDrawCircles(false);
        afterSetU.setDrawCircles(false);
        afterSetU.setColor(Color.TRANSPARENT);
        afterSetL.setDrawCircles(false);
        afterSetL.setColor(Color.TRANSPARENT);
        afterSetL.setFillColor(c);
        afterSetL.setFillAlpha(155);
        afterSetL.setDrawFilled(true);
        afterSetL.setFillFormatter(new ListFillFormatter(afterSetU));

        ArrayList<ILineDataSet> dataSets= new ArrayList<>();
        // Data sets are drawn in list order, with later ones over earlier ones, so the before mean
        // is painted on top of its band.
        dataSets.add(beforeSetU);
        dataSets.add(beforeSetL);
        dataSets.add(beforeSetM);
        dataSets.add(afterSetM);
        dataSets.add(afterSetU);
        dataSets.add(afterSetL);

        lineData = new LineData(dataSets);
        lineData.setDrawValues(false);

        // turn off legend/description
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);

        // configure axis before limit line
        AxisBase xAxis = chart.getXAxis();

        // The mapping from intervalType to range, spacing and labels is the same as in
        // setBeforeAfterLines.
        switch (intervalType) {
            case 1:
                xAxis.setGranularity(3600f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = context.getResources().getQuantityString(R.plurals.mxh, Math.round(value / 3600), Math.round(value / 3600));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xh, Math.round(value / 3600), Math.round(value / 3600));
                        }
                        return label;
                    }
                });
                xAxis.setAxisMinimum(-86400f);
                xAxis.setAxisMaximum(86400f);
                break;
            case 3:
                xAxis.setGranularity(10800f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = context.getResources().getQuantityString(R.plurals.mxh, Math.round(value / 3600), Math.round(value / 3600));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xh, Math.round(value / 3600), Math.round(value / 3600));
                        }
                        return label;
                    }
                });
                xAxis.setAxisMinimum(-259200f);
                xAxis.setAxisMaximum(259200f);
                break;
            case 7:
                xAxis.setGranularity(86400f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = context.getResources().getQuantityString(R.plurals.mxd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        return label;
                    }
                });
                xAxis.setAxisMinimum(-604800f);
                xAxis.setAxisMaximum(604800f);
                break;
            case 14:
                xAxis.setGranularity(86400f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = context.getResources().getQuantityString(R.plurals.mxd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        return label;
                    }
                });
                xAxis.setAxisMinimum(-1209600f);
                xAxis.setAxisMaximum(1209600f);
                break;
            case 30:
                xAxis.setGranularity(86400f);
                xAxis.setGranularityEnabled(true);
                xAxis.setLabelCount(5);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        String label;
                        if (value < 0) {
                            label = (context.getResources().getQuantityString(R.plurals.mxd, Math.round(value / 86400), Math.round(value / 86400)));
                        }
                        else {
                            label = context.getResources().getQuantityString(R.plurals.xd, Math.round(value / 86400), Math.round(value / 86400));
                        }
                        return label;
                    }
                });
                xAxis.setAxisMinimum(-2592000f);
                xAxis.setAxisMaximum(2592000f);
                break;
        }


        // Same vertical zero line, color, width and text style as in setBeforeAfterLines.
        LimitLine yLimitLine = new LimitLine(0f, limitLabel);
        yLimitLine.setLineColor(Color.parseColor(limitColor));
        yLimitLine.setLineWidth(5f);
        yLimitLine.setTextColor(textColor);
        yLimitLine.setTextSize(12f);

        // Same as in setBeforeAfterLines, earlier limit lines are removed before adding the one at zero.
        xAxis.removeAllLimitLines();
        xAxis.addLimitLine(yLimitLine);
        xAxis.setCenterAxisLabels(false);

        // As before, the animation starts, then the data is set and the view redrawn.
        animateChart();
        chart.setData(lineData);
        chart.invalidate();

        // The side label gets the new text and is measured again and redrawn.
        verticalTextView.setText(beforeText);
        verticalTextView.requestLayout();
        verticalTextView.invalidate();
    }

    /**
     * Sets the left and right y axes to the same range so the two scales agree. Nothing is redrawn
     * here; setData in the plot methods recomputes the axes and applies the limits.
     */
    public void setAxisLimits(float min, float max){
        chart.getAxisLeft().setAxisMinimum(min);
        chart.getAxisRight().setAxisMinimum(min);
        chart.getAxisLeft().setAxisMaximum(max);
        chart.getAxisRight().setAxisMaximum(max);
    }

    /**
     * Shown whenever the chart has no data, for example after clearChart.
     */
    public void setNoDataText(String text){
        chart.setNoDataText(text);
    }

    /**
     * Changes made through the returned chart to the legend, description, x axis or limit lines
     * are overwritten by the next plot call.
     */
    public LineChart getLineChart() {
        return chart;
    }
}
