/*
 * Shows how a chosen mood scale behaves before, after and during a selected kind of period, on
 * four line charts. The scale comes from the spinner, the date range from the button's picker and
 * the period length from the seek bar, and each one feeds a subject. onViewCreated combines these
 * subjects into request objects, and building a request clears the affected charts. Each request
 * then passes through a database load, a smoothing step and a render step. The before/after charts
 * depend on all three inputs, while the during and duration charts depend only on scale and range.
 * periodColor is shared state: it is set from the arguments, overwritten on each scale choice and
 * read by every render.
 */
package insights3;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.chart.ColorUtils2;
import app.chart.FilledLineRenderer;
import app.chart.ListFillFormatter;
import app.database.MoodDatabaseHelper;
import app.range.Ranking;
import app.range.ScaleSelection;
import app.range.TimeRange;
import app.util.AppUtils;
import app.util.ShareHelper;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.Insights.Period.InsightsPeriodActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.VerticalTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.Disposable;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class BeforeAfterFragment extends Fragment {
    // BEHAVIOR SUBJECTS
    BehaviorSubject dateRangeSubject;
    /**
     * Collects every subscription handle made in this fragment so onDestroy can dispose them
     * together. It is created in onCreate, before any subscription exists.
     */
    private CompositeDisposable disposables;
    /**
     * Theme surface colour. It is resolved in onCreateView and blended with the scale colour in
     * updateEstimateLabel.
     */
    private int surfaceColor;
    /**
     * Ids of extra scales, read from resources in onAttach. For users who are not pro, scales in
     * this list get a label suffix and trigger a purchase dialog when picked.
     */
    private List proScaleIds;
    private Spinner periodSpinner;
    private int periodId;
    private String periodLabel;
    /**
     * Colour string passed to Color.parseColor on every render. It starts from the fragment
     * arguments and is replaced by the selected scale's colour in updateEstimateLabel, so it must
     * always be a string that parseColor accepts.
     */
    private String periodColor;
    private CircularProgressIndicator beforeAfterProgress;
    private CircularProgressIndicator duringProgress;
    /**
     * Seek bar position and PeriodLength index. 2 maps to day14, so the first before/after request
     * covers 14 days. Values outside 0 to 4 make PeriodLength.fromInt return null.
     */
    private int periodIndex = 2;
    private SeekBar timeframeSeekBar;
    /**
     * Last spinner position the user was allowed to keep. It is written only after an accepted
     * selection and restored when an extra scale is refused.
     */
    private int selectedScaleIndex = 0;
    private BehaviorSubject scaleSubject;
    /**
     * Maps each scale id to a map holding "label" and "color", in the order the database returned
     * them. Spinner positions index scaleIds, which is built from its keys.
     */
    private LinkedHashMap scaleMap;
    private String[] scaleIds, scaleLabels, scaleColors;
    String selectedScaleId;
    private BehaviorSubject periodSubject;
    private VerticalTextView verticalLabel;
    private TextView estimateText;
    private View rootView;
    private LineChart beforeChart, afterChart, duringChart, durationChart;
    /**
     * Package-visible, like endDate, the two texts, the button and dateFormat, because
     * DateRangeClickListener and DateRangePickListener read and write them directly.
     */
    Date startDate;
    Date endDate;
    String startText, endText;
    Button dateRangeButton;
    SimpleDateFormat dateFormat;
    /**
     * Default length of the date range in days: onCreateView sets endDate to now and startDate to
     * 365 days earlier.
     */
    private static int rangeDays = 365;

    /**
     * Packs the period id, label and colour under the keys "id", "label" and "color", which
     * onCreate reads back. Fragment arguments survive re-creation of the fragment, unlike
     * constructor parameters.
     */
    public static BeforeAfterFragment newInstance(int periodId, String periodLabel, String periodColor) {
        BeforeAfterFragment fragment = new BeforeAfterFragment();
        Bundle args = new Bundle();
        args.putInt("id", periodId);
        args.putString("label", periodLabel);
        args.putString("color", periodColor);
        fragment.setArguments(args);
        return fragment;
    }

    // ------------------------------------------------------------------------------------------
    //                       BEFORE AND AFTER CURVES CALCULATE FUNCTIONS
    // ---------------------------------------------------------------------------------------------
    private HashMap smoothBeforeAfter(ArrayList m_results) {

        // Values to return
        HashMap values = new HashMap<String, Object>();

        // The result holds "before_times" and "before_values" and, when smoothed,
        // "before_values_upper" and "before_values_lower", plus the same four "after_" keys. An
        // empty map makes renderBeforeAfterCharts show its no-data text on both charts.
        if (m_results.isEmpty()) {
            return values;
        }

        // Sort data for smoothing
        Collections.sort(m_results, DataPointComparators.byOrderAscending);

        // Points flagged by isSelected go to the after series and all others to the before series.
        // x is getOrder and y is getCount, both as doubles.
        ArrayList beforeTrendTimes = new ArrayList();
        ArrayList beforeTrendValues = new ArrayList();
        ArrayList afterTrendTimes = new ArrayList();
        ArrayList afterTrendValues = new ArrayList();

        // Build the period trend curves
        for (Object i : m_results) {
            // Every element must be a DataPoint, which is what loadBeforeAfterData supplies.
            DataPoint point = (DataPoint) i;
            if (point.isSelected()) {
                afterTrendTimes.add(point.getOrder().doubleValue());
                afterTrendValues.add(point.getCount().doubleValue());
            } else {
                beforeTrendTimes.add(point.getOrder().doubleValue());
                beforeTrendValues.add(point.getCount().doubleValue());
            }
        }

        // Sentinel far below any real time, so the first entry is never bumped.
        double min_value = -9999999.9d;
        double previous = min_value;

        // Bump up entries with equal timestamps for before period to make time stamps unique
        for (int i = 0; i < beforeTrendTimes.size(); i++) {
            double entryTime = (double) beforeTrendTimes.get(i);
            // LoessInterpolator rejects x values that are not strictly increasing, so any time not
            // greater than the previous one is moved to previous + 1. This relies on the sort
            // above. Example: 10, 10, 11 becomes 10, 11, 12, because the bumped 11 then collides
            // with the original 11.
            if (previous >= entryTime) {
                entryTime = entryTime + (previous - entryTime) + 1;
                beforeTrendTimes.set(i, entryTime);
            }
            previous = entryTime;
        }

        previous = min_value;

        // Bump up entries with equal timestamps for after period to make time stamps unique
        for (int i = 0; i < afterTrendTimes.size(); i++) {
            double entryTime = (double) afterTrendTimes.get(i);
            if (previous >= entryTime) {
                entryTime = entryTime + (previous - entryTime) + 1;
                afterTrendTimes.set(i, entryTime);
            }
            previous = entryTime;
        }

        // Bandwidth 0.7 makes each local fit use 70% of the points, and 1 robustness iteration
        // downweights outliers once. The same instance serves both series and all four smooth
        // calls.
        var smoother = new LoessInterpolator(0.7, 1);

        // Fewer than two before points produce no before keys at all. With n points the raw data
        // is used while 0.7 <= 2/n, which holds only for n = 2 (2/2 = 1). At n = 3, 2/3 ≈ 0.67, so
        // smoothing runs, and the 0.7 bandwidth then still spans at least two points.
        if (beforeTrendTimes.size() >= 2) {
            // If less than a given amount of data uses the raw data
            if (0.7 <= 2d / beforeTrendTimes.size()) {
                values.put("before_times", AppUtils.toDoubleArray(beforeTrendTimes));
                values.put("before_values", AppUtils.toDoubleArray(beforeTrendValues));
            } else {
                // Smooth over values and error estimates
                var beforeTimes = AppUtils.toDoubleArray(beforeTrendTimes);
                var beforeMeanTrendValues = AppUtils.toDoubleArray(beforeTrendValues);

                // The smoothed mean is evaluated at every input time, so the output keeps the
                // input length and index-aligns with beforeTimes.
                var beforeSmoothedMeanValues = smoother.smooth(beforeTimes, beforeMeanTrendValues);

                var beforeErrorsTrendValues = new double[beforeSmoothedMeanValues.length];
                // First computed the error for all times then smooth
                for (int i = 0; i < beforeErrorsTrendValues.length; i++) {
                    // Absolute residuals are smoothed with the same settings on the next step,
                    // giving a local typical deviation instead of one global error.
                    double temp = beforeSmoothedMeanValues[i] - beforeMeanTrendValues[i];
                    beforeErrorsTrendValues[i] = Math.abs(temp);
                }

                var beforeSmoothedErrorValues = smoother.smooth(beforeTimes, beforeErrorsTrendValues);

                var beforeUpperValues = new double[beforeSmoothedMeanValues.length];
                var beforeLowerValues = new double[beforeSmoothedMeanValues.length];

                for (int i = 0; i < beforeUpperValues.length; i++) {
                    // The band is mean ± 2 × smoothed residual, the upper bound capped at 100 and
                    // the lower floored at 0, the charts' 0–100 y axis. Example: mean 90 with
                    // residual 8 gives upper min(100, 106) = 100 and lower 74.
                    beforeUpperValues[i] = Math.min(100, beforeSmoothedMeanValues[i] + 2 * beforeSmoothedErrorValues[i]);
                    beforeLowerValues[i] = Math.max(0, beforeSmoothedMeanValues[i] - 2 * beforeSmoothedErrorValues[i]);
                }

                // Add to values
                values.put("before_times", beforeTimes);
                values.put("before_values", beforeSmoothedMeanValues);
                values.put("before_values_upper", beforeUpperValues);
                values.put("before_values_lower", beforeLowerValues);
            }
        }


        if (afterTrendTimes.size() >= 2) {
            // The after series is kept raw when either series is small. With no before points, 2d
            // / 0 is Infinity, so mDrawBeforePoints is true. For example, 0 before points and 20
            // after points still give raw after data.
            boolean mDrawAfterPoints = 0.7 <= 2d / afterTrendTimes.size();
            boolean mDrawBeforePoints = 0.7 <= 2d / beforeTrendTimes.size();
            // If less than a given amount of data uses the raw data
            if (mDrawAfterPoints | mDrawBeforePoints) {
                values.put("after_times", AppUtils.toDoubleArray(afterTrendTimes));
                values.put("after_values", AppUtils.toDoubleArray(afterTrendValues));
            } else {
                var afterTimes = AppUtils.toDoubleArray(afterTrendTimes);
                var afterMeanTrendValues = AppUtils.toDoubleArray(afterTrendValues);

                var afterSmoothedMeanValues = smoother.smooth(afterTimes, afterMeanTrendValues);

                var afterErrorsTrendValues = new double[afterSmoothedMeanValues.length];
                // First computed the error for all times then smooth
                for (int i = 0; i < afterErrorsTrendValues.length; i++) {
                    double temp = afterSmoothedMeanValues[i] - afterMeanTrendValues[i];
                    afterErrorsTrendValues[i] = Math.abs(temp);
                }

                var afterSmoothedErrorValues = smoother.smooth(afterTimes, afterErrorsTrendValues);

                // Compute error bars upper and lower values
                var afterUpperValues = new double[afterSmoothedMeanValues.length];
                var afterLowerValues = new double[afterSmoothedMeanValues.length];

                for (int i = 0; i < afterUpperValues.length; i++) {
                    afterUpperValues[i] = Math.min(100, afterSmoothedMeanValues[i] + 2 * afterSmoothedErrorValues[i]);
                    afterLowerValues[i] = Math.max(0, afterSmoothedMeanValues[i] - 2 * afterSmoothedErrorValues[i]);
                }

                // Keys mirror the before branch. The times are converted again from
                // afterTrendTimes, which holds the same values as afterTimes.
                values.put("after_times", AppUtils.toDoubleArray(afterTrendTimes));
                values.put("after_values", afterSmoothedMeanValues);
                values.put("after_values_upper", afterUpperValues);
                values.put("after_values_lower", afterLowerValues);
            }
        }

        return values;
    }

    // Build duration and trend views
    private HashMap buildDurationData(PeriodStats periodStats) {
        // Builds two curves for the during charts. A step function over the sorted moods list goes
        // under "dur_times" and "dur_values". A trend over the durations rankings goes under
        // "times" and "values", plus "upper" and "lower" when smoothed.
        HashMap values = new HashMap();
        // Values for duration step functions. Separate lists for duration step functions
        var xt = new ArrayList();
        var yt = new ArrayList();

        // getMoods returns the stored list itself, so the sort below reorders it inside
        // periodStats. Its elements are unboxed to int, so they must be Integer values.
        var moods = periodStats.getMoods();
        var totalPoints = moods.size();

        Collections.sort(moods);

        // End of the previous step plus one. Each step starts here and ends at the current value.
        Double updateXt = 0d;

        // Each value adds two x points with the same y, which draws a flat step. Example: sorted
        // values 2 and 5 with n = 2 give x 0, 2, 3, 5 and y 100, 100, 50, 50.
        for (int i = 0; i < totalPoints; i++) {
            xt.add(updateXt);
            xt.add((double) (int) moods.get(i));
            updateXt = (double) (int) moods.get(i) + 1d;
            double interval = i * 1d;
            // y is the share of values not yet passed, (1 − i/n) × 100. It starts at 100, and its
            // last step is 100/n, never 0.
            double moodVal = (1d - interval / totalPoints) * 100d;
            yt.add(moodVal);
            yt.add(moodVal);
        }

        values.put("dur_times", AppUtils.toDoubleArray(xt));
        values.put("dur_values", AppUtils.toDoubleArray(yt));

        // Values for the trend curve
        var durationTrendTimes = new ArrayList();
        var durationTrendValues = new ArrayList();

        // Same in-place effect as with getMoods: the durations list inside periodStats is
        // reordered by Ranking.byScoreAscending.
        var durations = periodStats.getDurations();

        // Sort durations before assigning values
        Collections.sort(durations, Ranking.byScoreAscending);

        // Build the duration trend curves
        // Instead creating 2 data points around a time creates a data point after
        // each data point to make sure there are no equal x values
        var previous = -1d;
        for (Object i : durations) {
            Ranking ranking = (Ranking) i;
            // Taking the max with previous + 1 puts every x at least 1 above the one before, so x
            // is strictly increasing as LoessInterpolator requires. Example: scores 5, 5, 3 in
            // that order give 5, 6, 7.
            var currentVal = Math.max(ranking.getScore().doubleValue(), previous + 1);

            durationTrendTimes.add(currentVal);
            durationTrendValues.add(ranking.getCount().doubleValue());

            previous = currentVal;
        }


        // Same rule as in smoothBeforeAfter: fewer than two rankings leave out "values" entirely,
        // exactly two are kept raw (2/2 = 1 ≥ 0.7), and three or more are smoothed.
        if (durations.size() >= 2) {
            // If less than a given amount of data uses the raw data
            if (0.7 > 2d / durations.size()) {
                // A separate interpolator with the same 0.7 bandwidth and one robustness pass as
                // the before/after curves.
                var loessInterpolator = new LoessInterpolator(0.7, 1);

                // Smooth over values and error estimates
                var times = AppUtils.toDoubleArray(durationTrendTimes);
                var meanTrendValues = AppUtils.toDoubleArray(durationTrendValues);

                var smoothedMeanValues = loessInterpolator.smooth(times, meanTrendValues);

                var errorsTrendValues = new double[smoothedMeanValues.length];
                // First computed the error for all times then smooth
                for (int i = 0; i < errorsTrendValues.length; i++) {
                    double temp = smoothedMeanValues[i] - meanTrendValues[i];
                    errorsTrendValues[i] = Math.abs(temp);
                }

                // Residuals are smoothed over the same times, giving the local half-width used for
                // the band.
                var smoothedErrorValues = loessInterpolator.smooth(times, errorsTrendValues);

                var upperValues = new double[smoothedMeanValues.length];
                var lowerValues = new double[smoothedMeanValues.length];

                for (int i = 0; i < upperValues.length; i++) {
                    // Same ± 2 × smoothed residual band, capped at 100 and floored at 0.
                    upperValues[i] = Math.min(100, smoothedMeanValues[i] + 2 * smoothedErrorValues[i]);
                    lowerValues[i] = Math.max(0, smoothedMeanValues[i] - 2 * smoothedErrorValues[i]);
                }

                // Only this branch adds "upper" and "lower", and their presence is what makes
                // renderDuringCharts draw a band.
                values.put("times", AppUtils.toDoubleArray(durationTrendTimes));
                values.put("values", smoothedMeanValues);
                values.put("upper", upperValues);
                values.put("lower", lowerValues);
            } else {
                // Exactly two rankings end up here and are drawn as a plain line.
                values.put("times", AppUtils.toDoubleArray(durationTrendTimes));
                values.put("values", AppUtils.toDoubleArray(durationTrendValues));
            }
        }

        return values;
    }


    // ------------------------------------------------------------------------------------------
    //                       BEFORE AND AFTER CURVES PLOT FUNCTIONS
    // ---------------------------------------------------------------------------------------------
    private void renderBeforeAfterCharts(HashMap values) {
        // If chart values of before and after are present then draw do plot
        if (values.get("before_values") != null) {

            // Datasets are rebuilt on every emission. The x and y arrays share one length because
            // both were produced from the same time list.
            var xTimes = (double[]) values.get("before_times");
            var yValues = (double[]) values.get("before_values");

            var dataSets = new ArrayList<ILineDataSet>();

            // If upper bounds are present than draw filled chart
            if (values.get("before_values_upper") != null) {
                // Upper and lower arrays are always put together by the smoothing branch, so one
                // null check covers both.
                var upperValues = (double[]) values.get("before_values_upper");
                var lowerValues = (double[]) values.get("before_values_lower");

                // The renderer is set on every draw because it stays attached to the chart. The
                // filled case installs FilledLineRenderer, so the raw case must put back a plain
                // LineChartRenderer, or a later raw draw would keep the filled renderer.
                beforeChart.setRenderer(new FilledLineRenderer(beforeChart, beforeChart.getAnimator(), beforeChart.getViewPortHandler()));

                // Error bounds dataset
                int color = Color.parseColor(periodColor);
                var meanEntries = new ArrayList<Entry>();
                var upperEntries = new ArrayList<Entry>();
                var lowerEntries = new ArrayList<Entry>();

                for (int i = 0, len = xTimes.length; i < len; i++) {
                    meanEntries.add(new Entry((float) xTimes[i], (float) yValues[i]));
                    upperEntries.add(new Entry((float) xTimes[i], (float) upperValues[i]));
                    lowerEntries.add(new Entry((float) xTimes[i], (float) lowerValues[i]));
                }

                // These labels are internal dataset names; legends are disabled in onCreateView,
                // so they are never shown.
                var meanSet = new LineDataSet(meanEntries, "mean_before");
                var upperSet = new LineDataSet(upperEntries, "upper_before");
                var lowerSet = new LineDataSet(lowerEntries, "lower_before");

                meanSet.setColor(color);
                meanSet.setLineWidth(3f);
                meanSet.setDrawCircles(false);

                upperSet.setDrawCircles(false);
                upperSet.setColor(Color.TRANSPARENT);

                lowerSet.setDrawCircles(false);
                lowerSet.setColor(Color.TRANSPARENT);
                lowerSet.setFillColor(color);
                lowerSet.setFillAlpha(155);
                lowerSet.setDrawFilled(true);
                // Only the lower set is filled, in the period colour at alpha 155 of 255, and its
                // fill formatter receives the upper set. Both bound lines are transparent, so only
                // the band and the 3-wide mean line are visible.
                lowerSet.setFillFormatter(new ListFillFormatter(upperSet));

                // Datasets are drawn in list order, so adding the mean last paints its line over
                // the band.
                dataSets.add(upperSet);
                dataSets.add(lowerSet);
                dataSets.add(meanSet);
            } else {
                beforeChart.setRenderer(new LineChartRenderer(beforeChart, beforeChart.getAnimator(), beforeChart.getViewPortHandler()));
                var entries = new ArrayList<Entry>();
                for (int i = 0, len = xTimes.length; i < len; i++) {
                    entries.add(new Entry((float) xTimes[i], (float) yValues[i]));
                }
                var set = new LineDataSet(entries, getString(R.string.before));

                set.setColor(Color.parseColor(periodColor));
                set.setLineWidth(3f);
                set.setDrawCircles(false);

                dataSets.add(set);
            }

            // Value labels are off so the points do not print their numbers.
            var data = new LineData(dataSets);
            data.setDrawValues(false);

            beforeChart.setData(data);
            beforeChart.invalidate();

        } else {
            // clear() drops the previous data. The no-data text then replaces the loading text
            // that was set when the request was created.
            beforeChart.clear();
            beforeChart.setNoDataText(getString(R.string.no_data_to_display));
            beforeChart.invalidate();
        }


        // The after chart repeats the before logic with the "after_" keys and the R.string.after
        // label.
        if (values.get("after_values") != null) {

            var xTimes = (double[]) values.get("after_times");
            var yValues = (double[]) values.get("after_values");

            var dataSets = new ArrayList<ILineDataSet>();

            // If upper bounds are present than draw filled chart
            if (values.get("after_values_upper") != null) {
                var upperValues = (double[]) values.get("after_values_upper");
                var lowerValues = (double[]) values.get("after_values_lower");

                afterChart.setRenderer(new FilledLineRenderer(afterChart, afterChart.getAnimator(), afterChart.getViewPortHandler()));

                // Error bounds dataset
                int color = Color.parseColor(periodColor);
                var meanEntries = new ArrayList<Entry>();
                var upperEntries = new ArrayList<Entry>();
                var lowerEntries = new ArrayList<Entry>();

                for (int i = 0, len = xTimes.length; i < len; i++) {
                    meanEntries.add(new Entry((float) xTimes[i], (float) yValues[i]));
                    upperEntries.add(new Entry((float) xTimes[i], (float) upperValues[i]));
                    lowerEntries.add(new Entry((float) xTimes[i], (float) lowerValues[i]));
                }

                var meanSet = new LineDataSet(meanEntries, "mean_after");
                var upperSet = new LineDataSet(upperEntries, "upper_after");
                var lowerSet = new LineDataSet(lowerEntries, "lower_after");

                meanSet.setColor(color);
                meanSet.setLineWidth(3f);
                meanSet.setDrawCircles(false);

                upperSet.setDrawCircles(false);
                upperSet.setColor(Color.TRANSPARENT);

                lowerSet.setDrawCircles(false);
                lowerSet.setColor(Color.TRANSPARENT);
                lowerSet.setFillColor(color);
                lowerSet.setFillAlpha(155);
                lowerSet.setDrawFilled(true);
                lowerSet.setFillFormatter(new ListFillFormatter(upperSet));

                dataSets.add(upperSet);
                dataSets.add(lowerSet);
                dataSets.add(meanSet);
            } else {
                afterChart.setRenderer(new LineChartRenderer(afterChart, afterChart.getAnimator(), afterChart.getViewPortHandler()));
                var entries = new ArrayList<Entry>();
                for (int i = 0, len = xTimes.length; i < len; i++) {
                    entries.add(new Entry((float) xTimes[i], (float) yValues[i]));
                }
                var set = new LineDataSet(entries, getString(R.string.after));

                set.setColor(Color.parseColor(periodColor));
                set.setLineWidth(3f);
                set.setDrawCircles(false);

                dataSets.add(set);
            }

            var data = new LineData(dataSets);
            data.setDrawValues(false);

            afterChart.setData(data);
            afterChart.invalidate();
        } else {
            afterChart.clear();
            afterChart.setNoDataText(getString(R.string.no_data_to_display));
            afterChart.invalidate();
        }

        // Hides the progress indicator shown by createBeforeAfterRequest once both charts are
        // redrawn.
        beforeAfterProgress.setVisibility(View.GONE);
    }


    // ------------------------------------------------------------------------------------------
    //                       DURING AND DURATION CURVES PLOT FUNCTIONS
    // ---------------------------------------------------------------------------------------------
    private void renderDuringCharts(HashMap values) {
        // Both during charts first get their x maximum from the last step point, so they share one
        // x extent. The minimum of 0 was set in onCreateView.
        if (values.get("dur_times") != null && ((double[]) values.get("dur_times")).length > 0) {
            var xtValues = (double[]) values.get("dur_times");
            var ytValues = (double[]) values.get("dur_values");

            // set the duration chart axis
            durationChart.getXAxis().setAxisMaximum((float) xtValues[xtValues.length - 1]);
            // set the during chart axis
            duringChart.getXAxis().setAxisMaximum((float) xtValues[xtValues.length - 1]);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            // Duration step function drawn in the app's primary colour and filled below the line
            // at alpha 155.
            List<Entry> durationEntries = new ArrayList<>();
            for (int i = 0, len = xtValues.length; i < len; i++) {
                durationEntries.add(new Entry((float) xtValues[i], (float) ytValues[i]));
            }
            LineDataSet durationDataset = new LineDataSet(durationEntries, "%");
            durationDataset.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            durationDataset.setLineWidth(1f);
            durationDataset.setDrawCircles(false);
            durationDataset.setFillColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            durationDataset.setFillAlpha(155);
            durationDataset.setDrawFilled(true);
            dataSets.add(durationDataset);

            LineData lineData = new LineData(dataSets);
            lineData.setDrawValues(false);

            durationChart.setData(lineData);
        } else {
            durationChart.clear();
            durationChart.setNoDataText(getString(R.string.no_data_to_display));
        }

        // invalidate runs after both branches, so the chart redraws with either the new data or
        // the no-data text.
        durationChart.invalidate();

        // The trend part follows renderBeforeAfterCharts: a band when "upper" exists and a plain
        // line otherwise, with the renderer swapped to match.
        if (values.get("values") != null) {
            var xTimes = (double[]) values.get("times");
            var yValues = (double[]) values.get("values");

            var dataSets = new ArrayList<ILineDataSet>();

            // If upper bounds are present than draw filled chart
            if (values.get("upper") != null) {
                var upperValues = (double[]) values.get("upper");
                var lowerValues = (double[]) values.get("lower");

                duringChart.setRenderer(new FilledLineRenderer(duringChart, duringChart.getAnimator(), duringChart.getViewPortHandler()));

                // Error bounds dataset
                var color = Color.parseColor(periodColor);
                var meanEntries = new ArrayList<Entry>();
                var upperEntries = new ArrayList<Entry>();
                var lowerEntries = new ArrayList<Entry>();

                for (int i = 0, len = xTimes.length; i < len; i++) {
                    meanEntries.add(new Entry((float) xTimes[i], (float) yValues[i]));
                    upperEntries.add(new Entry((float) xTimes[i], (float) upperValues[i]));
                    lowerEntries.add(new Entry((float) xTimes[i], (float) lowerValues[i]));
                }

                var meanSet = new LineDataSet(meanEntries, "mean");
                var upperSet = new LineDataSet(upperEntries, "upper");
                var lowerSet = new LineDataSet(lowerEntries, "lower");

                meanSet.setColor(color);
                meanSet.setLineWidth(3f);
                meanSet.setDrawCircles(false);

                upperSet.setDrawCircles(false);
                upperSet.setColor(Color.TRANSPARENT);

                lowerSet.setDrawCircles(false);
                lowerSet.setColor(Color.TRANSPARENT);
                lowerSet.setFillColor(color);
                lowerSet.setFillAlpha(155);
                lowerSet.setDrawFilled(true);
                lowerSet.setFillFormatter(new ListFillFormatter(upperSet));

                dataSets.add(upperSet);
                dataSets.add(lowerSet);
                dataSets.add(meanSet);
            } else {
                duringChart.setRenderer(new LineChartRenderer(duringChart, duringChart.getAnimator(), duringChart.getViewPortHandler()));
                var entries = new ArrayList<Entry>();
                for (int i = 0, len = xTimes.length; i < len; i++) {
                    entries.add(new Entry((float) xTimes[i], (float) yValues[i]));
                }
                var set = new LineDataSet(entries, getString(R.string.during));

                set.setColor(Color.parseColor(periodColor));
                set.setLineWidth(3f);
                set.setDrawCircles(false);

                dataSets.add(set);
            }

            var data = new LineData(dataSets);
            data.setDrawValues(false);

            duringChart.setData(data);
        } else {
            duringChart.clear();
            duringChart.setNoDataText(getString(R.string.no_data_to_display));
        }

        duringChart.invalidate();

        // Hides the progress indicator shown by createDuringRequest.
        duringProgress.setVisibility(View.GONE);
    }

    // ------------------------------------------------------------------------------------------
    //                       OBSERBABLES CHAIN
    // ---------------------------------------------------------------------------------------------
    private BeforeAfterRequest createBeforeAfterRequest(ScaleSelection scaleSelection, TimeRange timeRange, PeriodLength periodLength) {
        // Called inside the combine step for every new combination of inputs. Besides building the
        // request, it resets both before/after charts to the loading text and shows their progress
        // indicator; renderBeforeAfterCharts hides the indicator again.
        var beforeAfterRequest = new BeforeAfterRequest(scaleSelection, timeRange, periodLength);

        // Clear Charts and show loading indicator
        beforeChart.clear();
        afterChart.clear();
        beforeChart.setNoDataText(getString(R.string.wait_till_loaded));
        beforeChart.invalidate();
        afterChart.setNoDataText(getString(R.string.wait_till_loaded));
        afterChart.invalidate();
        beforeAfterProgress.setVisibility(View.VISIBLE);

        return beforeAfterRequest;
    }

    private DuringRequest createDuringRequest(ScaleSelection scaleSelection, TimeRange timeRange) {
        // Does for the during and duration charts what createBeforeAfterRequest does for the
        // before/after charts. It takes no period, so moving the seek bar never reloads these
        // charts.
        var duringRequest = new DuringRequest(scaleSelection, timeRange);

        // Clear Charts and show loading indicator
        duringChart.clear();
        durationChart.clear();
        duringChart.setNoDataText(getString(R.string.wait_till_loaded));
        duringChart.invalidate();
        durationChart.setNoDataText(getString(R.string.wait_till_loaded));
        durationChart.invalidate();
        duringProgress.setVisibility(View.VISIBLE);

        return duringRequest;
    }

    /**
     * setupSpinner runs only from onScalesLoaded. Until this load delivers, the spinner has no
     * adapter and no scale has been emitted.
     */
    private void loadScales() {
        // Load the scales in the background and hand them to the main thread
        var db = new MoodDatabaseHelper(getContext());
        Observable.fromCallable(() -> fetchScales(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription handle is handed to disposables so onDestroy can end a
                        // load that is still running.
                        disposables.add(d);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("BeforeAfterFragment", "Failed to load scales", e);
                        beforeAfterProgress.setVisibility(View.GONE);
                        duringProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(Object result) {
                        // The result is cast to LinkedHashMap, so fetchScales must keep returning
                        // that type to preserve insertion order for the spinner.
                        onScalesLoaded((LinkedHashMap) result);
                    }
                });
    }

    /**
     * Static, so it touches no fragment fields. The helper is created by the caller while the
     * context is available.
     */
    private static LinkedHashMap fetchScales(MoodDatabaseHelper moodDatabaseHelper) {
        return moodDatabaseHelper.getScaleAverages(0);
    }

    // Load the data points of the before and after periods
    private ArrayList loadBeforeAfterData(BeforeAfterRequest request) {
        // A new helper is created per request. getContext() is read when this runs, so the
        // fragment must still be attached.
        var db = new MoodDatabaseHelper(this.getContext());
        // Passes the scale id, this fragment's period id, the period length in days and the date
        // range. The returned list holds the DataPoint items that smoothBeforeAfter splits.
        return db.getPeriodSurveys(request.getScale().getId(), periodId, request.getPeriod().get_days(), request.getRange(), 0);
    }

    // Load the duration and trend data of the during period
    private PeriodStats loadDurationData(DuringRequest request) {
        var db = new MoodDatabaseHelper(this.getContext());
        // Returns the PeriodStats that buildDurationData consumes; the period length is not part
        // of this query.
        return db.getPeriodEpisodes(request.getScale().getId(), periodId, request.getRange(), 0);
    }

    // configure the range of the x axes according to the before and after period.
    // Reference day is day 0
    private void configureXAxes(int daysPeriod) {
        // Formula for calculating the before period. Subtract number of days * number of seconds in a day
        // Get both before and after x axis
        ArrayList<XAxis> axes = new ArrayList<>();

        // Index 0 is the before axis and index 1 the after axis, and the ternaries below rely on
        // that order.
        axes.add(beforeChart.getXAxis());
        axes.add(afterChart.getXAxis());

        for (int i = 0; i < 2; i++) {
            var xAxis = axes.get(i);
            // x values are seconds relative to the reference point at 0. The before axis spans
            // −days × 86400 to 0 and the after axis 0 to days × 86400; for example, 7 gives
            // −604800 to 0 and 0 to 604800. A days value with no case leaves both axes unchanged.
            switch (daysPeriod) {
                case 1:
                    // For 1 the granularity and the label divisor are 3600 seconds, so labels
                    // count 3600-second steps. All other cases count 86400-second steps.
                    xAxis.setGranularity(60 * 60f);
                    xAxis.setGranularityEnabled(true);
                    xAxis.setLabelCount(2);

                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return String.format(getString(R.string.days_abbrev), Math.round(value / (60 * 60f)));
                        }
                    });

                    // Axis is set to 0 as reference time point.
                    xAxis.setAxisMinimum(i == 0 ? -60 * 60 * 24f : 0f);
                    // For this case, before spans −86400 to 0 and after spans 0 to 86400.
                    xAxis.setAxisMaximum(i == 0 ? 0f : 60 * 60 * 24f);
                    break;
                case 3:
                    // Labels divide the axis value by 86400 and round, so −259200 shows as −3 in
                    // the days_abbrev format.
                    xAxis.setGranularity(60 * 60 * 24f);
                    xAxis.setGranularityEnabled(true);
                    xAxis.setLabelCount(2);

                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return String.format(getString(R.string.days_abbrev), Math.round(value / (60 * 60 * 24f)));
                        }
                    });

                    // Axis is set to 0 as reference time point.
                    xAxis.setAxisMinimum(i == 0 ? -60 * 60 * 24f * 3 : 0f);
                    xAxis.setAxisMaximum(i == 0 ? 0f : 60 * 60 * 24f * 3);
                    break;
                case 7:
                    xAxis.setGranularity(60 * 60 * 24f);
                    xAxis.setGranularityEnabled(true);
                    xAxis.setLabelCount(2);

                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return String.format(getString(R.string.days_abbrev), Math.round(value / (60 * 60 * 24f)));
                        }
                    });

                    // Axis is set to 0 as reference time point.
                    xAxis.setAxisMinimum(i == 0 ? -60 * 60 * 24f * 7 : 0f);
                    xAxis.setAxisMaximum(i == 0 ? 0f : 60 * 60 * 24f * 7);
                    break;
                case 14:
                    xAxis.setGranularity(60 * 60 * 24f);
                    xAxis.setGranularityEnabled(true);
                    xAxis.setLabelCount(2);

                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return String.format(getString(R.string.days_abbrev), Math.round(value / (60 * 60 * 24f)));
                        }
                    });

                    // Axis is set to 0 as reference time point.
                    xAxis.setAxisMinimum(i == 0 ? -60f * 60 * 24 * 14 : 0f);
                    xAxis.setAxisMaximum(i == 0 ? 0f : 60f * 60 * 24 * 14);
                    break;
                case 30:
                    xAxis.setGranularity(60 * 60 * 24f);
                    xAxis.setGranularityEnabled(true);
                    // For 30 and 90 only one label is requested, against two for the shorter
                    // lengths.
                    xAxis.setLabelCount(1);

                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return String.format(getString(R.string.days_abbrev), Math.round(value / (60 * 60 * 24f)));
                        }
                    });

                    // Axis is set to 0 as reference time point.
                    xAxis.setAxisMinimum(i == 0 ? -60f * 60 * 24 * 30 : 0f);
                    xAxis.setAxisMaximum(i == 0 ? 0f : 60f * 60 * 24 * 30);
                    break;
                // 90 is the last case, so no break is needed to leave the switch.
                case 90:
                    xAxis.setGranularity(60 * 60 * 24f);
                    xAxis.setGranularityEnabled(true);
                    xAxis.setLabelCount(1);

                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return String.format(getString(R.string.days_abbrev), Math.round(value / (60 * 60 * 24f)));
                        }
                    });

                    // Axis is set to 0 as reference time point.
                    xAxis.setAxisMinimum(i == 0 ? -60f * 60 * 24 * 90 : 0f);
                    xAxis.setAxisMaximum(i == 0 ? 0f : 60f * 60 * 24 * 90);
            }
        }
    }

    // Update the label and the color of the period
    private void updateEstimateLabel(ScaleSelection scaleSelection) {
        // requestLayout accompanies invalidate so the new label is measured again, not only
        // redrawn.
        verticalLabel.setText(scaleSelection.getLabel());
        verticalLabel.requestLayout();
        verticalLabel.invalidate();

        // Update period color
        periodColor = scaleSelection.getColor();

        // Update estimate label
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The estimate_ci string receives the scale colour and that colour blended 0.61 with
            // the surface colour, and the result is parsed as HTML. The API N branch passes
            // FROM_HTML_MODE_LEGACY, while the older branch uses the single-argument fromHtml.
            estimateText.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci), scaleSelection.getColor(), ColorUtils2.blendColors(Color.parseColor(scaleSelection.getColor()), surfaceColor, 0.61d)), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            estimateText.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci), scaleSelection.getColor(), ColorUtils2.blendColors(android.graphics.Color.parseColor(scaleSelection.getColor()), surfaceColor, 0.61d))), TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments come from newInstance. Without them periodId stays 0 and periodLabel and
        // periodColor stay null.
        Bundle bundle = getArguments();

        if (bundle != null) {
            periodId = bundle.getInt("id");
            periodLabel = bundle.getString("label");
            periodColor = bundle.getString("color");
        }

        // Assign the composite disposable to disposables
        this.disposables = new CompositeDisposable();

        // Initialize SUBJECTS
        scaleSubject = BehaviorSubject.create();
        // periodSubject starts with the PeriodLength for periodIndex 2, day14, matching the seek
        // bar's initial progress. scaleSubject gets no starting value here and is fed only by the
        // spinner listener.
        periodSubject = BehaviorSubject.createDefault(PeriodLength.fromInt(periodIndex));
    }

    /**
     * Runs before onCreate, so proScaleIds is set before any spinner callback reads it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Load extra scales
        proScaleIds = Arrays.asList(getContext().getResources().getStringArray(R.array.extra_scales_ids));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Started first; spinner setup, and with it the first scale emission, happens when this
        // load delivers.
        loadScales();

        // Begin Rx chain
        var scaleSelectionObservable = scaleSubject;
        // dateRangeSubject is assigned in onCreateView, which runs before onViewCreated, so it is
        // non-null here. Creating it any later would hand null to both chains.
        var dateRangeObservable = dateRangeSubject;
        var periodObservable = periodSubject;
        // Before/after chain: the combiner builds a BeforeAfterRequest, which also clears the
        // charts, and after a 200 ms step loadBeforeAfterData, smoothBeforeAfter and
        // renderBeforeAfterCharts run in that order. Below, scaleSubject alone drives
        // updateEstimateLabel. A second chain combines scale and range into a DuringRequest and
        // passes it through loadDurationData, buildDurationData and renderDuringCharts. Every
        // subscription is handed to disposables.
        disposables.add(Observable.combineLatest(scaleSelectionObservable, dateRangeObservable, periodObservable,
                (scaleSelection, range, period) -> createBeforeAfterRequest((ScaleSelection) scaleSelection, (TimeRange) range, (PeriodLength) period))
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .map(request -> loadBeforeAfterData((BeforeAfterRequest) request))
                .observeOn(Schedulers.computation())
                .map(data -> smoothBeforeAfter((ArrayList) data))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(values -> renderBeforeAfterCharts((HashMap) values)));


        // Observable to process the scale selected
        disposables.add(scaleSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(scaleSelection -> updateEstimateLabel((ScaleSelection) scaleSelection)));
        // Observable to process all info on the duration chart
        disposables.add(Observable.combineLatest(scaleSubject, dateRangeObservable, (scaleSelection, range) -> createDuringRequest((ScaleSelection) scaleSelection, (TimeRange) range))
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .map(values -> loadDurationData((DuringRequest) values))
                .observeOn(Schedulers.computation())
                .map(values -> buildDurationData((PeriodStats) values))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(values -> renderDuringCharts((HashMap) values)));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept for share. All charts and views are configured here, before
        // onViewCreated subscribes to anything.
        rootView = inflater.inflate(R.layout.fragment_insights_period_before_after, container, false);

        // Set views
        ((TextView) rootView.findViewById(R.id.tv_period_title)).setText(periodLabel);

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorSurface, typedValue, true);
        // resolveAttribute with resolveRefs true yields the resource id behind colorSurface, and
        // the colour is then read from the context.
        surfaceColor = getContext().getColor(typedValue.resourceId);

        beforeChart = rootView.findViewById(R.id.chart_insights_period_before);
        afterChart = rootView.findViewById(R.id.chart_insights_period_after);
        duringChart = rootView.findViewById(R.id.chart_insights_period_during);
        durationChart = rootView.findViewById(R.id.chart_insights_period_duration);

        // All four charts use a fixed 0–100 y range on both axes, which is why the band bounds are
        // clamped to 0–100.
        beforeChart.getAxisLeft().setAxisMinimum(0f);
        beforeChart.getAxisLeft().setAxisMaximum(100f);
        beforeChart.getAxisRight().setAxisMinimum(0f);
        beforeChart.getAxisRight().setAxisMaximum(100f);
        // The before chart shows only its left y axis and the after chart, below, only its right
        // one. The during chart keeps a left axis without labels.
        beforeChart.getAxisRight().setEnabled(false);

        duringChart.getAxisLeft().setAxisMinimum(0f);
        duringChart.getAxisLeft().setAxisMaximum(100f);
        duringChart.getAxisRight().setAxisMinimum(0f);
        duringChart.getAxisRight().setAxisMaximum(100f);
        duringChart.getAxisLeft().setDrawLabels(false);
        duringChart.getAxisRight().setEnabled(false);

        afterChart.getAxisLeft().setAxisMinimum(0f);
        afterChart.getAxisLeft().setAxisMaximum(100f);
        afterChart.getAxisRight().setAxisMinimum(0f);
        afterChart.getAxisRight().setAxisMaximum(100f);
        afterChart.getAxisLeft().setEnabled(false);

        durationChart.getAxisLeft().setAxisMinimum(0f);
        durationChart.getAxisLeft().setAxisMaximum(100f);
        durationChart.getAxisRight().setAxisMinimum(0f);
        durationChart.getAxisRight().setAxisMaximum(100f);
        durationChart.getAxisLeft().setEnabled(true);
        durationChart.getAxisRight().setEnabled(true);
        durationChart.getAxisLeft().setDrawLabels(false);
        durationChart.getAxisRight().setDrawLabels(false);
        // Granularity 25 keeps the duration chart's y grid at steps of 25, with labels hidden on
        // both sides.
        durationChart.getAxisLeft().setGranularity(25f);
        durationChart.getAxisLeft().setGranularityEnabled(true);
        durationChart.getAxisRight().setGranularity(25f);
        durationChart.getAxisRight().setGranularityEnabled(true);

        beforeChart.getLegend().setEnabled(false);
        beforeChart.getDescription().setEnabled(false);

        duringChart.getLegend().setEnabled(false);
        duringChart.getDescription().setEnabled(false);

        afterChart.getLegend().setEnabled(false);
        afterChart.getDescription().setEnabled(false);

        durationChart.getLegend().setEnabled(false);
        durationChart.getDescription().setEnabled(false);

        beforeChart.getXAxis().setCenterAxisLabels(false);
        duringChart.getXAxis().setCenterAxisLabels(false);
        afterChart.getXAxis().setCenterAxisLabels(false);
        durationChart.getXAxis().setCenterAxisLabels(false);

        // Animation on x axis
        beforeChart.animateX(500);
        duringChart.animateX(500);
        afterChart.animateX(500);
        durationChart.animateX(500);

        // The during and duration x axes count seconds from 0 and label them in whole days, one
        // label step per 86400 seconds. Their maximum is set later by renderDuringCharts.
        duringChart.getXAxis().setGranularity(60 * 60 * 24f);
        duringChart.getXAxis().setGranularityEnabled(true);
        duringChart.getXAxis().setLabelCount(5);

        duringChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(getString(R.string.days_abbrev), Math.round(value / (60 * 60 * 24f)));
            }
        });

        // The x minimum of 0 is fixed; only the maximum changes with each data set.
        duringChart.getXAxis().setAxisMinimum(0f);

        durationChart.getXAxis().setGranularity(60 * 60 * 24f);
        durationChart.getXAxis().setGranularityEnabled(true);
        durationChart.getXAxis().setLabelCount(5);

        durationChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(getString(R.string.days_abbrev), Math.round(value / (60 * 60 * 24f)));
            }
        });

        durationChart.getXAxis().setAxisMinimum(0f);

        // Configure the before and after axis
        configureXAxes(PeriodLength.fromInt(periodIndex).get_days());

        verticalLabel = rootView.findViewById(R.id.vtv_insights_period);
        estimateText = rootView.findViewById(R.id.tv_insights_period_ba_legend);
        beforeAfterProgress = rootView.findViewById(R.id.pi_period_before_after);
        duringProgress = rootView.findViewById(R.id.pi_period_during);
        dateRangeButton = rootView.findViewById(R.id.btn_insights_period_date_range);

        String dateRangeString = getString(R.string.date_range);
        // Two single quotes in the pattern print one literal apostrophe before the two-digit year.
        dateFormat = new SimpleDateFormat("dd MMM ''yy");
        // endDate is the moment the view is created, including the time of day.
        endDate = new Date();

        var calendar = Calendar.getInstance();
        // startDate is rangeDays before now, keeping the same time of day.
        calendar.add(Calendar.DATE, -rangeDays);

        startDate = calendar.getTime();
        // dateRangeSubject is seeded with this default range before onViewCreated subscribes. Both
        // ends pass through AppUtils.dateToLong.
        dateRangeSubject = BehaviorSubject.createDefault(new TimeRange(AppUtils.dateToLong(startDate), AppUtils.dateToLong(endDate)));

        startText = dateFormat.format(startDate);
        endText = dateFormat.format(endDate);

        String dateRangeText = String.format(dateRangeString, startText, endText);
        dateRangeButton.setText(dateRangeText);

        // The listener reads and rewrites startDate, endDate, the texts and this button, and it
        // emits new ranges to dateRangeSubject.
        dateRangeButton.setOnClickListener(new DateRangeClickListener(this, dateRangeString));

        timeframeSeekBar = rootView.findViewById(R.id.sb_period_timeframe);
        // Initial progress equals periodIndex, so the seek bar, periodSubject's first value and
        // the axes configured above all agree on 14 days.
        timeframeSeekBar.setProgress(periodIndex);
        timeframeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Order matters: periodIndex and the axes are updated before the new period is
                // emitted, so data drawn afterwards fits the new x range. fromInt returns null
                // outside 0–4, which would fail at get_days, so the seek bar must stay within that
                // range.
                periodIndex = i;
                // Configure the before and after axis
                configureXAxes(PeriodLength.fromInt(periodIndex).get_days());
                // Emit new period value
                periodSubject.onNext(PeriodLength.fromInt(periodIndex));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        periodSpinner = rootView.findViewById(R.id.spinner_period);
        return rootView;
    }

    private void onScalesLoaded(LinkedHashMap result) {
        // Copied into a new LinkedHashMap that keeps the key order. scaleIds, scaleLabels and
        // scaleColors are parallel arrays in that order.
        scaleMap = new LinkedHashMap<String, HashMap<String, String>>(result);

        // On an empty map the arrays keep their earlier values, which are null on a first load,
        // and setupSpinner still runs.
        if (!scaleMap.isEmpty()) {
            scaleIds = (String[]) scaleMap.keySet().toArray(new String[scaleMap.size()]);
            scaleLabels = new String[scaleIds.length];
            scaleColors = new String[scaleIds.length];

            for (int i = 0; i < scaleIds.length; i++) {
                // Each scale entry must hold "label" and "color". A missing colour yields null,
                // which Color.parseColor cannot accept later.
                scaleLabels[i] = ((HashMap<String, String>) scaleMap.get(scaleIds[i])).get("label");
                scaleColors[i] = ((HashMap<String, String>) scaleMap.get(scaleIds[i])).get("color");
            }

            // The first scale becomes the default, and selectedScaleIndex already starts at 0 to
            // match it.
            selectedScaleId = scaleIds[0];

            // Decorate extra scales
            if (!((BaseActivity) getContext()).isProUser()) {
                // Only the labels change and the ids stay as they are, so the listener still finds
                // extra scales by id. For example, for a non-pro user each extra scale's label
                // gets R.string.pro_subscript appended.
                for (int i = 0; i < scaleLabels.length; i++) {
                    if (proScaleIds.contains(scaleIds[i])) {
                        scaleLabels[i] = scaleLabels[i] + getString(R.string.pro_subscript);
                    }
                }
            }
        }

        // Once the scales are loaded set up the spinner
        setupSpinner();
    }

    private void setupSpinner() {
        // The non-short-circuit & evaluates both checks. Nothing is built while the fragment has
        // no context or no spinner.
        if (getContext() != null & periodSpinner != null) {
            // The adapter shows scaleLabels, so each spinner position matches the same index in
            // scaleIds.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_headerlike, scaleLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            periodSpinner.setAdapter(adapter);
            periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The host must be an InsightsPeriodActivity for this cast. A non-pro user who
                    // picks an extra scale gets the purchase prompt, and the selection is moved
                    // back to selectedScaleIndex, so no ScaleSelection is emitted for that scale.
                    if (!((InsightsPeriodActivity) getActivity()).isProUser() & proScaleIds.contains(scaleIds[position])) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.pro_scales_selected_summary)
                                .setTitle(R.string.pro_scales_selected);

                        builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ((InsightsPeriodActivity) getActivity()).showPurchaseDialog(0);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });

                        // Create the AlertDialog
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // Set back the scale to the previous value
                        periodSpinner.setSelection(selectedScaleIndex);
                    } else {
                        // Save selected index to switch back
                        selectedScaleId = scaleIds[position];
                        // The only place where scaleSubject receives values. Label and colour come
                        // from scaleMap rather than scaleLabels, so the pro suffix never reaches
                        // the chart label or updateEstimateLabel.
                        scaleSubject.onNext(new ScaleSelection(scaleIds[position], (String) ((HashMap<String, String>) scaleMap.get(selectedScaleId)).get("label"), (String) ((HashMap<String, String>) scaleMap.get(selectedScaleId)).get("color")));
                        // Recorded after the emission and only on this accepted path, so a refused
                        // pick always reverts to a scale the user was allowed to choose.
                        selectedScaleIndex = position;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewCreated starts the chains and the scale load again for the new view.
        disposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposes every handle gathered in disposables, which covers the chains started in
        // onViewCreated and the scale load.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Hands the whole inflated layout to ShareHelper.shareView. rootView is null until
     * onCreateView has run.
     */
    public void share() {
        ShareHelper.shareView(rootView, getContext());
    }

    /**
     * One snapshot of scale, date range and period length, built by createBeforeAfterRequest and
     * read by loadBeforeAfterData.
     */
    private static class BeforeAfterRequest {
        private ScaleSelection scale;
        private TimeRange range;
        private PeriodLength period;

        public BeforeAfterRequest(ScaleSelection scale, TimeRange range, PeriodLength period) {
            this.scale = scale;
            this.range = range;
            this.period = period;
        }

        public PeriodLength getPeriod() {
            return this.period;
        }

        public ScaleSelection getScale() {
            return this.scale;
        }

        public TimeRange getRange() {
            return this.range;
        }
    }

    /**
     * Like BeforeAfterRequest but without a period, since the during and duration queries do not
     * use one.
     */
    private static class DuringRequest {
        private ScaleSelection scale;
        private TimeRange range;

        public DuringRequest(ScaleSelection scale, TimeRange range) {
            this.scale = scale;
            this.range = range;
        }

        public ScaleSelection getScale() {
            return this.scale;
        }

        public TimeRange getRange() {
            return this.range;
        }
    }

    /**
     * Maps seek bar positions 0–4 to before/after lengths of 3, 7, 14, 30 and 90 days. fromInt and
     * get_days switch on the constant itself and never read beforeAfterPeriod.
     */
    private enum PeriodLength {

        day3(0), day7(1), day14(2), day30(3), day90(4);

        private int beforeAfterPeriod;

        PeriodLength(int value) {
            this.beforeAfterPeriod = value;
        }

        /**
         * Any position outside 0–4 returns null, so callers that chain get_days must pass an
         * in-range value.
         */
        public static PeriodLength fromInt(int value) {
            switch (value) {
                case 0:
                    return day3;
                case 1:
                    return day7;
                case 2:
                    return day14;
                case 3:
                    return day30;
                case 4:
                    return day90;
                default:
                    return null;
            }
        }

        /**
         * Only these five constants exist, so the default branch returning 0 is never reached.
         */
        public int get_days() {
            switch (this) {
                case day3:
                    return 3;
                case day7:
                    return 7;
                case day14:
                    return 14;
                case day30:
                    return 30;
                case day90:
                    return 90;
                default:
                    return 0;
            }
        }
    }

    /**
     * Holds the during query result: durations are Ranking items for the trend curve and moods are
     * integers for the step function. The getters hand out the lists themselves, so
     * buildDurationData's sorts reorder the stored lists.
     */
    public static class PeriodStats {
        ArrayList durations;
        ArrayList moods;

        public PeriodStats(ArrayList durations, ArrayList moods) {
            this.durations = durations;
            this.moods = moods;
        }

        public ArrayList getMoods() {
            return this.moods;
        }

        public ArrayList getDurations() {
            return this.durations;
        }
    }
}
