/*
 * Charts how one scale's scores run before and after a single event, as two smoothed lines on a 0
 * to 100 axis. The scale list is read from the database on an io thread and fills the spinner. The
 * spinner, the date-range button and the period seek bar each push into their own BehaviorSubject,
 * and combineLatest over the three builds a ChartQuery. After a 200 ms debounce the query runs on
 * io, the answers are split and LOESS-smoothed on the computation scheduler, and showChart draws
 * them on the main thread. scaleSubject has no default, so nothing is charted until a scale is
 * selected, and every subscription is held in disposables.
 */
package insights;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.Insights.Event.InsightsEventActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.charting.LineChart_BeforeAfter;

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

import app.chart.ColorUtils2;
import app.chart.FilledLineRenderer;
import app.database.MoodDatabaseHelper;
import app.range.ScaleSelection;
import app.range.TimeRange;
import app.util.AppUtils;
import app.util.ShareHelper;
import io.reactivex.rxjava3.disposables.Disposable;
import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class BeforeAfterFragment extends Fragment {

    /**
     * Scale keys from the extra_scales_ids resource, filled in onAttach; users who are not pro get
     * these labels marked and cannot select them.
     */
    private List proScaleIds;
    private int surfaceColor;
    private TextView legendText;
    private CircularProgressIndicator progressIndicator;
    private CompositeDisposable disposables;
    private int eventId;
    private String eventLabel;
    private Handler handler;
    /**
     * Created in onCreateView with the default range and fed new ranges by
     * DateRangePickedListener; one of the three inputs of the chart pipeline.
     */
    BehaviorSubject rangeSubject;
    private LineChart_BeforeAfter chart;
    /**
     * Seek bar position from 0 to 4, turned into a Period by Period.fromInt; the default 2 maps to
     * day7, so 7 days.
     */
    private int periodIndex = 2;
    private SeekBar periodSeekBar;
    private Spinner scaleSpinner;
    private BehaviorSubject scaleSubject;
    private BehaviorSubject periodSubject;
    /**
     * Copy of the scale averages keyed by scale id; each value is a HashMap read for its "label"
     * and "color" entries.
     */
    private LinkedHashMap seriesByKey;
    /**
     * seriesKeys, seriesLabels and seriesColors are parallel arrays in the map's key order, so
     * spinner position i always means seriesKeys[i].
     */
    private String[] seriesKeys;
    private String[] seriesLabels;
    private String[] seriesColors;
    private String eventColor;
    /**
     * Key of the scale whose color and label showChart passes to the chart.
     */
    String selectedKey;
    /**
     * Last spinner position that was accepted; the spinner is set back to it when a pro scale is
     * refused, and showChart reads the legend color with it.
     */
    private int selectedScaleIndex = 0;
    /**
     * Length of the default range: it ends now and starts this many days earlier.
     */
    private static int defaultRangeDays = 365;
    Button dateRangeButton;
    /**
     * rangeStart and rangeEnd are also written by DateRangePickedListener, which then rebuilds the
     * two text fields below and the button label.
     */
    Date rangeStart;
    String rangeStartText;
    Date rangeEnd;
    String rangeEndText;
    SimpleDateFormat dateFormat;
    private View rootView;
    /**
     * Held apart from loadScales' subscription so onDestroyView can drop only the chart pipeline.
     */
    private Disposable chartDisposable;

    public BeforeAfterFragment() {
    }


    /**
     * Receives the map built by buildSmoothedSeries. An empty map, from no answers or fewer than
     * two points on either side, shows the no-data text instead. When "before_values_upper" is
     * present the band arrays were computed, so the FilledLineRenderer draws lines with their
     * bands; without it the plain renderer draws the raw lines. Both paths pass the period in
     * days, the event's label and color, and the selected scale's color and label.
     */
    private void showChart(HashMap stats) {
        if (stats.isEmpty()) {
            showNoData();
        } else {
            progressIndicator.setVisibility(View.GONE);
            // The Html.fromHtml overload that takes a mode flag exists only from API 24 (N); older
            // releases use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The second color in the legend is the scale color blended toward the theme
                // surface color with factor 0.61.
                legendText.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci), seriesColors[selectedScaleIndex], ColorUtils2.blendColors(Color.parseColor(seriesColors[selectedScaleIndex]), surfaceColor, 0.61)), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                legendText.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci), seriesColors[selectedScaleIndex], ColorUtils2.blendColors(Color.parseColor(seriesColors[selectedScaleIndex]), surfaceColor, 0.61))), TextView.BufferType.SPANNABLE);
            }

            if (stats.get("before_values_upper") != null) {
                chart.getLineChart().setRenderer(new FilledLineRenderer(chart.getLineChart(), chart.getLineChart().getAnimator(), chart.getLineChart().getViewPortHandler()));
                chart.setBeforeAfterData((double[]) stats.get("before_times"), (double[]) stats.get("before_values"), (double[]) stats.get("before_values_upper"), (double[]) stats.get("before_values_lower"), (double[]) stats.get("after_times"), (double[]) stats.get("after_values"), (double[]) stats.get("after_values_upper"), (double[]) stats.get("after_values_lower"), (String) ((HashMap) seriesByKey.get(selectedKey)).get("color"), Period.fromInt(this.periodIndex).get_days(), eventLabel, eventColor, (String) ((HashMap) seriesByKey.get(selectedKey)).get("label"));
            } else {
                chart.getLineChart().setRenderer(new LineChartRenderer(chart.getLineChart(), chart.getLineChart().getAnimator(), chart.getLineChart().getViewPortHandler()));
                chart.setBeforeAfterLines((double[]) stats.get("before_times"), (double[]) stats.get("before_values"), (double[]) stats.get("after_times"), (double[]) stats.get("after_values"), (String) ((HashMap) seriesByKey.get(selectedKey)).get("color"), Period.fromInt(this.periodIndex).get_days(), eventLabel, eventColor, (String) ((HashMap) seriesByKey.get(selectedKey)).get("label"));
            }

        }
    }

    /**
     * Called from the combineLatest combiner on every input change, before the debounce, so the
     * chart clears and the progress indicator appears at once even when a burst of changes later
     * collapses into one query.
     */
    private ChartQuery prepareQuery(ScaleSelection scale, TimeRange range, Period period) {
        chart.clearChart();
        chart.setNoDataText(getString(R.string.wait_till_loaded));
        chart.invalidate();
        progressIndicator.setVisibility(View.VISIBLE);
        return new ChartQuery(scale, range, period);
    }

    /**
     * Reads the scale averages off the main thread and hands the map to onSeriesLoaded on the main
     * thread. The subscription joins disposables in onSubscribe so onDestroy cancels a load still
     * in flight. On error only the progress indicator is hidden.
     */
    private void loadScales() {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        Observable observable = Observable.fromCallable(() -> fetchSeries(databaseHelper));

        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(Object seriesObject) {
                handleSeries((LinkedHashMap) seriesObject);
            }

            public void handleSeries(LinkedHashMap seriesObject) {
                onSeriesLoaded(seriesObject);
            }

            @Override
            public void onError(Throwable e) {
                Log.e("BeforeAfterFragment", "Failed to load scales", e);
                progressIndicator.setVisibility(View.GONE);
            }
        });
    }

    private static LinkedHashMap fetchSeries(MoodDatabaseHelper databaseHelper) {
        return databaseHelper.getScaleAverages(0);
    }

    /**
     * Stores the event in the arguments bundle under "id", "label" and "color", the keys onCreate
     * reads back; arguments survive the fragment being re-created by the system.
     */
    public static BeforeAfterFragment newInstance(int eventId, String eventLabel, String eventColor) {
        BeforeAfterFragment fragment = new BeforeAfterFragment();
        Bundle args = new Bundle();
        args.putInt("id", eventId);
        args.putString("label", eventLabel);
        args.putString("color", eventColor);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the parallel arrays in the LinkedHashMap's insertion order and selects the first key
     * by default. With an empty map the arrays are left as they were, and setupScaleSpinner only
     * binds when seriesLabels is not null.
     */
    private void onSeriesLoaded(LinkedHashMap seriesObject) {

        seriesByKey = new LinkedHashMap(seriesObject);
        if (!seriesByKey.isEmpty()) {
            seriesKeys = (String[]) seriesByKey.keySet().toArray(new String[seriesByKey.size()]);
            seriesLabels = new String[seriesKeys.length];
            seriesColors = new String[seriesKeys.length];
            for (int i = 0; i < seriesKeys.length; i++) {
                seriesLabels[i] = (String) ((HashMap) seriesByKey.get(seriesKeys[i])).get("label");
                seriesColors[i] = (String) ((HashMap) seriesByKey.get(seriesKeys[i])).get("color");
            }
            selectedKey = seriesKeys[0];

            // The context is cast to BaseActivity; for users who are not pro, every pro scale gets
            // the pro_subscript suffix appended to its label.
            if (!((BaseActivity) getContext()).isProUser()) {
                //check for IDs of pro scales only if the user is not subscribed.
                for (int i = 0; i < seriesLabels.length; i++) {
                    if (proScaleIds.contains(seriesKeys[i])) {
                        seriesLabels[i] = seriesLabels[i] + getString(R.string.pro_subscript);
                    }
                }
            }
        }
        setupScaleSpinner();
    }

    /**
     * Runs on the io scheduler inside the chart pipeline. It passes the scale id, this fragment's
     * event id, the period in days and the time range to getSurveyAnswers. buildSmoothedSeries
     * reads each item of the returned list as ItemStats.
     */
    private ArrayList queryEvents(ChartQuery chartQuery) {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        return databaseHelper.getSurveyAnswers(chartQuery.getScale().getScaleId(), eventId, chartQuery.getPeriod().get_days(), chartQuery.getRange(), 0);
    }

    /**
     * Also clears the legend, so no stale colors remain when there is nothing to show.
     */
    private void showNoData() {
        chart.clearChart();
        chart.setNoDataText(getString(R.string.no_data_to_display));
        chart.invalidate();
        legendText.setText("");
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Binds only when the context, the spinner and the labels all exist. The labels shown come
     * from seriesLabels, so pro scales show their suffix here.
     */
    private void setupScaleSpinner() {
        if ((getContext() != null) & (scaleSpinner != null) & (seriesLabels != null)) {
            ArrayAdapter<String> labelAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_headerlike, seriesLabels);
            labelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            scaleSpinner.setAdapter(labelAdapter);
            scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A user who is not pro and picks a pro scale gets an upgrade dialog, and
                    // scaleSubject is not changed. Any other pick updates selectedKey, pushes a
                    // ScaleSelection that re-triggers the chart pipeline, and records the
                    // position.
                    if (!((InsightsEventActivity) getActivity()).isProUser() & proScaleIds.contains(seriesKeys[position])) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.pro_scales_selected_summary).setTitle(R.string.pro_scales_selected);

                        builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ((InsightsEventActivity) getActivity()).showPurchaseDialog(0);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });

                        builder.create().show();

                        // Puts the spinner back on the scale still being charted.
                        scaleSpinner.setSelection(selectedScaleIndex);
                    } else {
                        selectedKey = seriesKeys[position];
                        scaleSubject.onNext(new ScaleSelection(seriesKeys[position], (String) ((HashMap) seriesByKey.get(selectedKey)).get("label"), (String) ((HashMap) seriesByKey.get(selectedKey)).get("color")));
                        selectedScaleIndex = position;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Turns the answers into before and after curves. Items are sorted with byScoreAscending; each
     * score becomes an x value and each total a y value, and items whose isEnabled is true go to
     * the after side, the rest to the before side. The result holds times and values per side,
     * plus upper and lower band arrays when there were enough points to smooth.
     */
    private HashMap buildSmoothedSeries(ArrayList stats) {

        HashMap smoothedSeries = new HashMap();

        if (!stats.isEmpty()) {
            Collections.sort(stats, ItemComparators.byScoreAscending);
            ArrayList<Double> befTimes = new ArrayList<>();
            ArrayList<Double> befValues = new ArrayList<>();
            ArrayList<Double> aftTimes = new ArrayList<>();
            ArrayList<Double> aftValues = new ArrayList<>();

            for (Object stat : stats) {
                if (((ItemStats) stat).isEnabled()) {
                    aftTimes.add(((ItemStats) stat).getScore().doubleValue());
                    aftValues.add(((ItemStats) stat).getTotal().doubleValue());
                } else {
                    befTimes.add(((ItemStats) stat).getScore().doubleValue());
                    befValues.add(((ItemStats) stat).getTotal().doubleValue());
                }
            }

            // Start value far below any expected x, so the first point is never moved. A repeat or
            // drop is pushed one unit past the previous x: times 5, 5, 4 become 5, 6, 7.
            double t = -9999999.9;
            //before
            for (int i = 0; i < befTimes.size(); i++) {
                /*
                 * Check that each point is strictly increasing on the x axis,
                 * otherwise the interpolation algorithm is unhappy.
                 * Grab the previous value to use later
                 */
                double old = t;
                t = befTimes.get(i);
                if (old >= t) {
                    /*
                     * The input arrays x,y are not strictly ordered by increasing x,
                     * but the algorithm requires them to be. Fix this.
                     */
                    t = old + 1;
                    befTimes.set(i, t);
                }
            }

            // The same strictly-increasing pass for the after side, starting again from the low
            // value.
            t = -9999999.9;
            //after
            for (int i = 0; i < aftTimes.size(); i++) {
                /*
                 * Check that each point is strictly increasing on the x axis,
                 * otherwise the interpolation algorithm is unhappy.
                 * Grab the previous value to use later
                 */
                double old = t;
                t = aftTimes.get(i);
                if (old >= t) {
                    /*
                     * The input arrays x,y are not strictly ordered by increasing x,
                     * but the algorithm requires them to be. Fix this.
                     */
                    t = old + 1;
                    aftTimes.set(i, t);
                }
            }


            // LOESS with bandwidth 0.7 and one robustness iteration; the same interpolator smooths
            // both the values and the residuals on both sides.
            double bandwidth = 0.7;
            LoessInterpolator interpolator = new LoessInterpolator(bandwidth, 1);

            // Fewer than two points on either side returns the empty map, which showChart turns
            // into the no-data message.
            if ((befTimes.size() < 2) | (aftTimes.size() < 2)) {
                return smoothedSeries;
            }

            // LoessInterpolator rejects inputs where bandwidth times the point count is below 2.
            // With 0.7 this branch is taken for two points on a side (2/2 = 1), while three points
            // (2/3 ≈ 0.67) are smoothed. The raw points are then returned without band keys, so
            // showChart draws plain lines.
            if ((bandwidth <= 2d / aftTimes.size()) | (bandwidth <= 2d / befTimes.size())) {
                smoothedSeries.put("after_times", AppUtils.toDoubleArray(aftTimes));
                smoothedSeries.put("after_values", AppUtils.toDoubleArray(aftValues));
                smoothedSeries.put("before_times", AppUtils.toDoubleArray(befTimes));
                smoothedSeries.put("before_values", AppUtils.toDoubleArray(befValues));
            } else {
                //after
                double[] values = AppUtils.toDoubleArray(aftValues);
                double[] valuesSmoothed = interpolator.smooth(AppUtils.toDoubleArray(aftTimes), values);
                // springTemp holds each point's absolute residual from the smoothed curve;
                // smoothing it again gives the local spread used for the band.
                double[] springTemp = new double[valuesSmoothed.length];
                for (int j = 0; j < valuesSmoothed.length; j++) {
                    // The band half-width is twice the LOESS-smoothed absolute residual. The upper
                    // edge is capped at 100 and the lower floored at 0 to match the 0 to 100 axis.
                    springTemp[j] = Math.abs(valuesSmoothed[j] - values[j]);
                }
                double[] valuesConfidence = interpolator.smooth(AppUtils.toDoubleArray(aftTimes), springTemp);

                double[] valuesUpper = new double[valuesSmoothed.length];
                double[] valuesLower = new double[valuesSmoothed.length];
                for (int j = 0; j < valuesSmoothed.length; j++) {
                    // For example, smoothed 90 with spread 8 gives an upper edge of min(100, 106)
                    // = 100 and a lower edge of max(0, 74) = 74.
                    valuesUpper[j] = Math.min(100, (valuesSmoothed[j] + valuesConfidence[j] * 2));
                    valuesLower[j] = Math.max(0, (valuesSmoothed[j] - valuesConfidence[j] * 2));
                }
                smoothedSeries.put("after_times", AppUtils.toDoubleArray(aftTimes));
                smoothedSeries.put("after_values", valuesSmoothed);
                smoothedSeries.put("after_values_upper", valuesUpper);
                smoothedSeries.put("after_values_lower", valuesLower);


                //before
                values = AppUtils.toDoubleArray(befValues);
                // The before side repeats the after side's steps: smooth, smooth the absolute
                // residuals, then build the capped band.
                valuesSmoothed = interpolator.smooth(AppUtils.toDoubleArray(befTimes), values);

                springTemp = new double[valuesSmoothed.length];
                for (int j = 0; j < valuesSmoothed.length; j++) {
                    springTemp[j] = Math.abs(valuesSmoothed[j] - values[j]);
                }
                valuesConfidence = interpolator.smooth(AppUtils.toDoubleArray(befTimes), springTemp);

                valuesUpper = new double[valuesSmoothed.length];
                valuesLower = new double[valuesSmoothed.length];
                for (int j = 0; j < valuesSmoothed.length; j++) {
                    valuesUpper[j] = Math.min(100, (valuesSmoothed[j] + valuesConfidence[j] * 2));
                    valuesLower[j] = Math.max(0, (valuesSmoothed[j] - valuesConfidence[j] * 2));
                }

                smoothedSeries.put("before_times", AppUtils.toDoubleArray(befTimes));
                smoothedSeries.put("before_values", valuesSmoothed);
                smoothedSeries.put("before_values_upper", valuesUpper);
                smoothedSeries.put("before_values_lower", valuesLower);
            }

        }
        return smoothedSeries;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here, before any view exists, because onSeriesLoaded and the spinner listener both
        // look up keys in this list.
        proScaleIds = Arrays.asList(getContext().getResources().getStringArray(R.array.extra_scales_ids));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event comes from the arguments written by newInstance. Subjects made here outlive
        // view re-creation: periodSubject starts at the current periodIndex and scaleSubject
        // starts empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            eventId = bundle.getInt("id");
            eventLabel = bundle.getString("label");
            eventColor = bundle.getString("color");
        }
        disposables = new CompositeDisposable();
        scaleSubject = BehaviorSubject.create();
        periodSubject = BehaviorSubject.createDefault(Period.fromInt(periodIndex));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_insights_event_before_after, container, false);


        // Resolves the theme's colorSurface, which showChart blends into the legend's band color.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorSurface, typedValue, true);
        surfaceColor = getContext().getColor(typedValue.resourceId);

        chart = rootView.findViewById(R.id.lcba_event_graph);
        // Fixes the y axis to 0 to 100, the same range buildSmoothedSeries caps the band edges to.
        chart.setAxisLimits(0f, 100f);

        legendText = rootView.findViewById(R.id.tv_insights_event_ba_legend);

        progressIndicator = rootView.findViewById(R.id.pi_event);

        dateRangeButton = rootView.findViewById(R.id.btn_insights_event_date_range);
        String dateRangeFormat = getString(R.string.date_range);
        // Gives two-digit day, short month name, then a literal apostrophe and a two-digit year;
        // DateRangePickedListener reuses it for the button text.
        dateFormat = new SimpleDateFormat("dd MMM ''yy");

        rangeEnd = new Date();
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DATE, -defaultRangeDays);
        rangeStart = cal.getTime();

        // Each new view starts rangeSubject over with the default range ending now.
        rangeSubject = BehaviorSubject.createDefault(new TimeRange(AppUtils.dateToLong(rangeStart), AppUtils.dateToLong(rangeEnd)));

        rangeStartText = dateFormat.format(rangeStart);
        rangeEndText = dateFormat.format(rangeEnd);
        String dateRange = String.format(dateRangeFormat, rangeStartText, rangeEndText);
        dateRangeButton.setText(dateRange);
        // The click listener gets the fragment and the format string so a picked range can update
        // the fields and the button.
        dateRangeButton.setOnClickListener(new DateRangeClickListener(this, dateRangeFormat));

        periodSeekBar = rootView.findViewById(R.id.sb_event_period);
        // Set before the listener is attached, so it does not push an extra period.
        periodSeekBar.setProgress(periodIndex);
        periodSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change pushes the matching Period, which re-triggers the chart
                // pipeline.
                periodIndex = progress;
                periodSubject.onNext(Period.fromInt(periodIndex));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        scaleSpinner = rootView.findViewById(R.id.spinner_event);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Disposes every subscription held in disposables, including a pending scale load.
        super.onDestroy();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // remove also disposes the chart pipeline, which onViewCreated builds again.
        if (chartDisposable != null) {
            disposables.remove(chartDisposable);
            chartDisposable = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both the scale load and the chart pipeline are rebuilt each time a view is created.
        loadScales();
        // combineLatest waits until scale, range and period each have a value, then prepareQuery
        // clears the chart for every change. The debounce keeps only the last query of a 200 ms
        // burst. The database read runs on io, the smoothing on computation, and drawing on the
        // main thread.
        Disposable d = Observable.combineLatest(scaleSubject, rangeSubject, periodSubject, (scale, range, period) -> prepareQuery((ScaleSelection) scale, (TimeRange) range, (Period) period)).debounce(200L, TimeUnit.MILLISECONDS).observeOn(Schedulers.io()).map(chartQuery -> queryEvents((ChartQuery) chartQuery)).observeOn(Schedulers.computation()).map(c -> buildSmoothedSeries((ArrayList) c)).observeOn(AndroidSchedulers.mainThread()).subscribe(c -> showChart((HashMap) c));
        chartDisposable = d;
        disposables.add(d);
    }

    public void share() {
        // Shares the whole fragment view, the chart and its controls, through ShareHelper.
        ShareHelper.shareView(rootView, getContext());
    }

    /**
     * Carries one combination of scale, range and period from the combiner in onViewCreated to
     * queryEvents.
     */
    private static class ChartQuery {
        private ScaleSelection scale;
        private TimeRange range;
        private Period period;

        public ChartQuery(ScaleSelection scale, TimeRange range, Period period) {
            this.scale = scale;
            this.range = range;
            this.period = period;
        }

        public Period getPeriod() {
            return period;
        }

        public ScaleSelection getScale() {
            return scale;
        }

        public TimeRange getRange() {
            return range;
        }
    }

    /**
     * Seek bar positions mapped to period lengths in days; fromInt reads a position and get_days
     * gives the length, so position 3 gives day14 and then 14.
     */
    private enum Period {
        day1(0),
        day3(1),
        day7(2),
        day14(3),
        day30(4);

        private int period;

        Period(int period) {
            this.period = period;
        }

        public static Period fromInt(int value) {
            switch (value) {
                case 0:
                    return Period.day1;
                case 1:
                    return Period.day3;
                case 2:
                    return Period.day7;
                case 3:
                    return Period.day14;
                case 4:
                    return Period.day30;
            }
            return null;
        }

        public int get_days() {
            int days;
            switch (this) {
                case day1:
                    days = 1;
                    break;
                case day3:
                    days = 3;
                    break;
                case day7:
                    days = 7;
                    break;
                case day14:
                    days = 14;
                    break;
                case day30:
                    days = 30;
                    break;
                default:
                    days = 0;
                    break;
            }
            return days;
        }
    }
}
