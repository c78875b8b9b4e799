/*
 * Draws, for each mood scale, how its values vary by hour of day, with a LOESS trend line and a
 * shaded band. loadFeelData fetches the scales off the main thread. buildChartViews then fills the
 * static group arrays, creates one chart per visible scale or an upgrade prompt for each hidden
 * one, and emits true on proSubject. That emission opens the combineLatest pipeline set up in
 * onViewCreated. The pipeline turns the date range and debounced weekday choice into one
 * DataRequest per visible scale, fetches points on an io thread, builds chart data on a
 * computation thread, and renders it on the main thread by scale key. The static midnightShift
 * rotates every hour value and every axis label.
 */
package app.insights;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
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

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.Insights.Feel.InsightFeelActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.VerticalTextView;

import app.database.MoodDatabaseHelper;
import app.chart.ColorUtils2;
import app.chart.FilledLineRenderer;
import app.chart.ListFillFormatter;
import app.range.TimeRange;
import app.util.AppUtils;
import app.util.ShareHelper;
import dialog.MidnightShiftDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;

public class InsightFeelTimeOfDayFragment extends Fragment implements MidnightShiftDialog.MidnightShiftListener {

    /**
     * Hours subtracted from each data hour before plotting and added back for axis labels. It is
     * static so the static buildChartData can read it. It is loaded from preferences in
     * onCreateView and changed by onMidnightShiftSelected.
     */
    private static int midnightShift;
    private SimpleDateFormat timeFormat;
    private boolean is24Hour;
    /**
     * Holds the current range. Its default is set in onCreateView, and DateRangePickerListener
     * pushes each confirmed picker choice into it.
     */
    BehaviorSubject<TimeRange> dateRangeSubject;
    Date startDate;
    Date endDate;
    SimpleDateFormat dayFormat;
    String startText;
    String endText;
    /**
     * The default zone's offset from UTC in ms at the moment the view was created, used by the
     * x-axis formatter.
     */
    private long timeZoneOffset;

    private String monLabel;
    private String tueLabel;
    private String wedLabel;
    private String thuLabel;
    private String friLabel;
    private String satLabel;
    private String sunLabel;
    private List<String> extraScaleIds;
    /**
     * Static arrays indexed in parallel with groupKeys, whose order follows the LinkedHashMap from
     * getScaleAverages. buildChartViews refills them and buildRequests reads them.
     */
    private static String[] groupKeys;
    private static String[] groupColors;
    private String[] groupLabels;
    private static boolean[] groupVisible;
    private static int textColor;
    private static int surfaceColor;
    private LinearLayout chartContainer;
    private HashMap<String, LineChart> charts;
    private ConstraintLayout rootLayout;
    /**
     * An id's index in this array is also its index in daySelected and dayToggles.
     */
    private static final Integer[] dayButtonIds = { R.id.btn_insights_feel_time_of_day_mon,
            R.id.btn_insights_feel_time_of_day_tue,
            R.id.btn_insights_feel_time_of_day_wed,
            R.id.btn_insights_feel_time_of_day_thu,
            R.id.btn_insights_feel_time_of_day_fri,
            R.id.btn_insights_feel_time_of_day_sat,
            R.id.btn_insights_feel_time_of_day_sun };
    /**
     * Starts false and receives true only at the end of buildChartViews, so the pipeline waits
     * until the group arrays are filled.
     */
    private BehaviorSubject<Boolean> proSubject;
    private List<ToggleButton> dayToggles;
    private BehaviorSubject<boolean[]> daySelectionSubject;
    /**
     * One array that the day toggles mutate in place and that is emitted again on each change. All
     * seven entries become true in onCreateView.
     */
    private boolean[] daySelected = new boolean[] {false, false, false, false, false, false, false};
    private View.OnClickListener dayClickListener;
    /**
     * The pipeline subscription created in onViewCreated and disposed in onDestroy.
     */
    private Disposable disposable;

    public InsightFeelTimeOfDayFragment() {
        // Required empty public constructor
    }

    /**
     * Caches weekday labels, the theme's primary text and surface colours, and the extra-scale ids
     * before any view exists. The colours are resolved through the theme attribute's resource id.
     */
    @Override
    public void onAttach (@NonNull Context context) {
        super.onAttach(context);

        monLabel = context.getString(R.string.mon);
        tueLabel = context.getString(R.string.tue);
        wedLabel = context.getString(R.string.wed);
        thuLabel = context.getString(R.string.thu);
        friLabel = context.getString(R.string.fri);
        satLabel = context.getString(R.string.sat);
        sunLabel = context.getString(R.string.sun);

        TypedValue typedValueColorForeground = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValueColorForeground, true);
        textColor = context.getColor(typedValueColorForeground.resourceId);

        TypedValue typedValueColorBackground = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorSurface, typedValueColorBackground, true);
        surfaceColor = context.getColor(typedValueColorBackground.resourceId);

        // For non-pro users, scales whose ids appear in this list are hidden behind an upgrade
        // prompt.
        extraScaleIds = Arrays.asList(context.getResources().getStringArray(R.array.extra_scales_ids));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // errors reaching the global handler are swallowed
        RxJavaPlugins.setErrorHandler(InsightFeelTimeOfDayFragment::ignoreError);
        // The default range runs from now back three calendar months. onCreateView shows it on the
        // button and seeds it into dateRangeSubject.
        endDate = new Date();
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -3);
        startDate = cal.getTime();

        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_feel_time_of_day, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_insights_feel_time_of_day, container, false);

        rootLayout = view.findViewById(R.id.cl_insights_feel_time_of_day);

        chartContainer = view.findViewById(R.id.ll_insights_feel_time_of_day_chart_container);

        final Button dateRangeButton = view.findViewById(R.id.btn_insights_feel_time_of_day_date_range);
        String rangeTemplate = getString(R.string.date_range);
        // The doubled quote before yy emits a literal apostrophe before the two-digit year.
        dayFormat = new SimpleDateFormat("dd MMM ''yy", Locale.getDefault());
        startText = dayFormat.format(startDate);
        endText = dayFormat.format(endDate);
        dateRangeButton.setText(String.format(rangeTemplate, startText, endText));
        // Seeding the subject with the current range lets combineLatest emit as soon as the other
        // sources have values.
        dateRangeSubject = BehaviorSubject.createDefault(new TimeRange(AppUtils.dateToLong(startDate), AppUtils.dateToLong(endDate)));
        dateRangeButton.setOnClickListener(new DateRangeButtonListener(this, rangeTemplate, dateRangeButton));

        Arrays.fill(daySelected, true);
        daySelectionSubject = BehaviorSubject.createDefault(daySelected);
        dayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the seven toggles get this listener, so indexOf finds an index from 0 to 6
                // here.
                int toggleIndex = Arrays.asList(dayButtonIds).indexOf(view.getId());
                daySelected[toggleIndex] = dayToggles.get(toggleIndex).isChecked();
                // The same array object is emitted each time, and the pipeline's 750 ms debounce
                // collapses quick toggles into one rebuild.
                daySelectionSubject.onNext(daySelected);
            }
        };
        dayToggles = new ArrayList<ToggleButton>(dayButtonIds.length);
        for (Integer id: dayButtonIds) {
            ToggleButton toggle = view.findViewById(id);
            toggle.setOnClickListener(dayClickListener);
            dayToggles.add(toggle);
        }

        proSubject = BehaviorSubject.createDefault(false);

        // The host activity must be a BaseActivity. The stored shift defaults to 0 and the clock
        // style defaults to 24-hour.
        int strategy = ((BaseActivity)getContext()).getPrefs()
                .getInt(getString(R.string.pref_key_midnight_shift), 0);
        midnightShift = strategy;
        is24Hour = ((BaseActivity)getContext()).getPrefs()
                .getBoolean(getString(R.string.prefvalue_24h), true);
        timeFormat = new SimpleDateFormat(is24Hour ? getString(R.string.time_24h) : getString(R.string.time_12h), Locale.getDefault());
        // Taken for the current instant, so the offset reflects the zone's daylight-saving state
        // at view creation.
        timeZoneOffset = (long)TimeZone.getDefault().getOffset(new Date().getTime());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the chart pipeline started in onViewCreated.
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.share:
                shareChart();
                return false;
            case R.id.shift:
                showMidnightShiftDialog();
                return false;
            case R.id.help:
                showHelpDialog();
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showMidnightShiftDialog() {
        // The dialog reports a choice back through onMidnightShiftSelected on this fragment.
        new MidnightShiftDialog(midnightShift, this, timeZoneOffset, timeFormat)
                .show(getChildFragmentManager(),"DialogMidnightShift");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts the async scale load. The pipeline below combines the latest values of the pro
        // flag (only true passes), the day selection debounced by 750 ms, and the date range, so a
        // change to any of them rebuilds requests for every visible scale. A series whose fetch or
        // chart build throws is replaced by an empty stream, so only that chart is skipped.
        // Results are rendered on the main thread.
        loadFeelData();

        //reactive
        disposable = Observable.combineLatest(proSubject.filter(InsightFeelTimeOfDayFragment::isTrue), daySelectionSubject.debounce(750L, TimeUnit.MILLISECONDS), dateRangeSubject, this::buildRequests)
                .flatMap(requests -> Observable.fromIterable((Iterable<DataRequest>) requests))
                .observeOn(Schedulers.io())
                .flatMap((DataRequest request) -> Observable.fromCallable(() -> fetchSeries(request))
                        .onErrorResumeNext(e -> Observable.<SeriesData>empty()))
                .observeOn(Schedulers.computation())
                .flatMap((SeriesData series) -> Observable.fromCallable(() -> buildChartData(series))
                        .onErrorResumeNext(e -> Observable.<ChartResult>empty()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::renderChart)
                ;
    }

    /**
     * Builds one DataRequest per visible scale in groupKeys order, all sharing one
     * MoodDatabaseHelper and the same day array. Hidden extra scales get no request, so their
     * charts are never drawn.
     */
    public ArrayList buildRequests(Boolean proEnabled, boolean[] daySelected, TimeRange range) {
        ArrayList cs = new ArrayList<DataRequest>();
        MoodDatabaseHelper dataSource = new MoodDatabaseHelper(getContext());
        for (int i = 0; i < groupKeys.length; i++) {
            if (!groupVisible[i]) continue;
            cs.add(new DataRequest(range.getStart(), range.getEnd(), groupKeys[i], groupColors[i], daySelected, dataSource));
        }
        return cs;
    }


    private static SeriesData fetchSeries(DataRequest request) {
        MoodDatabaseHelper dataSource = request.getDataSource();
        // Passes the request's color field into getColor via SeriesData, which buildChartData
        // parses as the line colour.
        return dataSource.loadScatterData(request, 0);
    }

    /**
     * Installed in onCreate as RxJava's global error handler, which applies process-wide.
     */
    private static void ignoreError(Throwable e) {
    }

    /**
     * Used as the filter on proSubject, so the initial false never reaches combineLatest.
     */
    private static boolean isTrue(Boolean value) {
        return value;
    }


    /**
     * Looks up the chart by the result's key and ignores a key that has no chart. Each render
     * installs a fresh FilledLineRenderer before setting data, and postInvalidate schedules the
     * redraw.
     */
    private void renderChart(ChartResult result) {
        String scaleId = result.getKey();
        LineData data = result.getData();
        LineChart chart = charts.get(scaleId);
        if (chart != null) {
            FilledLineRenderer renderer = new FilledLineRenderer(chart, chart.getAnimator(), chart.getViewPortHandler());
            chart.setRenderer(renderer);
            chart.setData(data);
            chart.notifyDataSetChanged();
            chart.postInvalidate();
        }
    }


    /**
     * Rewrites the fetched rows in place: hours are rotated by midnightShift, then rows are sorted
     * by hour. With more than 10 rows the result is three sets (a LOESS mean, an upper bound and a
     * lower bound). With 1 to 10 rows it is a single raw line, and with no rows it is an empty
     * LineData, which clears the chart.
     */
    private static ChartResult buildChartData(SeriesData seriesData) {
        // The series color must parse as a colour or parseColor throws.
        int color = Color.parseColor(seriesData.getColor());
        double[][] points = seriesData.getPoints();

        // Copies the hour column first, then writes each rotated hour back into its row.
        if (midnightShift != 0) {
            double[] rawHours = AppUtils.column(points, 0);
            for (int i = 0; i < rawHours.length; i++) {
                points[i][0] = wrapHour(rawHours[i], midnightShift);
            }
        }
        // Sorting by hour lets the line draw left to right, and it lets the duplicate merge work,
        // because that merge only compares adjacent rows.
        Arrays.sort(points, new Comparator<double[]>() {
            @Override
            public int compare(final double[] entry1, final double[] entry2) {
                final double time1 = entry1[0];
                final double time2 = entry2[0];
                return Double.compare(time1, time2);
            }
        });
        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        if (points.length > 0) {
            if (points.length > 10) {
                // Loess needs strictly increasing x values, so entries at the same hour are averaged.
                points = mergeDuplicateHours(points);
                // Bandwidth 0.7 makes each local fit use 70% of the points, and one robustness
                // iteration down-weights outliers.
                LoessInterpolator li = new LoessInterpolator(0.7, 1);
                double[] fit = li.smooth(AppUtils.column(points, 0), AppUtils.column(points, 1));

                //extent:
                double[] diff = new double[fit.length];
                // Residuals are absolute distances from the fit. Smoothing them gives a local
                // typical spread, and the band is the fit plus or minus twice that spread, clamped
                // to 0–100. Example: a fit of 60 with a spread of 25 gives upper min(100, 110) =
                // 100 and lower max(0, 10) = 10.
                for (int i = 0; i < fit.length; i++) {
                    diff[i] = Math.abs(fit[i] - AppUtils.column(points, 1)[i]);
                }
                double[] extent = li.smooth(AppUtils.column(points, 0), diff);

                List<Entry> values = new ArrayList<>();
                List<Entry> valuesMax = new ArrayList<>();
                List<Entry> valuesMin = new ArrayList<>();
                for (int i = 0; i < fit.length; i++) {
                    values.add(new Entry((float) AppUtils.column(points, 0)[i], (float) fit[i]));
                    valuesMax.add(new Entry((float) AppUtils.column(points, 0)[i], (float) Math.min(100.0, fit[i] + extent[i] * 2)));
                    valuesMin.add(new Entry((float) AppUtils.column(points, 0)[i], (float) Math.max(0, fit[i] - extent[i] * 2)));
                }

                LineDataSet meanSet = new LineDataSet(values, "mean");
                LineDataSet upperSet = new LineDataSet(valuesMax, "upper");
                LineDataSet lowerSet = new LineDataSet(valuesMin, "lower");

                meanSet.setLineWidth(2f);
                meanSet.setDrawCircles(false);
                meanSet.setColor(color);
                upperSet.setDrawCircles(false);
                // Both bound lines are transparent. Only the lower set draws a fill, at alpha 155
                // of 255, shaped by a ListFillFormatter given the upper set.
                upperSet.setColor(Color.TRANSPARENT);
                lowerSet.setDrawCircles(false);
                lowerSet.setColor(Color.TRANSPARENT);
                lowerSet.setFillColor(color);
                lowerSet.setFillAlpha(155);
                lowerSet.setDrawFilled(true);
                lowerSet.setFillFormatter(new ListFillFormatter(upperSet));

                dataSets.add(meanSet);
                dataSets.add(upperSet);
                dataSets.add(lowerSet);
            }
            else {
                // Raw points are joined in hour order, and rows sharing an hour are not merged on
                // this path.
                ArrayList<Entry> values = new ArrayList<Entry>();
                for (int i = 0; i < points.length; i++) {
                    values.add(new Entry((float) AppUtils.column(points, 0)[i], (float) AppUtils.column(points, 1)[i]));
                }
                LineDataSet rawSet = new LineDataSet(values, "raw");
                rawSet.setColor(color);
                rawSet.setLineWidth(2f);
                rawSet.setDrawCircles(false);
                dataSets.add(rawSet);
            }
        }
        LineData data = new LineData(dataSets);
        data.setDrawValues(false);
        // The key must equal a groupKeys entry for renderChart to find its chart.
        return new ChartResult(seriesData.getKey(), data);
    }

    /**
     * Collapses adjacent rows with exactly equal hours into one row holding their running mean.
     * Example: values 40, 60 and 80 at hour 9 give 40, then 40 + 20/2 = 50, then 50 + 30/3 = 60.
     * Input must be sorted by hour, and the output rows are newly built.
     */
    private static double[][] mergeDuplicateHours(double[][] sorted) {
        List<double[]> merged = new ArrayList<>();
        int count = 0;
        for (double[] p : sorted) {
            double[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && last[0] == p[0]) {
                count++;
                last[1] += (p[1] - last[1]) / count;
            } else {
                merged.add(new double[] {p[0], p[1]});
                count = 1;
            }
        }
        return merged.toArray(new double[0][]);
    }

    /**
     * Subtracts the shift and wraps once into [0, 24). Example: hour 1.5 with shift 3 gives −1.5 +
     * 24 = 22.5. Only one wrap is applied, so the result stays in range only when hour − shift
     * lies in (−24, 48).
     */
    private static double wrapHour(double hour, int midnightShift) {

            double newHour = hour - midnightShift;
            if (newHour < 0) newHour += 24;
            if (newHour >= 24) newHour -= 24;
            return newHour;
    }

    private void loadFeelData() {

        // Reads scale averages on an io thread and builds the views on the main thread. Because
        // onError is empty, a failed load leaves the views as they were.
        final MoodDatabaseHelper dataSource = new MoodDatabaseHelper(getContext());

        //call off main thread:
        Observable.fromCallable(() -> {
            // buildChartViews reads each value map for its "label" and "color" entries, and the
            // key order becomes the chart order.
            LinkedHashMap<String, HashMap> averages = dataSource.getScaleAverages(0);
            return averages;
        })
                .subscribeOn(Schedulers.io()) //define work thread
                .observeOn(AndroidSchedulers.mainThread()) //define UI thread
                .subscribe(new Observer<LinkedHashMap<String, HashMap>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(LinkedHashMap<String, HashMap> scales) {
                        buildChartViews(scales);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });

    }

    private void buildChartViews(LinkedHashMap<String, HashMap> scales) {
        // Clears any previous charts first, because this also runs after a midnight-shift change.
        chartContainer.removeAllViews();

        // With no scales, only a centred no-data label is shown. Returning here skips
        // proSubject.onNext, so this call does not trigger the pipeline.
        if (scales.isEmpty() || scales.keySet().isEmpty()) {
            TextView plotLabel = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            plotLabel.setLayoutParams(params);
            plotLabel.setGravity(Gravity.CENTER);
            plotLabel.setTextAppearance(R.style.TextTrendHeader);
            plotLabel.setText(getString(R.string.no_data_feel));
            chartContainer.addView(plotLabel);
            return;
        }


        // A fresh map replaces the old one, so renderChart only finds charts created by this
        // build.
        charts = new HashMap<String, LineChart>();

        // Converts a 192 dp plot height and a 16 dp label width to pixels for this display.
        int plotHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 192, getResources().getDisplayMetrics());
        int textWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        groupKeys = scales.keySet().toArray(new String[scales.size()]);
        groupLabels = new String[groupKeys.length];
        groupColors = new String[groupKeys.length];
        groupVisible = new boolean[groupKeys.length];
        for (int i = 0; i < groupKeys.length; i++) {
            groupLabels[i] = (String) scales.get(groupKeys[i]).get("label");
            groupColors[i] = (String) scales.get(groupKeys[i]).get("color");
        }

        // The host activity must be an InsightFeelActivity. For non-pro users, scales listed in
        // extraScaleIds get the pro suffix and are hidden. Every other scale, and every scale for
        // pro users, is visible.
        boolean isProUser = ((InsightFeelActivity) getActivity()).isProUser();
        if (!isProUser) {
            for (int i = 0; i < groupLabels.length; i++) {
                if (extraScaleIds.contains(groupKeys[i])) {
                    String proSubscript = getString(R.string.pro_subscript);
                    groupLabels[i] = groupLabels[i] + proSubscript;
                    groupVisible[i] = false;
                }
                else
                {
                    groupVisible[i] = true;
                }
            }
        }
        else {
            for (int i = 0; i < groupLabels.length; i++) {
                groupVisible[i] = true;
            }
        }

        for (int i = 0; i < groupLabels.length; i++) {
            TextView header = new TextView(getContext());
            LinearLayout.LayoutParams paramsHeader = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int headerSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.margin_xlarge);
            paramsHeader.setMargins(0, headerSpacing, 0, 0);
            header.setLayoutParams(paramsHeader);
            header.setText(groupLabels[i]);
            header.setGravity(Gravity.CENTER);
            header.setTextAppearance(R.style.TextTrendHeader);
            chartContainer.addView(header);

            // The estimate_ci text is filled with the scale colour and with that colour blended
            // into the surface at 0.61, close to the band's fill alpha of 155/255 ≈ 0.608. API 24
            // and later use the flags overload of Html.fromHtml.
            TextView ciLabel = new TextView(getContext());
            ciLabel.setGravity(Gravity.CENTER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ciLabel.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                        groupColors[i],
                        ColorUtils2.blendColors(Color.parseColor(groupColors[i]), surfaceColor, .61)
                ), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                //noinspection deprecation
                ciLabel.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci),
                        groupColors[i],
                        ColorUtils2.blendColors(Color.parseColor(groupColors[i]), surfaceColor, .61)
                )), TextView.BufferType.SPANNABLE);
            }
            chartContainer.addView(ciLabel);

            // Each visible scale gets a row holding a rotated label and the chart, which is
            // registered in charts under the scale key. Each hidden scale gets the upgrade view
            // instead and no chart entry.
            if (groupVisible[i]) {
                LinearLayout hGroup = new LinearLayout(getContext());
                hGroup.setOrientation(LinearLayout.HORIZONTAL);
                hGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, plotHeight));
                chartContainer.addView(hGroup);

                VerticalTextView vLabel = new VerticalTextView(getContext());
                LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(textWidth, plotHeight, 0);
                vLabel.setLayoutParams(paramsLabel);
                vLabel.setDirection(1);
                vLabel.setText(groupLabels[i]);
                vLabel.setTextColor(textColor);
                hGroup.addView(vLabel);

                LineChart chart = new LineChart(getContext());
                LinearLayout.LayoutParams paramsPlot = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, plotHeight, 1);
                chart.setLayoutParams(paramsPlot);

                YAxis leftAxis = chart.getAxisLeft();
                // The y axis spans 0–100, matching the clamp applied to the band in
                // buildChartData, and the x axis spans the 24 rotated hours.
                leftAxis.setAxisMinimum(0f);
                leftAxis.setAxisMaximum(100f);
                leftAxis.setGranularityEnabled(true);
                leftAxis.setGranularity(5);
                leftAxis.setTextColor(textColor);
                leftAxis.setAxisLineColor(textColor);
                YAxis rightAxis = chart.getAxisRight();
                rightAxis.setEnabled(false);

                XAxis xAxis = chart.getXAxis();
                xAxis.setTextColor(textColor);
                xAxis.setAxisLineColor(textColor);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setAxisMinimum(0f);
                xAxis.setAxisMaximum(24f);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        // Turns a rotated hour back into a wall-clock label. It adds the shift,
                        // converts to ms and subtracts the zone offset, so formatting in the
                        // default zone shows that hour. Example: in UTC+2 (offset 7200000) with
                        // value 6 and shift 0, 21600000 − 7200000 = 14400000 ms, which is 04:00
                        // UTC and 06:00 local.
                        return timeFormat.format(((value+midnightShift)*60*60*1000) - timeZoneOffset);
                    }
                });
                xAxis.setGranularityEnabled(true);
                xAxis.setGranularity(1f);

                Legend l = chart.getLegend();
                l.setEnabled(false);
                Description description = chart.getDescription();
                description.setEnabled(false);
                chart.setWillNotDraw(false);
                chart.animateX(500);
                // Shown until renderChart sets data for this chart.
                chart.setNoDataText(getString(R.string.wait_till_loaded));

                hGroup.addView(chart);
                charts.put(groupKeys[i], chart);

                TextView xLabel = new TextView(getContext());
                xLabel.setGravity(Gravity.CENTER);
                xLabel.setText(getString(R.string.time_of_day));
                xLabel.setTextColor(textColor);
                chartContainer.addView(xLabel);
            }
            else
            {
                View notProView = LayoutInflater.from(getContext()).inflate(R.layout.ll_notpro, null);
                Button notProButton = notProView.findViewById(R.id.btn_gopro);
                // Opens the activity's purchase dialog, which again relies on the host being an
                // InsightFeelActivity.
                notProButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((InsightFeelActivity) getActivity()).showPurchaseDialog(0);
                    }
                });
                chartContainer.addView(notProView);
            }

        }

        // Marks the groups as ready, and the true value passes the isTrue filter. proSubject
        // re-emits on every build, so a rebuild after a midnight-shift change re-runs all
        // requests.
        proSubject.onNext(true);

    }

    /**
     * Shares the fragment's whole root layout, charts included, through ShareHelper.
     */
    private void shareChart() {
        Context context = getContext();
        View shareView = rootLayout;
        ShareHelper.shareView(shareView, context);
    }

    /**
     * Re-resolves the theme colours into locals that shadow the static fields of the same names.
     */
    private void showHelpDialog() {
        TypedValue typedValueColorBackground = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorSurface, typedValueColorBackground, true);
        int surfaceColor = getContext().getColor(typedValueColorBackground.resourceId);

        TypedValue typedValueColorForeground = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValueColorForeground, true);
        int textColor = getContext().getColor(typedValueColorForeground.resourceId);
        // Masks off the alpha to get a CSS hex colour. Example: 0xFF202020 gives #202020.
        final String hexColor = String.format("#%06X", (0xFFFFFF & textColor));

        final String resourceString = AppUtils.readRawResource(getContext(), R.raw.help_insights_feel_time_of_day);
        // cssArg is the add_after_header string filled with the raw help resource's text, and it
        // is run as script once the page loads.
        final String cssArg = String.format(getString(R.string.add_after_header), resourceString);

        final WebView webView = new WebView(getContext());
        final WebSettings settings = webView.getSettings();
        settings.setTextZoom(80);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_res/raw/help_insights_feel_time_of_day.html");
        // After the page loads, the body text colour is set to the theme's text colour and then
        // cssArg is evaluated. Both steps need the JavaScript setting enabled above.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String javascript = "document.body.style.setProperty(\"color\", \"%s\");";
                webView.evaluateJavascript(String.format(javascript, hexColor), null);
                webView.evaluateJavascript(cssArg, null);
            }
        });
        webView.setBackgroundColor(surfaceColor);

        AlertDialog.Builder webViewAlertBuilder = new AlertDialog.Builder(getContext());
        webViewAlertBuilder
                .setView(webView)
                .setPositiveButton(R.string.close, null)
                .create()
                .show();
    }

    /**
     * Holds the fetched points as {hour, value} rows. getKey returns the first constructor
     * argument, and buildChartData uses it as the chart key.
     */
    public static class SeriesData {
        private String key;
        private String color;
        /**
         * buildChartData rotates and sorts this array in place.
         */
        private double[][] points;
        public SeriesData(String key, String color, double[][] points) {
            this.key = key;
            this.color = color;
            this.points = points;
        }
        public String getKey() {
            return key;
        }
        public String getColor() {
            return color;
        }
        public double[][] getPoints() {
            return points;
        }

    }
    /**
     * Pairs a scale key with its built LineData so renderChart can place it on the main thread.
     */
    private static class ChartResult {
        private LineData data;
        private String key;

        public ChartResult(String key, LineData data) {
            this.key = key;
            this.data = data;
        }

        public String getKey() {
            return key;
        }

        public LineData getData() {
            return data;
        }
    }



    /**
     * Stores the new shift and rebuilds the views through loadFeelData, whose proSubject emission
     * re-runs every request with the new rotation. It then saves the shift to preferences.
     */
    @Override
    public void onMidnightShiftSelected(int strategy) {

        midnightShift = strategy;
        loadFeelData();

        SharedPreferences.Editor editor = ((BaseActivity)getContext()).getPrefs().edit();
        editor.putInt(getString(R.string.pref_key_midnight_shift), midnightShift);
        editor.apply();
    }


    /**
     * One scale's query: the range values taken from TimeRange, the scale key and colour, the
     * weekday flags and the shared database helper.
     */
    public static class DataRequest {
        String key;
        String color;

        long start;
        long end;
        /**
         * Shares the fragment's daySelected array, with one flag per toggle.
         */
        boolean[] days;

        MoodDatabaseHelper dataSource;

        DataRequest(long start, long end, String key, String color, boolean[] days, MoodDatabaseHelper dataSource) {
            this.start = start;
            this.end = end;
            this.key = key;
            this.color = color;
            this.days = days;
            this.dataSource = dataSource;
        }

        public long getStart() {
            return start;
        }
        public long getEnd() {
            return end;
        }
        public String getKey() {
            return key;
        }
        public String getColor() {
            return color;
        }
        public MoodDatabaseHelper getDataSource() {
            return dataSource;
        }
        public boolean[] getDays() {
            return days;
        }
    }
}
