/*
 * Shows, for each scale the mood database reports, a chart of how that scale's values spread
 * across the seven weekdays within a chosen date range. Once the view exists, scale metadata is
 * loaded off the main thread and showCharts builds a header, subtitle and chart per scale, or a
 * purchase prompt for a locked scale, keeping each chart under its scale key. refreshCharts then
 * turns every unlocked scale into a ChartRequest, loads its weekday values and percentile bands on
 * background threads, and hands each result to applyChartData on the main thread. The range starts
 * as the last three months and changes through a date range picker, which relabels the button and
 * refreshes the charts.
 */
package app.insights;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import info.cyvatix.cyvatix.Insights.Feel.InsightFeelActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.VerticalTextView;

import app.chart.ColorUtils2;
import app.chart.FilledLineRenderer;
import app.chart.ListFillFormatter;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.ShareHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.rxjava3.core.Observer;

import org.apache.commons.math3.stat.StatUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class WeekdayInsightsFragment extends Fragment {
    /**
     * Static because the static buildChartData reads it; onAttach sets it, so it must run before
     * any chart data is built.
     */
    private static int primaryTextColor;
    private static int surfaceColor;
    /**
     * scaleKeys, scaleLabels, scaleColors and unlockedFlags are parallel arrays, filled together
     * in showCharts, where index i always means the same scale.
     */
    private String[] scaleColors;
    private LinearLayout chartContainer;
    private ConstraintLayout rootLayout;
    private String[] scaleLabels;
    private String[] scaleKeys;
    /**
     * Maps scale key to its LineChart for unlocked scales only; it stays null until showCharts
     * runs, which is how refreshCharts knows there is nothing to load yet.
     */
    private HashMap charts;
    /**
     * Both are set in onCreate and later replaced by the date range picker; every ChartRequest
     * reads them at the moment refreshCharts runs.
     */
    Date startDate, endDate;
    SimpleDateFormat dateFormat;
    String startLabel, endLabel;
    private String mondayLabel, tuesdayLabel, wednesdayLabel, thursdayLabel,
            fridayLabel, saturdayLabel, sundayLabel;
    /**
     * Scale keys listed here are locked for users who are not pro; filled in onAttach from a
     * string array resource.
     */
    private List proScaleIds;
    private boolean[] unlockedFlags;

    /**
     * Opens a date range picker preset to the fragment's current range and, on confirm, writes the
     * new range back into the fragment.
     */
    static class DateRangeClickListener implements View.OnClickListener {
        final WeekdayInsightsFragment fragment;
        final String rangeFormat;
        final Button rangeSelect;

        DateRangeClickListener(WeekdayInsightsFragment fragment, String rangeFormat, Button rangeSelect) {
            this.fragment = fragment;
            this.rangeFormat = rangeFormat;
            this.rangeSelect = rangeSelect;
        }

        @Override
        public void onClick(View view) {
            // Both formats share one pattern and differ only in time zone, so formatting with one
            // and parsing with the other moves a moment to the same wall-clock fields in the other
            // zone.
            SimpleDateFormat utcStart = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
            utcStart.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
            MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker();

            try {
                // The picker works in UTC milliseconds, so each local date is rewritten as the
                // same calendar fields read in UTC before being used as the preset selection.
                builder.setSelection(new Pair<>(utcStart.parse(simpleDateFormat.format(this.fragment.startDate.getTime())).getTime(), utcStart.parse(simpleDateFormat.format(this.fragment.endDate.getTime())).getTime()));
            } catch (ParseException parseEx) {
                // On a parse failure the picker still opens, only without a preset range.
                parseEx.printStackTrace();
            }

            MaterialDatePicker picker = builder.build();
            // The listener gets both formats so it can undo the conversion above on the picked
            // values.
            picker.addOnPositiveButtonClickListener(new DateRangeClickListener.DateRangePickListener(this, simpleDateFormat, utcStart));
            picker.show(this.fragment.getChildFragmentManager(), picker.toString());

        }

        /**
         * Converts the picker's UTC selection back into local dates, updates the fragment's range
         * and labels, and reloads the charts.
         */
        static class DateRangePickListener implements MaterialPickerOnPositiveButtonClickListener {
            final DateRangeClickListener clickListener;
            final SimpleDateFormat localFormat;
            final SimpleDateFormat utcFormat;

            DateRangePickListener(DateRangeClickListener clickListener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
                this.clickListener = clickListener;
                this.localFormat = localFormat;
                this.utcFormat = utcFormat;
            }

            public void onDatePicked(Pair listDate) {
                try {
                    // Formatting in UTC and parsing in local time gives a local Date with the same
                    // day and time fields the picker chose.
                    this.clickListener.fragment.startDate = this.localFormat.parse(this.utcFormat.format(listDate.first));
                } catch (ParseException parseException) {
                    parseException.printStackTrace();
                }

                // the picked end day is extended to its last millisecond
                try {
                    // The shared pattern has no milliseconds field, so an end of 23:59:59.999 in
                    // UTC comes back as 23:59:59.000 local time on the same day.
                    this.clickListener.fragment.endDate = this.localFormat.parse(this.utcFormat.format((Long) listDate.second + 86399999L));
                } catch (ParseException parseException) {
                    parseException.printStackTrace();
                }

                // Labels come from the fragment's display format, so the button reads the same way
                // as the one set in onCreateView.
                this.clickListener.fragment.startLabel = this.clickListener.fragment.dateFormat.format(this.clickListener.fragment.startDate);
                this.clickListener.fragment.endLabel = this.clickListener.fragment.dateFormat.format(this.clickListener.fragment.endDate);
                String label = String.format(this.clickListener.rangeFormat, this.clickListener.fragment.startLabel, this.clickListener.fragment.endLabel);
                this.clickListener.rangeSelect.setText(label);
                // Only charts already made by showCharts are reloaded; the set of scales is not
                // rebuilt here.
                this.clickListener.fragment.refreshCharts();
            }

            @Override
            public void onPositiveButtonClick(Object listDate) {
                this.onDatePicked((Pair) listDate);
            }
        }
    }

    /**
     * One load job for a single scale over the current range, carrying the color its chart will be
     * drawn in.
     */
    public class ChartRequest {
        String scaleKey;
        String color;
        long endTime;
        long startTime;
        public ChartRequest(long startTime, long endTime, String scaleKey, String color) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.scaleKey = scaleKey;
            this.color = color;
        }

        public String getColor() {
            return color;
        }

        public long getEndTime() {
            return endTime;
        }

        public String getScaleKey() {
            return scaleKey;
        }

        public long getStartTime() {
            return startTime;
        }
    }

    /**
     * Raw values for one scale split by weekday; buildChartData reads indexes 0 to 6 and needs
     * each element to be a Double, since it unboxes them into a double array.
     */
    public static class WeekdayData {
        private String scaleKey;
        private String color;
        private ArrayList[] dayLists;

        public WeekdayData(String scaleKey, String color, ArrayList[] dayLists) {
            this.scaleKey = scaleKey;
            this.color = color;
            this.dayLists = dayLists;
        }
        public String getColor() {
            return color;
        }

        public String getScaleKey() {
            return scaleKey;
        }

        public ArrayList[] getDayLists() {
            return dayLists;
        }
    }

    public class WeekdayFormatter extends ValueFormatter {

        @Override
        public String getFormattedValue(float v) {
            // Rounding tolerates float drift, so 0.4 and 0 both give Monday; 6 and any value that
            // does not round to 0 through 5, negatives included, give Sunday.
            switch (Math.round(v)) {
                case 0:
                    return mondayLabel;
                case 1:
                    return tuesdayLabel;
                case 2:
                    return wednesdayLabel;
                case 3:
                    return thursdayLabel;
                case 4:
                    return fridayLabel;
                case 5:
                    return saturdayLabel;
                default:
                    return sundayLabel;
            }
        }
    }

    private static void logLoadError(Throwable err) {

    }

    private static WeekdayData fetchWeekdayData(MoodDatabaseHelper moodDb, ChartRequest request) {
        return moodDb.loadWeekdayStats(request, 0);
    }

    private static ChartResult toChartData(WeekdayData data) {
        return buildChartData(data);
    }

    /**
     * Runs on the main thread; a result whose key has no chart in the map is dropped.
     */
    private void applyChartData(ChartResult chartData) {
        String key = chartData.getScaleKey();
        LineData data = chartData.getData();
        LineChart chart = (LineChart) charts.get(key);

        if (chart != null) {
            // A fresh renderer is attached on each load, and the new data replaces any earlier
            // data before the chart is told to redraw.
            chart.setRenderer(new FilledLineRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));
            chart.setData(data);
            chart.notifyDataSetChanged();
            chart.postInvalidate();
        }

    }

    /**
     * Loads the scale list off the main thread and builds the chart views on the main thread once
     * it arrives.
     */
    private void loadFeelData() {
        MoodDatabaseHelper moodDb = new MoodDatabaseHelper(getContext());
        // fromCallable runs the database query on an io thread; observeOn moves the result back so
        // showCharts may touch views.
        Observable.fromCallable(() -> fetchFeelMap(moodDb))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object linkedHashMap) {
                        this.handleMap((LinkedHashMap) linkedHashMap);
                    }

                    public void handleMap(LinkedHashMap map) {
                        showCharts(map);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private static LinkedHashMap fetchFeelMap(MoodDatabaseHelper moodDb) {
        return moodDb.getScaleAverages(0);
    }

    /**
     * Builds all per-scale views into chartContainer, then starts the first data load; with no
     * scales it shows a single no-data message instead.
     */
    private void showCharts(LinkedHashMap feelMap) {
        if(!feelMap.isEmpty() && !feelMap.keySet().isEmpty()) {

        charts = new HashMap();
        // Sizes are given in dp and converted to pixels for this screen: 192 dp for each chart's
        // height and 16 dp for the side label's width.
        int chartHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 192f, getResources().getDisplayMetrics());
        int labelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
        // Keys keep the map's own iteration order, which sets the order of the charts on screen.
        scaleKeys = (String[]) feelMap.keySet().toArray(new String[feelMap.size()]);
        scaleLabels = new String[scaleKeys.length];
        scaleColors = new String[scaleKeys.length];
        unlockedFlags = new boolean[scaleKeys.length];

        for (int i = 0; i < scaleKeys.length; i++) {
            // Each value in the map is itself a map holding at least a "label" and a "color"
            // string for that scale.
            scaleLabels[i] = (String) ((HashMap) feelMap.get(scaleKeys[i])).get("label");
            scaleColors[i] = (String) ((HashMap) feelMap.get(scaleKeys[i])).get("color");
        }

        // For users who are not pro, any scale whose key is in proScaleIds is locked and its
        // header gets a suffix; pro users have every scale unlocked.
        if (!((InsightFeelActivity) getActivity()).isProUser()) {

            for (int i = 0; i < scaleLabels.length; i++) {
                if (proScaleIds.contains(scaleKeys[i])) {
                    scaleLabels[i] = scaleLabels[i] + getString(R.string.pro_subscript);
                    unlockedFlags[i] = false;
                } else {
                    unlockedFlags[i] = true;
                }
            }

        } else {
            for (int i = 0; i < scaleLabels.length; i++) {
                unlockedFlags[i] = true;
            }
        }



        for (int i = 0; i < scaleLabels.length; i++) {
            TextView sectionLabel = new TextView(getContext());
            // Every header but the first gets a large top margin, separating it from the chart
            // above it.
            if (i != 0) {
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((LinearLayout.LayoutParams) params).setMargins(0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_xlarge), 0, 0);
                sectionLabel.setLayoutParams(params);
            }
            sectionLabel.setText(scaleLabels[i]);
            sectionLabel.setGravity(Gravity.CENTER);
            sectionLabel.setTextAppearance(R.style.TextTrendHeader);
            chartContainer.addView(sectionLabel);
            TextView chartSubtitle = new TextView(getContext());
            chartSubtitle.setGravity(Gravity.CENTER);

            // The flags-taking Html.fromHtml exists from API 24; older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                // The string gets three color values: the median-line color that buildChartData
                // also computes, the scale color itself, and the scale color blended with the
                // surface color.
                chartSubtitle.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(Color.parseColor(scaleColors[i]), primaryTextColor, 0.5f)), scaleColors[i], ColorUtils2.blendColors(Color.parseColor(scaleColors[i]), surfaceColor, 0.61)), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                chartSubtitle.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(Color.parseColor(scaleColors[i]), primaryTextColor, 0.5f)), scaleColors[i], ColorUtils2.blendColors(Color.parseColor(scaleColors[i]), surfaceColor, 0.61))), TextView.BufferType.SPANNABLE);
            }

            chartContainer.addView(chartSubtitle);

            // Only unlocked scales get a chart and an entry in charts; locked ones get the
            // purchase prompt instead.
            if (unlockedFlags[i]) {
                LinearLayout chartWithLabel = new LinearLayout(getContext());
                chartWithLabel.setOrientation(LinearLayout.HORIZONTAL);
                chartWithLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, chartHeight));
                chartContainer.addView(chartWithLabel);
                VerticalTextView verticalLabel = new VerticalTextView(getContext());
                // Weight 0 keeps the vertical label at its fixed width, while the chart's weight
                // of 1 takes the rest of the row.
                verticalLabel.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, chartHeight, 0));
                verticalLabel.setDirection(1);
                verticalLabel.setText(scaleLabels[i]);
                verticalLabel.setTextColor(primaryTextColor);
                chartWithLabel.addView(verticalLabel);
                LineChart chart = new LineChart(getContext());
                chart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, chartHeight, 1));
                YAxis left = chart.getAxisLeft();
                // Every chart shares the same fixed 0 to 100 vertical range with a step of 5,
                // whatever its data.
                left.setAxisMinimum(0f);
                left.setAxisMaximum(100f);
                left.setGranularityEnabled(true);
                left.setGranularity(5f);
                left.setTextColor(primaryTextColor);
                left.setAxisLineColor(primaryTextColor);
                YAxis axis = chart.getAxisRight();
                axis.setEnabled(false);
                XAxis xAxis = chart.getXAxis();
                xAxis.setTextColor(primaryTextColor);
                xAxis.setAxisLineColor(primaryTextColor);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                // The 0 to 6 range matches the seven day indexes that buildChartData uses as x
                // values.
                xAxis.setAxisMinimum(0f);
                xAxis.setAxisMaximum(6f);
                xAxis.setValueFormatter(new WeekdayFormatter());
                xAxis.setGranularityEnabled(true);
                xAxis.setGranularity(1f);
                Legend legend = chart.getLegend();
                legend.setEnabled(false);
                Description desc = chart.getDescription();
                desc.setEnabled(false);
                chart.setWillNotDraw(false);
                chart.animateX(500);
                // This text stays visible until applyChartData sets data on the chart.
                chart.setNoDataText(getString(R.string.wait_till_loaded));
                chartWithLabel.addView(chart);
                // Registering the chart under its key is what lets applyChartData find it when its
                // data arrives.
                charts.put(scaleKeys[i], chart);
            } else {
                // prepare a pro view
                View ll_gopro = LayoutInflater.from(getContext()).inflate(R.layout.ll_notpro,null);
                Button btn_gopro = ll_gopro.findViewById(R.id.btn_gopro);

                // Opens the activity's purchase dialog; getActivity is cast to
                // InsightFeelActivity, as it is for the pro check above.
                btn_gopro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((InsightFeelActivity) getActivity()).showPurchaseDialog(0);
                    }
                });

                chartContainer.addView(ll_gopro);
            }
        }

        // Runs here because onResume may have run before the scale list arrived, when charts was
        // still null.
        refreshCharts();
        }else{
            // show a no-data message
            TextView empty = new TextView(getContext());
            // The message fills the container and is centered both ways.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            empty.setGravity(Gravity.CENTER);
            empty.setLayoutParams(params);
            empty.setGravity(Gravity.CENTER);
            empty.setTextAppearance(R.style.TextTrendHeader);
            empty.setText(getString(R.string.no_data_feel));
            chartContainer.addView(empty);
        }
    }

    /**
     * Turns one scale's weekday values into five percentile series and styles them as stacked
     * bands around a median line. Days with no values get no entry, so a series may skip days.
     * Example for one day with values 40, 60, 80: the 50th percentile is 60, the 95th is 80 and
     * the 5th is 40.
     */
    private static ChartResult buildChartData(WeekdayData weekData) {
        ArrayList[] dataLists = weekData.getDayLists();
        LineData lineData = new LineData();
        int primaryColor = Color.parseColor(weekData.getColor());
        ArrayList highList = new ArrayList();
        ArrayList medHighList = new ArrayList();
        ArrayList medList = new ArrayList();
        ArrayList medLowList = new ArrayList();
        ArrayList lowList = new ArrayList();

        for (int i = 0; i < 7; i++) {
            // Expects exactly seven day lists; an empty day adds no point to any of the five
            // series.
            if (dataLists[i].size() > 0) {
                double[] values = new double[dataLists[i].size()];

                for (int j = 0; j < values.length; j++) {
                    values[j] = (double) dataLists[i].get(j);
                }
                // StatUtils.percentile on a small sample clamps to its extremes, so with three
                // values the 95th gives the maximum and the 5th the minimum.
                highList.add(new Entry(i, (float) StatUtils.percentile(values, 95d)));
                medHighList.add(new Entry(i, (float) StatUtils.percentile(values, 75d)));
                medList.add(new Entry(i, (float) StatUtils.percentile(values, 50d)));
                medLowList.add(new Entry(i, (float) StatUtils.percentile(values, 25d)));
                lowList.add(new Entry(i, (float) StatUtils.percentile(values, 5d)));
            }
        }

        LineDataSet dataSetHigh = new LineDataSet(highList, "");
        LineDataSet dataSetMedHigh = new LineDataSet(medHighList, "");
        LineDataSet dataSetMed = new LineDataSet(medList, "");
        LineDataSet dataSetMedLow = new LineDataSet(medLowList, "");
        LineDataSet dataSetLow = new LineDataSet(lowList, "");
        dataSetHigh.setColor(Color.TRANSPARENT);
        dataSetHigh.setDrawCircles(false);
        dataSetMedHigh.setColor(Color.TRANSPARENT);
        dataSetMedHigh.setDrawCircles(false);
        // Only the median line is visible, drawn in the scale color halfway toward the primary
        // text color.
        dataSetMed.setColor(ColorUtils2.interpolateColor(primaryColor, primaryTextColor, 0.5f));
        dataSetMed.setLineWidth(2f);
        dataSetMed.setDrawCircles(false);
        dataSetMedLow.setColor(Color.TRANSPARENT);
        dataSetMedLow.setDrawCircles(false);
        // The 25th-percentile set is filled at full opacity and given the 75th-percentile set as
        // its fill reference, which yields the darker inner band.
        dataSetMedLow.setFillAlpha(255);
        dataSetMedLow.setFillColor(primaryColor);
        dataSetMedLow.setDrawFilled(true);
        dataSetMedLow.setFillFormatter(new ListFillFormatter(dataSetMedHigh));
        dataSetLow.setColor(Color.TRANSPARENT);
        dataSetLow.setDrawCircles(false);
        // The 5th-percentile set is filled at partial alpha with the 95th-percentile set as its
        // reference, which yields the lighter outer band.
        dataSetLow.setFillAlpha(155);
        dataSetLow.setFillColor(primaryColor);
        dataSetLow.setDrawFilled(true);
        dataSetLow.setFillFormatter(new ListFillFormatter(dataSetHigh));
        // The median set is added last, so it is drawn after both filled bands and stays on top.
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSetHigh);
        dataSets.add(dataSetMedHigh);
        dataSets.add(dataSetMedLow);
        dataSets.add(dataSetLow);
        dataSets.add(dataSetMed);

        // This replaces the empty LineData made above; values are hidden so only the bands and the
        // line show.
        lineData = new LineData(dataSets);
        lineData.setDrawValues(false);
        return new ChartResult(weekData.getScaleKey(), lineData);
    }

    /**
     * Pairs built chart data with its scale key, so the main thread can find the right chart.
     */
    private static class ChartResult {
        private String scaleKey;
        private LineData data;
        public ChartResult(String scaleKey, LineData data) {
            this.scaleKey = scaleKey;
            this.data = data;
        }

        public String getScaleKey() {
            return scaleKey;
        }

        public LineData getData() {
            return data;
        }
    }

    /**
     * Shares an image of the whole root layout, including every chart and the range button.
     */
    private void shareChart() {
        ShareHelper.shareView(rootLayout, getContext());
    }

    /**
     * Reads weekday names, theme colors and locked scale ids from the context before any view is
     * built or data is loaded.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mondayLabel = context.getString(R.string.mon);
        tuesdayLabel = context.getString(R.string.tue);
        wednesdayLabel = context.getString(R.string.wed);
        thursdayLabel = context.getString(R.string.thu);
        fridayLabel = context.getString(R.string.fri);
        saturdayLabel = context.getString(R.string.sat);
        sundayLabel = context.getString(R.string.sun);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        // The text color attribute is resolved to a resource id and then to a color; this relies
        // on the theme attribute pointing at a resource rather than a raw value.
        primaryTextColor = context.getColor(typedValue.resourceId);
        TypedValue surfaceTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorSurface, surfaceTypedValue, true);
        surfaceColor = context.getColor(surfaceTypedValue.resourceId);
        // These keys are the ones showCharts checks to lock scales for users who are not pro.
        proScaleIds = Arrays.asList(context.getResources().getStringArray(R.array.extra_scales_ids));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the process-wide RxJava error handler, which also receives errors from the
        // refreshCharts chain since it has no error callback.
        RxJavaPlugins.setErrorHandler(err -> logLoadError((Throwable) err));
        endDate = new Date();
        Calendar startCal = Calendar.getInstance();
        // The default range runs from three months before now up to the current moment.
        startCal.add(Calendar.MONTH, -3);
        startDate = startCal.getTime();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_feel_weekdays, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_insights_feel_weekday, container, false);
        rootLayout = view.findViewById(R.id.cl_insights_feel_weekdays);
        chartContainer = view.findViewById(R.id.ll_insights_feel_weekdays_chart_container);
        Button rangeSelect = view.findViewById(R.id.btn_insights_feel_weekdays_date_range);
        String rangeFormat = getString(R.string.date_range);
        // This format only builds display labels; range math goes through the two formats inside
        // DateRangeClickListener.
        dateFormat = new SimpleDateFormat("dd MMM ''yy");
        startLabel = dateFormat.format(startDate);
        endLabel = dateFormat.format(endDate);
        rangeSelect.setText(String.format(rangeFormat, startLabel, endLabel));
        // The listener keeps the fragment, format and button so it can rewrite the label after a
        // pick.
        rangeSelect.setOnClickListener(new DateRangeClickListener(this, rangeFormat, rangeSelect));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; any other item goes to the default handling.
        if (item.getItemId() == R.id.share) {
            shareChart();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume charts is still null, so nothing loads until showCharts runs.
        refreshCharts();
    }

    /**
     * Builds a request for each unlocked scale and loads them one after another; locked scales are
     * never queried.
     */
    final void refreshCharts() {
        if (charts != null && !charts.isEmpty()) {
            ArrayList requests = new ArrayList();

            // unlockedFlags and scaleKeys are set together in showCharts, so they always have
            // equal length here.
            for (int i = 0; i < scaleKeys.length; i++) {
                if(unlockedFlags[i]){
                requests.add(new ChartRequest(AppUtils.dateToLong(startDate), AppUtils.dateToLong(endDate), scaleKeys[i], scaleColors[i]));
                }
            }

            // If every scale is locked there is nothing to load, so no database helper is created.
            if(!requests.isEmpty()){

            Observable observable = Observable.fromIterable(requests);
            MoodDatabaseHelper moodDb = new MoodDatabaseHelper(getContext());
            // subscribeOn makes the requests come from a computation thread, observeOn(io) moves
            // the database fetch and chart building to an io thread, and the last observeOn
            // delivers each result to the main thread; all requests share one database helper.
            observable.observeOn(Schedulers.io()).map(request -> fetchWeekdayData(moodDb, (ChartRequest) request)).map(weekData -> toChartData((WeekdayData) weekData)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> applyChartData((ChartResult) result));
        }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading here, not in onCreateView, means chartContainer exists when showCharts adds
        // views to it.
        loadFeelData();
    }
}
