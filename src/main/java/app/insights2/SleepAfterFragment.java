/*
 * Shows five line charts that relate the chosen scale's score to sleep measures recorded between
 * startDate and endDate. onViewCreated starts fetchSleepData, which reads the scales on an io
 * thread. onSleepDataLoaded fills parallel key, label and color arrays, and setupScaleSpinner
 * installs them and calls loadCharts. loadCharts runs one SleepSeries query; five static builders
 * turn it into chart data on computation threads, and each result is drawn on the main thread. The
 * spinner and DateRangePickedListener change selectedKey, selectedIndex and the dates, then call
 * loadCharts, which needs the arrays filled first.
 */
package app.insights2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;

import app.chart.ColorUtils2;
import app.chart.FilledLineRenderer;
import app.chart.ListFillFormatter;
import app.chart.ScaledLineData;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.ShareHelper;

import info.cyvatix.cyvatix.Insights.Sleep.InsightsSleepActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.VerticalTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import org.apache.commons.math3.stat.StatUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.observables.ConnectableObservable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * Creation order matters: onAttach resolves the theme colors and pro ids, onCreate sets the
 * default range and the CompositeDisposable, and onCreateView builds every widget that the
 * asynchronous results later write to.
 */
public class SleepAfterFragment extends Fragment {

    private VerticalTextView durationLabel;
    private VerticalTextView qualityLabel;
    private VerticalTextView breaksLabel;
    private VerticalTextView breaksDurationLabel;
    private VerticalTextView asleepLabel;

    private XAxis xAxis;

    private LineChart durationChart;
    private LineChart qualityChart;
    private LineChart interDurationChart;
    private LineChart breaksChart;
    private LineChart asleepChart;

    private ConstraintLayout rootLayout;

    private TextView durationLegend;
    private TextView qualityLegend;
    private TextView interruptsLegend;
    private TextView interDurationLegend;
    private TextView asleepLegend;

    /**
     * Static so the static chart builders can read it on a computation thread; makePercentileChart
     * mixes it into the median line color. Each onAttach overwrites it for every instance of this
     * class.
     */
    private static int textColor;
    /**
     * Theme surface color, blended with the scale color to make the lighter swatches in the
     * legends.
     */
    private int surfaceColor;

    /**
     * Holds every subscription from fetchSleepData and loadCharts. It is cleared at the start of
     * each chart load and disposed in onDestroy.
     */
    private CompositeDisposable disposables;
    /**
     * scaleKeys, scaleLabels and scaleColors are parallel arrays indexed by spinner position, in
     * the order of the map from loadSleepSummaries. They stay null until onSleepDataLoaded gets a
     * non-empty map, and every chart load indexes them with selectedIndex.
     */
    private String[] scaleKeys;
    private String[] scaleLabels;
    private String[] scaleColors;

    /**
     * Raw list of scale keys from a string array resource. A scale whose key appears here is
     * blocked in the spinner for users without pro access.
     */
    private List proScaleIds;

    private Spinner scaleSpinner;
    /**
     * Holds the R.string.none placeholder until scales load; onResume compares against that
     * placeholder to decide whether a chart load is possible.
     */
    private String selectedKey;
    /**
     * Position of the scale now shown. It indexes the parallel arrays and is used to move the
     * spinner back after a blocked pick.
     */
    private int selectedIndex = 0;

    /**
     * Package-private so DateRangePickedListener can replace the range; loadSleepSeries reads both
     * when its query runs, not when loadCharts is called.
     */
    Date startDate;
    Date endDate;
    String startDateText;
    String endDateText;

    /**
     * Created in onCreateView and also used by DateRangePickedListener to rebuild startDateText
     * and endDateText.
     */
    SimpleDateFormat dateFormat;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // sets text color based on dark or light theme
        TypedValue textColorValue = new TypedValue();
        // Only resourceId is read, so the attribute must resolve to a color resource. If it
        // resolves to an inline color value, resourceId is 0 and getColor throws
        // Resources.NotFoundException.
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, textColorValue, true);
        textColor = context.getColor(textColorValue.resourceId);
        TypedValue surfaceColorValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorSurface, surfaceColorValue, true);
        surfaceColor = context.getColor(surfaceColorValue.resourceId);
        // load the array of pro scale ids for the pro check
        proScaleIds = Arrays.asList(context.getResources().getStringArray(R.array.extra_scales_ids));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default range runs from now back three calendar months. Calendar.add keeps the day
        // of month and clamps it when the earlier month is shorter.
        endDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -3);
        startDate = cal.getTime();

        // The placeholder value that onResume treats as no scale chosen yet.
        selectedKey = getString(R.string.none);

        // Created here rather than in onCreateView, so it lasts across view rebuilds until
        // onDestroy disposes it.
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_insights_sleep_after, container, false);

        // create scale spinner
        scaleSpinner = view.findViewById(R.id.spinner_insights_sleep_after);
        // A one-item placeholder adapter fills the spinner until setupScaleSpinner replaces it
        // with the loaded labels.
        ArrayList<String> zeroItems = new ArrayList<>();
        zeroItems.add(getString(R.string.none));
        ArrayAdapter<String> zeroAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_centered, zeroItems);
        zeroAdapter.setDropDownViewResource(R.layout.custom_spinner);
        scaleSpinner.setAdapter(zeroAdapter);

        /* set date range button */
        Button dateRangeButton = view.findViewById(R.id.btn_insights_sleep_after_date_range);
        // The range pattern takes the start and end texts as its two format arguments.
        String pattern = getString(R.string.date_range);
        // The doubled single quote is a quoted literal apostrophe, so the year prints as two
        // digits after an apostrophe. No Locale is passed, so month names follow the device
        // default.
        dateFormat = new SimpleDateFormat("dd MMM ''yy");
        startDateText = dateFormat.format(startDate);
        endDateText = dateFormat.format(endDate);
        dateRangeButton.setText(String.format(pattern, startDateText, endDateText));
        // The click listener gets this fragment, the pattern and the button, so a picked range can
        // be written back here and the button relabelled with the same pattern.
        dateRangeButton.setOnClickListener(new DateRangeClickListener(this, pattern, dateRangeButton));

        rootLayout = view.findViewById(R.id.cl_insights_sleep_after);
        // get legend text boxes
        durationLegend = view.findViewById(R.id.tv_insights_sleep_after_duration_legend);
        qualityLegend = view.findViewById(R.id.tv_insights_sleep_after_quality_legend);
        interruptsLegend = view.findViewById(R.id.tv_insights_sleep_after_interrupts_legend);
        interDurationLegend = view.findViewById(R.id.tv_insights_sleep_after_inter_duration_legend);
        asleepLegend = view.findViewById(R.id.tv_insights_sleep_after_asleep_legend);

        durationLabel = view.findViewById(R.id.vtv_sleep_after_duration);
        qualityLabel = view.findViewById(R.id.vtv_sleep_after_quality);
        breaksLabel = view.findViewById(R.id.vtv_sleep_after_breaks);
        breaksDurationLabel = view.findViewById(R.id.vtv_sleep_after_breaksduration);
        asleepLabel = view.findViewById(R.id.vtv_sleep_after_asleep);

        durationChart = view.findViewById(R.id.lc_sleep_after_duration);
        // Each of the five charts gets the same setup: a 0..100 left axis in steps of 5 for the
        // score, no right axis, legend or description, a 500 ms x animation, and a waiting message
        // until data arrives. Only the x-axis limits differ between charts.
        YAxis yAxisLeft = durationChart.getAxisLeft();
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setAxisMaximum(100f);
        yAxisLeft.setGranularityEnabled(true);
        yAxisLeft.setGranularity(5f);
        yAxisLeft.setTextColor(textColor);
        yAxisLeft.setAxisLineColor(textColor);
        durationChart.getAxisRight().setEnabled(false);
        // Kept as a field because showDurationChart later widens this axis beyond 12 hours for
        // long sleeps and must also reset it.
        xAxis = durationChart.getXAxis();
        xAxis.setTextColor(textColor);
        xAxis.setAxisLineColor(textColor);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(12f);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        durationChart.getLegend().setEnabled(false);
        durationChart.getDescription().setEnabled(false);
        durationChart.setWillNotDraw(false);
        durationChart.animateX(500);
        durationChart.setNoDataText(getString(R.string.wait_till_loaded));

        qualityChart = view.findViewById(R.id.lc_sleep_after_quality);
        yAxisLeft = qualityChart.getAxisLeft();
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setAxisMaximum(100f);
        yAxisLeft.setGranularityEnabled(true);
        yAxisLeft.setGranularity(5f);
        yAxisLeft.setTextColor(textColor);
        yAxisLeft.setAxisLineColor(textColor);
        qualityChart.getAxisRight().setEnabled(false);
        XAxis qualityXAxis = qualityChart.getXAxis();
        qualityXAxis.setTextColor(textColor);
        qualityXAxis.setAxisLineColor(textColor);
        qualityXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // x spans 0..100 for the quality values that makeFallAsleepChart plots.
        qualityXAxis.setAxisMinimum(0f);
        qualityXAxis.setAxisMaximum(100f);
        qualityXAxis.setGranularityEnabled(true);
        qualityXAxis.setGranularity(5f);
        qualityChart.getLegend().setEnabled(false);
        qualityChart.getDescription().setEnabled(false);
        qualityChart.setWillNotDraw(false);
        qualityChart.animateX(500);
        qualityChart.setNoDataText(getString(R.string.wait_till_loaded));

        asleepChart = view.findViewById(R.id.lc_sleep_after_asleep);
        yAxisLeft = asleepChart.getAxisLeft();
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setAxisMaximum(100f);
        yAxisLeft.setGranularityEnabled(true);
        yAxisLeft.setGranularity(5f);
        yAxisLeft.setTextColor(textColor);
        yAxisLeft.setAxisLineColor(textColor);
        asleepChart.getAxisRight().setEnabled(false);
        XAxis asleepXAxis = asleepChart.getXAxis();
        asleepXAxis.setTextColor(textColor);
        asleepXAxis.setAxisLineColor(textColor);
        asleepXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // No maximum is set, so this axis sizes itself to the bed-to-onset minutes from
        // makeWakeChart.
        asleepXAxis.setAxisMinimum(0f);
        asleepXAxis.setGranularityEnabled(true);
        asleepXAxis.setGranularity(5f);
        asleepChart.getLegend().setEnabled(false);
        asleepChart.getDescription().setEnabled(false);
        asleepChart.setWillNotDraw(false);
        asleepChart.animateX(500);
        asleepChart.setNoDataText(getString(R.string.wait_till_loaded));

        breaksChart = view.findViewById(R.id.lc_sleep_after_breaks);
        yAxisLeft = breaksChart.getAxisLeft();
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setAxisMaximum(100f);
        yAxisLeft.setGranularityEnabled(true);
        yAxisLeft.setGranularity(5f);
        yAxisLeft.setTextColor(textColor);
        yAxisLeft.setAxisLineColor(textColor);
        breaksChart.getAxisRight().setEnabled(false);
        XAxis breaksXAxis = breaksChart.getXAxis();
        breaksXAxis.setTextColor(textColor);
        breaksXAxis.setAxisLineColor(textColor);
        breaksXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        breaksXAxis.setAxisMinimum(0f);
        // 0..3 in steps of 1 matches the four interruption-count buckets of makePercentileChart.
        breaksXAxis.setAxisMaximum(3f);
        breaksXAxis.setGranularityEnabled(true);
        breaksXAxis.setGranularity(1f);
        breaksChart.getLegend().setEnabled(false);
        breaksChart.getDescription().setEnabled(false);
        breaksChart.setWillNotDraw(false);
        breaksChart.animateX(500);
        breaksChart.setNoDataText(getString(R.string.wait_till_loaded));

        interDurationChart = view.findViewById(R.id.lc_sleep_after_inter_duration);
        yAxisLeft = interDurationChart.getAxisLeft();
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setAxisMaximum(100f);
        yAxisLeft.setGranularityEnabled(true);
        yAxisLeft.setGranularity(5f);
        yAxisLeft.setTextColor(textColor);
        yAxisLeft.setAxisLineColor(textColor);
        interDurationChart.getAxisRight().setEnabled(false);
        XAxis interDurationXAxis = interDurationChart.getXAxis();
        interDurationXAxis.setTextColor(textColor);
        interDurationXAxis.setAxisLineColor(textColor);
        interDurationXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        interDurationXAxis.setAxisMinimum(0f);
        // Interruption duration in minutes on x, from 0 to 240.
        interDurationXAxis.setAxisMaximum(240f);
        interDurationXAxis.setGranularityEnabled(true);
        interDurationXAxis.setGranularity(5f);
        interDurationChart.getLegend().setEnabled(false);
        interDurationChart.getDescription().setEnabled(false);
        interDurationChart.setWillNotDraw(false);
        interDurationChart.animateX(500);
        interDurationChart.setNoDataText(getString(R.string.wait_till_loaded));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the scale load only after onCreateView has built the spinner that the result
        // fills.
        fetchSleepData();
    }

    private void fetchSleepData() {
        // The helper is created on the main thread and used by the io-thread callable below.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        // The query runs on an io thread and the result arrives on the main thread, where
        // onSleepDataLoaded can touch views.
        Observable.fromCallable(() -> loadSleepSummaries(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LinkedHashMap<String, HashMap<String, String>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered so onDestroy can cancel a load still in flight; the clear()
                        // in loadCharts also removes it.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(LinkedHashMap<String, HashMap<String, String>> values) {
                        onSleepDataLoaded(values);
                    }


                    @Override
                    public void onComplete() {
                    }

                    // Errors are dropped, so a failed scale load leaves the placeholder spinner in
                    // place and no chart load starts.
                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Static so the callable captures no fragment fields. Study code 0 is passed as is. The map is
     * keyed by scale key, and onSleepDataLoaded reads each value for its label and color entries.
     */
    private static LinkedHashMap<String, HashMap<String, String>> loadSleepSummaries(MoodDatabaseHelper db) {
        int studyCode = 0;
        return db.getScaleParameters(studyCode);
    }

    /**
     * Entry point for every chart refresh: setupScaleSpinner, a spinner pick, onResume and
     * DateRangePickedListener all call it. It needs scaleLabels and scaleColors filled and
     * selectedIndex within them, or the label and legend updates throw before any query starts.
     */
    final void loadCharts() {
        // Cancels an earlier load, so its results cannot overwrite this one's.
        disposables.clear();

        // Labels and legends change at once, before the new data arrives; each chart keeps its old
        // data until its own builder finishes.
        setLabelTexts();
        setLegendTexts();

        // One helper serves the shared query. publish() lets the five subscriptions below share a
        // single database read, which connect() at the end starts.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        // one shared database query feeds all five charts
        ConnectableObservable<SleepSeries> sharedSeries = Observable.fromCallable(() -> loadSleepSeries(db))
                .subscribeOn(Schedulers.io())
                .publish();

        // The score-against-hours-asleep result goes to durationChart. Each branch moves to a
        // computation thread for its builder and back to the main thread to draw, so the five
        // builders can run side by side.
        sharedSeries.observeOn(Schedulers.computation())
                .map(SleepAfterFragment::makeOnsetChart)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ScaledLineData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Each branch registers its Disposable so the next loadCharts or onDestroy
                        // can cancel it.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(ScaledLineData data) {
                        // showDurationChart takes the ScaledLineData so it can read largestValue
                        // for the axis.
                        showDurationChart(data);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception from the shared query reaches all five branches, and one
                        // from this builder reaches only this one. Either way the chart switches
                        // to the no-data message and clear() drops its old data.
                        durationChart.setNoDataText(getString(R.string.no_data_to_display));
                        durationChart.clear();
                    }
                });

        // The score-against-sleep-quality result goes to qualityChart.
        sharedSeries.observeOn(Schedulers.computation())
                .map(SleepAfterFragment::makeFallAsleepChart)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(LineData data) {
                        showQualityChart(data);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        qualityChart.setNoDataText(getString(R.string.no_data_to_display));
                        qualityChart.clear();
                    }
                });

        // The score against minutes from bed time to sleep onset goes to asleepChart.
        sharedSeries.observeOn(Schedulers.computation())
                .map(SleepAfterFragment::makeWakeChart)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(LineData data) {
                        showAsleepChart(data);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        asleepChart.setNoDataText(getString(R.string.no_data_to_display));
                        asleepChart.clear();
                    }
                });

        // Score percentiles by interruption count go to breaksChart.
        sharedSeries.observeOn(Schedulers.computation())
                .map(SleepAfterFragment::makePercentileChart)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(LineData data) {
                        showBreaksChart(data);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        breaksChart.setNoDataText(getString(R.string.no_data_to_display));
                        breaksChart.clear();
                    }
                });

        // The score-against-interruption-duration result goes to interDurationChart.
        sharedSeries.observeOn(Schedulers.computation())
                .map(SleepAfterFragment::makeTimeSeriesChart)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(LineData data) {
                        showInterDurationChart(data);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        interDurationChart.setNoDataText(getString(R.string.no_data_to_display));
                        interDurationChart.clear();
                    }
                });

        // Must come after all five subscriptions. A ConnectableObservable emits only to
        // subscribers present when it connects, so a branch added later would miss the single
        // SleepSeries.
        sharedSeries.connect();

    }

    /**
     * Builds each legend from an HTML string resource filled with colors derived from the selected
     * scale's color. Html.fromHtml with a flags argument exists from API 24, hence the version
     * split; both branches format identical strings.
     */
    private void setLegendTexts() {
        // set legend values and styling from html
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // estimate_ci gets the scale color and its blend with the surface color at 0.61. 0.61
            // is close to 155/255 ≈ 0.608, the fill alpha the builders give their bands.
            durationLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61))
                    , Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            qualityLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61))
                    , Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            // median_50_90 gets three colors in order. The first is the halfway mix of scale and
            // text color, which is also the median line color in makePercentileChart. The second
            // is the plain scale color of the opaque 25–75 band, and the third is the 0.61 surface
            // blend for the 5–95 band.
            interruptsLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90),
                    ColorUtils2.toHex(ColorUtils2.interpolateColor(Color.parseColor(scaleColors[selectedIndex]),
                            textColor,0.5f)), scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61))
                    , Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            interDurationLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61))
                    , Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            asleepLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61))
                    , Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            // Pre-API-24 path using the single-argument Html.fromHtml, with the same format
            // arguments as above.
            durationLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61)))
                    , TextView.BufferType.SPANNABLE);
            qualityLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61)))
                    , TextView.BufferType.SPANNABLE);
            interruptsLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90),
                    ColorUtils2.toHex(ColorUtils2.interpolateColor(Color.parseColor(scaleColors[selectedIndex]),
                            textColor,0.5f)), scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61)))
                    , TextView.BufferType.SPANNABLE);
            interDurationLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61)))
                    , TextView.BufferType.SPANNABLE);
            asleepLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    scaleColors[selectedIndex],
                    ColorUtils2.blendColors(Color.parseColor(scaleColors[selectedIndex]), surfaceColor, 0.61)))
                    , TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Every vertical label shows the selected scale's label, which may carry the pro suffix added
     * in onSleepDataLoaded.
     */
    private void setLabelTexts() {
        durationLabel.setText(scaleLabels[selectedIndex]);
        qualityLabel.setText(scaleLabels[selectedIndex]);
        breaksLabel.setText(scaleLabels[selectedIndex]);
        breaksDurationLabel.setText(scaleLabels[selectedIndex]);
        asleepLabel.setText(scaleLabels[selectedIndex]);
        // force the vertical labels to lay out and redraw
        durationLabel.requestLayout();
        durationLabel.invalidate();
        qualityLabel.invalidate();
        breaksLabel.invalidate();
        breaksDurationLabel.invalidate();
        asleepLabel.invalidate();
    }


    /**
     * Runs on the io thread when sharedSeries connects, so it reads startDate, endDate,
     * selectedKey and selectedIndex as they are at that moment. The color string passed here comes
     * back in the series, where the static builders read it with getColor.
     */
    private SleepSeries loadSleepSeries(MoodDatabaseHelper db) {
        int studyCode = 0;
        return db.getSleepSeries(
                AppUtils.dateToLong(startDate),
                AppUtils.dateToLong(endDate),
                selectedKey,
                scaleColors[selectedIndex],
                studyCode);
    }

    /**
     * Plots hours asleep (wake minus onset, less awakening time) against score. With more than 10
     * records and enough distinct x and score values it draws a LOESS curve and a band of ±2
     * smoothed absolute deviations clamped to 0..100; otherwise it draws one raw line. The longest
     * sleep in hours is kept as largestValue for the axis.
     */
    private static ScaledLineData makeOnsetChart(SleepSeries sleepSeries) {
        // Records arrive in the order getRecords returns them; the sort below reorders them by
        // hours asleep.
        ArrayList<SleepRecord> records = sleepSeries.getRecords();
        ScaledLineData data = new ScaledLineData();

        // With no records, the empty ScaledLineData is returned, and showDurationChart then picks
        // the plain renderer because no sets are present.
        if (!records.isEmpty()) {
            int scaleColor = Color.parseColor(sleepSeries.getColor());
            int n = records.size();

            // build 2d array with hours slept in column 0 and score in column 1
            double[][] xy = new double[n][2];
            double[] dateMinutes = new double[n];
            float numHours = 0;
            for (int q = 0; q < n; q ++) {
                Date onsetTime = records.get(q).getSleepOnset();
                Date wakeTime = records.get(q).getWakeTime();
                // The cast narrows the millisecond difference to int before the division, and
                // integer division truncates: 30,630,000 ms gives 510 minutes rather than 510.5.
                int minuteWake = (int) (wakeTime.getTime() - onsetTime.getTime()) / (1000 * 60);
                int minuteOnset;
                // A negative span gets one day added, e.g. -60 becomes 1380 minutes.
                if (minuteWake < 0) {
                    minuteWake += 1440;
                }
                    // Minutes spent in interruptions are subtracted: 510 minutes with 30
                    // interrupted gives 480, stored as 8.0 hours in xy.
                    minuteOnset = minuteWake - records.get(q).getInterruptionDuration();
                // The q·0.00001 offset makes equal hour values distinct, so after sorting they are
                // strictly increasing, which LoessInterpolator requires of its x values.
                xy[q][0] = minuteOnset / 60. + (q * 0.00001);
                xy[q][1] = records.get(q).getScore();
                // The same minutes without the offset, kept whole so equal durations can be
                // grouped.
                dateMinutes[q] = minuteWake - records.get(q).getInterruptionDuration(); // for use with linspace
                double numHoursRec = (double) minuteOnset / 60.;
                // numHours tracks the longest time asleep, taken before the offset, for the axis
                // maximum.
                if (numHoursRec > numHours) {
                    numHours = (float) numHoursRec;
                }
            }
            // sort rows based on the first column
            Arrays.sort(xy, new Comparator<double[]>() {
                @Override
                public int compare(double[] row1, double[] row2) {
                    // Sorting by x makes equal values form contiguous runs and gives LOESS
                    // increasing x values.
                    return Double.compare(row1[0], row2[0]);
                }
            });
            // keep the minutes in the same order as the sorted rows
            Arrays.sort(dateMinutes);
            // After both sorts, onsetTimesInt lists the grouping minutes in the same row order as
            // xy. The walks below rely on this to map each run of equal minutes to its xy rows.
            ArrayList<Integer> onsetTimesInt = AppUtils.toIntList(dateMinutes);
            // pull out unique values as an arraylist
            ArrayList<Integer> uniqueOnsetTimesInt = new ArrayList<>(new TreeSet<>(onsetTimesInt));

            // extract percentage score alone from 2d arraylist and make unique as arraylist
            HashSet<Integer> uniquePercentScores = new HashSet<>(AppUtils.toIntList(AppUtils.column(xy, 1)));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            // The smoothed branch needs more than 10 records, at least two distinct scores and
            // more than one distinct duration. With 11 records and bandwidth 0.8, each local fit
            // uses (int)(0.8·11) = 8 points. Eleven records that all share one score take the raw
            // branch.
            if (n > 10 && uniquePercentScores.size() >= 2 && uniqueOnsetTimesInt.size() > 1) {

                // Add jitter to x-values to prevent collisions
                if (uniqueOnsetTimesInt.size() < 6) {
                    // Jitter applies only when there are fewer than 6 distinct durations. Each
                    // repeated value is spread over 5 minutes: upward from the smallest value,
                    // downward from the largest, and across ±5 around the others, so x stays
                    // within the observed range.
                    int maxDuration = Collections.max(uniqueOnsetTimesInt);
                    int minDuration = Collections.min(uniqueOnsetTimesInt);
                    double[] jitteredDurations;
                    int i = 0;
                    for (int a : uniqueOnsetTimesInt) {
                        // first find all the indices of this value
                        ArrayList<Integer> indicesOfNumWeeks = new ArrayList<>();
                        // Collects the run of rows holding value a. Because both lists are sorted,
                        // this consumes exactly that run and leaves i at the first row of the next
                        // value.
                        while (i < onsetTimesInt.size() && onsetTimesInt.get(i) == a) {
                            indicesOfNumWeeks.add(i);
                            i += 1;
                        }
                        // then jitter the xy values
                        if (indicesOfNumWeeks.size() > 1) {
                            if (a == minDuration) {
                                // The smallest duration spreads only upward, so no point falls
                                // below the shortest sleep.
                                jitteredDurations = AppUtils.linspace(a, (a + 5.), indicesOfNumWeeks.size());
                            } else if (a == maxDuration) {
                                jitteredDurations = AppUtils.linspace((a - 5.), a, indicesOfNumWeeks.size());
                            } else {
                                jitteredDurations = AppUtils.linspace((a - 5.), (a + 5.), indicesOfNumWeeks.size());
                            }
                            for (int q = 0; q < indicesOfNumWeeks.size(); q++) {
                                // Jittered minutes are converted back to hours, replacing the
                                // offset-based x of these rows.
                                xy[indicesOfNumWeeks.get(q)][0] = jitteredDurations[q] / 60.;
                        }
                        }
                    }
                }

                // smooth the percentage scores as a function of the numbers of hours
                LoessInterpolator loess = new LoessInterpolator(0.8, 1);
                // LoessInterpolator(0.8, 1) fits each point from the nearest 80% of points and
                // runs one robustness pass that downweights outliers. The result is the smoothed
                // score at every x, in row order.
                double[] yHat_smooth_vec = loess.smooth(AppUtils.column(xy, 0), AppUtils.column(xy, 1));  // smoothed

                double[] residuals = new double[yHat_smooth_vec.length];
                for (int i=0;i<yHat_smooth_vec.length;i++){
                    residuals[i] = Math.abs(yHat_smooth_vec[i] - AppUtils.column(xy, 1)[i]); // get absolute deviation
                }
                // Smoothing the absolute residuals against the same x gives a local typical
                // deviation, which sets the band half-width below.
                double[] yLb_smooth_vec_for_err = loess.smooth(AppUtils.column(xy, 0), residuals); // smoothed absolute deviation
                // as a function of number of hours

                ArrayList<Entry> entries = new ArrayList<>();
                ArrayList<Entry> entries1 = new ArrayList<>();
                ArrayList<Entry> entries2 = new ArrayList<>();
                for (int i = 0; i < yHat_smooth_vec.length; i++){
                    entries.add(new Entry((float)AppUtils.column(xy, 0)[i], (float) yHat_smooth_vec[i]));
                    // The band is the fit ± 2 × smoothed deviation, clamped. A fit of 60 with
                    // deviation 25 gives an upper bound of min(100, 110) = 100 and a lower bound
                    // of max(0, 10) = 10.
                    entries1.add(new Entry((float)AppUtils.column(xy, 0)[i], (float) Math.min(100, yHat_smooth_vec[i] + (yLb_smooth_vec_for_err[i] * 2))));
                    entries2.add(new Entry((float)AppUtils.column(xy, 0)[i], (float) Math.max(0, yHat_smooth_vec[i] - (yLb_smooth_vec_for_err[i] * 2))));
                }
                // The fill runs between the two bounds through ListFillFormatter, and
                // showDurationChart expects exactly three sets.
                LineDataSet mainDataSet = new LineDataSet(entries, "mean");
                LineDataSet upperBoundSet = new LineDataSet(entries1, "upper");
                LineDataSet lowerBoundSet = new LineDataSet(entries2, "lower");

                mainDataSet.setLineWidth(2);
                mainDataSet.setDrawCircles(false);
                mainDataSet.setColor(scaleColor);

                upperBoundSet.setDrawCircles(false);
                upperBoundSet.setColor(Color.TRANSPARENT);

                lowerBoundSet.setDrawCircles(false);
                lowerBoundSet.setColor(Color.TRANSPARENT);
                lowerBoundSet.setFillColor(scaleColor);
                // Band fill alpha 155 of 255; setLegendTexts blends the legend swatch at the
                // matching fraction 0.61.
                lowerBoundSet.setFillAlpha(155);
                lowerBoundSet.setDrawFilled(true);
                lowerBoundSet.setFillFormatter(new ListFillFormatter(upperBoundSet));

                dataSets.add(mainDataSet); // add the data sets
                dataSets.add(upperBoundSet);
                dataSets.add(lowerBoundSet);
            }
            else {
                // scale selected but not enough data to calculate distributions so just display the scores
                ArrayList<Entry> scatterEntries = new ArrayList<>();
                ArrayList<Double> xValues = new ArrayList<>();
                ArrayList<Double> yValues = new ArrayList<>();

                // Repeated durations collapse to one point per distinct minute value, with the
                // median score of its rows. E.g. rows at 400, 400 and 480 minutes with scores 40,
                // 60 and 70 give (6.67 h, 50) and (8 h, 70).
                if (uniqueOnsetTimesInt.size() < n) {
                xValues = new ArrayList<>();
                yValues = new ArrayList<>();

                double[] xValuesOptions = new double[uniqueOnsetTimesInt.size()];

                double[]  yValuesOptions = new double[uniqueOnsetTimesInt.size()];
                int i = 0;
                for (int a = 0; a < uniqueOnsetTimesInt.size(); a++) {
                    // all indices with the same value
                    ArrayList<Integer> indices = new ArrayList<>();
                    while (i < onsetTimesInt.size() && onsetTimesInt.get(i).equals(uniqueOnsetTimesInt.get(a))) {
                        indices.add(i);
                        i += 1;
                    }
                    if (indices.size() > 1) {
                        // copyOfRange excludes its end index, so it is given one past the last
                        // row of the group.
                        yValuesOptions[a] = StatUtils.percentile(Arrays.copyOfRange(AppUtils.column(xy, 1), indices.get(0), indices.get(indices.size() - 1) + 1), 50.0);
                    } else {
                        yValuesOptions[a] = AppUtils.column(xy, 1)[indices.get(0)];
                    }
                    // x is the distinct minute value in hours, without the offset.
                    xValuesOptions[a] = uniqueOnsetTimesInt.get(a) / 60.;
                }
                Double[] xValsDoubles = ArrayUtils.toObject(xValuesOptions);
                xValues = new ArrayList<>(Arrays.asList(xValsDoubles));
                Double[] yValsDoubles = ArrayUtils.toObject(yValuesOptions);
                yValues = new ArrayList<>(Arrays.asList(yValsDoubles));
            } else {
                // x is hours and y is score, as in the grouped branch.
                xValues = AppUtils.toDoubleList(AppUtils.column(xy, 0));
                yValues = AppUtils.toDoubleList(AppUtils.column(xy, 1));
            }
                // The loop bound fits both branches. The grouped one has one value per distinct
                // duration, and the other runs only when every duration is distinct, so its lists
                // hold that many entries.
                for (int a = 0; a < uniqueOnsetTimesInt.size(); a++) {
                    scatterEntries.add(new Entry(xValues.get(a).floatValue(), yValues.get(a).floatValue()));
                }
                // A single line joins the points in x order, drawn without circles in the scale
                // color.
                LineDataSet dataSet = new LineDataSet(scatterEntries, "raw"); // add entries to dataset
                dataSet.setColor(scaleColor);
                dataSet.setLineWidth(2);
                dataSet.setDrawCircles(false);
                dataSets.add(dataSet);
            }
            data = new ScaledLineData(dataSets);
            // largestValue carries the longest hours slept, which showDurationChart uses to size the
            // axis.
            data.setLargestValue(numHours);
            // Per-point value labels are turned off for every set in this data.
            data.setDrawValues(false);
        }
        return data;
    }

    /**
     * Uses the same smoothed-band or raw-line scheme as makeOnsetChart, with sleep quality on x.
     * There is no distinct-score check, and the jitter width is tied to the gap between quality
     * values.
     */
    private static LineData makeFallAsleepChart(SleepSeries sleepSeries) {
        ArrayList<SleepRecord> records = sleepSeries.getRecords();
        LineData data = new LineData();

        if (!records.isEmpty()) {
            int scaleColor = Color.parseColor(sleepSeries.getColor());
            int n = records.size();

            // build 2d array with sleep quality in column 0 and score in column 1
            double[][] xy = new double[n][2];

            for (int q = 0; q < n; q ++) {
                // The q·0.00001 offset keeps equal quality values strictly increasing after the
                // sort, as LOESS needs.
                xy[q][0] = records.get(q).getQuality() + (q * 0.00001);
                xy[q][1] = records.get(q).getScore();
            }
            // sort rows based on the first column
            Arrays.sort(xy, new Comparator<double[]>() {
                @Override
                public int compare(double[] row1, double[] row2) {
                    return Double.compare(row1[0], row2[0]);
                }
            });
            // AppUtils.toIntList turns the offset x values into integers; rows with equal integers
            // form one group below.
            ArrayList<Integer> onsetTimesInt = AppUtils.toIntList(AppUtils.column(xy, 0));
            // pull out unique values as an arraylist
            ArrayList<Integer> uniqueOnsetTimesInt = new ArrayList<>(new TreeSet<>(onsetTimesInt));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            // Smoothing needs more than 10 records and at least two distinct integer x values.
            if (n > 10 && uniqueOnsetTimesInt.size() > 1) {

                LoessInterpolator loess = new LoessInterpolator(0.8, 1);
                // Add jitter to x-values to prevent collisions
                if (uniqueOnsetTimesInt.size() < 6) {
                    int maxDuration = Collections.max(uniqueOnsetTimesInt);
                    int minDuration = Collections.min(uniqueOnsetTimesInt);
                    double[] jitteredDurations;
                    int i = 0;
                    for (int a : uniqueOnsetTimesInt) {
                        // first find all the indices of this value
                        ArrayList<Integer> indicesOfNumWeeks = new ArrayList<>();
                        while (i < onsetTimesInt.size() && onsetTimesInt.get(i) == a) {
                            indicesOfNumWeeks.add(i);
                            i += 1;
                        }
                        // then jitter the xy values
                        if (indicesOfNumWeeks.size() > 1) {
                            // keep each group within half the smallest gap so groups do not overlap
                            double halfWidth = Math.min(5., smallestGap(uniqueOnsetTimesInt) / 2.);
                            // E.g. distinct values 2, 3 and 5 have a smallest gap of 1, so
                            // halfWidth is 0.5. A run of four at 2 becomes 2, 2.125, 2.25 and
                            // 2.375, stopping short of 2.5, where a run at 3 would start.
                            if (a == minDuration) {
                                jitteredDurations = spreadBelow(a, (a + halfWidth), indicesOfNumWeeks.size());
                            } else if (a == maxDuration) {
                                // The largest value spreads downward from a − halfWidth to a
                                // through AppUtils.linspace.
                                jitteredDurations = AppUtils.linspace((a - halfWidth), a, indicesOfNumWeeks.size());
                            } else {
                                jitteredDurations = spreadBelow((a - halfWidth), (a + halfWidth), indicesOfNumWeeks.size());
                            }
                            for (int q = 0; q < indicesOfNumWeeks.size(); q++) {
                                // The rows of a run get increasing x in row order, so the run
                                // stays sorted for smoothing.
                                xy[indicesOfNumWeeks.get(q)][0] = jitteredDurations[q];
                            }
                        }
                    }
                }


                // smooth the percentage scores as a function of the quality
                double[] yHat_smooth_vec = loess.smooth(AppUtils.column(xy, 0), AppUtils.column(xy, 1));  // smoothed

                double[] residuals = new double[yHat_smooth_vec.length];
                for (int i=0;i<yHat_smooth_vec.length;i++){
                    residuals[i] = Math.abs(yHat_smooth_vec[i] - AppUtils.column(xy, 1)[i]); // get absolute deviation
                }
                // The band below is built as in makeOnsetChart: the fit ± 2 × this smoothed
                // deviation, clamped to 0..100.
                double[] yLb_smooth_vec_for_err = loess.smooth(AppUtils.column(xy, 0), residuals); // smoothed absolute deviation

                ArrayList<Entry> entries = new ArrayList<>();
                ArrayList<Entry> entries1 = new ArrayList<>();
                ArrayList<Entry> entries2 = new ArrayList<>();
                for (int i = 0; i < yHat_smooth_vec.length; i++){
                    entries.add(new Entry((float)AppUtils.column(xy, 0)[i], (float) yHat_smooth_vec[i]));
                    entries1.add(new Entry((float)AppUtils.column(xy, 0)[i], (float) Math.min(100, yHat_smooth_vec[i] + (yLb_smooth_vec_for_err[i] * 2))));
                    entries2.add(new Entry((float)AppUtils.column(xy, 0)[i], (float) Math.max(0, yHat_smooth_vec[i] - (yLb_smooth_vec_for_err[i] * 2))));
                }
                LineDataSet mainDataSet = new LineDataSet(entries, "mean");
                LineDataSet upperBoundSet = new LineDataSet(entries1, "upper");
                LineDataSet lowerBoundSet = new LineDataSet(entries2, "lower");

                mainDataSet.setLineWidth(2);
                mainDataSet.setDrawCircles(false);
                mainDataSet.setColor(scaleColor);

                upperBoundSet.setDrawCircles(false);
                upperBoundSet.setColor(Color.TRANSPARENT);

                lowerBoundSet.setDrawCircles(false);
                lowerBoundSet.setColor(Color.TRANSPARENT);
                lowerBoundSet.setFillColor(scaleColor);
                lowerBoundSet.setFillAlpha(155);
                lowerBoundSet.setDrawFilled(true);
                lowerBoundSet.setFillFormatter(new ListFillFormatter(upperBoundSet));

                dataSets.add(mainDataSet); // add the data sets
                dataSets.add(upperBoundSet);
                dataSets.add(lowerBoundSet);

            }
            else {
                // scale selected but not enough data to calculate distributions so just display the scores
                ArrayList<Entry> scatterEntries = new ArrayList<>();
                double[] xValues = new double[uniqueOnsetTimesInt.size()];
                double[] yValues = new double[uniqueOnsetTimesInt.size()];
                int i = 0;
                for (int a = 0; a < uniqueOnsetTimesInt.size(); a++) {
                    // all indices with the same value
                    ArrayList<Integer> indices = new ArrayList<>();
                    while (i < onsetTimesInt.size() && onsetTimesInt.get(i).equals(uniqueOnsetTimesInt.get(a))) {
                        indices.add(i);
                        i+=1;
                    }
                    if (indices.size() > 1) {
                        yValues[a] = StatUtils.percentile(Arrays.copyOfRange(AppUtils.column(xy, 1), indices.get(0), indices.get(indices.size() - 1) + 1), 50.0);
                    } else {
                        yValues[a] = AppUtils.column(xy, 1)[indices.get(0)];
                    }
                    // In the raw branch, x is the integer quality value itself.
                    xValues[a] = uniqueOnsetTimesInt.get(a);
                }

                for (int a = 0; a < uniqueOnsetTimesInt.size(); a++) {
                    scatterEntries.add(new Entry((float) xValues[a], (float) yValues[a]));
                }
                LineDataSet dataSet = new LineDataSet(scatterEntries, "raw"); // add entries to dataset
                dataSet.setColor(scaleColor);
                dataSet.setLineWidth(2);
                dataSet.setDrawCircles(false);
                dataSets.add(dataSet);
            }
            data = new LineData(dataSets);
            data.setDrawValues(false);
        }
        return data;
    }

    /**
     * Plots score against minutes between bed time and sleep onset. It makes the same
     * smoothed-band or raw-line choice as makeFallAsleepChart, but with a fixed ±5-minute jitter.
     */
    private static LineData makeWakeChart(SleepSeries sleepSeries) {
        ArrayList<SleepRecord> records = sleepSeries.getRecords();
        LineData data = new LineData();

        if (!records.isEmpty()) {
            int scaleColor = Color.parseColor(sleepSeries.getColor());
            int n = records.size();

            // build 2d array with minutes to fall asleep in column 0 and score in column 1
            double[][] xy = new double[n][2];

            for (int q = 0; q < n; q ++) {
                Date onsetTime = records.get(q).getBedTime();
                Date wakeTime = records.get(q).getSleepOnset();
                // Uses the same int narrowing and truncating division as makeOnsetChart, so the
                // span comes out in whole minutes.
                int minuteWake = (int) (wakeTime.getTime() - onsetTime.getTime()) / (1000 * 60);
                if (minuteWake < 0) {
                    minuteWake += 1440;
                }
                // Spans are folded into 0..720. A negative span gains a day first, and anything
                // over 12 hours is measured the other way round: -30 becomes 1410 and then 30, and
                // 800 becomes 640.
                if (minuteWake > 720) {
                    minuteWake = 1440 - minuteWake;
                }
                // The offset breaks ties to meet the LOESS ordering requirement, as in the other
                // builders.
                xy[q][0] = minuteWake + (q * 0.00001);
                xy[q][1] = records.get(q).getScore();
            }
            // sort rows based on the first column
            Arrays.sort(xy, new Comparator<double[]>() {
                @Override
                public int compare(double[] row1, double[] row2) {
                    return Double.compare(row1[0], row2[0]);
                }
            });
            ArrayList<Integer> onsetTimesInt = AppUtils.toIntList(AppUtils.column(xy, 0));
            // pull out unique values as an arraylist
            ArrayList<Integer> uniqueOnsetTimesInt = new ArrayList<>(new TreeSet<>(onsetTimesInt));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            // Unlike makeOnsetChart, there is no distinct-score check here.
            if (n > 10 && uniqueOnsetTimesInt.size() > 1) {

                LoessInterpolator loess = new LoessInterpolator(0.8, 1);
                // Add jitter to x-values to prevent collisions
                if (uniqueOnsetTimesInt.size() < 6) {
                    int maxDuration = Collections.max(uniqueOnsetTimesInt);
                    int minDuration = Collections.min(uniqueOnsetTimesInt);
                    double[] jitteredDurations;
                    int i = 0;
                    for (int a : uniqueOnsetTimesInt) {
                        // first find all the indices of this value
                        ArrayList<Integer> indicesOfNumWeeks = new ArrayList<>();
                        while (i < onsetTimesInt.size() && onsetTimesInt.get(i) == a) {
                            indicesOfNumWeeks.add(i);
                            i += 1;
                        }
                        // then jitter the xy values
                        if (indicesOfNumWeeks.size() > 1) {
                            if (a == minDuration) {
                                // Fixed 5-minute spread: upward from the smallest value, downward
                                // from the largest, and ±5 around the rest, as in makeOnsetChart
                                // but left in minutes.
                                jitteredDurations = AppUtils.linspace(a, (a + 5.), indicesOfNumWeeks.size());
                            } else if (a == maxDuration) {
                                jitteredDurations = AppUtils.linspace((a - 5.), a, indicesOfNumWeeks.size());
                            } else {
                                jitteredDurations = AppUtils.linspace((a - 5.), (a + 5.), indicesOfNumWeeks.size());
                            }
                            for (int q = 0; q < indicesOfNumWeeks.size(); q++) {
                                xy[indicesOfNumWeeks.get(q)][0] = jitteredDurations[q];
                            }
                        }
                    }
                }


                // smooth the percentage scores as a function of the minutes to fall asleep
                double[] yHat_smooth_vec = loess.smooth(AppUtils.column(xy, 0), AppUtils.column(xy, 1));  // smoothed

                double[] residuals = new double[yHat_smooth_vec.length];
                for (int i=0;i<yHat_smooth_vec.length;i++){
                    residuals[i] = Math.abs(yHat_smooth_vec[i] - AppUtils.column(xy, 1)[i]); // get absolute deviation
                }
                // The band half-width is twice this smoothed deviation, clamped to 0..100 as
                // above.
                double[] yLb_smooth_vec_for_err = loess.smooth(AppUtils.column(xy, 0), residuals); // smoothed absolute deviation

                ArrayList<Entry> entries = new ArrayList<>();
                ArrayList<Entry> entries1 = new ArrayList<>();
                ArrayList<Entry> entries2 = new ArrayList<>();
                for (int i = 0; i < yHat_smooth_vec.length; i++){
                    entries.add(new Entry((float)AppUtils.column(xy, 0)[i], (float) yHat_smooth_vec[i]));
                    entries1.add(new Entry((float)AppUtils.column(xy, 0)[i], (float) Math.min(100, yHat_smooth_vec[i] + (yLb_smooth_vec_for_err[i] * 2))));
                    entries2.add(new Entry((float)AppUtils.column(xy, 0)[i], (float) Math.max(0, yHat_smooth_vec[i] - (yLb_smooth_vec_for_err[i] * 2))));
                }
                LineDataSet mainDataSet = new LineDataSet(entries, "mean");
                LineDataSet upperBoundSet = new LineDataSet(entries1, "upper");
                LineDataSet lowerBoundSet = new LineDataSet(entries2, "lower");

                mainDataSet.setLineWidth(2);
                mainDataSet.setDrawCircles(false);
                mainDataSet.setColor(scaleColor);

                upperBoundSet.setDrawCircles(false);
                upperBoundSet.setColor(Color.TRANSPARENT);

                lowerBoundSet.setDrawCircles(false);
                lowerBoundSet.setColor(Color.TRANSPARENT);
                lowerBoundSet.setFillColor(scaleColor);
                lowerBoundSet.setFillAlpha(155);
                lowerBoundSet.setDrawFilled(true);
                lowerBoundSet.setFillFormatter(new ListFillFormatter(upperBoundSet));

                dataSets.add(mainDataSet); // add the data sets
                dataSets.add(upperBoundSet);
                dataSets.add(lowerBoundSet);

            }
            else {
                // scale selected but not enough data to calculate distributions so just display the scores
                ArrayList<Entry> scatterEntries = new ArrayList<>();
                double[] xValues = new double[uniqueOnsetTimesInt.size()];
                double[] yValues = new double[uniqueOnsetTimesInt.size()];
                int i = 0;
                for (int a = 0; a < uniqueOnsetTimesInt.size(); a++) {
                    // all indices with the same value
                    ArrayList<Integer> indices = new ArrayList<>();
                    while (i < onsetTimesInt.size() && onsetTimesInt.get(i).equals(uniqueOnsetTimesInt.get(a))) {
                        indices.add(i);
                        i+=1;
                    }
                    if (indices.size() > 1) {
                        yValues[a] = StatUtils.percentile(Arrays.copyOfRange(AppUtils.column(xy, 1), indices.get(0), indices.get(indices.size() - 1) + 1), 50.0);
                    } else {
                        yValues[a] = AppUtils.column(xy, 1)[indices.get(0)];
                    }
                    // In the raw branch, x is the whole-minute value.
                    xValues[a] = uniqueOnsetTimesInt.get(a);
                }

                for (int a = 0; a < uniqueOnsetTimesInt.size(); a++) {
                    scatterEntries.add(new Entry((float) xValues[a], (float) yValues[a]));
                }
                LineDataSet dataSet = new LineDataSet(scatterEntries, "raw"); // add entries to dataset
                dataSet.setColor(scaleColor);
                dataSet.setLineWidth(2);
                dataSet.setDrawCircles(false);
                dataSets.add(dataSet);
            }
            data = new LineData(dataSets);
            data.setDrawValues(false);
        }
        return data;
    }

    /**
     * Draws percentile bands of the score for each interruption count from 0 to 3: a 5–95 band, a
     * 25–75 band and a median line. Only counts that have records are joined.
     */
    private static LineData makePercentileChart(SleepSeries sleepSeries) {
        ArrayList<SleepRecord> records = sleepSeries.getRecords();
        LineData data = new LineData();

        if (!records.isEmpty()) {
            // x axis will be number of awakenings
            ArrayList<Integer>[] interRuptionScores = new ArrayList[4];
            for (int i = 0; i < interRuptionScores.length; i++) {
                interRuptionScores[i] = new ArrayList<Integer>();
            }
            for (SleepRecord r : records) {
                // The count indexes the buckets directly. A count outside 0..3 throws
                // ArrayIndexOutOfBoundsException inside map, which the breaks branch of loadCharts
                // turns into the no-data message.
                interRuptionScores[r.getInterruptionCount()].add(r.getScore());
            }

            ArrayList<Entry> five_percent_values = new ArrayList<>();
            ArrayList<Entry> Q1_values = new ArrayList<>();
            ArrayList<Entry> median_values = new ArrayList<>();
            ArrayList<Entry> Q3_values = new ArrayList<>();
            ArrayList<Entry> ninety_five_percent_values = new ArrayList<>();

            // Empty buckets add no entries, so the lines skip those counts and join their
            // neighbours.
            for (int i = 0; i < interRuptionScores.length; i++) {
                if (interRuptionScores[i].size() > 0) {
                    double[] interRuptionScores_i = new double[interRuptionScores[i].size()];
                    for (int j = 0; j < interRuptionScores_i.length; j++) {
                        interRuptionScores_i[j] = interRuptionScores[i].get(j);
                    }
                    // StatUtils.percentile uses its default estimation. A bucket holding one score
                    // gives that score for every percentile, so its bands collapse onto the
                    // median.
                    ninety_five_percent_values.add(new Entry((float) i, (float)StatUtils.percentile(interRuptionScores_i, 95)));
                    Q3_values.add(new Entry((float) i, (float)StatUtils.percentile(interRuptionScores_i, 75)));
                    median_values.add(new Entry((float) i, (float)StatUtils.percentile(interRuptionScores_i, 50)));
                    Q1_values.add(new Entry((float) i, (float)StatUtils.percentile(interRuptionScores_i, 25)));
                    five_percent_values.add(new Entry((float) i, (float)StatUtils.percentile(interRuptionScores_i, 5)));
                }
            }

            LineDataSet mean_line = new LineDataSet(median_values, "");
            LineDataSet ninety_five_percent = new LineDataSet(ninety_five_percent_values, "");
            LineDataSet Q3_col4 = new LineDataSet(Q3_values, "");
            LineDataSet Q1_col4 = new LineDataSet(Q1_values, "");
            LineDataSet five_percent = new LineDataSet(five_percent_values, "");

            ninety_five_percent.setColor(Color.TRANSPARENT);
            ninety_five_percent.setDrawCircles(false);

            Q3_col4.setColor(Color.TRANSPARENT);
            Q3_col4.setDrawCircles(false);

            // Uses the static textColor, so this color follows the theme of the most recent
            // onAttach.
            mean_line.setColor(ColorUtils2.interpolateColor(Color.parseColor(sleepSeries.getColor()), textColor, 0.5f));
            mean_line.setLineWidth(2);
            mean_line.setDrawCircles(false);

            Q1_col4.setColor(Color.TRANSPARENT);
            Q1_col4.setDrawCircles(false);
            // Alpha 255 makes the 25–75 band opaque, filled from Q1 up to the Q3 set through
            // ListFillFormatter.
            Q1_col4.setFillAlpha(255);
            Q1_col4.setFillColor(Color.parseColor(sleepSeries.getColor()));
            Q1_col4.setDrawFilled(true);
            Q1_col4.setFillFormatter(new ListFillFormatter(Q3_col4));

            five_percent.setColor(Color.TRANSPARENT);
            five_percent.setDrawCircles(false);
            // The 5–95 band uses alpha 155, the same band alpha as the other charts.
            five_percent.setFillAlpha(155);
            five_percent.setFillColor(Color.parseColor(sleepSeries.getColor()));
            five_percent.setDrawFilled(true);
            five_percent.setFillFormatter(new ListFillFormatter(ninety_five_percent));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            // There are five sets in total, which is why showBreaksChart tests for more than one
            // set rather than exactly three.
            dataSets.add(ninety_five_percent); // add top dataSet
            dataSets.add(Q3_col4);
            dataSets.add(Q1_col4);
            dataSets.add(five_percent);
            dataSets.add(mean_line); // median line - added last so it is drawn on top of the others
            data = new LineData(dataSets);
            data.setDrawValues(false);
        }
        return data;
    }
    /**
     * Plots score against interruption duration in minutes, with LOESS bandwidth 0.85 and jitter
     * at any number of distinct durations.
     */
    private static LineData makeTimeSeriesChart(SleepSeries sleepSeries) {
        ArrayList<SleepRecord> records = sleepSeries.getRecords();
        LineData data = new LineData();

        if (!records.isEmpty()) {
            int scaleColor = Color.parseColor(sleepSeries.getColor());
            int n = records.size();

            // build 2d array with interruption duration in column 0 and score in column 1
            double[][] xy = new double[n][2];
            for (int q = 0; q < n; q ++) {
                // No tie-breaking offset here; repeated durations are separated only by the jitter
                // below.
                xy[q][0] = records.get(q).getInterruptionDuration();
                xy[q][1] = records.get(q).getScore();
            }
            // sort rows based on the first column
            Arrays.sort(xy, new Comparator<double[]>() {
                @Override
                public int compare(double[] row1, double[] row2) {
                    return Double.compare(row1[0], row2[0]);
                }
            });
            // Integer durations, in the same row order as xy after the sort.
            ArrayList<Integer> durationHours = AppUtils.toIntList(AppUtils.column(xy, 0));
            // pull out unique values as an arraylist
            ArrayList<Integer> uniqueOnsetTimesInt = new ArrayList<>(new TreeSet<>(durationHours));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            // Smoothing needs more than 10 records and more than one distinct duration.
            if (n > 10 && uniqueOnsetTimesInt.size() > 1) {

                // Add jitter to x-values to prevent collisions
                int maxDuration = Collections.max(uniqueOnsetTimesInt);
                int minDuration = Collections.min(uniqueOnsetTimesInt);
                double[] jitteredDurations;
                int i = 0;
                for (int a : uniqueOnsetTimesInt) {
                    // first find all the indices of this value
                    ArrayList<Integer> indicesOfNumWeeks = new ArrayList<>();
                    while (i < durationHours.size() && durationHours.get(i) == a) {
                        indicesOfNumWeeks.add(i);
                        i += 1;
                    }
                    // then jitter the xy values
                    if (indicesOfNumWeeks.size() > 1) {
                        double halfWidth;
                        // Short durations (under 30 min) get up to ±2.5 min and longer ones up to
                        // ±5 min, never more than half the smallest gap, so groups do not overlap.
                        if (a < 30) {
                            halfWidth = 2.5;
                        } else {
                            halfWidth = 5;
                        }
                        // E.g. distinct durations 0, 10 and 60 have a smallest gap of 10, so a run
                        // at 0 spreads 2.5 minutes and a run at 60 spreads 5. With a smallest gap
                        // of 4, both spread 2.
                        halfWidth = Math.min(halfWidth, smallestGap(uniqueOnsetTimesInt) / 2.);
                        if (a == minDuration) {
                            // spreadBelow excludes its end, so the lowest run stops short of where
                            // the next run's spread begins.
                            jitteredDurations = spreadBelow(a, (a + halfWidth), indicesOfNumWeeks.size());
                        } else if (a == maxDuration) {
                            jitteredDurations = AppUtils.linspace((a - halfWidth), a, indicesOfNumWeeks.size());
                        } else {
                            jitteredDurations = spreadBelow((a - halfWidth), (a + halfWidth), indicesOfNumWeeks.size());
                        }
                        for (int q = 0; q < indicesOfNumWeeks.size(); q++) {
                            xy[indicesOfNumWeeks.get(q)][0] = jitteredDurations[q];
                        }
                    }
                }
                // Bandwidth 0.85 makes each local fit use 85% of the points, a little smoother
                // than the 0.8 of the other builders.
                LoessInterpolator loess = new LoessInterpolator(0.85, 1);
                double[] yHat_smooth_vec = loess.smooth(AppUtils.column(xy, 0), AppUtils.column(xy, 1));  // smoothed

                double[] residuals = new double[yHat_smooth_vec.length];
                for (int i1 = 0; i1 < yHat_smooth_vec.length; i1++) {
                    residuals[i1] = Math.abs(yHat_smooth_vec[i1] - AppUtils.column(xy, 1)[i1]); // get absolute deviation
                }
                double[] yLb_smooth_vec_for_err = loess.smooth(AppUtils.column(xy, 0), residuals); // smoothed absolute deviation

                ArrayList<Entry> entries = new ArrayList<>();
                ArrayList<Entry> entries1 = new ArrayList<>();
                ArrayList<Entry> entries2 = new ArrayList<>();
                for (int i1 = 0; i1 < yHat_smooth_vec.length; i1++) {
                    entries.add(new Entry((float) AppUtils.column(xy, 0)[i1], (float) yHat_smooth_vec[i1]));
                    entries1.add(new Entry((float) AppUtils.column(xy, 0)[i1], (float) Math.min(100, yHat_smooth_vec[i1] + (yLb_smooth_vec_for_err[i1] * 2))));
                    entries2.add(new Entry((float) AppUtils.column(xy, 0)[i1], (float) Math.max(0, yHat_smooth_vec[i1] - (yLb_smooth_vec_for_err[i1] * 2))));
                }
                LineDataSet mainDataSet = new LineDataSet(entries, "mean");
                LineDataSet upperBoundSet = new LineDataSet(entries1, "upper");
                LineDataSet lowerBoundSet = new LineDataSet(entries2, "lower");

                mainDataSet.setLineWidth(2);
                mainDataSet.setDrawCircles(false);
                mainDataSet.setColor(scaleColor);

                upperBoundSet.setDrawCircles(false);
                upperBoundSet.setColor(Color.TRANSPARENT);

                lowerBoundSet.setDrawCircles(false);
                lowerBoundSet.setColor(Color.TRANSPARENT);
                lowerBoundSet.setFillColor(scaleColor);
                lowerBoundSet.setFillAlpha(155);
                lowerBoundSet.setDrawFilled(true);
                lowerBoundSet.setFillFormatter(new ListFillFormatter(upperBoundSet));

                dataSets.add(mainDataSet); // add the data sets
                dataSets.add(upperBoundSet);
                dataSets.add(lowerBoundSet);
            }
            else {
                // scale selected but not enough data to calculate distributions so just display the scores
                ArrayList<Entry> scatterEntries = new ArrayList<>();
                double[] xValues = new double[uniqueOnsetTimesInt.size()];

                double[]  yValues = new double[uniqueOnsetTimesInt.size()];
                int i = 0;
                for (int a = 0; a < uniqueOnsetTimesInt.size(); a++) {
                    // all indices with the same value
                    ArrayList<Integer> indices = new ArrayList<>();
                    while (i < durationHours.size() && durationHours.get(i).equals(uniqueOnsetTimesInt.get(a))) {
                        indices.add(i);
                        i += 1;
                    }
                    if (indices.size() > 1) {
                        yValues[a] = StatUtils.percentile(Arrays.copyOfRange(AppUtils.column(xy, 1), indices.get(0), indices.get(indices.size() - 1) + 1), 50.0);
                    } else {
                        yValues[a] = AppUtils.column(xy, 1)[indices.get(0)];
                    }
                    // In the raw branch, x is the duration in minutes.
                    xValues[a] = uniqueOnsetTimesInt.get(a);
                }

                for (int a = 0; a < uniqueOnsetTimesInt.size(); a++) {
                    scatterEntries.add(new Entry((float) xValues[a], (float) yValues[a]));
                }
                LineDataSet dataSet = new LineDataSet(scatterEntries, "raw"); // add entries to dataset
                dataSet.setColor(scaleColor);
                dataSet.setLineWidth(2);
                dataSet.setDrawCircles(false);
                dataSets.add(dataSet);
            }
            data = new LineData(dataSets);
            data.setDrawValues(false);
        }
        return data;
    }

    /**
     * Returns count evenly spaced values from start up to, but not including, end.
     */
    private static double[] spreadBelow(double start, double end, int count) {
        double[] values = new double[count];
        for (int k = 0; k < count; k++) {
            // E.g. start 10, end 12 and count 4 give 10, 10.5, 11 and 11.5; count 0 gives an empty
            // array.
            values[k] = start + (end - start) * k / count;
        }
        return values;
    }

    /**
     * Returns the smallest difference between neighbouring values of a sorted list.
     */
    private static int smallestGap(List<Integer> sortedValues) {
        // Starts at Integer.MAX_VALUE, which is returned when the list has fewer than two values.
        // The callers pass TreeSet-sorted lists with at least two values, so the result is at
        // least 1. E.g. 2, 3, 5 gives 1.
        int gap = Integer.MAX_VALUE;
        for (int k = 1; k < sortedValues.size(); k++) {
            gap = Math.min(gap, sortedValues.get(k) - sortedValues.get(k - 1));
        }
        return gap;
    }

    /**
     * Fills the parallel key, label and color arrays in map order and selects the first scale. If
     * the map is empty the arrays stay null, so the spinner keeps its placeholder and no chart load
     * starts.
     */
    private void onSleepDataLoaded(LinkedHashMap<String, HashMap<String, String>> scaleParameters) {
        // Runs on the main thread with the fetchSleepData result.
        if (!scaleParameters.isEmpty()) {
            // LinkedHashMap keeps insertion order, so spinner positions follow the order of the
            // map.
            scaleKeys = scaleParameters.keySet().toArray(new String[scaleParameters.size()]);
            scaleLabels = new String[scaleKeys.length];
            scaleColors = new String[scaleKeys.length];

            for (int q = 0; q < scaleKeys.length; q++) {
                // Each map value is read for its label and color, which are stored at the same
                // index as the key.
                scaleLabels[q] = scaleParameters.get(scaleKeys[q]).get("label");
                scaleColors[q] = scaleParameters.get(scaleKeys[q]).get("color");
            }
            if (scaleLabels.length > 0) {
                selectedKey = scaleKeys[0];
            }
            // mark the pro items if free
            if (!((InsightsSleepActivity) getActivity()).isProUser()) {
                // Casting getActivity requires the host to be InsightsSleepActivity. Only labels
                // get the pro suffix; keys stay unchanged, so checks against proScaleIds still
                // match by key.
                for (int i = 0; i < scaleLabels.length; i++) {
                    if (proScaleIds.contains(scaleKeys[i])) {
                        scaleLabels[i] += getString(R.string.pro_subscript);
                    }
                }
            }
        }
        // This is also non-null when an earlier load filled the arrays, so an empty map then
        // rebuilds the spinner from the old arrays.
        if (scaleLabels != null) {
            setupScaleSpinner();
        }
    }

    private void showAsleepChart(LineData data) {
        // Three sets mean a smoothed band, which needs FilledLineRenderer to draw the fill between
        // the bound sets. One raw set or none uses the plain LineChartRenderer. A new renderer is
        // installed on every call.
        if (data.getDataSetCount() == 3) {
            asleepChart.setRenderer(new FilledLineRenderer(asleepChart, asleepChart.getAnimator(), asleepChart.getViewPortHandler()));
        } else {
            asleepChart.setRenderer(new LineChartRenderer(asleepChart, asleepChart.getAnimator(), asleepChart.getViewPortHandler()));
        }

        asleepChart.setData(data);
        asleepChart.notifyDataSetChanged();
        asleepChart.postInvalidate();
    }

    /**
     * Makes the same renderer choice as showAsleepChart and also sets the x-axis maximum from
     * largestValue.
     */
    private void showDurationChart(ScaledLineData data) {
        if (data.getDataSetCount() == 3) {
            durationChart.setRenderer(new FilledLineRenderer(durationChart, durationChart.getAnimator(), durationChart.getViewPortHandler()));
        } else {
            durationChart.setRenderer(new LineChartRenderer(durationChart, durationChart.getAnimator(), durationChart.getViewPortHandler()));
        }

        if (data.getLargestValue() > 12f) {
            // need an even number to line up with whole hours
            int fullHourLimit = (int) (data.getLargestValue() + 2f) / 2;
            xAxis.setAxisMaximum(fullHourLimit * 2f);
        } else {
            // Resets to 12 because xAxis keeps any wider maximum from an earlier load.
            xAxis.setAxisMaximum(12f);
        }

        // notifyDataSetChanged recalculates ranges from the new data, and postInvalidate requests
        // a redraw.
        durationChart.setData(data);
        durationChart.notifyDataSetChanged();
        durationChart.postInvalidate();
    }

    private void showInterDurationChart(LineData data) {
        // Three sets select FilledLineRenderer for the band; otherwise the plain renderer is used.
        if (data.getDataSetCount() == 3) {
            interDurationChart.setRenderer(new FilledLineRenderer(interDurationChart, interDurationChart.getAnimator(), interDurationChart.getViewPortHandler()));
        } else {
            interDurationChart.setRenderer(new LineChartRenderer(interDurationChart, interDurationChart.getAnimator(), interDurationChart.getViewPortHandler()));
        }

        interDurationChart.setData(data);
        interDurationChart.notifyDataSetChanged();
        interDurationChart.postInvalidate();
    }

    private void showBreaksChart(LineData data) {
        // The percentile data has five sets, two of them filled, so any count above one selects
        // FilledLineRenderer.
        if (data.getDataSetCount() > 1) {
            breaksChart.setRenderer(new FilledLineRenderer(breaksChart, breaksChart.getAnimator(), breaksChart.getViewPortHandler()));
        } else {
            breaksChart.setRenderer(new LineChartRenderer(breaksChart, breaksChart.getAnimator(), breaksChart.getViewPortHandler()));
        }

        breaksChart.setData(data);
        breaksChart.notifyDataSetChanged();
        breaksChart.postInvalidate();
    }

    private void showQualityChart(LineData data) {
        // A smoothed result has three sets and needs FilledLineRenderer; a raw line uses the plain
        // one.
        if (data.getDataSetCount() == 3) {
            qualityChart.setRenderer(new FilledLineRenderer(qualityChart, qualityChart.getAnimator(), qualityChart.getViewPortHandler()));
        } else {
            qualityChart.setRenderer(new LineChartRenderer(qualityChart, qualityChart.getAnimator(), qualityChart.getViewPortHandler()));
        }

        qualityChart.setData(data);
        qualityChart.notifyDataSetChanged();
        qualityChart.postInvalidate();
    }

    /**
     * Changes only the text a chart shows while it has no data; data already set stays on screen.
     */
    private void setNoDataTexts()
    {
        // add text to charts when none selected
        durationChart.setNoDataText(getString(R.string.no_data_to_display));
        qualityChart.setNoDataText(getString(R.string.no_data_to_display));
        interDurationChart.setNoDataText(getString(R.string.no_data_to_display));
        breaksChart.setNoDataText(getString(R.string.no_data_to_display));
        asleepChart.setNoDataText(getString(R.string.no_data_to_display));
    }

    /**
     * Installs the loaded labels and starts the first chart load for the current selectedKey and
     * selectedIndex.
     */
    private void setupScaleSpinner() {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                getContext(), R.layout.spinner_item_centered, scaleLabels);
        // The dropdown uses the platform item layout, while the closed spinner uses the centered
        // one.
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // apply the adapter to the spinner
        scaleSpinner.setAdapter(spinnerAdapter);

        // set item selected listener
        scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Picking a pro scale without pro access shows a dialog and moves the spinner back to
            // selectedIndex, leaving the selection fields and charts unchanged. Any other pick
            // updates both selection fields and reloads.
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Check if chart to be shown is an extra scale and user doesn't have pro scales unlocked
                if (!((InsightsSleepActivity) getActivity()).isProUser() & proScaleIds.contains(scaleKeys[position])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.pro_scales_selected_summary)
                            .setTitle(R.string.pro_scales_selected);
                    builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                        // OK button
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((InsightsSleepActivity) getActivity()).showPurchaseDialog(0);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // cancel button
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Restores the previous position so the blocked scale is not left displayed in
                    // the spinner.
                    scaleSpinner.setSelection(selectedIndex);
                } else {
                    // Both fields are set before loadCharts, because its query and labels read
                    // them.
                    selectedKey = scaleKeys[position];
                    selectedIndex = position;
                    loadCharts();
                }


            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Loads charts without waiting for a spinner callback. If the spinner later reports its
        // initial position, onItemSelected reloads and the clear() in loadCharts cancels this
        // load.
        loadCharts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the composite cancels any query or chart build still running, so pending
        // results are not delivered. A disposed composite also disposes anything added to it
        // later.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume once a scale is chosen, so the charts come from a fresh query.
        // While selectedKey still holds the placeholder, as before onSleepDataLoaded has run, the
        // charts get the no-data text instead.
        if (!selectedKey.equals(getString(R.string.none))) {
            loadCharts();
        } else {
            setNoDataTexts();
        }
    }

    public void share() {
        // rootLayout is null until onCreateView runs, and sharing is skipped until then.
        if (rootLayout != null) {
            ShareHelper.shareView(rootLayout, getContext());
        }
    }

}
