/*
 * Loads per-scale mood data and shows one trend chart per scale over a chosen number of past days.
 * On first view creation, loadTrends reads the scale metadata (a label and color per scale id) on
 * an io thread, and showTrends builds a title plus either a chart or an upgrade panel for each
 * scale, links chart gestures, then calls reload. reload waits for loadingSubject to emit true,
 * then fetches each scale's series on io using the latest value of lookbackSubject, smooths it on
 * computation, and hands it to applyChartData on the main thread. pendingIds counts down the
 * scales still to draw and hides the progress indicator when it empties; the slider and onResume
 * both call reload again.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.start.MainActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.chart.ChartSyncListener;
import app.chart.RoughSmoothChartView;
import app.database.MoodDatabaseHelper;
import app.range.ReportSummary;
import app.util.AppUtils;
import app.util.ShareHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.ObservableSource;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.schedulers.Schedulers;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;

public class StartTrendsFragment extends Fragment {
    /**
     * Right edge of every chart's x-axis, set in onAttach; x values throughout are minutes since
     * the epoch.
     */
    private float nowMinutes;
    /**
     * Scale ids that non-pro users see as an upgrade panel instead of a chart.
     */
    private List extraScaleIds;
    private LinearLayout chartContainer;
    private CircularProgressIndicator progressIndicator;
    /**
     * Holds the initial load subscription and one subscription per reload call; it is created once
     * per fragment instance and disposed only in onDestroy.
     */
    private CompositeDisposable disposables;
    /**
     * dataLoaded is true only after showTrends has built the chart views, and reload does nothing
     * until then; subscribed stops a second database load while a view exists; needsRefresh makes
     * onResume reload after a pause.
     */
    boolean dataLoaded = false;
    boolean subscribed = false;
    boolean needsRefresh = true;
    /**
     * Current lookback in days; each per-scale fetch reads its latest value through
     * withLatestFrom.
     */
    private BehaviorSubject<Integer> lookbackSubject;
    /**
     * The fetch pipeline built in reload starts on the first true this subject holds.
     */
    private BehaviorSubject<Boolean> loadingSubject;
    /**
     * Initial left edge of the x-axis: with a lookback of 7, it is nowMinutes minus 8 × 1440 =
     * 11520 minutes.
     */
    private float windowStart;
    /**
     * Copy of the per-scale metadata maps, keyed by scale id; applyChartData reads "label" and
     * "color" from it.
     */
    private LinkedHashMap metaById;

    @Nullable
    private HashMap<String, RoughSmoothChartView> chartsById;

    @Nullable
    private Set pendingIds;

    @Nullable
    private ArrayList<String> proScales;
    /**
     * Scale ids in the order of the loaded map; being static, the field is shared by every
     * instance of this fragment.
     */
    private static String[] scaleKeys;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here so showTrends can check scale ids against it.
        extraScaleIds = Arrays.asList(context.getResources().getStringArray(R.array.extra_scales_ids));

        // Start of the next day, in minutes since the epoch
        @SuppressLint("SimpleDateFormat")
        DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        String nextDay = df.format(cal.getTime());
        // Falls back to the current time if parsing fails.
        Date date = new Date();

        try {
            date = df.parse(nextDay);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // Milliseconds divided by 60000 give minutes; for example 120000 ms becomes 2.0.
        nowMinutes  = date.getTime() / 60000.0f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than with the view, so it outlives view recreation until onDestroy.
        disposables = new CompositeDisposable();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_trends, container, false);
        // The host activity must be a BaseActivity.
        SharedPreferences preferences = ((BaseActivity) getActivity()).getPrefs();

        // Seven days is used when no lookback has been saved.
        int defaultLookback = preferences.getInt("CONST_START_TRENDS_LOOKBACK", 7);
        // createDefault gives withLatestFrom in reload a value even before the slider is touched.
        lookbackSubject = BehaviorSubject.createDefault(defaultLookback);
        windowStart = nowMinutes - ((defaultLookback + 1) * 1440);

        TextView tvLookback = view.findViewById(R.id.tv_start_trends_lookback);
        tvLookback.setText(String.format(getString(R.string.data_from_the_x_prev_days), defaultLookback));
        Slider sLookback = view.findViewById(R.id.slider_start_trends_lookback);
        sLookback.setValue(defaultLookback);
        // The label follows the slider on both touch events; the subject, reload and the saved
        // preference change only when the finger lifts.
        sLookback.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider s) {
                tvLookback.setText(String.format(getString(R.string.data_from_the_x_prev_days), (int) s.getValue()));
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider s) {
                int newValue = (int) s.getValue();
                tvLookback.setText(String.format(getString(R.string.data_from_the_x_prev_days), newValue));
                // The new value is pushed before reload so the fetches started there combine with
                // it.
                lookbackSubject.onNext(newValue);

                if(chartContainer != null) {
                    reload();

                    SharedPreferences preferences = ((BaseActivity) getActivity()).getPrefs();
                    SharedPreferences.Editor editor = preferences.edit();
                    // Saved so the next view starts with the same lookback.
                    editor.putInt("CONST_START_TRENDS_LOOKBACK", newValue);
                    editor.apply();
                }
            }
        });


        chartContainer = view.findViewById(R.id.ll_trends);
        progressIndicator = view.findViewById(R.id.pi_trends);
        // Starts false; showTrends pushes true once the chart views exist.
        loadingSubject = BehaviorSubject.createDefault(false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This guards against a second database load while the current view exists.
        if(!subscribed) {
            loadTrends();
            subscribed = true;
        }
    }

    /**
     * fromCallable emits the single metadata map on io and delivers it to showTrends on the main
     * thread; on failure only the progress indicator is hidden. In RxJava 3 a null result from the
     * callable also reaches onError.
     */
    private void loadTrends() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        Observable<LinkedHashMap> fetch = Observable
                .fromCallable(() -> loadTrendMap(dbHelper))
                .subscribeOn(Schedulers.io()) // fetch
                .observeOn(AndroidSchedulers.mainThread());

        Observer<LinkedHashMap> observer =
                new Observer<>() {
                    // Adding the subscription lets onDestroy cancel a load still in flight.
                    @Override public void onSubscribe(@NonNull Disposable d) { disposables.add(d);}
                    @Override public void onNext(@NonNull LinkedHashMap map) { showTrends(map); }
                    @Override public void onError(@NonNull Throwable e) { Log.e("StartTrendsFragment", "Failed to load scales", e); progressIndicator.setVisibility(View.GONE); }
                    @Override public void onComplete() { }
                };

        fetch.subscribe(observer);
    }

    /**
     * Runs on an io thread once per scale id, using a new database helper for each call.
     */
    private ReportSummary fetchScaleData(String key, int lookback) {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        return databaseHelper.loadAlarmSeries(key, lookback, 0);
    }

    private String[] getScaleKeys(boolean i) {
        return StartTrendsFragment.scaleKeys;
    }

    /**
     * Each value of the returned map is expected to be a HashMap holding "label" and "color"
     * strings.
     */
    private static LinkedHashMap loadTrendMap(MoodDatabaseHelper db) {
        return db.getScaleAverages(0);
    }


    /**
     * Emits the keys one by one in array order, then completes.
     */
    private static ObservableSource<String> toObservable(String[] x) {
        return Observable.fromIterable(Arrays.asList(x));
    }

    private void showTrends(LinkedHashMap map) {
        // Marks the data as not ready while views are rebuilt, so a reload arriving now does
        // nothing.
        dataLoaded = false;
        loadingSubject.onNext(false);

        // With no scales, a centered placeholder text replaces the charts and dataLoaded stays
        // false, so the reload call at the end does nothing.
        if (map.isEmpty() || map.keySet().isEmpty()) {
            TextView tv = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            params.gravity = Gravity.CENTER;
            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);
            tv.setTextAppearance(R.style.TextTrendHeader);
            tv.setText(getString(R.string.no_data_to_display));
            chartContainer.addView(tv);
            progressIndicator.setVisibility(View.GONE);
        } else {
            chartsById = new HashMap<String, RoughSmoothChartView>();
            metaById = new LinkedHashMap<>(map);
            // Keys come in the map's iteration order, which sets the order of titles and charts on
            // screen.
            StartTrendsFragment.scaleKeys = (String[]) map.keySet().toArray(new String[map.size()]);
            // This is the key-set view of map, so removing an id from pendingIds also removes that
            // entry from map; labels and colors stay available through the separate metaById copy.
            pendingIds = map.keySet();
            proScales = new ArrayList();


            String[] titles = new String[scaleKeys.length];
            String[] colors = new String[scaleKeys.length];
            // true: a chart is shown, false: the scale needs the pro version
            boolean[] isProScale = new boolean[scaleKeys.length];

            // Each metadata value is cast to HashMap, so another value type throws a
            // ClassCastException here.
            for (int i = 0; i < scaleKeys.length; i++) {
                titles[i] = (String) ((HashMap) map.get(scaleKeys[i])).get("label");
                colors[i] = (String) ((HashMap) map.get(scaleKeys[i])).get("color");
            }

            // For non-pro users, ids in extraScaleIds get the pro suffix on their title and an
            // upgrade panel instead of a chart.
            if(!((MainActivity) getActivity()).isProUser()) {
                for (int i = 0; i < titles.length; i++) {
                    if (extraScaleIds.contains(scaleKeys[i])) {
                        titles[i] = titles[i] + getString(R.string.pro_subscript);
                        isProScale[i] = false;
                    } else {
                        isProScale[i] = true;
                    }
                }
            } else {
                for (int i = 0; i < titles.length; i++) {
                    isProScale[i] = true;
                }

            }

            // Adds a title to the container for each scale, followed by either its chart or its
            // upgrade panel.
            for (int i = 0; i < titles.length; i++) {
                TextView tvTitle = new TextView(getContext());
                LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                paramsTV.setMargins(0,
                        getContext().getResources().getDimensionPixelSize(R.dimen.margin_large),
                        0,
                        getContext().getResources().getDimensionPixelSize(R.dimen.margin_xlarge));

                tvTitle.setLayoutParams(paramsTV);
                tvTitle.setText(titles[i]);
                tvTitle.setGravity(Gravity.CENTER);
                tvTitle.setTextAppearance(R.style.TextTrendHeader);
                chartContainer.addView(tvTitle);

                if(isProScale[i]) {
                    RoughSmoothChartView trendChart = new RoughSmoothChartView(getContext(), titles[i]);
                    // The y-axis is fixed to 0–100 for every chart.
                    float minY = 0;
                    float maxY = 100;
                    trendChart.setYAxisRange(minY, maxY);
                    trendChart.setXAxisRange(windowStart, nowMinutes);

                    if (!chartsById.containsKey(scaleKeys[i])) {
                        chartsById.put(scaleKeys[i], trendChart);
                        chartContainer.addView(trendChart);
                    }
                } else {
                    View vNotPro = LayoutInflater.from(getContext()).inflate(R.layout.ll_notpro, null);

                    Button btnGoPro = vNotPro.findViewById(R.id.btn_gopro);
                    btnGoPro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseActivity) getActivity()).showPurchaseDialog(0);
                        }
                    });

                    chartContainer.addView(vNotPro);
                    // Panel scales get no data, so they are dropped from pendingIds here; if every
                    // scale is a panel, the indicator is hidden right away.
                    proScales.add(scaleKeys[i]);
                    pendingIds.remove(scaleKeys[i]);

                    if(pendingIds.isEmpty()) {
                        progressIndicator.setVisibility(View.GONE);
                    }
                }
            }

            // From here reload is allowed to start fetching.
            dataLoaded = true;
            loadingSubject.onNext(true);

            // Collected in HashMap order, which can differ from display order; only the pairing of
            // charts matters below.
            ArrayList<RoughSmoothChartView> charts = new ArrayList<>();
            for (String id : chartsById.keySet()) {
                RoughSmoothChartView tc = chartsById.get(id);
                charts.add(tc);
            }

            // Link every chart with all the others
            if (charts.size() > 1) {
                // With n charts, each listener gets the n−1 other line charts; with 3 charts, each
                // one syncs gestures to 2 others.
                for (int i = 0; i < charts.size(); i++) {
                    LineChart[] otherCharts = new LineChart[charts.size() - 1];
                    int index = 0;

                    for (int j = 0; j < charts.size(); j++) {
                        if (j != i) {
                            otherCharts[index] = charts.get(j).get_linechart();
                            index++;
                        }
                    }

                    charts.get(i).setOnChartGestureListener(new ChartSyncListener(charts.get(i).getLineChart(), otherCharts));
                }
            }
        }

        // Starts the data fetch when showTrends built charts; after the empty branch dataLoaded is
        // false and nothing happens.
        reload();
    }

    /**
     * Converts a fetched series on the computation scheduler. Times become the x values and values
     * the y values.
     */
    private StartTrendsFragment.ChartData2 toChartData(ReportSummary x) {
        // The copy k serves as the smoothed series' x values, so raw and smoothed data share the
        // same times.
        double[] i = AppUtils.toDoubleArray(x.getTimes());
        double[] j = AppUtils.toDoubleArray(x.getValues());
        double[] k = i.clone();

        double[] smoothed = j.clone();
        // With 10 or fewer points the smoothed series is the raw values unchanged; with 11 points
        // a bandwidth of 0.7 gives neighbourhoods of 7 points and one robustness iteration.
        if(i.length > 10) {
            LoessInterpolator smoother = new LoessInterpolator(0.7, 1);
            // LoessInterpolator requires strictly increasing x values; an exception here reaches
            // the error handler in reload.
            smoothed = smoother.smooth(i, j);
        }

        return new ChartData2(x.getScaleId(), x.getDays(), i, j, k, smoothed);
    }

    /**
     * Carries one scale's raw and smoothed series from the computation thread to the main thread.
     */
    private static class ChartData2 {
        String id;
        int days;
        double[] times;
        double[] values;
        double[] smoothTimes;
        double[] smoothed;

        public ChartData2(String id, int days, double[] times, double[] values, double[] smoothTimes, double[] smoothed) {
            this.id = id;
            this.days = days;
            this.times = times;
            this.values = values;
            this.smoothTimes = smoothTimes;
            this.smoothed = smoothed;
        }

        public int getDays() { return this.days; }
        public String getId() { return this.id; }
        public double[] getValues() { return this.values; }
        public double[] getSmoothed() { return this.smoothed; }
        public double[] getTimes() { return this.times; }
        public double[] getSmoothTimes() { return this.smoothTimes; }
    }

    private void applyChartData(StartTrendsFragment.ChartData2 chartData) {
        // Results for scales without a chart, such as upgrade panels, are ignored and stay out of
        // pendingIds.
        if (chartsById.get(chartData.getId()) != null) {
            // An empty series shows the chart's no-data state instead of a line.
            if(chartData.getTimes().length < 1) {
                chartsById.get(chartData.getId()).showNoData();
            } else {
                // The x-axis is reset to the report's own day count; for 14 days the left edge is
                // nowMinutes minus 15 × 1440 = 21600 minutes.
                chartsById.get(chartData.getId()).setXAxisRange(nowMinutes - ((chartData.getDays() + 1) * 1440), nowMinutes);
                chartsById.get(chartData.getId()).setRoughSmoothData(
                        chartData.getTimes(),
                        chartData.getValues(),
                        chartData.getSmoothTimes(),
                        chartData.getSmoothed(),
                        (String) ((HashMap) metaById.get(chartData.getId())).get("label"),
                        (String) ((HashMap) metaById.get(chartData.getId())).get("color"));
                chartsById.get(chartData.getId()).refreshChartData();
            }

            chartsById.get(chartData.getId()).invalidate();
            chartsById.get(chartData.getId()).requestLayout();

            // Once the last pending scale is drawn, the indicator hides and the container is laid
            // out again.
            pendingIds.remove(chartData.getId());

            if(pendingIds.isEmpty()) {
                progressIndicator.setVisibility(View.GONE);
                chartContainer.invalidate();
                chartContainer.requestLayout();
            }
        }
    }

    public void share() {
        // Does nothing before onCreateView has set the container.
        if(this.chartContainer != null) {
            ShareHelper.shareView(this.chartContainer, getContext());
        }
    }

    public void showHelp() {
        // Resolves the theme's surface color for the WebView background and its primary text color
        // for the page text.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.colorSurface, typedValue, true);
        int backgroundColor = getContext().getColor(typedValue.resourceId);

        typedValue = new TypedValue();
        Resources.Theme theme2 = getContext().getTheme();
        theme2.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        @ColorInt int color = getContext().getColor(typedValue.resourceId);

        // The mask drops the alpha byte; for example 0xFF202020 becomes "#202020".
        String colorStr = String.format("#%06X", (0xFFFFFF & color));
        String cssData = AppUtils.readRawResource(getContext(), R.raw.webviewstyles);
        // The string resource is a format whose result is run as a script after the page loads,
        // with the raw CSS file inserted into it.
        String adjustBottomCSS = String.format(
                getString(R.string.add_after_header),
                cssData);

        WebView wv = new WebView(getContext());
        WebSettings webSettings = wv.getSettings();
        webSettings.setTextZoom(80);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // JavaScript stays on because onPageFinished injects the text color and the CSS script.
        webSettings.setJavaScriptEnabled(true);
        wv.loadUrl("file:///android_res/raw/help_start_trend.html");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                wv.evaluateJavascript(String.format(
                        "document.body.style.setProperty(\"color\", \"%s\");",
                        colorStr), null);
                wv.evaluateJavascript(adjustBottomCSS, null);
            }
        });

        wv.setBackgroundColor(backgroundColor);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(wv)
                .setPositiveButton(R.string.close, null)
                .create();

        dialog.show();
    }

    public void reload() {
        // Does nothing until showTrends has built charts, so calls from onResume or the slider
        // before that are ignored.
        if (loadingSubject != null && dataLoaded) {
            progressIndicator.setVisibility(View.VISIBLE);

            if (chartsById != null && !chartsById.isEmpty()) {
                for (String id : chartsById.keySet()) {
                    RoughSmoothChartView chart = chartsById.get(id);
                    LineChart extra = chart.get_linechart();
                    // Old data is cleared so stale lines are not shown while new fetches run.
                    extra.clear();
                }
            }

            if (pendingIds != null) {
                // Rebuilt from every scale key; for non-pro users the panel scales are removed
                // again because they will never be drawn.
                pendingIds = new HashSet<>(Arrays.asList(StartTrendsFragment.scaleKeys));

                if(!((MainActivity) getActivity()).isProUser()) {
                    for (String i : proScales) {
                        pendingIds.remove(i);
                    }
                }

                if (pendingIds.isEmpty()) {
                    progressIndicator.setVisibility(View.GONE);
                }
            }

            // BehaviorSubject replays this latest value, so the subscription created below
            // receives true at once even though it subscribes afterwards.
            loadingSubject.onNext(dataLoaded);

            // The first true value fans out one fetch per scale key on io, combined with the current
            // lookback, then smooths on computation and updates charts on the main thread.
            Disposable sub = loadingSubject
                    .filter(val -> val) // only when data has fully loaded
                    .take(1)
                    .map(val -> getScaleKeys(val))
                    .observeOn(Schedulers.io())
                    .flatMap(scaleIds -> toObservable(scaleIds))
                    .withLatestFrom(lookbackSubject,
                            (id, lookback) -> fetchScaleData(id, lookback))
                    .observeOn(Schedulers.computation())
                    .map(report -> toChartData(report))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> applyChartData(data),
                            e -> progressIndicator.setVisibility(View.GONE));


            // Added so onDestroy cancels fetches that are still running.
            disposables.add(sub);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume comes before data has loaded, so its reload does nothing; after that,
        // each resume following a pause fetches again.
        if(needsRefresh) {
            reload();
            needsRefresh = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set so the next onResume reloads the charts.
        needsRefresh = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reset so the next view loads the metadata again, and reload stays idle until that load
        // finishes.
        subscribed = false;
        dataLoaded = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the metadata load and every reload pipeline still in progress.
        if(disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
