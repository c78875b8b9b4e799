/*
 * Plots how sleep measures vary with the value of one chosen scale: five charts share a 0–100 x
 * axis of scale values and show hours slept, quality, minutes between bed time and sleep time,
 * interruption minutes, and the share of nights with zero to three interruptions. onAttach and
 * onCreate resolve colors and a three-month window, onCreateView styles the charts, and
 * onViewCreated starts fetchScales. When onScalesLoaded has filled the parallel scaleIds and
 * scaleLabels arrays, setupScaleSpinner installs them and calls loadChartData. loadChartData
 * publishes one database query to five static builders and hands each result to its show method on
 * the main thread. All subscriptions share one CompositeDisposable, cleared at each reload.
 */
package app.insights2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;

import info.cyvatix.cyvatix.Insights.Sleep.InsightsSleepActivity;
import info.cyvatix.cyvatix.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import app.database.MoodDatabaseHelper;

import io.reactivex.rxjava3.observables.ConnectableObservable;

import org.apache.commons.lang3.ArrayUtils;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import org.apache.commons.math3.stat.StatUtils;

import app.util.AppUtils;
import app.util.ShareHelper;

import app.chart.ColorUtils2;
import app.chart.ScaledLineData;
import app.chart.ListFillFormatter;
import app.chart.FilledLineRenderer;

/**
 * Requires its host activity to be an InsightsSleepActivity: onScalesLoaded and the spinner
 * listener cast getActivity() to it to call isProUser and showPurchaseDialog, so any other host
 * fails with a ClassCastException once scales arrive.
 */
public class SleepBeforeFragment extends Fragment {


    /**
     * Query window handed to getSleepRecords as longs. onCreate sets endDate to the moment of
     * creation and startDate three calendar months before it.
     */
    Date startDate;
    Date endDate;
    String startDateText, endDateText;
    /**
     * Built in onCreateView with the pattern dd MMM ''yy; the doubled quote prints a single
     * literal apostrophe before the two-digit year.
     */
    SimpleDateFormat dateFormat;
    /**
     * scaleIds, scaleLabels and scaleColors are parallel arrays filled together in onScalesLoaded,
     * in the map's iteration order, so spinner position i, scaleIds[i] and scaleLabels[i] refer to
     * the same scale. They stay null until a non-empty scale map arrives.
     */
    private String[] scaleIds;
    private String[] scaleLabels;
    private String[] scaleColors;
    /**
     * Ids read from the extra_scales_ids array resource. For a non-pro user, choosing one of these
     * ids opens the purchase prompt instead of reloading the charts.
     */
    private List proScaleIds;
    private Spinner scaleSpinner;
    /**
     * Id passed to getSleepRecords. It starts as the localized none string, which onViewCreated
     * compares against, and becomes scaleIds[0] once scales load, then whatever scale the spinner
     * last accepted.
     */
    private String selectedScale;
    private ConstraintLayout rootLayout;
    private LineChart durationChart, qualityChart, interDurationChart, asleepChart;
    private BarChart breaksChart;
    /**
     * Kept as a field because showDurationChart moves its maximum on every load, above 12 when a
     * night in the data runs longer.
     */
    private YAxis durationAxis;
    private TextView durationXLabel, qualityXLabel, interruptsXLabel, interDurationXLabel, asleepXLabel;
    private int textColor, surfaceColor;
    /**
     * Holds every live subscription: fetchScales and each of the five chart streams add themselves
     * in onSubscribe. loadChartData clears it, which cancels earlier loads but leaves the
     * container usable; onDestroy disposes it for good.
     */
    private CompositeDisposable disposable;
    /**
     * Spinner position of the last scale that was accepted and loaded. updateAxisLabels reads its
     * label, and a rejected pro choice snaps the spinner back to it.
     */
    private int selectedIndex = 0;
    /**
     * Static so the static build methods can read them on computation threads. Each onAttach
     * overwrites them, so all instances of this fragment share whichever values were written last.
     */
    private static int durationColor, qualityColor, interruptDurationColor, asleepColor;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With resolveRefs true the attribute is followed to its final resource; the color is then
        // loaded through that resourceId.
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        textColor = context.getColor(typedValue.resourceId);
        TypedValue typedValue2 = new TypedValue();
        theme.resolveAttribute(R.attr.colorSurface, typedValue2, true);
        surfaceColor = context.getColor(typedValue2.resourceId);
        // After super.onAttach, getContext() returns the same context that was passed in.
        durationColor = getContext().getColor(R.color.colorB_500);
        qualityColor = getContext().getColor(R.color.colorD0_500);
        interruptDurationColor = getContext().getColor(R.color.purple);
        asleepColor = getContext().getColor(R.color.colorT_500);
        // Arrays.asList wraps the resource array as a fixed-size list; it is only ever queried
        // with contains.
        proScaleIds = Arrays.asList(context.getResources().getStringArray(R.array.extra_scales_ids));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RxJavaPlugins holds one global handler, so this routes errors no observer can receive,
        // such as a failure arriving after its subscription was disposed, from every RxJava stream
        // in the process to logLoadError, not only this fragment's streams.
        RxJavaPlugins.setErrorHandler((Throwable throwable) ->
                SleepBeforeFragment.logLoadError(throwable));
        endDate = new Date();
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls the year back when needed and clamps the day to the length of the
        // target month.
        calendar.add(Calendar.MONTH, -3);
        startDate = calendar.getTime();
        // Placeholder until scales load; onViewCreated compares against this very string to decide
        // on the no-data text.
        selectedScale = getString(R.string.none);
        disposable = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_insights_sleep_before, container, false);
        scaleSpinner = view.findViewById(R.id.spinner_insights_sleep_before);
        // Until fetchScales returns, the spinner shows a single none entry; setupScaleSpinner
        // later replaces this adapter with the real labels.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.none));
        ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_centered, items);
        adapter.setDropDownViewResource(R.layout.custom_spinner);
        scaleSpinner.setAdapter(adapter);

        Button dateRangeButton = view.findViewById(R.id.btn_insights_sleep_before_date_range);
        String label = getString(R.string.date_range);

        dateFormat = new SimpleDateFormat("dd MMM ''yy");
        startDateText = dateFormat.format(startDate);
        endDateText = dateFormat.format(endDate);
        // The date_range string takes the start text and then the end text as its two format
        // arguments.
        dateRangeButton.setText(String.format(label, startDateText, endDateText));
        dateRangeButton.setOnClickListener(new DateRangeClickListener(this, label, dateRangeButton));

        rootLayout = view.findViewById(R.id.cl_insights_sleep_before);
        TextView durationLegend = view.findViewById(R.id.tv_insights_sleep_before_duration_legend);
        TextView qualityLegend = view.findViewById(R.id.tv_insights_sleep_before_quality_legend);
        TextView interruptsLegend = view.findViewById(R.id.tv_insights_sleep_before_interrupts_legend);
        TextView interDurationLegend = view.findViewById(R.id.tv_insights_sleep_before_inter_duration_legend);
        TextView asleepLegend = view.findViewById(R.id.tv_insights_sleep_before_asleep_legend);
        // Html.fromHtml with a mode flag exists only from API 24; older devices use the
        // single-argument form, which parses like FROM_HTML_MODE_LEGACY. Each estimate_ci legend
        // gets the line color as hex and that color blended with the surface color at 0.61, which
        // is about 155/255, the fill alpha the band builders use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            durationLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    ColorUtils2.toHex(durationColor),
                    ColorUtils2.blendColors(durationColor, surfaceColor, 0.61)),
                    Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            qualityLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    ColorUtils2.toHex(qualityColor),
                    ColorUtils2.blendColors(qualityColor, surfaceColor, 0.61)),
                    Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            // The interruption legend takes the four stack colors in the same order
            // buildBreaksData assigns them to 0, 1, 2 and 3 interruptions.
            interruptsLegend.setText(Html.fromHtml(String.format(getString(R.string.zero_one_two_three),
                    ColorUtils2.colorIndigo, ColorUtils2.colorDeepPurple, ColorUtils2.colorPurple, ColorUtils2.colorPink),
                    Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            interDurationLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    ColorUtils2.toHex(interruptDurationColor),
                    ColorUtils2.blendColors(interruptDurationColor, surfaceColor, 0.61)),
                    Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            asleepLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    ColorUtils2.toHex(asleepColor),
                    ColorUtils2.blendColors(asleepColor, surfaceColor, 0.61)),
                    Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            durationLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    ColorUtils2.toHex(durationColor),
                    ColorUtils2.blendColors(durationColor, surfaceColor, 0.61))), TextView.BufferType.SPANNABLE);
            qualityLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    ColorUtils2.toHex(qualityColor),
                    ColorUtils2.blendColors(qualityColor, surfaceColor, 0.61))), TextView.BufferType.SPANNABLE);
            interruptsLegend.setText(Html.fromHtml(String.format(getString(R.string.zero_one_two_three),
                    ColorUtils2.colorIndigo, ColorUtils2.colorDeepPurple, ColorUtils2.colorPurple, ColorUtils2.colorPink)), TextView.BufferType.SPANNABLE);
            interDurationLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    ColorUtils2.toHex(interruptDurationColor),
                    ColorUtils2.blendColors(interruptDurationColor, surfaceColor, 0.61))), TextView.BufferType.SPANNABLE);
            asleepLegend.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                    ColorUtils2.toHex(asleepColor),
                    ColorUtils2.blendColors(asleepColor, surfaceColor, 0.61))), TextView.BufferType.SPANNABLE);
        }
        // Captions under each chart that name the selected scale; updateAxisLabels rewrites all
        // five at the start of every load.
        durationXLabel = view.findViewById(R.id.tv_insights_sleep_before_duration_xaxis);
        qualityXLabel = view.findViewById(R.id.tv_insights_sleep_before_quality_xaxis);
        interruptsXLabel = view.findViewById(R.id.tv_insights_sleep_before_interrupts_xaxis);
        interDurationXLabel = view.findViewById(R.id.tv_insights_sleep_before_inter_duration_xaxis);
        asleepXLabel = view.findViewById(R.id.tv_insights_sleep_before_asleep_xaxis);
        // Hours on the y axis run 0 to 12 in steps of 1 by default, and showDurationChart may
        // raise the top. The x axis spans the scale range 0–100 with labels at multiples of 5.
        durationChart = (LineChart) view.findViewById(R.id.lc_sleep_before_duration);
        durationAxis = durationChart.getAxisLeft();
        durationAxis.setAxisMinimum(0);
        durationAxis.setAxisMaximum(12);
        durationAxis.setGranularityEnabled(true);
        durationAxis.setGranularity(1);
        durationAxis.setValueFormatter(new ColorUtils2.ThousandsFormatter());
        durationAxis.setTextColor(textColor);
        durationAxis.setAxisLineColor(textColor);
        durationChart.getAxisRight().setEnabled(false);
        XAxis xAxis = durationChart.getXAxis();
        xAxis.setTextColor(textColor);
        xAxis.setAxisLineColor(textColor);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0);
        xAxis.setAxisMaximum(100);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(5);
        durationChart.getLegend().setEnabled(false);
        durationChart.getDescription().setEnabled(false);
        // Clears the view's will-not-draw flag so Android calls the chart's onDraw.
        durationChart.setWillNotDraw(false);
        // Animates newly drawn data along x over 500 ms.
        durationChart.animateX(500);
        // Shown while the chart holds no data; loadChartData either supplies data or an onError
        // swaps in the no-data text.
        durationChart.setNoDataText(getString(R.string.wait_till_loaded));
        // Quality runs 0–100 on y, the same range buildQualityData clamps its band to.
        qualityChart = (LineChart) view.findViewById(R.id.lc_sleep_before_quality);
        YAxis qualityAxis = qualityChart.getAxisLeft();
        qualityAxis.setAxisMinimum(0);
        qualityAxis.setAxisMaximum(100);
        qualityAxis.setGranularityEnabled(true);
        qualityAxis.setGranularity(5);
        qualityAxis.setValueFormatter(new ColorUtils2.ThousandsFormatter());
        qualityAxis.setTextColor(textColor);
        qualityAxis.setAxisLineColor(textColor);
        qualityChart.getAxisRight().setEnabled(false);
        XAxis xAxisQuality = qualityChart.getXAxis();
        xAxisQuality.setTextColor(textColor);
        xAxisQuality.setAxisLineColor(textColor);
        xAxisQuality.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisQuality.setAxisMinimum(0);
        xAxisQuality.setAxisMaximum(100);
        xAxisQuality.setGranularityEnabled(true);
        xAxisQuality.setGranularity(5);
        qualityChart.getLegend().setEnabled(false);
        qualityChart.getDescription().setEnabled(false);
        qualityChart.setWillNotDraw(false);
        qualityChart.animateX(500);
        qualityChart.setNoDataText(getString(R.string.wait_till_loaded));
        // No y maximum is set here, so the axis follows the data; values are minutes and, after
        // the fold in buildAsleepData, never exceed 720.
        asleepChart = (LineChart) view.findViewById(R.id.lc_sleep_before_asleep);
        YAxis asleepAxis = asleepChart.getAxisLeft();
        asleepAxis.setAxisMinimum(0);
        asleepAxis.setGranularityEnabled(true);
        asleepAxis.setGranularity(5);
        asleepAxis.setTextColor(textColor);
        asleepAxis.setAxisLineColor(textColor);
        asleepChart.getAxisRight().setEnabled(false);
        XAxis xAxisAsleep = asleepChart.getXAxis();
        xAxisAsleep.setTextColor(textColor);
        xAxisAsleep.setAxisLineColor(textColor);
        xAxisAsleep.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisAsleep.setAxisMinimum(0);
        xAxisAsleep.setAxisMaximum(100);
        xAxisAsleep.setGranularityEnabled(true);
        xAxisAsleep.setGranularity(5);
        asleepChart.getLegend().setEnabled(false);
        asleepChart.getDescription().setEnabled(false);
        asleepChart.setWillNotDraw(false);
        asleepChart.animateX(500);
        asleepChart.setNoDataText(getString(R.string.wait_till_loaded));
        // Interruption minutes run 0–240 on y, matching the cap buildInterruptDurationData puts on
        // the band's upper edge.
        interDurationChart = (LineChart) view.findViewById(R.id.lc_sleep_before_inter_duration);
        YAxis interDurationAxis = interDurationChart.getAxisLeft();
        interDurationAxis.setAxisMinimum(0);
        interDurationAxis.setAxisMaximum(240);
        interDurationAxis.setGranularityEnabled(true);
        interDurationAxis.setGranularity(5);
        interDurationAxis.setValueFormatter(new ColorUtils2.ThousandsFormatter());
        interDurationAxis.setTextColor(textColor);
        interDurationAxis.setAxisLineColor(textColor);
        interDurationChart.getAxisRight().setEnabled(false);
        XAxis xAxisInterDuration = interDurationChart.getXAxis();
        xAxisInterDuration.setTextColor(textColor);
        xAxisInterDuration.setAxisLineColor(textColor);
        xAxisInterDuration.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisInterDuration.setAxisMinimum(0);
        xAxisInterDuration.setAxisMaximum(100);
        xAxisInterDuration.setGranularityEnabled(true);
        xAxisInterDuration.setGranularity(5);
        interDurationChart.getLegend().setEnabled(false);
        interDurationChart.getDescription().setEnabled(false);
        interDurationChart.setWillNotDraw(false);
        interDurationChart.animateX(500);
        interDurationChart.setNoDataText(getString(R.string.wait_till_loaded));
        // Stacked bars, one per bin of ten scale points; y is the percent of that bin's nights,
        // 0–100.
        breaksChart = (BarChart) view.findViewById(R.id.bc_sleep_before_breaks);
        YAxis breaksAxis = breaksChart.getAxisLeft();
        breaksAxis.setAxisMinimum(0);
        breaksAxis.setAxisMaximum(100);
        breaksAxis.setGranularityEnabled(true);
        breaksAxis.setGranularity(5);
        breaksAxis.setValueFormatter(new ColorUtils2.RoundedPercentFormatter());
        breaksAxis.setTextColor(textColor);
        breaksAxis.setAxisLineColor(textColor);
        breaksChart.getAxisRight().setEnabled(false);
        XAxis xAxisBreaks = breaksChart.getXAxis();
        xAxisBreaks.setTextColor(textColor);
        xAxisBreaks.setAxisLineColor(textColor);
        xAxisBreaks.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Bars sit at x = 0 to 9, so running the axis from -0.5 to 9.5 with 11 forced labels
        // places a label on each bin edge rather than under each bar.
        xAxisBreaks.setAxisMinimum(-0.5f);
        xAxisBreaks.setAxisMaximum(9.5f);
        xAxisBreaks.setLabelCount(11, true);
        xAxisBreaks.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Maps an edge back to a scale value: -0.5 → 0, 4.5 → 10·5 = 50, 9.5 → 100,
                // printed as a whole number.
                return new DecimalFormat("###,###,##0").format(10 * (value + 0.5));
            }
        });
        xAxisBreaks.setGranularityEnabled(true);
        xAxisBreaks.setGranularity(1);
        breaksChart.getLegend().setEnabled(false);
        breaksChart.getDescription().setEnabled(false);
        // With touch off the bars can't be highlighted, dragged or zoomed.
        breaksChart.setTouchEnabled(false);
        breaksChart.setNoDataText(getString(R.string.wait_till_loaded));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fetchScales delivers later on the main thread, so on a first creation the check below
        // still sees the none value from onCreate; it only differs when the view is rebuilt after
        // a scale was chosen.
        fetchScales();
        if (selectedScale.equals(getString(R.string.none)))
            showNoDataMessages();
    }

    /**
     * Starts one background query and fans its result out to five chart builders. Each run first
     * clears the CompositeDisposable, cancelling an earlier run, and then adds its new
     * subscriptions to it.
     */
    final void loadChartData() {
        // Clearing first keeps a slower earlier load, for another scale or range, from landing on
        // the charts after this one.
        disposable.clear();
        // Needs scaleLabels, so this method may only run after onScalesLoaded has filled the
        // arrays.
        updateAxisLabels();

        // A fresh helper on each load; the query callable below captures it.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        //split into parallel operations
        ConnectableObservable<ArrayList> sleepRecords = Observable
                .fromCallable(() -> this.querySleepRecords(db))
                .subscribeOn(Schedulers.io())
                .publish();

        // publish() shares a single run of the query among the five subscribers below, and nothing
        // executes until connect() at the end, so every branch is subscribed before the one
        // emission. Each branch switches to its own computation worker, so the five builds can run
        // in parallel, then returns to the main thread to touch its chart.
        sleepRecords.observeOn(Schedulers.computation()).map((ArrayList records) ->
                toDurationChartData(records))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ScaledLineData>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(ScaledLineData result) {
                        showDurationChart(result);
                    }

                    // A failed build clears that chart and shows the no-data text.
                    @Override
                    public void onError(Throwable e) {
                        durationChart.setNoDataText(getString(R.string.no_data_to_display));
                        durationChart.clear();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }
                });

        sleepRecords.observeOn(Schedulers.computation()).map((ArrayList records) ->
                toQualityChartData(records))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(LineData result) {
                        showQualityChart(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed query reaches all five onError handlers, so every chart then
                        // shows the no-data text; a failure inside one build affects only its own
                        // chart.
                        qualityChart.setNoDataText(getString(R.string.no_data_to_display));
                        qualityChart.clear();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }
                });

        sleepRecords.observeOn(Schedulers.computation()).map((ArrayList records) ->
                toAsleepChartData(records))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(LineData result) {
                        showAsleepChart(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        asleepChart.setNoDataText(getString(R.string.no_data_to_display));
                        asleepChart.clear();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }
                });

        sleepRecords.observeOn(Schedulers.computation()).map((ArrayList records) ->
                toInterruptDurationChartData(records))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(LineData result) {
                        showInterruptDurationChart(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        interDurationChart.setNoDataText(getString(R.string.no_data_to_display));
                        interDurationChart.clear();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }
                });

        sleepRecords.observeOn(Schedulers.computation()).map((ArrayList records) ->
                toBreaksChartData(records))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BarData>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(BarData result) {
                        showBreaksChart(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        breaksChart.setNoDataText(getString(R.string.no_data_to_display));
                        breaksChart.clear();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }
                });
        // Starts the io-thread query; querySleepRecords reads startDate, endDate and selectedScale
        // when it runs on that thread, not when this method was entered.
        sleepRecords.connect();
    }

    private void updateAxisLabels() {
        // All five captions show the same text, including any pro suffix onScalesLoaded appended
        // to the label.
        durationXLabel.setText(scaleLabels[selectedIndex]);
        qualityXLabel.setText(scaleLabels[selectedIndex]);
        interruptsXLabel.setText(scaleLabels[selectedIndex]);
        interDurationXLabel.setText(scaleLabels[selectedIndex]);
        asleepXLabel.setText(scaleLabels[selectedIndex]);
    }

    /**
     * Runs on a computation thread inside a map step of loadChartData; each to*ChartData method
     * only forwards to its build method.
     */
    private static ScaledLineData toDurationChartData(ArrayList records) {
        ScaledLineData result = buildDurationData(records);
        return result;
    }

    /**
     * Builds the chart of minutes between bed time and sleep time against scale value. With enough
     * varied data it fits a LOESS curve plus a band of two smoothed absolute residuals around it;
     * otherwise it draws a plain line, collapsing records that share an integer scale value to
     * their median. Empty input returns a LineData with no sets, which showAsleepChart draws with
     * the plain renderer.
     */
    private static LineData buildAsleepData(ArrayList records) {
        LineData result = new LineData();
        if (!records.isEmpty()) {
            ArrayList<SleepRecord> sleepRecords = records;
            int pos = 0;
            ArrayList<Double> values = new ArrayList<>();
            ArrayList<Double> dateScores = new ArrayList<>();

            for (SleepRecord sleepRecord : sleepRecords) {
                Date sleepTime = sleepRecord.getBedTime();
                // A negative gap means sleep time reads as earlier than bed time, as when the two
                // lie on either side of midnight: a gap of -1410 minutes becomes 30.
                int sleepDuration = (int) (sleepRecord.getSleepTime().getTime() - sleepTime.getTime()) / 60000;
                if (sleepDuration < 0) { //wrap around midnight
                    sleepDuration += 1440;
                }
                // A gap of 800 becomes 1440 - 800 = 640, so every value ends between 0 and 720.
                if (sleepDuration > 720) { //take the shorter way around the clock
                    sleepDuration = 1440 - sleepDuration;
                }
                values.add((double) sleepDuration);
                // Each record's x gets an offset of 0.0001 per position, so equal scale values
                // become distinct x values, which LoessInterpolator needs since it rejects x
                // values that aren't strictly increasing. Below 10,000 records the offset stays
                // under 1, so the int cast below still recovers the scale value.
                double jitter = pos++ * 0.0001;
                double timeVal = sleepRecord.getScaleValue() + jitter;
                dateScores.add(timeVal);
            }
            ArrayList<Integer> dateValues = new ArrayList<>();
            for (double dateScore : dateScores) {
                dateValues.add((int) dateScore);
            }
            // Ascending distinct integer scale values; how many there are decides between fitting,
            // spreading and the fallback line.
            ArrayList<Integer> distinctDates = new ArrayList<>(new TreeSet<>(dateValues));
            ArrayList<ILineDataSet> sets = new ArrayList<>();
            // Fits only with more than 10 records, at least two distinct y values and more than
            // one distinct scale value. For example, 12 nights all at scale value 40 fail the last
            // test and fall through to the fallback, which collapses them to a single median
            // point.
            if (values.size() > 10 & new HashSet<>(values).size() >= 2 & distinctDates.size() > 1) {
                // With fewer than 6 distinct scale values, records that share a value are spread
                // evenly over a range 5 or 10 wide, replacing the tiny offset, so they no longer
                // sit stacked at one x.
                if (distinctDates.size()<6) { //jitter points
                    int maxDate = Collections.max(distinctDates);
                    int minDate = Collections.min(distinctDates);
                    int startPos = 0;
                    for (int thisDate : distinctDates) {
                        ArrayList<Integer> indices = new ArrayList<>();
                        // Walks dateValues in step with the ascending distinct values and only
                        // collects a run while consecutive records share thisDate, so it relies on
                        // records arriving sorted by scale value.
                        while ( (startPos < dateValues.size()) && (dateValues.get(startPos)==thisDate)) {
                            indices.add(startPos);
                            startPos++;
                        }
                        if (indices.size() > 1) { //don't jitter points where we have only one measure
                            if (thisDate == minDate) {
                                // e.g. three records at the lowest value 20 → x = 20, 22.5, 25,
                                // linspace includes both ends.
                                double[] equallySpacedDates = AppUtils.linspace(thisDate, thisDate + 5, indices.size()); //lowest value: spread up to value+5
                                for (int i = 0; i < indices.size(); i++) {
                                    dateScores.set(indices.get(i), equallySpacedDates[i]);
                                }
                            } else {
                                if (thisDate == maxDate) {
                                    // For example, three records at the highest value 80 become
                                    // 75, 77.5 and 80.
                                    double[] equallySpacedDates = AppUtils.linspace(thisDate - 5, thisDate, indices.size()); //highest value: spread from value-5
                                    for (int i = 0; i < indices.size(); i++) {
                                        dateScores.set(indices.get(i), equallySpacedDates[i]);
                                    }
                                } else {
                                    // Values that are neither lowest nor highest spread both ways:
                                    // three records at 50 become 45, 50 and 55.
                                    double[] equallySpacedDates = AppUtils.linspace(thisDate - 5, thisDate + 5, indices.size()); //spread between value-5 and value+5
                                    for (int i = 0; i < indices.size(); i++) {
                                        dateScores.set(indices.get(i), equallySpacedDates[i]);
                                    }
                                }
                            }
                        }
                    }
                }
                // Bandwidth 0.8 (fraction of points per local fit) and one robustness iteration.
                LoessInterpolator limiter = new LoessInterpolator(0.8, 1);
                // fitted[i] is the smoothed y at dateScores[i]. The absolute residuals are then
                // smoothed with the same settings to give band, the local typical distance of
                // points from the curve.
                double[] fitted = limiter.smooth(AppUtils.toDoubleArray(dateScores), AppUtils.toDoubleArray(values));
                double[] residValues = new double[fitted.length];
                for (int i = 0; i < fitted.length; i++) {
                    residValues[i] = Math.abs(fitted[i] - values.get(i));
                }
                double[] band = limiter.smooth(AppUtils.toDoubleArray(dateScores), residValues);
                ArrayList<Entry> mainEntries = new ArrayList<>();
                ArrayList<Entry> topEntries = new ArrayList<>();
                ArrayList<Entry> bottomEntries = new ArrayList<>();
                for (int i = 0; i < fitted.length; i++) {
                    mainEntries.add(new Entry(dateScores.get(i).floatValue(), (float) fitted[i]));
                    // Band edges are fitted ± 2·band with the lower edge floored at 0: fitted 30
                    // with band 5 gives 20 to 40, fitted 6 with band 5 gives 0 to 16.
                    topEntries.add(new Entry(dateScores.get(i).floatValue(), (float) (fitted[i] + 2 * band[i])));
                    bottomEntries.add(new Entry(dateScores.get(i).floatValue(), (float) Math.max(0, fitted[i] - 2 * band[i])));
                }
                // Set order matters: showAsleepChart picks FilledLineRenderer only when there are
                // exactly three sets, and the bottom set carries the fill, with a
                // ListFillFormatter built from the top set.
                LineDataSet main = new LineDataSet(mainEntries, "");
                LineDataSet top = new LineDataSet(topEntries, "");
                LineDataSet bottom = new LineDataSet(bottomEntries, "");
                main.setColor(asleepColor);
                main.setLineWidth(2f);
                main.setDrawCircles(false);
                top.setDrawCircles(false);
                // Both edge lines are transparent, so only the main line and the fill are visible.
                top.setColor(Color.TRANSPARENT);
                bottom.setDrawCircles(false);
                bottom.setColor(Color.TRANSPARENT);
                bottom.setFillColor(asleepColor);
                // Alpha 155 of 255 is about 61% opaque, the same weight the legends use for their
                // blended swatch.
                bottom.setFillAlpha(155);
                bottom.setDrawFilled(true);
                bottom.setFillFormatter(new ListFillFormatter(top));
                sets.add(main);
                sets.add(top);
                sets.add(bottom);
            } else {
                //skip fit
                ArrayList<Entry> entries = new ArrayList<>();
                // Aggregation runs only when some records share an integer scale value; when every
                // value is unique each record keeps its offset x.
                if (distinctDates.size() < dateScores.size()) {
                    double[] dateMeans = new double[distinctDates.size()];
                    double[] valueMeans = new double[distinctDates.size()];
                    int currentPos = 0;
                    for (int d = 0; d < distinctDates.size(); d++) {
                        ArrayList<Integer> datePositions = new ArrayList<>();
                        while ( (currentPos < dateValues.size()) && (dateValues.get(currentPos).equals(distinctDates.get(d)))) {
                            datePositions.add(currentPos);
                            currentPos++;
                        }
                        if (datePositions.size() > 1) {
                            // Median of the contiguous run: values 6, 7 and 9 give 7, and an even
                            // run such as 6 and 8 gives 7 under StatUtils' default estimation.
                            double medianVal = StatUtils.percentile(AppUtils.toDoubleArray(values.subList(datePositions.get(0), datePositions.get(datePositions.size() - 1) + 1)), 50.0);
                            valueMeans[d] = medianVal;
                        } else
                            valueMeans[d] = values.get(datePositions.get(0));
                        // A collapsed point takes the bare integer scale value as its x.
                        dateMeans[d] = distinctDates.get(d);
                    }
                    Double[] aggregateDates = ArrayUtils.toObject(dateMeans);
                    // Both lists are replaced by one entry per distinct value, so the loop below
                    // draws one point per scale value.
                    dateScores = new ArrayList<>(Arrays.asList(aggregateDates));
                    Double[] aggregateValues = ArrayUtils.toObject(valueMeans);
                    values = new ArrayList<>(Arrays.asList(aggregateValues));
                }
                for (int i = 0; i < values.size(); i++) {
                    Entry entry;
                    entry = new Entry(dateScores.get(i).floatValue(), values.get(i).floatValue());
                    entries.add(entry);
                }
                LineDataSet dataSet = new LineDataSet(entries, "");
                dataSet.setColor(asleepColor);
                dataSet.setLineWidth(2f);
                dataSet.setDrawCircles(false);
                sets.add(dataSet);
            }
            // Only non-empty input replaces the empty result; point values are hidden so just the
            // lines show.
            result = new LineData(sets);
            result.setDrawValues(false);
        }
        return result;
    }

    /**
     * Same fit-or-fallback pipeline as buildAsleepData, but y is hours asleep: the sleep-to-wake
     * gap in minutes, wrapped past midnight, minus interruption minutes, divided by 60. Unlike the
     * asleep gap there is no 720-minute fold, so a 20-hour gap stays 20 hours. It also records the
     * largest y and caps the band's upper edge at the axis top.
     */
    private static ScaledLineData buildDurationData(ArrayList records) {
        ScaledLineData result = new ScaledLineData();
        if (!records.isEmpty()) {
            ArrayList<SleepRecord> sleepRecords = records;
            int pos = 0;
            ArrayList<Double> values = new ArrayList<>();
            ArrayList<Double> dateScores = new ArrayList<>();
            // The largest value is passed on through setLargestValue and read by showDurationChart
            // to stretch the y axis.
            float largestValue = 0;
            for (SleepRecord sleepRecord : sleepRecords) {
                Date sleepTime = sleepRecord.getSleepTime();
                // For example, sleep time 23:00 and wake time 07:00 on the same day give -960,
                // wrapped to 480 minutes; with 30 interruption minutes dayVal is 450 / 60 = 7.5
                // hours.
                int sleepDuration = (int) (sleepRecord.getWakeTime().getTime() - sleepTime.getTime()) / 60000;
                if (sleepDuration < 0) { //wrap around midnight
                    sleepDuration += 1440;
                }
                double dayVal = (double) (sleepDuration - sleepRecord.getInterruptDuration()) / 60;
                values.add(dayVal);
                double jitter = pos++ * 0.0001;
                double timeVal = sleepRecord.getScaleValue() + jitter;
                dateScores.add(timeVal);
                // The raw per-night value, not the smoothed one, decides the axis top: a 13.2-hour
                // night makes both the axis top and the band cap 14, while nights of at most 12
                // hours keep them at 12.
                if (dayVal > largestValue) {
                    largestValue = (float) dayVal;
                }
            }
            ArrayList<Integer> dateValues = new ArrayList<>();
            for (double dateScore : dateScores) {
                dateValues.add((int) dateScore);
            }
            ArrayList<Integer> distinctDates = new ArrayList<>(new TreeSet<>(dateValues));
            ArrayList<ILineDataSet> sets = new ArrayList<>();
            // Same thresholds as buildAsleepData: more than 10 nights, two distinct hour values
            // and two distinct scale values.
            if (values.size() > 10 & new HashSet<>(values).size() >= 2 & distinctDates.size() > 1) {
                if (distinctDates.size()<6) { //jitter points
                    int maxDate = Collections.max(distinctDates);
                    int minDate = Collections.min(distinctDates);
                    int startPos = 0;
                    for (int thisDate : distinctDates) {
                        ArrayList<Integer> indices = new ArrayList<>();
                        while ( (startPos < dateValues.size()) && (dateValues.get(startPos)==thisDate)) {
                            indices.add(startPos);
                            startPos++;
                        }
                        if (indices.size() > 1) { //don't jitter points where we have only one measure
                            if (thisDate == minDate) {
                                double[] equallySpacedDates = AppUtils.linspace(thisDate, thisDate + 5, indices.size()); //lowest value: spread up to value+5
                                for (int i = 0; i < indices.size(); i++) {
                                    dateScores.set(indices.get(i), equallySpacedDates[i]);
                                }
                            } else {
                                if (thisDate == maxDate) {
                                    double[] equallySpacedDates = AppUtils.linspace(thisDate - 5, thisDate, indices.size()); //highest value: spread from value-5
                                    for (int i = 0; i < indices.size(); i++) {
                                        dateScores.set(indices.get(i), equallySpacedDates[i]);
                                    }
                                } else {
                                    double[] equallySpacedDates = AppUtils.linspace(thisDate - 5, thisDate + 5, indices.size()); //spread between value-5 and value+5
                                    for (int i = 0; i < indices.size(); i++) {
                                        dateScores.set(indices.get(i), equallySpacedDates[i]);
                                    }
                                }
                            }
                        }
                    }
                }
                LoessInterpolator limiter = new LoessInterpolator(0.8, 1);
                double[] fitted = limiter.smooth(AppUtils.toDoubleArray(dateScores), AppUtils.toDoubleArray(values));
                double[] residValues = new double[fitted.length];
                for (int i = 0; i < fitted.length; i++) {
                    residValues[i] = Math.abs(fitted[i] - values.get(i));
                }
                double[] band = limiter.smooth(AppUtils.toDoubleArray(dateScores), residValues);
                ArrayList<Entry> mainEntries = new ArrayList<>();
                ArrayList<Entry> topEntries = new ArrayList<>();
                ArrayList<Entry> bottomEntries = new ArrayList<>();
                for (int i = 0; i < fitted.length; i++) {
                    mainEntries.add(new Entry(dateScores.get(i).floatValue(), (float) fitted[i]));
                    // Upper band edge capped at the axis top: 12, or the raised top when a night
                    // runs longer.
                    topEntries.add(new Entry(dateScores.get(i).floatValue(), (float) Math.min(largestValue > 12 ? (((int) largestValue + 2) / 2) * 2 : 12, fitted[i] + 2 * band[i])));
                    bottomEntries.add(new Entry(dateScores.get(i).floatValue(), (float) Math.max(0, fitted[i] - 2 * band[i])));
                }
                LineDataSet main = new LineDataSet(mainEntries, "");
                LineDataSet top = new LineDataSet(topEntries, "");
                LineDataSet bottom = new LineDataSet(bottomEntries, "");
                main.setColor(durationColor);
                main.setLineWidth(2f);
                main.setDrawCircles(false);
                top.setDrawCircles(false);
                top.setColor(Color.TRANSPARENT);
                bottom.setDrawCircles(false);
                bottom.setColor(Color.TRANSPARENT);
                bottom.setFillColor(durationColor);
                bottom.setFillAlpha(155);
                bottom.setDrawFilled(true);
                bottom.setFillFormatter(new ListFillFormatter(top));
                sets.add(main);
                sets.add(top);
                sets.add(bottom);
            } else {
                //skip fit
                ArrayList<Entry> entries = new ArrayList<>();
                // Fallback aggregation matches buildAsleepData: one median point per integer scale
                // value whenever values repeat.
                if (distinctDates.size() < dateScores.size()) {
                    double[] dateMeans = new double[distinctDates.size()];
                    double[] valueMeans = new double[distinctDates.size()];
                    int currentPos = 0;
                    for (int d = 0; d < distinctDates.size(); d++) {
                        ArrayList<Integer> datePositions = new ArrayList<>();
                        while ( (currentPos < dateValues.size()) && (dateValues.get(currentPos).equals(distinctDates.get(d)))) {
                            datePositions.add(currentPos);
                            currentPos++;
                        }
                        if (datePositions.size() > 1) {
                            double medianVal = StatUtils.percentile(AppUtils.toDoubleArray(values.subList(datePositions.get(0), datePositions.get(datePositions.size() - 1) + 1)), 50.0);
                            valueMeans[d] = medianVal;
                        } else
                            valueMeans[d] = values.get(datePositions.get(0));
                        dateMeans[d] = distinctDates.get(d);
                    }
                    Double[] aggregateDates = ArrayUtils.toObject(dateMeans);
                    dateScores = new ArrayList<>(Arrays.asList(aggregateDates));
                    Double[] aggregateValues = ArrayUtils.toObject(valueMeans);
                    values = new ArrayList<>(Arrays.asList(aggregateValues));
                }
                for (int i = 0; i < values.size(); i++) {
                    Entry entry;
                    entry = new Entry(dateScores.get(i).floatValue(), values.get(i).floatValue());
                    entries.add(entry);
                }
                LineDataSet dataSet = new LineDataSet(entries, "");
                dataSet.setColor(durationColor);
                dataSet.setLineWidth(2f);
                dataSet.setDrawCircles(false);
                sets.add(dataSet);
            }
            // ScaledLineData hands largestValue to showDurationChart, which sets the axis top with
            // the same rounding used here for the band cap.
            result = new ScaledLineData(sets);
            result.setDrawValues(false);
            result.setLargestValue(largestValue);
        }
        return result;
    }

    /**
     * y is each record's stored interruption minutes, unchanged; the fit, spreading and fallback
     * work as in buildAsleepData, with the band clamped to 0–240, the range of the
     * interruption-duration axis.
     */
    private static LineData buildInterruptDurationData(ArrayList records) {
        LineData result = new LineData();
        if (!records.isEmpty()) {
            ArrayList<SleepRecord> sleepRecords = records;
            int pos = 0;
            ArrayList<Double> values = new ArrayList<>();
            ArrayList<Double> dateScores = new ArrayList<>();
            for (SleepRecord sleepRecord : sleepRecords) {
                values.add((double) sleepRecord.getInterruptDuration());
                double jitter = pos++ * 0.0001;
                double timeVal = sleepRecord.getScaleValue() + jitter;
                dateScores.add(timeVal);
            }
            ArrayList<Integer> dateValues = new ArrayList<>();
            for (double dateScore : dateScores) {
                dateValues.add((int) dateScore);
            }
            ArrayList<Integer> distinctDates = new ArrayList<>(new TreeSet<>(dateValues));
            ArrayList<ILineDataSet> sets = new ArrayList<>();
            if (values.size() > 10 & new HashSet<>(values).size() >= 2 & distinctDates.size() > 1) {
                if (distinctDates.size()<6) { //jitter points
                    int maxDate = Collections.max(distinctDates);
                    int minDate = Collections.min(distinctDates);
                    int startPos = 0;
                    for (int thisDate : distinctDates) {
                        ArrayList<Integer> indices = new ArrayList<>();
                        while ( (startPos < dateValues.size()) && (dateValues.get(startPos)==thisDate)) {
                            indices.add(startPos);
                            startPos++;
                        }
                        if (indices.size() > 1) { //don't jitter points where we have only one measure
                            if (thisDate == minDate) {
                                double[] equallySpacedDates = AppUtils.linspace(thisDate, thisDate + 5, indices.size()); //lowest value: spread up to value+5
                                for (int i = 0; i < indices.size(); i++) {
                                    dateScores.set(indices.get(i), equallySpacedDates[i]);
                                }
                            } else {
                                if (thisDate == maxDate) {
                                    double[] equallySpacedDates = AppUtils.linspace(thisDate - 5, thisDate, indices.size()); //highest value: spread from value-5
                                    for (int i = 0; i < indices.size(); i++) {
                                        dateScores.set(indices.get(i), equallySpacedDates[i]);
                                    }
                                } else {
                                    double[] equallySpacedDates = AppUtils.linspace(thisDate - 5, thisDate + 5, indices.size()); //spread between value-5 and value+5
                                    for (int i = 0; i < indices.size(); i++) {
                                        dateScores.set(indices.get(i), equallySpacedDates[i]);
                                    }
                                }
                            }
                        }
                    }
                }
                LoessInterpolator limiter = new LoessInterpolator(0.8, 1);
                double[] fitted = limiter.smooth(AppUtils.toDoubleArray(dateScores), AppUtils.toDoubleArray(values));
                double[] residValues = new double[fitted.length];
                for (int i = 0; i < fitted.length; i++) {
                    residValues[i] = Math.abs(fitted[i] - values.get(i));
                }
                double[] band = limiter.smooth(AppUtils.toDoubleArray(dateScores), residValues);
                ArrayList<Entry> mainEntries = new ArrayList<>();
                ArrayList<Entry> topEntries = new ArrayList<>();
                ArrayList<Entry> bottomEntries = new ArrayList<>();
                for (int i = 0; i < fitted.length; i++) {
                    mainEntries.add(new Entry(dateScores.get(i).floatValue(), (float) fitted[i]));
                    // For example, fitted 200 with band 30 gives a top of min(240, 260) = 240 and
                    // a bottom of 140.
                    topEntries.add(new Entry(dateScores.get(i).floatValue(), (float) Math.min(240, fitted[i] + 2 * band[i])));
                    bottomEntries.add(new Entry(dateScores.get(i).floatValue(), (float) Math.max(0, fitted[i] - 2 * band[i])));
                }
                LineDataSet main = new LineDataSet(mainEntries, "");
                LineDataSet top = new LineDataSet(topEntries, "");
                LineDataSet bottom = new LineDataSet(bottomEntries, "");
                main.setColor(interruptDurationColor);
                main.setLineWidth(2f);
                main.setDrawCircles(false);
                top.setDrawCircles(false);
                top.setColor(Color.TRANSPARENT);
                bottom.setDrawCircles(false);
                bottom.setColor(Color.TRANSPARENT);
                bottom.setFillColor(interruptDurationColor);
                bottom.setFillAlpha(155);
                bottom.setDrawFilled(true);
                bottom.setFillFormatter(new ListFillFormatter(top));
                sets.add(main);
                sets.add(top);
                sets.add(bottom);
            } else {
                //skip fit
                ArrayList<Entry> entries = new ArrayList<>();
                if (distinctDates.size() < dateScores.size()) {
                    double[] dateMeans = new double[distinctDates.size()];
                    double[] valueMeans = new double[distinctDates.size()];
                    int currentPos = 0;
                    for (int d = 0; d < distinctDates.size(); d++) {
                        ArrayList<Integer> datePositions = new ArrayList<>();
                        while ( (currentPos < dateValues.size()) && (dateValues.get(currentPos).equals(distinctDates.get(d)))) {
                            datePositions.add(currentPos);
                            currentPos++;
                        }
                        if (datePositions.size() > 1) {
                            double medianVal = StatUtils.percentile(AppUtils.toDoubleArray(values.subList(datePositions.get(0), datePositions.get(datePositions.size() - 1) + 1)), 50.0);
                            valueMeans[d] = medianVal;
                        } else
                            valueMeans[d] = values.get(datePositions.get(0));
                        dateMeans[d] = distinctDates.get(d);
                    }
                    Double[] aggregateDates = ArrayUtils.toObject(dateMeans);
                    dateScores = new ArrayList<>(Arrays.asList(aggregateDates));
                    Double[] aggregateValues = ArrayUtils.toObject(valueMeans);
                    values = new ArrayList<>(Arrays.asList(aggregateValues));
                }
                for (int i = 0; i < values.size(); i++) {
                    Entry entry;
                    entry = new Entry(dateScores.get(i).floatValue(), values.get(i).floatValue());
                    entries.add(entry);
                }
                LineDataSet dataSet = new LineDataSet(entries, "");
                dataSet.setColor(interruptDurationColor);
                dataSet.setLineWidth(2f);
                dataSet.setDrawCircles(false);
                sets.add(dataSet);
            }
            result = new LineData(sets);
            result.setDrawValues(false);
        }
        return result;
    }

    /**
     * y is each record's quality value; the fit, spreading and fallback work as in
     * buildAsleepData, with the band clamped to 0–100, the quality axis range. For example, fitted
     * 95 with band 4 gives edges of 87 and 100.
     */
    private static LineData buildQualityData(ArrayList records) {
        LineData result = new LineData();
        if (!records.isEmpty()) {
            ArrayList<SleepRecord> sleepRecords = records;
            int pos = 0;
            ArrayList<Double> values = new ArrayList<>();
            ArrayList<Double> dateScores = new ArrayList<>();
            for (SleepRecord sleepRecord : sleepRecords) {
                values.add((double) sleepRecord.getQuality());
                double jitter = pos++ * 0.0001;
                double timeVal = sleepRecord.getScaleValue() + jitter;
                dateScores.add(timeVal);
            }
            ArrayList<Integer> dateValues = new ArrayList<>();
            for (double dateScore : dateScores) {
                dateValues.add((int) dateScore);
            }
            ArrayList<Integer> distinctDates = new ArrayList<>(new TreeSet<>(dateValues));
            ArrayList<ILineDataSet> sets = new ArrayList<>();
            if (values.size() > 10 & new HashSet<>(values).size() >= 2 & distinctDates.size() > 1) {
                if (distinctDates.size()<6) { //jitter points
                    int maxDate = Collections.max(distinctDates);
                    int minDate = Collections.min(distinctDates);
                    int startPos = 0;
                    for (int thisDate : distinctDates) {
                        ArrayList<Integer> indices = new ArrayList<>();
                        while ( (startPos < dateValues.size()) && (dateValues.get(startPos)==thisDate)) {
                            indices.add(startPos);
                            startPos++;
                        }
                        if (indices.size() > 1) { //don't jitter points where we have only one measure
                            if (thisDate == minDate) {
                                double[] equallySpacedDates = AppUtils.linspace(thisDate, thisDate + 5, indices.size()); //lowest value: spread up to value+5
                                for (int i = 0; i < indices.size(); i++) {
                                    dateScores.set(indices.get(i), equallySpacedDates[i]);
                                }
                            } else {
                                if (thisDate == maxDate) {
                                    double[] equallySpacedDates = AppUtils.linspace(thisDate - 5, thisDate, indices.size()); //highest value: spread from value-5
                                    for (int i = 0; i < indices.size(); i++) {
                                        dateScores.set(indices.get(i), equallySpacedDates[i]);
                                    }
                                } else {
                                    double[] equallySpacedDates = AppUtils.linspace(thisDate - 5, thisDate + 5, indices.size()); //spread between value-5 and value+5
                                    for (int i = 0; i < indices.size(); i++) {
                                        dateScores.set(indices.get(i), equallySpacedDates[i]);
                                    }
                                }
                            }
                        }
                    }
                }
                LoessInterpolator limiter = new LoessInterpolator(0.8, 1);
                double[] fitted = limiter.smooth(AppUtils.toDoubleArray(dateScores), AppUtils.toDoubleArray(values));
                double[] residValues = new double[fitted.length];
                for (int i = 0; i < fitted.length; i++) {
                    residValues[i] = Math.abs(fitted[i] - values.get(i));
                }
                double[] band = limiter.smooth(AppUtils.toDoubleArray(dateScores), residValues);
                ArrayList<Entry> mainEntries = new ArrayList<>();
                ArrayList<Entry> topEntries = new ArrayList<>();
                ArrayList<Entry> bottomEntries = new ArrayList<>();
                for (int i = 0; i < fitted.length; i++) {
                    mainEntries.add(new Entry(dateScores.get(i).floatValue(), (float) fitted[i]));
                    topEntries.add(new Entry(dateScores.get(i).floatValue(), (float) Math.min(100, fitted[i] + 2 * band[i])));
                    bottomEntries.add(new Entry(dateScores.get(i).floatValue(), (float) Math.max(0, fitted[i] - 2 * band[i])));
                }
                LineDataSet main = new LineDataSet(mainEntries, "");
                LineDataSet top = new LineDataSet(topEntries, "");
                LineDataSet bottom = new LineDataSet(bottomEntries, "");
                main.setColor(qualityColor);
                main.setLineWidth(2f);
                main.setDrawCircles(false);
                top.setDrawCircles(false);
                top.setColor(Color.TRANSPARENT);
                bottom.setDrawCircles(false);
                bottom.setColor(Color.TRANSPARENT);
                bottom.setFillColor(qualityColor);
                bottom.setFillAlpha(155);
                bottom.setDrawFilled(true);
                bottom.setFillFormatter(new ListFillFormatter(top));
                sets.add(main);
                sets.add(top);
                sets.add(bottom);
            } else {
                //skip fit
                ArrayList<Entry> entries = new ArrayList<>();
                if (distinctDates.size() < dateScores.size()) {
                    double[] dateMeans = new double[distinctDates.size()];
                    double[] valueMeans = new double[distinctDates.size()];
                    int currentPos = 0;
                    for (int d = 0; d < distinctDates.size(); d++) {
                        ArrayList<Integer> datePositions = new ArrayList<>();
                        while ( (currentPos < dateValues.size()) && (dateValues.get(currentPos).equals(distinctDates.get(d)))) {
                            datePositions.add(currentPos);
                            currentPos++;
                        }
                        if (datePositions.size() > 1) {
                            double medianVal = StatUtils.percentile(AppUtils.toDoubleArray(values.subList(datePositions.get(0), datePositions.get(datePositions.size() - 1) + 1)), 50.0);
                            valueMeans[d] = medianVal;
                        } else
                            valueMeans[d] = values.get(datePositions.get(0));
                        dateMeans[d] = distinctDates.get(d);
                    }
                    Double[] aggregateDates = ArrayUtils.toObject(dateMeans);
                    dateScores = new ArrayList<>(Arrays.asList(aggregateDates));
                    Double[] aggregateValues = ArrayUtils.toObject(valueMeans);
                    values = new ArrayList<>(Arrays.asList(aggregateValues));
                }
                for (int i = 0; i < values.size(); i++) {
                    Entry entry;
                    entry = new Entry(dateScores.get(i).floatValue(), values.get(i).floatValue());
                    entries.add(entry);
                }
                LineDataSet dataSet = new LineDataSet(entries, "");
                dataSet.setColor(qualityColor);
                dataSet.setLineWidth(2f);
                dataSet.setDrawCircles(false);
                sets.add(dataSet);
            }
            result = new LineData(sets);
            result.setDrawValues(false);
        }
        return result;
    }


    /**
     * Groups records into ten bins by scale value and builds one stacked bar per non-empty bin,
     * whose four segments give the percent of that bin's nights with 0, 1, 2 and 3 interruptions.
     * Empty input returns a BarData with no sets.
     */
    private static BarData buildBreaksData(ArrayList records) {
        BarData result = new BarData();
        if (!records.isEmpty()) {
            ArrayList<SleepRecord> sleepRecords = records;
            ArrayList<Integer>[] breakValues = new ArrayList[10];
            for (int i = 0; i < 10; i++) {
                breakValues[i]=new ArrayList<>();
            }
            for (SleepRecord sleepRecord : sleepRecords) {
                int bin;
                int score = sleepRecord.getScaleValue();
                // Bin 4 is the default and holds scores 41–50, which the nested checks never
                // assign directly. Upper edges are inclusive: up to 10 → 0, 11–20 → 1, …, 51–60 →
                // 5, …, 81–90 → 8, above 90 → 9; scores below 0 also land in bin 0.
                bin = 4;
                if (score <= 10) {
                    bin = 0;
                }
                else {
                    if (score <= 20) {
                        bin = 1;
                    }
                    else {
                        if (score <= 30) {
                            bin = 2;
                        }
                        else {
                            if (score <= 40) {
                                bin = 3;
                            }
                            else {
                                if (score > 50) {
                                    if (score <= 60) {
                                        bin = 5;
                                    }
                                    else {
                                        if (score <= 70) {
                                            bin = 6;
                                        }
                                        else {
                                            if (score <= 80) {
                                                bin = 7;
                                            }
                                            else {
                                                if (score <= 90) {
                                                    bin = 8;
                                                }
                                                else
                                                    bin = 9;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Each bin keeps the raw interruption counts of its records for the percentages
                // below.
                breakValues[bin].add(sleepRecord.getInterruptCount());
            }
            ArrayList<BarEntry> barEntries = new ArrayList<>();
            for (int bin = 0; bin < 10; bin++) {
                int count = breakValues[bin].size();
                float[] breakCounts;
                // Empty bins get no BarEntry, so that position shows no bar at all rather than a
                // bar of height zero.
                if (count>0) {
                    float totalCount = (float) count;
                    // Counts above 3 add to totalCount but to no segment, so a bar can stop below
                    // 100: four nights with counts 0, 0, 1 and 5 give 50, 25, 0 and 0, a bar of
                    // 75%. The int product count·100 is divided by the float total, so fractions
                    // survive, e.g. 1 of 3 gives 33.33.
                    breakCounts = new float[] {Collections.frequency(breakValues[bin],0)*100/totalCount,Collections.frequency(breakValues[bin],1)*100/totalCount,Collections.frequency(breakValues[bin],2)*100/totalCount,Collections.frequency(breakValues[bin],3)*100/totalCount};
                    // The entry carries a system icon, but setDrawIcons(false) below keeps it from
                    // being drawn.
                    Drawable dummyIcon = Resources.getSystem().getDrawable(android.R.drawable.ic_delete, null);
                    barEntries.add(new BarEntry(bin,breakCounts,dummyIcon));
                }
            }
            BarDataSet barSet = new BarDataSet(barEntries,"");
            barSet.setDrawIcons(false);
            barSet.setDrawValues(false);
            // Colors apply to the stack segments in order, so the indigo segment counts nights
            // with 0 interruptions and the pink one nights with 3.
            barSet.setColors(Color.parseColor(ColorUtils2.colorIndigo),Color.parseColor(ColorUtils2.colorDeepPurple),Color.parseColor(ColorUtils2.colorPurple),Color.parseColor(ColorUtils2.colorPink));
            ArrayList<IBarDataSet> barSets = new ArrayList<>();
            barSets.add(barSet);
            result = new BarData(barSets);
        }
        return result;
    }

    private static LineData toQualityChartData(ArrayList records) {
        LineData result = buildQualityData(records);
        return result;
    }

    private static LineData toAsleepChartData(ArrayList records) {
        LineData result = buildAsleepData(records);
        return result;
    }

    private static LineData toInterruptDurationChartData(ArrayList records) {
        LineData result = buildInterruptDurationData(records);
        return result;
    }

    private static BarData toBreaksChartData(ArrayList records) {
        BarData result = buildBreaksData(records);
        return result;
    }

    /**
     * The argument 0 is passed through to getScaleParameters as it stands.
     */
    private static LinkedHashMap queryScaleMap(MoodDatabaseHelper db) {
        return db.getScaleParameters(0);
    }

    /**
     * Loads the scale map on an io thread and hands it to onScalesLoaded on the main thread. Its
     * subscription joins disposable, so a clear in loadChartData or onDestroy cancels a fetch
     * still pending. A failed fetch leaves the spinner on its none placeholder and starts no chart
     * load.
     */
    private void fetchScales() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(this.getContext());
        Observable.fromCallable(() -> SleepBeforeFragment.queryScaleMap(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new Observer<LinkedHashMap>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(LinkedHashMap result) {
                        onScalesLoaded(result);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        SleepBeforeFragment.this.disposable.add(d);
                    }
                });
    }

    private static void logLoadError(Throwable throwable) {
    }

    /**
     * Runs on the io thread at query time, so it sees the field values current then; the trailing
     * 0 is passed as it stands. The builders treat the returned raw list as SleepRecord objects.
     */
    private ArrayList querySleepRecords(MoodDatabaseHelper db) {
        return db.getSleepRecords(AppUtils.dateToLong(startDate), AppUtils.dateToLong(endDate), selectedScale, 0);
    }

    /**
     * Each map value is itself a map holding label and color, keyed by scale id. The map's
     * iteration order fixes the spinner order, and the first scale becomes selectedScale even when
     * it is a pro scale.
     */
    private void onScalesLoaded(LinkedHashMap result) {
        if (!result.isEmpty()) {
            scaleIds = (String[]) result.keySet().toArray(new String[result.size()]);
            scaleLabels = new String[scaleIds.length];
            scaleColors = new String[scaleIds.length];
            for (int i = 0; i < scaleIds.length; i++) {
                scaleLabels[i] = (String) ((HashMap) result.get(scaleIds[i])).get("label");
                scaleColors[i] = (String) ((HashMap) result.get(scaleIds[i])).get("color");
            }
            if (scaleLabels.length > 0) {
                selectedScale = scaleIds[0];
            }
            // Non-pro users still see pro scales, marked with the pro_subscript suffix; choosing
            // one is intercepted in onItemSelected.
            if (!((InsightsSleepActivity) getActivity()).isProUser()) {
                for (int i = 0; i < scaleLabels.length; i++) {
                    if (proScaleIds.contains(scaleIds[i])) {
                        scaleLabels[i] = scaleLabels[i] + getString(R.string.pro_subscript);
                    }
                }
            }
        }
        // On an empty result scaleLabels stays null, so the spinner keeps its placeholder and no
        // chart load starts.
        if (scaleLabels != null) {
            setupScaleSpinner();
        }
    }

    /**
     * Chooses the renderer on every load because a chart keeps its renderer between loads: a
     * fitted result with three sets needs FilledLineRenderer for the band, and a one-set fallback
     * or an empty result goes back to the plain LineChartRenderer. notifyDataSetChanged recomputes
     * data bounds before postInvalidate schedules a redraw.
     */
    private void showAsleepChart(LineData lineData) {
        if (lineData.getDataSetCount() == 3) {
            asleepChart.setRenderer(new FilledLineRenderer(asleepChart, asleepChart.getAnimator(), asleepChart.getViewPortHandler()));
        } else {
            asleepChart.setRenderer(new LineChartRenderer(asleepChart, asleepChart.getAnimator(), asleepChart.getViewPortHandler()));
        }
        asleepChart.setData(lineData);
        asleepChart.notifyDataSetChanged();
        asleepChart.postInvalidate();
    }

    /**
     * Same renderer choice as showAsleepChart; the axis top set below uses the same rounding as
     * the cap buildDurationData put on the band's upper edge, so the band never rises past the
     * axis.
     */
    private void showDurationChart(ScaledLineData lineData) {
        if (lineData.getDataSetCount() == 3) {
            durationChart.setRenderer(new FilledLineRenderer(durationChart, durationChart.getAnimator(), durationChart.getViewPortHandler()));
        } else {
            durationChart.setRenderer(new LineChartRenderer(durationChart, durationChart.getAnimator(), durationChart.getViewPortHandler()));
        }
        if (lineData.getLargestValue()>12) {
            // Rounds the largest night up to an even number of hours: 13.2 → (13+2)/2*2 = 14, 14.0
            // → 16. A later load with shorter nights sets the top back to 12.
            durationAxis.setAxisMaximum((((int) lineData.getLargestValue() + 2) / 2) * 2);
        } else {
            durationAxis.setAxisMaximum(12);
        }
        durationChart.setData(lineData);
        durationChart.notifyDataSetChanged();
        durationChart.postInvalidate();
    }

    private void showQualityChart(LineData lineData) {
        if (lineData.getDataSetCount() == 3) {
            qualityChart.setRenderer(new FilledLineRenderer(qualityChart, qualityChart.getAnimator(), qualityChart.getViewPortHandler()));
        } else {
            qualityChart.setRenderer(new LineChartRenderer(qualityChart, qualityChart.getAnimator(), qualityChart.getViewPortHandler()));
        }
        qualityChart.setData(lineData);
        qualityChart.notifyDataSetChanged();
        qualityChart.postInvalidate();
    }

    /**
     * Bar data needs no renderer switch; an empty BarData simply replaces the previous bars.
     */
    private void showBreaksChart(BarData barData) {
        breaksChart.setData(barData);
        breaksChart.notifyDataSetChanged();
        breaksChart.postInvalidate();
    }

    private void showInterruptDurationChart(LineData lineData) {
        if (lineData.getDataSetCount() == 3) {
            interDurationChart.setRenderer(new FilledLineRenderer(interDurationChart, interDurationChart.getAnimator(), interDurationChart.getViewPortHandler()));
        } else {
            interDurationChart.setRenderer(new LineChartRenderer(interDurationChart, interDurationChart.getAnimator(), interDurationChart.getViewPortHandler()));
        }
        interDurationChart.setData(lineData);
        interDurationChart.notifyDataSetChanged();
        interDurationChart.postInvalidate();
    }

    /**
     * Swaps the loading text for the no-data text on the charts listed here while no scale has
     * been selected.
     */
    private void showNoDataMessages() {
        durationChart.setNoDataText(getString(R.string.no_data_to_display));
        qualityChart.setNoDataText(getString(R.string.no_data_to_display));
        interDurationChart.setNoDataText(getString(R.string.no_data_to_display));
        breaksChart.setNoDataText(getString(R.string.no_data_to_display));
    }

    /**
     * Installs the real scale labels and the listener, then loads charts for selectedScale, which
     * onScalesLoaded set to the first scale. If the spinner afterwards reports its initial
     * position through onItemSelected, that second loadChartData clears the first.
     */
    private void setupScaleSpinner() {
        ArrayAdapter spinnerAdapter = new ArrayAdapter(getContext(), R.layout.spinner_item_centered, scaleLabels);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scaleSpinner.setAdapter(spinnerAdapter);
        scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A non-pro user picking a pro id gets a dialog instead of a reload, and the
                // spinner returns to selectedIndex, so selectedScale, selectedIndex and the charts
                // keep the last accepted scale.
                if (!((InsightsSleepActivity) getActivity()).isProUser() & proScaleIds.contains(scaleIds[i])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.pro_scales_selected_summary)
                            .setTitle(R.string.pro_scales_selected);
                    // Go pro opens the activity's purchase dialog, passing 0 as it stands; cancel
                    // only closes the dialog.
                    builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ((InsightsSleepActivity) getActivity()).showPurchaseDialog(0);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Restores the last accepted position so the spinner agrees with what the
                    // charts show.
                    scaleSpinner.setSelection(selectedIndex);
                } else {
                    // selectedIndex must be set before loadChartData, because its updateAxisLabels
                    // reads the label at that index.
                    selectedScale = scaleIds[i];
                    selectedIndex = i;
                    loadChartData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        loadChartData();
    }

    /**
     * Does nothing before onCreateView has found rootLayout; afterwards ShareHelper receives the
     * whole layout holding the charts.
     */
    public void share() {
        if (rootLayout != null) {
            ShareHelper.shareView(rootLayout, getContext());
        }
    }
}
