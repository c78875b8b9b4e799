/*
 * Shows, for one alert, how the alert's scale developed over two equal windows that end at the
 * alert's start time, with optional overlays the user picks: other scales as extra lines, sleep as
 * colored background zones and events as vertical lines. onAttach caches theme colors, and
 * onCreate turns the alert's duration into a day count, gives each user choice a BehaviorSubject
 * with a default, and loads the scales and events of the alert window for the two selection
 * dialogs. Checkbox listeners and the dialog callbacks onScalesSelected and onEventsSelected push
 * new values into those subjects. In onViewCreated a lambda builds a ChartQuery from the five
 * subjects' values, and by their types queryChartData turns it into AlertData, buildChartData
 * turns that into a ChartBundle, and drawChartData puts the bundle on the chart and keeps its
 * timeMap for the tap handler.
 */
package info.cyvatix.cyvatix.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SurveyEntryDialog;
import info.cyvatix.cyvatix.utils.charting.TargetZoneCombinedChart;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import app.chart.ColorUtils2;
import app.database.MoodDatabaseHelper;
import app.event.EventItem;
import app.range.ColoredLabel;
import app.range.ScaleSelection;
import app.model.SleepEntry;
import app.text.strings.StringHelper;
import app.util.ShareHelper;
import app.util.TypefaceLoader;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements both dialog listener interfaces so HihScalesDialog and HihEventsDialog, which receive
 * this instance, can hand the chosen boolean arrays back through onScalesSelected and
 * onEventsSelected.
 */
public class AlertsHowItHappenedFragment extends Fragment implements HihScalesDialog.ScalesSelectionListener, HihEventsDialog.EventsSelectionListener {

    /**
     * Created in onCreate and disposed in onDestroy; the subscriptions from onViewCreated,
     * loadScales and loadEvents are passed to it.
     */
    private CompositeDisposable disposables;
    /**
     * Each subject gets a default in onCreate, an empty list or false, so the chart query has a
     * value for every choice before the user touches anything.
     */
    private BehaviorSubject<ArrayList<ScaleSelection>> scalesSubject;
    private BehaviorSubject<Boolean> scalesEnabled;
    private BehaviorSubject<Boolean> sleepEnabled;
    private BehaviorSubject<Boolean> eventsEnabled;
    /**
     * Receives the list of events chosen in HihEventsDialog, from onEventsSelected.
     */
    private BehaviorSubject<ArrayList<EventItem>> eventsSubject;

    private TextView scalesText;
    private Button_MaterialIcons scalesButton;
    private TextView sleepBadText;
    private TextView sleepGoodText;
    private LinearLayout sleepBar;
    private TextView eventsText;
    private Button_MaterialIcons eventsButton;

    private NestedScrollView scrollView;
    private TargetZoneCombinedChart chart;
    private XAxis xAxis;
    private ConstraintLayout rootLayout;

    private SimpleDateFormat dateFormat;

    /**
     * scaleSelected[j] marks whether scaleList.get(j) is chosen; both are sized together in
     * onScalesLoaded, and onScalesSelected swaps in the dialog's array, so the two must keep the
     * same length.
     */
    private boolean[] scaleSelected;
    private ArrayList scaleList;
    /**
     * Same pairing for events: eventSelected[j] belongs to eventList.get(j), both set in
     * onEventsLoaded and the array replaced in onEventsSelected.
     */
    private boolean[] eventSelected;
    private ArrayList eventList;

    /**
     * Maps each plotted x value, a float of epoch seconds, back to the exact int timestamp;
     * replaced by every drawChartData call and read by the chart's tap handler.
     */
    private HashMap timeMap;

    /**
     * The chart subscription of the current view, removed from the composite in onDestroyView.
     */
    private Disposable chartDisposable;

    private boolean includesSleep;

    /**
     * Each fragment's own alert, which the helpers queryScales and queryEvents and the inner
     * ChartQuery read directly; it is kept in the arguments, so a recreated fragment has it too.
     */
    private Alert settings;
    /**
     * Days in one window, derived from settings in onCreate; the chart shows two such windows.
     */
    private int timeframeDays;

    /**
     * Filled from the theme in onAttach, which runs before onCreateView reads them for the axes
     * and the window boundary line.
     */
    private static int colorSurface;
    private static int textColorPrimary;
    private static int textColorSecondary;

    public AlertsHowItHappenedFragment() {
    }

    public AlertsHowItHappenedFragment(Alert alert) {
        // Stores the alert; onCreate reads it back from the arguments to derive timeframeDays.
        settings = alert;
        Bundle args = new Bundle();
        args.putSerializable("CONST_ARG_ALERT", alert);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each attribute is resolved to a resource id and then to a color through the context, so
        // axis and line colors follow the current theme.
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, outValue, true);
        textColorPrimary = context.getColor(outValue.resourceId);

        TypedValue outValue2 = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, outValue2, true);
        textColorSecondary = context.getColor(outValue2.resourceId);

        TypedValue outValue3 = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorSurface, outValue3, true);
        colorSurface = context.getColor(outValue3.resourceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to add the share item that onOptionsItemSelected handles.
        setHasOptionsMenu(true);
        settings = (Alert) requireArguments().getSerializable("CONST_ARG_ALERT");

        // Maps the alert duration to days, e.g. ONE_WEEK gives 7, so one window is 7 * 24 * 3600 =
        // 604,800 seconds; the four cases cover every duration.
        switch (settings.getDuration()) {
            case THREE_DAYS:
                timeframeDays = 3;
                break;
            case ONE_WEEK:
                timeframeDays = 7;
                break;
            case TWO_WEEKS:
                timeframeDays = 14;
                break;
            case ONE_MONTH:
                timeframeDays = 30;
                break;
        }

        // Defaults mean no chosen scales or events and all three overlays off until the user acts.
        scalesSubject = BehaviorSubject.createDefault(new ArrayList<>());
        scalesEnabled = BehaviorSubject.createDefault(false);
        sleepEnabled = BehaviorSubject.createDefault(false);
        eventsEnabled = BehaviorSubject.createDefault(false);
        eventsSubject = BehaviorSubject.createDefault(new ArrayList<>());

        // Must exist before loadScales and loadEvents run, because their observers pass their
        // Disposable to it in onSubscribe.
        disposables = new CompositeDisposable();

        // These fill scaleList/scaleSelected and eventList/eventSelected, which the checkbox and
        // button handlers in onCreateView read; until the loads deliver, those fields stay null.
        loadScales();
        loadEvents();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_alert_hih, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alerts_how_it_happened, container, false);

        rootLayout = rootView.findViewById(R.id.cl_alert_hih);
        scrollView = rootView.findViewById(R.id.sv_alert_hih);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // When the 24-hour preference is unset it counts as true; the chosen pattern formats both
        // the axis labels and the snackbar text.
        if (sharedPref.getBoolean(getString(R.string.prefvalue_24h), true)) {
            dateFormat = new SimpleDateFormat(getString(R.string.date_time_no_sec_24h));
        } else {
            dateFormat = new SimpleDateFormat(getString(R.string.date_time_no_sec_12h));
        }

        TextView scale = rootView.findViewById(R.id.tv_alert_hih_scale);
        scale.setText(settings.getSubtitle());
        // The alert's notes hold a color string for Color.parseColor; buildChartData draws the
        // alert line in the same color.
        scale.setTextColor(Color.parseColor(settings.getNotes()));

        TextView type = rootView.findViewById(R.id.tv_alert_hih_type_ind);
        TextView direction = rootView.findViewById(R.id.tv_alert_hih_direction_ind);
        TextView size = rootView.findViewById(R.id.tv_alert_hih_size_ind);
        TextView duration = rootView.findViewById(R.id.tv_alert_hih_duration_ind);

        // Each enum renders its own localized label from the context.
        type.setText(settings.getType().toString(getContext()));
        direction.setText(settings.getDirection().toString(getContext()));
        size.setText(settings.getSize().toString(getContext()));
        duration.setText(settings.getDuration().toString(getContext()));

        /**
         * Setup chart
         */
        chart = rootView.findViewById(R.id.chart_alert_hih);
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.setWillNotDraw(false);
        chart.animateX(500);
        chart.setNoDataText(getString(R.string.wait_till_loaded));

        YAxis yAxis = chart.getAxisLeft();
        // The axis starts at -4 rather than 0 so the two strips drawChartData places between -4
        // and 0 show below the plotted values; granularity 5 keeps labels on multiples of 5.
        yAxis.setAxisMinimum(-4f);
        yAxis.setAxisMaximum(100f);
        yAxis.setGranularityEnabled(true);
        yAxis.setGranularity(5f);
        yAxis.setTextColor(textColorPrimary);
        yAxis.setAxisLineColor(textColorPrimary);

        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setEnabled(false);

        xAxis = chart.getXAxis();
        xAxis.setTextColor(textColorPrimary);
        xAxis.setAxisLineColor(textColorPrimary);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setGranularity(60 * 60); // one hour since unit is in seconds
        xAxis.setGranularityEnabled(true);
        // Three labels keep the long date-time strings from crowding the top axis.
        xAxis.setLabelCount(3);
        // X values are Unix seconds held as floats; the formatter casts to long, scales to
        // milliseconds, e.g. 1,700,000,000 becomes 1,700,000,000,000, and formats in the device's
        // default time zone.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                Date date = new Date((long) value * 1000);
                dateFormat.setTimeZone(TimeZone.getDefault());
                return dateFormat.format(date);
            }
        });

        // A tap looks up the exact timestamp of the touched point, shows it in a snackbar, and its
        // action opens SurveyEntryDialog for that survey entry.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Floats near present-day epoch seconds (between 2^30 and 2^31) are spaced 128
                // apart, so the x value cannot recover the second; timeMap, filled in
                // buildChartData, holds the int timestamp behind each x.
                float time = e.getX();

                /** get original time from map */
                int timeStamp = (int) timeMap.get(time);

                Date date = new Date();
                // The cast to long comes before the multiplication so converting seconds to
                // milliseconds cannot overflow int.
                date.setTime((long)timeStamp * 1000);
                Snackbar.make(scrollView, dateFormat.format(date), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.show), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SurveyEntryDialog surveyEntryDialog = new SurveyEntryDialog(timeStamp);
                                surveyEntryDialog.show(getChildFragmentManager(), "ShowSurveyEntry");
                            }
                        }).show();
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // Sets two windows ending at the alert's start time, e.g. 14 days for ONE_WEEK, before any
        // data arrives.
        setChartRange(settings.getStartTime(), timeframeDays);

        /**
         * Setup checkboxes for features
         */
        scalesText = rootView.findViewById(R.id.tv_alert_hih_scales);

        MaterialCheckBox scalesCheckBox = rootView.findViewById(R.id.cb_alert_hih_scales);
        scalesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // With scales available, checking the box while none is selected opens the
                // selection dialog, and the enabled flag and visibility follow the box either way.
                if (scaleList != null && scaleList.size() > 0) {
                    int selectionsCtr = 0;
                    for (boolean b : scaleSelected) {
                        if (b) {
                            selectionsCtr++;
                        }
                    }
                    if (selectionsCtr < 1) {
                        if (isChecked) {
                            HihScalesDialog scalesDialog = new HihScalesDialog(AlertsHowItHappenedFragment.this, scaleList, scaleSelected);
                            scalesDialog.show(getChildFragmentManager(), "dialog_scales_selection");
                        }
                    }
                    scalesEnabled.onNext(isChecked);
                    setScalesVisible(isChecked);
                } else {
                    // Without scales in the alert window the box cannot stay checked: a toast
                    // explains, and setChecked(false) re-enters this listener with false, which
                    // then does nothing.
                    if (isChecked) {
                        Toast.makeText(getActivity(), getString(R.string.no_scales_in_timeframe), Toast.LENGTH_LONG).show();
                        scalesCheckBox.setChecked(false);
                    }
                }

            }
        });

        scalesButton = rootView.findViewById(R.id.btn_alert_hih_scales);
        // Reopens the dialog with the current arrays, so earlier choices appear already marked.
        scalesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HihScalesDialog scalesDialog = new HihScalesDialog(AlertsHowItHappenedFragment.this, scaleList, scaleSelected);
                scalesDialog.show(getChildFragmentManager(), "dialog_scales_selection");
            }
        });

        /** setup sleep bar */
        Typeface materialIconsFont = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
        sleepBadText = rootView.findViewById(R.id.tv_alert_hih_sleep_bad);
        sleepGoodText = rootView.findViewById(R.id.tv_alert_hih_sleep_good);
        sleepBadText.setTypeface(materialIconsFont, Typeface.NORMAL);
        sleepGoodText.setTypeface(materialIconsFont, Typeface.NORMAL);

        // Width 0 with weight 1 gives each of the 21 segments an equal share of the bar's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;

        sleepBar = rootView.findViewById(R.id.ll_alert_hih_sleep_bad_good);
        // Builds a bad-to-good legend: j runs 0 to 20, so j * 5 / 100 steps 0.0, 0.05, … 1.0 from
        // deep orange to green, e.g. j = 10 gives 0.5; alpha 85 of 255 matches the alpha
        // buildChartData gives sleep zones.
        for (int j = 0; j <= 20; j++) {
            LinearLayout ll = new LinearLayout(getContext());
            ll.setLayoutParams(params);
            ll.setBackgroundColor(ColorUtils.setAlphaComponent(
                    ColorUtils2.interpolateColor(Color.parseColor(ColorUtils2.colorDeepOrange),
                            Color.parseColor(ColorUtils2.colorGreen),
                            ((float) j * 5) / 100), 85));
            sleepBar.addView(ll);
        }

        MaterialCheckBox sleepCheckBox = rootView.findViewById(R.id.cb_alert_hih_sleep);
        sleepCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sleep has no selection list, so the flag and the legend's visibility are all it
                // changes.
                sleepEnabled.onNext(isChecked);
                setSleepVisible(isChecked);
            }
        });

        eventsText = rootView.findViewById(R.id.tv_alert_hih_events);

        MaterialCheckBox eventsCheckBox = rootView.findViewById(R.id.cb_alert_hih_events);
        eventsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Events get no availability check here; setEventsVisible opens the selection
                // dialog when nothing is selected yet.
                eventsEnabled.onNext(isChecked);
                setEventsVisible(isChecked);
            }
        });

        eventsButton = rootView.findViewById(R.id.btn_alert_hih_events);
        // Opens the events dialog with the current list and selection array, so earlier choices
        // appear already marked.
        eventsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HihEventsDialog hihEventsDialog = new HihEventsDialog(AlertsHowItHappenedFragment.this, eventList, eventSelected);
                hihEventsDialog.show(getChildFragmentManager(), "dialog_events_selection");
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (chartDisposable != null) {
            disposables.remove(chartDisposable);
            chartDisposable = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing here stops the query and load subscriptions from delivering after the fragment
        // is gone.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                // Returning false after sharing lets the framework carry on with its normal
                // handling of the item.
                captureView();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The lambda receives the subjects' values in their listed order, but ChartQuery's
        // constructor takes events first and scales fourth, so it reorders them. By their types,
        // queryChartData maps the query to AlertData, buildChartData maps that to a ChartBundle,
        // and drawChartData consumes it; the main-thread scheduler is named just before
        // drawChartData, which touches views. The resulting Disposable is passed to the composite
        // disposed in onDestroy.
        Disposable subscription = Observable.combineLatest(scalesSubject, scalesEnabled, sleepEnabled, eventsSubject, eventsEnabled, (ArrayList<ScaleSelection> scales, Boolean scalesIncluded, Boolean sleepIncluded, ArrayList<EventItem> events, Boolean eventsIncluded) -> new ChartQuery(events, sleepIncluded, eventsIncluded, scales, scalesIncluded))
                .observeOn(Schedulers.io())
                .map(this::queryChartData)
                .observeOn(Schedulers.computation())
                .map(this::buildChartData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::drawChartData);
        disposables.add(subscription);
        chartDisposable = subscription;
    }

    /**
     * Share a capture of the root layout
     */
    public void captureView() {
        // Shares a capture of the whole ConstraintLayout, chart and selection texts included;
        // called for the share menu item.
        ShareHelper.shareView(rootLayout, getContext());
    }

    /**
     * Builds every chart object away from the views: one line per series, sleep zones and event
     * limit lines, plus the timeMap linking float x to int timestamps. Zones and limits stay null
     * when the data has none, which drawChartData treats as nothing to add.
     */
    private ChartBundle buildChartData(AlertData dataContainer) {

        Log.e("AlertsHIHFragment","data_to_chart");

        ArrayList<ILineDataSet> dataSets = new ArrayList<>(); // to contain the datasets

        LineData lineData = new LineData(dataSets);

        // attach time of survey entry
        HashMap<Float, Integer> timeMap = new HashMap<>();

        /** Alert data */
        ArrayList<Entry> alertEntries = new ArrayList<>();
        // The alert's own series sits in two parallel lists under the keys "times" and "values";
        // index j of each gives one point.
        ArrayList<Integer> alertTimes = (ArrayList<Integer>) dataContainer.getTimeValues().get("times");
        ArrayList<Integer> alertValues = (ArrayList<Integer>) dataContainer.getTimeValues().get("values");

        for (int j = 0; j < alertTimes.size(); j++) {
            float time = (float) alertTimes.get(j);
            // A later timestamp that rounds to the same float replaces the earlier one, since the
            // float is the key.
            timeMap.put(time, alertTimes.get(j));
            alertEntries.add(new Entry(time, (float) alertValues.get(j)));
            Log.e("AlertsHIHFragment", time + " " + ((float) alertValues.get(j)));
        }

        LineDataSet alertSet = new LineDataSet(alertEntries, "DataSet Alert");
        alertSet.setColor(Color.parseColor(settings.getNotes()));
        alertSet.setCircleColor(Color.parseColor(settings.getNotes()));
        // Drawn 3 wide, against 1 for the extra scale lines.
        alertSet.setLineWidth(3f);
        dataSets.add(alertSet);

        /** Scale data */
        if (dataContainer.getScaleValues() != null) {
            // Each chosen scale's series is looked up in scaleValues by its name and has the same
            // times/values layout as the alert series; a null scaleValues leaves only the alert
            // line.
            for (ScaleSelection d : (ArrayList<ScaleSelection>) dataContainer.getScales()) {

                ArrayList<Entry> subScaleEntries = new ArrayList<>();

                ArrayList<Integer> times = (ArrayList<Integer>) ((HashMap) dataContainer.getScaleValues().get(d.getName())).get("times");
                ArrayList<Integer> vals = (ArrayList<Integer>) ((HashMap) dataContainer.getScaleValues().get(d.getName())).get("values");

                for (int j = 0; j < times.size(); j++) {
                    float time = (float) times.get(j);
                    // Extra scale points go into the same timeMap, so tapping them also opens the
                    // matching survey entry.
                    timeMap.put(time, times.get(j));
                    subScaleEntries.add(new Entry(time, (float) vals.get(j)));
                }
                LineDataSet subSet = new LineDataSet(subScaleEntries, "DataSet " + d.getName());
                subSet.setColor(Color.parseColor(d.getColor()));
                subSet.setCircleColor(Color.parseColor(d.getColor()));
                subSet.setLineWidth(1f);

                dataSets.add(subSet);
            }
        }

        // Hides the per-point value labels on every set.
        lineData.setDrawValues(false);

        Log.e("AlertsHIHFragment", "dataContainer.getSleeps() != null " + (dataContainer.getSleeps() != null));

        /** Sleep */
        ArrayList<TargetZoneCombinedChart.TargetZone> sleeps = null;
        // Each sleep entry becomes a full-height background zone from 0 to 100 between its start
        // and end time, colored by its value, e.g. value 75 gives 0.75 of the way from deep orange
        // to green.
        if (dataContainer.getSleeps() != null) {

            sleeps = new ArrayList<>();
            for (SleepEntry sleepEntry : (ArrayList<SleepEntry>) dataContainer.getSleeps()) {
                int alpha = 85; // 0.33 alpha
                int color = ColorUtils.setAlphaComponent(ColorUtils2.interpolateColor(Color.parseColor(ColorUtils2.colorDeepOrange), Color.parseColor(ColorUtils2.colorGreen), sleepEntry.getPercent() / 100.0F), alpha);
                TargetZoneCombinedChart.TargetZone zone = new TargetZoneCombinedChart.TargetZone(color, 0, 100, sleepEntry.getStart(), sleepEntry.getEnd());
                sleeps.add(zone);
            }
        }

        /** Events */
        ArrayList<LimitLine> limitLines = null;
        // Each event label becomes a vertical line at its getIndex value, used as the x time, with
        // its text shortened by StringHelper.abbreviate with limit 10; a null or empty list leaves
        // limitLines null.
        ArrayList<ColoredLabel> limits = dataContainer.getLimits();

        if (limits != null && !limits.isEmpty()) {

            limitLines = new ArrayList<>();

            for (ColoredLabel m : limits) {
                int time = m.getIndex(); // time
                String labelStr = m.getLabel(); // the text
                int color = Color.parseColor(m.getColor());
                LimitLine limitLine = new LimitLine(time, StringHelper.abbreviate(labelStr, 10));
                limitLine.setLineColor(color);
                limitLine.setLineWidth(2f);
                limitLine.setTextSize(10f);
                limitLine.setTextColor(color);
                limitLines.add(limitLine);
            }
        }

        return new ChartBundle(lineData, timeMap, sleeps, limitLines);
    }

    /**
     * Runs once per bundle, so it first clears the chart, its target zones and the axis limit
     * lines; without that, zones and lines from earlier queries would remain beside the new ones.
     */
    private void drawChartData(ChartBundle chartBundle) {
        Log.e("AlertsHIHFragment", "draw_data");

        // Swapped in before the new data is set, so taps on the new entries find their timestamps.
        timeMap = chartBundle.getTimeMap();
        CombinedData combinedData = new CombinedData();
        LineData lineData = chartBundle.getLineData();

        combinedData.setData(lineData);

        chart.clear();
        chart.resetTargetZones();
        xAxis.removeAllLimitLines();

        ArrayList<TargetZoneCombinedChart.TargetZone> sleeps = chartBundle.getZones();
        Log.e("AlertsHIHFragment", "sleeps != null: " + (sleeps != null));

        if (sleeps != null) {
            // Marks that this bundle carried sleep zones.
            includesSleep = true;
            Log.e("AlertsHIHFragment", "includes_sleep_data: " + includesSleep);
            for (TargetZoneCombinedChart.TargetZone targetZone : sleeps) {
                chart.addTargetZone(targetZone); // draw zones
            }
        }

        if (chartBundle.getLimits() != null) {
            for (LimitLine limitLine : (ArrayList<LimitLine>) chartBundle.getLimits()) {
                xAxis.addLimitLine(limitLine);
            }
        }

        // The alert's start time is the chart's right edge, so it serves as the end of both
        // windows here.
        long endTime = settings.getStartTime();

        // strips below the x axis: the timeframe before and the timeframe up to the alert
        TargetZoneCombinedChart.TargetZone originZone = new TargetZoneCombinedChart.TargetZone(ContextCompat.getColor(getContext(), R.color.const_color_good), -4f, 0f, endTime - 2 * 24 * 3600 * timeframeDays, endTime - timeframeDays * 24 * 3600);
        // For ONE_WEEK the origin strip covers end - 1,209,600 to end - 604,800 seconds and this
        // strip end - 604,800 to end, both inside the -4 to 0 band the y axis keeps below zero.
        TargetZoneCombinedChart.TargetZone destinationZone = new TargetZoneCombinedChart.TargetZone(ContextCompat.getColor(getContext(), R.color.const_color_bad), -4f, 0f, endTime - timeframeDays * 24 * 3600, (float) endTime);

        chart.addTargetZone(originZone);
        chart.addTargetZone(destinationZone);

        // Marks the boundary between the two windows, the same x where the two strips meet.
        LimitLine limitLine = new LimitLine((float) endTime - timeframeDays * 24 * 3600);
        limitLine.setLineColor(textColorSecondary);
        limitLine.setLineWidth(1f);
        xAxis.addLimitLine(limitLine);

        // Data is set after zones and limit lines are in place; notifyDataSetChanged and
        // invalidate then redraw with the new offsets.
        chart.setData(combinedData);
        chart.resetViewPortOffsets();
        chart.setMinOffset(5);
        chart.setExtraTopOffset(10);
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    private void loadScales() {
        // Reads the scales that have data in the window before the alert through queryScales and
        // keeps them as HihScalesDialog's list.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        Observable.fromCallable(() -> queryScales(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable cd) {
                        disposables.add(cd);
                    }

                    @Override
                    public void onNext(Object loadedScales) {
                        onScalesLoaded((ArrayList<ScaleSelection>) loadedScales);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    // Copies the result, removes the entry whose name equals settings.getName(),
                    // the scale ChartQuery carries as scaleId, and sizes scaleSelected to the
                    // shortened list so indexes line up. When several names match, the last match
                    // found is the one removed.
                    public void onScalesLoaded(ArrayList<ScaleSelection> scales) {

                        scaleList = new ArrayList<>(scales);

                        int removed_id = -1;
                        for (int j = 0; j < scaleList.size(); j++) {
                            if (((ScaleSelection) scaleList.get(j)).getName().equals(settings.getName())) {
                                removed_id = j;
                            }
                        }
                        if (removed_id >= 0) {
                            scaleList.remove(removed_id);
                        }

                        // set checked to false as default
                        scaleSelected = new boolean[scaleList.size()];
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void loadEvents() {
        // Reads the events of the window before the alert through queryEvents and keeps them as
        // HihEventsDialog's list.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        Observable.fromCallable(() -> queryEvents(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable cd) {
                        disposables.add(cd);
                    }

                    @Override
                    public void onNext(Object loadedEvents) {
                        onEventsLoaded((List<EventItem>) loadedEvents);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    // A new boolean array starts all false, so no event counts as selected until
                    // the dialog reports back.
                    public void onEventsLoaded(List<EventItem> events) {

                        eventList = new ArrayList<>(events);
                        eventSelected = new boolean[eventList.size()];
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Covers only the last window, from timeframeDays days before the alert's start up to it, e.g.
     * 604,800 seconds for ONE_WEEK, while the chart spans two windows; the trailing 0 is passed as
     * is.
     */
    private ArrayList queryScales(MoodDatabaseHelper db) {
        return db.loadScalesWithData((settings.getStartTime() - 24 * 3600 * timeframeDays), settings.getStartTime(), 0);
    }

    /**
     * Same single-window range as queryScales, for events.
     */
    private ArrayList queryEvents(MoodDatabaseHelper db) {
        return db.getEventsInRange((settings.getStartTime() - 24 * 3600 * timeframeDays), settings.getStartTime(), 0);
    }

    /**
     * Called for every ChartQuery and opens a new MoodDatabaseHelper each time, with the
     * fragment's context as it is at call time.
     */
    private AlertData queryChartData(ChartQuery params) {
        Log.e("AlertsHIHFragment", "query");
        return new MoodDatabaseHelper(getContext()).loadChartData(params, 0);
    }

    /**
     * Showing opens HihEventsDialog whenever no event is marked, and a null eventSelected counts
     * as none marked. Hiding makes the button INVISIBLE, so it keeps its space, while the name
     * list goes GONE and collapses.
     */
    private void setEventsVisible(boolean isVisible) {
        if (isVisible) {
            eventsButton.setVisibility(View.VISIBLE);
            eventsText.setVisibility(View.VISIBLE);

            /** pop up to choose events to show if none is selected yet */
            boolean hasSelectedEvents = false;
            if (eventSelected != null) {
                for (boolean b : eventSelected) {
                    if (b) {
                        hasSelectedEvents = true;
                        break;
                    }
                }
            }
            if (!hasSelectedEvents) {
                HihEventsDialog dialog = new HihEventsDialog(this, eventList, eventSelected);
                dialog.show(getChildFragmentManager(), "dialog_events_selection");
            }
        } else {
            eventsButton.setVisibility(View.INVISIBLE);
            eventsText.setVisibility(View.GONE);
        }
    }

    /**
     * Same split as for events, button keeps its space and text collapses; the scales dialog
     * prompt lives in the checkbox listener instead.
     */
    private void setScalesVisible(boolean isVisible) {
        if (isVisible) {
            scalesButton.setVisibility(View.VISIBLE);
            scalesText.setVisibility(View.VISIBLE);
        } else {
            scalesButton.setVisibility(View.INVISIBLE);
            scalesText.setVisibility(View.GONE);
        }
    }

    /**
     * The legend labels and the colored bar collapse together.
     */
    private void setSleepVisible(boolean isVisible) {
        if (isVisible) {
            sleepBadText.setVisibility(View.VISIBLE);
            sleepGoodText.setVisibility(View.VISIBLE);
            sleepBar.setVisibility(View.VISIBLE);
        } else {
            sleepBadText.setVisibility(View.GONE);
            sleepGoodText.setVisibility(View.GONE);
            sleepBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one HTML font tag per event in its own color, joined by <br />, e.g. two events give
     * <font color="c1">A</font><br /><font color="c2">B</font>; an empty list leaves the text
     * empty.
     */
    private void showEventNames(ArrayList<EventItem> events) {
        int size = events.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            builder.append(String.format("<font color=\"%s\">%s</font>", events.get(i).getColor(), events.get(i).getName()));
            if (i < size - 1) {
                builder.append("<br />");
            }
        }
        // Html.fromHtml with flags exists only from API 24 (N); older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            eventsText.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            eventsText.setText(Html.fromHtml(builder.toString()), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Same markup as showEventNames, but showing each scale's label rather than its name.
     */
    private void showScaleNames(ArrayList<ScaleSelection> scales) {
        int size = scales.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            builder.append(String.format("<font color=\"%s\">%s</font>", scales.get(i).getColor(), scales.get(i).getLabel()));
            if (i < size - 1) {
                builder.append("<br />");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scalesText.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            scalesText.setText(Html.fromHtml(builder.toString()), TextView.BufferType.SPANNABLE);
        }
    }

    public void refreshScalesDialog() {
        // Uses the same tag the scales dialog is shown with, so an open dialog can reload its
        // list; when none is shown, nothing happens.
        HihScalesDialog dialog = (HihScalesDialog) getChildFragmentManager().findFragmentByTag("dialog_scales_selection");
        if (dialog != null) {
            dialog.reloadAdapter();
        }
    }

    /**
     * Both bounds are float seconds: for start time T and 7 days the axis runs from T - 1,209,600
     * to T, two windows wide, matching ChartQuery's startTime.
     */
    private void setChartRange(Long date, int days) {
        float xAxisMin = (float) date - 2 * 24 * 3600 * days;
        float xAxisMax = date;
        xAxis.setAxisMinimum(xAxisMin);
        xAxis.setAxisMaximum(xAxisMax);
    }

    @Override
    public void onEventsSelected(boolean[] selections) {
        eventSelected = selections;
        ArrayList<EventItem> chosenEvents = new ArrayList<>();
        for (int j = 0; j < eventSelected.length; j++) {
            if (eventSelected[j]) {
                chosenEvents.add((EventItem) eventList.get(j));
            }
        }
        eventsSubject.onNext(chosenEvents);
        showEventNames(chosenEvents);
    }

    @Override
    public void onScalesSelected(boolean[] selections) {
        scaleSelected = selections;
        ArrayList<ScaleSelection> chosenScales = new ArrayList<>();
        for (int j = 0; j < scaleSelected.length; j++) {
            if (scaleSelected[j]) {
                chosenScales.add((ScaleSelection) scaleList.get(j));
            }
        }
        scalesSubject.onNext(chosenScales);
        showScaleNames(chosenScales);
    }

    /**
     * The combination of data streams enabled by checkboxes
     */
    public class ChartQuery {
        /**
         * The chosen EventItems as sent through eventsSubject, passed on to the database query.
         */
        ArrayList events;
        boolean scalesIncluded;
        String scaleId;
        ArrayList scales;
        boolean sleepIncluded;
        boolean eventsIncluded;
        /**
         * startTime lies two windows before endTime, the alert's start.
         */
        long startTime;
        long endTime;

        /**
         * Time bounds and scaleId come from the fragment's settings and timeframeDays at
         * construction rather than from arguments, e.g. ONE_MONTH gives startTime = endTime -
         * 5,184,000.
         */
        public ChartQuery(ArrayList events, boolean sleepIncluded, boolean eventsIncluded, ArrayList scales, boolean scalesIncluded) {
            this.events = events;
            this.sleepIncluded = sleepIncluded;
            this.eventsIncluded = eventsIncluded;
            this.scales = scales;
            this.scalesIncluded = scalesIncluded;

            scaleId = settings.getName();
            endTime = settings.getStartTime();
            startTime = endTime - timeframeDays * 2 * 24 * 3600;
        }

        public ArrayList getScales() {
            return scales;
        }

        public String getScaleId() {
            return scaleId;
        }

        public ArrayList getEvents() {
            return events;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public boolean isScalesIncluded() {
            return scalesIncluded;
        }

        public boolean isSleepIncluded() {
            return sleepIncluded;
        }

        public boolean isEventsIncluded() {
            return eventsIncluded;
        }
    }

    /**
     * Container for the data needed for drawing
     */
    public static class AlertData {
        /**
         * Keyed by scale name; each value is a map with "times" and "values" lists, read that way
         * by buildChartData. Null means no extra scale series.
         */
        private LinkedHashMap scaleValues;
        private ArrayList scales;
        /**
         * SleepEntry items; null means no sleep zones.
         */
        private ArrayList sleeps;
        /**
         * ColoredLabel items whose index is an x time; null or empty gives no event lines.
         */
        private ArrayList limits;
        /**
         * The alert scale's own series under "times" and "values"; buildChartData reads both
         * without a null check.
         */
        private HashMap timeValues;

        public AlertData(LinkedHashMap scaleValues, ArrayList scales, ArrayList sleeps, ArrayList limits, HashMap timeValues) {
            this.scaleValues = scaleValues;
            this.scales = scales;
            this.sleeps = sleeps;
            this.limits = limits;
            this.timeValues = timeValues;
        }

        public HashMap getTimeValues() {
            return timeValues;
        }

        public ArrayList getLimits() {
            return limits;
        }

        public LinkedHashMap getScaleValues() {
            return scaleValues;
        }

        public ArrayList getScales() {
            return scales;
        }

        public ArrayList getSleeps() {
            return sleeps;
        }
    }

    /**
     * Carries what buildChartData prepared to drawChartData: the line data, the float-to-timestamp
     * map, sleep zones and event limit lines, where zones and limits may be null.
     */
    private static class ChartBundle {
        private LineData lineData;
        private HashMap timeMap;
        private ArrayList zones;
        private ArrayList limits;

        public ChartBundle(LineData lineData, HashMap timeMap, ArrayList zones, ArrayList limits) {
            this.lineData = lineData;
            this.timeMap = timeMap;
            this.zones = zones;
            this.limits = limits;
        }

        public ArrayList getLimits() {
            return limits;
        }

        public HashMap getTimeMap() {
            return timeMap;
        }

        public LineData getLineData() {
            return lineData;
        }

        public ArrayList getZones() {
            return zones;
        }
    }
}
