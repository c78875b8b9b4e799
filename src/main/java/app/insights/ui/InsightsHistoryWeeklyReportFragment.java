/*
 * Builds a one-week report screen: once the view exists it asks the database which scale ids are
 * active, turns them into a checklist of pending sections, and starts one background query per
 * section, with scales, events and periods always included. Each query runs on the I/O scheduler
 * (scales and sleep also pass through a computation step) and delivers its result on the main
 * thread. There a callback fills that section's lists, removes its key from pendingSections and,
 * once the list is empty, reveals the share and filter menu items and hides the progress
 * indicator. sectionLabels and sectionVisible are parallel by index and drive both the filter
 * dialog and applySectionFilter, which maps labels back to view groups. All subscriptions live in
 * one CompositeDisposable that is created in onCreate and disposed in onDestroy.
 */
package app.insights.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import factors.Factor;
import info.cyvatix.cyvatix.Insights.History.WeeklyReport.InsightsHistoryWeeklyReportActivity;
import info.cyvatix.cyvatix.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import app.actions.Action;
import app.database.MoodDatabaseHelper;
import app.event.EventItem;
import app.insights.model.DailyBreakdown;
import app.insights.model.HistoryGroups;
import app.insights.model.ItemGroups;
import app.insights.model.PeriodBreakdown;
import app.insights.model.ReportSections;
import app.insights.model.SimpleUsageItem;
import app.insights.model.SummaryGroups;
import app.insights.model.TrendGroups;
import app.insights.model.TrendSummary;
import app.insights.model.UsageBreakdown;
import app.insights.model.UsageRecord;
import app.insights.model.UsageSeries;
import app.insights.model.WeeklyBreakdown;
import app.insights.model.WeeklySummary;
import app.location.LocationItem;
import app.model.Person;
import app.model.SleepEntry;
import app.period.Episode;
import app.text.strings.StringHelper;
import app.usage.UsageEntry;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.ShareHelper;
import notes.NoteEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import io.reactivex.rxjava3.schedulers.Schedulers;

/*
 * Fragment showing the report of one week of a year, section by section.
 */
public class InsightsHistoryWeeklyReportFragment extends Fragment
        implements EventHistoryAdapter.OnHeightMeasuredListener, PeriodExpandableAdapter.HeightListener {

    /**
     * Each list section has a typical list and an unusual list. The unusual list always receives
     * an adapter, and falls back to a one-row placeholder when the query returns nothing.
     */
    private RecyclerView unusualPrimaryActivitiesList;
    private RecyclerView secondaryActivitiesList;
    private RecyclerView unusualSecondaryActivitiesList;
    private RecyclerView personsList;
    private RecyclerView unusualPersonsList;
    private RecyclerView factorsList;
    private RecyclerView unusualFactorsList;
    private RecyclerView notesList;
    private RecyclerView usageList;
    private RecyclerView unusualUsageList;
    /**
     * Filled by onUsageLoaded with the formatted average, or with an en dash when there is no
     * average. usageDeltaText is only written when a baseline exists as well.
     */
    private TextView usageAverageText;
    private TextView usageDeltaText;
    private ExpandableListView eventsListView;
    private RecyclerView sleepList;
    /**
     * This is the same list object handed to the event adapter, including the placeholder group
     * added when the week is empty, so onHeightMeasured counts exactly the groups the adapter
     * shows.
     */
    private ArrayList events;
    private ExpandableListView periodsListView;
    /**
     * Same list object the period adapter receives, placeholder included, so the period height sum
     * matches what is drawn.
     */
    private ArrayList periods;
    /**
     * Icon of the filter menu item; applySectionFilter tints it while any section is hidden.
     */
    private Drawable filterIcon;
    /**
     * Both items are hidden in onCreateOptionsMenu and made visible only by onAllSectionsLoaded,
     * so sharing and filtering become available only after every section has loaded.
     */
    private MenuItem shareItem;
    private MenuItem filterItem;
    /**
     * Root layout handed to ShareHelper as the content to export.
     */
    private ConstraintLayout reportLayout;
    /**
     * Read from the arguments in onCreate; both stay 0 when the fragment has no arguments.
     */
    private int year;
    private int week;
    private CircularProgressIndicator progressIndicator;
    /**
     * Holds every load subscription so that onDestroy can dispose queries that are still running.
     */
    private CompositeDisposable disposables;
    // Sections whose data is still loading
    private ArrayList<String> pendingSections;
    /**
     * Titles of the shown sections, in the order onScaleIdsLoaded appends them. Index i here
     * matches index i of sectionVisible and of the filter dialog's choices.
     */
    private ArrayList<String> sectionLabels;
    /**
     * One flag per entry of sectionLabels, all true at first. The filter dialog writes into this
     * array directly.
     */
    private boolean[] sectionVisible;
    /**
     * Each Group switches all views of one section at once. onScaleIdsLoaded makes a group visible
     * only for a section whose load it starts.
     */
    private Group scalesGroup;
    private Group placesGroup;
    private Group primaryActivitiesGroup;
    private Group secondaryActivitiesGroup;
    private Group personsGroup;
    private Group factorsGroup;
    private Group notesGroup;
    private Group eventsGroup;
    private Group periodsGroup;
    private Group sleepGroup;
    private Group usageGroup;
    private RecyclerView scalesList;
    private RecyclerView placesList;
    private RecyclerView unusualPlacesList;
    private RecyclerView primaryActivitiesList;

    /**
     * Stores year and week under the same keys that onCreate reads back. Arguments are restored
     * when the system re-creates the fragment, which constructor parameters would not be.
     */
    public static InsightsHistoryWeeklyReportFragment newInstance(int year, int week) {
        InsightsHistoryWeeklyReportFragment fragment = new InsightsHistoryWeeklyReportFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("arg_year", year);
        bundle.putInt("arg_week", week);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void loadNotes() {
        // Adding 604,799 to the week's first second ends the range one second short of the next
        // week's start, since a week has 7 × 86,400 = 604,800 seconds.
        long weekStart = DateUtils.weekStartSeconds(year, week);
        // last second of the week
        long weekEnd = weekStart + 604799L;
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // The query runs on the I/O scheduler and its result is delivered on the main thread,
        // where onNotesLoaded can touch views.
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getNotesInRange(weekStart, weekEnd, 0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onNotesLoaded((ArrayList) result));
        // Registering the subscription lets onDestroy dispose it if the fragment goes away before
        // the query finishes.
        disposables.add(subscription);
    }

    private void loadPeriods() {
        long weekStart = DateUtils.weekStartSeconds(year, week);
        long weekEnd = weekStart + 604799L;
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // Uses the same week range and threading as loadNotes, with onPeriodsLoaded on the main
        // thread.
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getPeriodsInRange(weekStart, weekEnd, 0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onPeriodsLoaded((ArrayList) result));
        disposables.add(subscription);
    }

    private void loadEvents() {
        long weekStart = DateUtils.weekStartSeconds(year, week);
        long weekEnd = weekStart + 604799L;
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // Uses the same week range and threading as loadNotes, with onEventsLoaded on the main
        // thread.
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getEventsInRange(weekStart, weekEnd, 0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onEventsLoaded((ArrayList) result));
        disposables.add(subscription);
    }

    private void loadPersons() {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // Persons, like the remaining sections, use a weekly query keyed by year and week instead
        // of a second range.
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getWeeklyPersons(year, week, 0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onPersonsLoaded((HistoryGroups) result));
        disposables.add(subscription);
    }

    private void loadScales() {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // Runs in three stages. The scale list and the scales' weekly values are read on the I/O
        // thread, the statistics are computed on the computation scheduler, and only the finished
        // list reaches the main thread.
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getScales(0)).subscribeOn(Schedulers.io())
                .map(scales -> databaseHelper.getWeeklyScaleValues((ArrayList) scales, year, week, 0))
                .observeOn(Schedulers.computation()).map(values -> computeScaleStatistics((ArrayList) values)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onScalesLoaded((ArrayList) result));
        disposables.add(subscription);
    }

    private void loadSleep() {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // buildSimpleUsageItem reduces the raw sleep records to display rows on the computation
        // scheduler before they reach the main thread.
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getWeeklySleep(year, week, 0)).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation()).map(report -> buildSimpleUsageItem((ReportSections) report))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onSleepLoaded((ArrayList) result));
        disposables.add(subscription);
    }

    private void loadUsage() {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // The usage summary is passed unchanged to onUsageLoaded on the main thread.
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getWeeklyUsage(year, week, 0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onUsageLoaded((TrendSummary) result));
        disposables.add(subscription);
    }

    private void loadPrimaryActivities() {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getWeeklyPrimaryActivities(year, week, 0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onPrimaryActivitiesLoaded((ItemGroups) result));
        disposables.add(subscription);
    }

    private void loadSecondaryActivities() {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getWeeklySecondaryActivities(year, week, 0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onSecondaryActivitiesLoaded((ItemGroups) result));
        disposables.add(subscription);
    }

    private void loadFactors() {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getWeeklyFactors(year, week, 0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onFactorsLoaded((SummaryGroups) result));
        disposables.add(subscription);
    }

    private void loadPlaces() {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getWeeklyPlaces(year, week, 0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onPlacesLoaded((TrendGroups) result));
        disposables.add(subscription);
    }

    private void loadScaleIds() {
        // The indicator is shown before any query starts and is hidden only by
        // onAllSectionsLoaded.
        progressIndicator.setVisibility(View.VISIBLE);
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // The active scale ids decide which sections appear; all other loads are started from
        // onScaleIdsLoaded.
        Disposable subscription = Observable.fromCallable(() -> databaseHelper.getActiveScaleIds(0)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onScaleIdsLoaded((String[]) result));
        disposables.add(subscription);
    }

    private void onScaleIdsLoaded(String[] scaleIds) {
        // pendingSections starts as a copy of the active ids and doubles as the checklist of
        // outstanding loads: each section callback removes its own key.
        pendingSections = new ArrayList<>(Arrays.asList(scaleIds));
        // The photo id is dropped because no section here loads it or removes it. If it stayed in
        // the list, pendingSections could never become empty and the progress indicator would stay
        // up.
        if (pendingSections.contains(getString(R.string.scale_misc_11_photo_id))) {
            pendingSections.remove(getString(R.string.scale_misc_11_photo_id));
        }
        // The scales section has no scale id of its own, so the literal key "scales" stands for
        // it, and onScalesLoaded removes the same string.
        pendingSections.add("scales");
        // Events and periods are added even when they are not active, so these two sections always
        // load and always appear in the report.
        if (!pendingSections.contains(getString(R.string.scale_misc_07_events_id))) {
            pendingSections.add(getString(R.string.scale_misc_07_events_id));
        }
        if (!pendingSections.contains(getString(R.string.scale_misc_08_periods_id))) {
            pendingSections.add(getString(R.string.scale_misc_08_periods_id));
        }
        // Scales are always shown and loaded, and their label is always the first entry of
        // sectionLabels.
        scalesGroup.setVisibility(View.VISIBLE);
        loadScales();
        sectionLabels = new ArrayList<>();
        sectionLabels.add(getString(R.string.mood_scales));
        // Each remaining section follows the same three steps: show its group, start its load,
        // append its label. sectionLabels therefore lists sections in this fixed order. Example:
        // with only location and notes active, the labels are mood scales, places, notes, events,
        // periods.
        if (pendingSections.contains(getString(R.string.scale_misc_01_location_id))) {
            placesGroup.setVisibility(View.VISIBLE);
            loadPlaces();
            sectionLabels.add(getString(R.string.places));
        }
        if (pendingSections.contains(getString(R.string.scale_misc_03_action_primary_id))) {
            primaryActivitiesGroup.setVisibility(View.VISIBLE);
            loadPrimaryActivities();
            sectionLabels.add(getString(R.string.activities_primary));
        }
        if (pendingSections.contains(getString(R.string.scale_misc_04_action_secondary_id))) {
            secondaryActivitiesGroup.setVisibility(View.VISIBLE);
            loadSecondaryActivities();
            sectionLabels.add(getString(R.string.activities_secondary));
        }
        if (pendingSections.contains(getString(R.string.scale_misc_02_company_id))) {
            personsGroup.setVisibility(View.VISIBLE);
            loadPersons();
            sectionLabels.add(getString(R.string.persons));
        }
        if (pendingSections.contains(getString(R.string.scale_misc_05_factors_id))) {
            factorsGroup.setVisibility(View.VISIBLE);
            loadFactors();
            sectionLabels.add(getString(R.string.factors));
        }
        if (pendingSections.contains(getString(R.string.scale_misc_06_notes_id))) {
            notesGroup.setVisibility(View.VISIBLE);
            loadNotes();
            sectionLabels.add(getString(R.string.scale_misc_06_notes_name));
        }
        if (pendingSections.contains(getString(R.string.scale_misc_07_events_id))) {
            eventsGroup.setVisibility(View.VISIBLE);
            loadEvents();
            sectionLabels.add(getString(R.string.scale_misc_07_events_name));
        }
        if (pendingSections.contains(getString(R.string.scale_misc_08_periods_id))) {
            periodsGroup.setVisibility(View.VISIBLE);
            loadPeriods();
            sectionLabels.add(getString(R.string.scale_misc_08_periods_name));
        }
        if (pendingSections.contains(getString(R.string.scale_misc_09_sleep_id))) {
            sleepGroup.setVisibility(View.VISIBLE);
            loadSleep();
            sectionLabels.add(getString(R.string.scale_misc_09_sleep_name));
        }
        if (pendingSections.contains(getString(R.string.scale_misc_10_usage_id))) {
            usageGroup.setVisibility(View.VISIBLE);
            loadUsage();
            sectionLabels.add(getString(R.string.usage));
        }
        // The flags are created only after every label is known, so each section gets exactly one
        // flag, and all start visible.
        sectionVisible = new boolean[sectionLabels.size()];
        Arrays.fill(sectionVisible, true);
    }

    // Mean, standard deviation and mean absolute successive difference of each scale's values
    private ArrayList computeScaleStatistics(ArrayList list) {
        ArrayList statisticsList = new ArrayList<>();
        // Every element must be a UsageSeries whose points are Doubles; the casts throw otherwise.
        for (UsageSeries scaleValues : (ArrayList<UsageSeries>) list) {
            // One WeeklySummary is made per scale, in input order, and labelled with the scale's
            // title.
            WeeklySummary statistics = new WeeklySummary();
            statistics.setLabel(scaleValues.getSource().getTitle());
            ArrayList values = scaleValues.getPrimaryPoints();
            int size = values.size();
            // An empty series leaves its mean, spread and dynamic unset on the summary.
            if (size != 0) {
                // Example: the values 2, 4, 3 give a mean of 3. The n − 1 standard deviation is
                // √((1 + 1 + 0) / 2) = 1. The successive differences are 2 and 1, so the dynamic
                // is 1.5.
                if (size != 1) {
                    double[] data = new double[size];
                    for (int i = 0; i < size; i++) {
                        data[i] = (Double) values.get(i);
                    }
                    Mean mean = new Mean();
                    // Passing true selects the bias-corrected Commons Math estimator, which
                    // divides by n − 1.
                    StandardDeviation deviation = new StandardDeviation(true);
                    // n values have n − 1 gaps, so this array is one shorter than data.
                    double[] differences = new double[size - 1];
                    for (int i = 1; i < size; i++) {
                        differences[i - 1] = Math.abs(data[i] - data[i - 1]);
                    }
                    statistics.setMean(mean.evaluate(data));
                    statistics.setSpread(deviation.evaluate(data));
                    statistics.setDynamic(mean.evaluate(differences));
                } else {
                    // A single value would leave the differences array empty, and the mean of an
                    // empty array is NaN, so spread and dynamic are set to 0 directly.
                    statistics.setMean((Double) values.get(0));
                    statistics.setSpread(0.0);
                    statistics.setDynamic(0.0);
                }
            }
            // The secondary points get the same treatment and fill the baseline fields, so each
            // summary carries both series side by side.
            ArrayList previousValues = scaleValues.getSecondaryPoints();
            int previousSize = previousValues.size();
            if (previousSize != 0) {
                if (previousSize != 1) {
                    double[] data = new double[previousSize];
                    for (int i = 0; i < previousSize; i++) {
                        data[i] = (Double) previousValues.get(i);
                    }
                    Mean mean = new Mean();
                    StandardDeviation deviation = new StandardDeviation(true);
                    double[] differences = new double[previousSize - 1];
                    for (int i = 1; i < previousSize; i++) {
                        differences[i - 1] = Math.abs(data[i] - data[i - 1]);
                    }
                    statistics.setBaselineMean(mean.evaluate(data));
                    statistics.setBaselineSpread(deviation.evaluate(data));
                    statistics.setBaselineDynamic(mean.evaluate(differences));
                } else {
                    statistics.setBaselineMean((Double) previousValues.get(0));
                    statistics.setBaselineSpread(0.0);
                    statistics.setBaselineDynamic(0.0);
                }
            }
            statisticsList.add(statistics);
        }
        return statisticsList;
    }

    private void shareReport() {
        // Hands the whole report layout and a filename to ShareHelper; the filename pattern
        // receives the year first and the week second.
        ShareHelper.sharePdf(getContext(), reportLayout,
                String.format(getString(R.string.weekly_report_filename),
                Integer.valueOf(year), Integer.valueOf(week)));
    }

    private void showHelp() {
        // Resolves the theme's surface colour so the help WebView's background matches the app
        // theme.
        TypedValue surfaceValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorSurface, surfaceValue, true);
        int backgroundColor = getContext().getColor(surfaceValue.resourceId);
        TypedValue textValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, textValue, true);
        // Masking with 0xFFFFFF drops the alpha byte, so %06X yields a CSS hex colour. Example:
        // 0xFF212121 becomes #212121.
        String textColor = String.format("#%06X", Integer.valueOf(getContext().getColor(textValue.resourceId) & 0xffffff));
        WebView helpView = new WebView(getContext());
        WebSettings settings = helpView.getSettings();
        // Text is scaled to 80 %. Pinch zoom stays available, but the on-screen zoom buttons are
        // hidden.
        settings.setTextZoom(80);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // JavaScript must be enabled for the colour script that runs in onPageFinished.
        settings.setJavaScriptEnabled(true);
        // Loads an HTML help page bundled as a raw resource.
        helpView.loadUrl("file:///android_res/raw/help_insights_history_weekly_report.html");
        helpView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The text colour is applied only after loading, because the document body exists
                // only once the page has been parsed.
                super.onPageFinished(view, url);
                // match the text color of the theme
                helpView.evaluateJavascript(String.format("document.body.style.setProperty(\"color\", \"%s\");", textColor), null);
            }
        });
        // The background is set on the WebView itself, so the themed surface colour shows behind
        // the page instead of the WebView default.
        helpView.setBackgroundColor(backgroundColor);
        new AlertDialog.Builder(getContext()).setView(helpView)
                .setPositiveButton(R.string.close, null).create().show();
    }

    // Compares this week's sleep averages (in minutes) with the previous week's
    private ArrayList buildSimpleUsageItem(ReportSections report) {
        // Returns five rows (duration, quality, time to fall asleep, interruptions, interruption
        // duration) when this week has records. It returns one no-data row when this week has
        // none.
        ArrayList list = new ArrayList<>();
        // Both lists must hold SleepEntry elements; each record is cast without a check.
        ArrayList previousWeek = report.getSecondaryItems();
        ArrayList currentWeek = report.getPrimaryItems();
        double previousDuration = 0.0;
        double previousQuality = 0.0;
        double previousLatency = 0.0;
        double previousInterrupts = 0.0;
        double previousInterruptDuration = 0.0;
        // The previous week's averages stay 0 when it has no records. They are used only when both
        // weeks have data.
        if (!previousWeek.isEmpty()) {
            int size = previousWeek.size();
            double durationSum = 0.0;
            double qualitySum = 0.0;
            double latencySum = 0.0;
            double interruptsSum = 0.0;
            double interruptDurationSum = 0.0;
            for (int i = 0; i < size; i++) {
                SleepEntry record = (SleepEntry) previousWeek.get(i);
                Date asleepTime = record.getSleepTime();
                Date wakeTime = record.getWakeTime();
                Date bedTime = record.getBedTime();
                // Converts the gap between falling asleep and waking from milliseconds to minutes.
                // A negative result gets a day (1,440 minutes) added. Example: sleeping at 23:00
                // and waking at 07:00 on the same date gives −960, which becomes 480.
                int minutesAsleep = (int) (wakeTime.getTime() - asleepTime.getTime()) / 60000;
                if (minutesAsleep < 0) {
                    minutesAsleep += 1440;
                }
                // Time awake during the night is subtracted, so the duration counts only minutes
                // actually asleep.
                durationSum = durationSum + (minutesAsleep - record.getInterruptDuration());
                qualitySum = qualitySum + record.getQuality();
                // Minutes from going to bed to falling asleep, wrapped by a day in the same way
                // when negative.
                int latency = (int) (asleepTime.getTime() - bedTime.getTime()) / 60000;
                if (latency < 0) {
                    latency += 1440;
                }
                // Any value above 720 is replaced by its distance to a full day, which caps
                // latency at 720 minutes. Example: 1,430 becomes 10.
                if (latency > 720) {
                    latency = 1440 - latency;
                }
                latencySum = latencySum + latency;
                interruptsSum = interruptsSum + record.getInterrupts();
                interruptDurationSum = interruptDurationSum + record.getInterruptDuration();
            }
            // Each average divides a sum by the record count, which is at least 1 inside this
            // branch.
            double count = size;
            previousDuration = durationSum / count;
            previousQuality = qualitySum / count;
            previousLatency = latencySum / count;
            previousInterrupts = interruptsSum / count;
            previousInterruptDuration = interruptDurationSum / count;
        }
        double duration = 0.0;
        double quality = 0.0;
        double latency = 0.0;
        double interrupts = 0.0;
        double interruptDuration = 0.0;
        // This week's records go through exactly the same rules as in the previous week's loop.
        if (!currentWeek.isEmpty()) {
            int size = currentWeek.size();
            double durationSum = 0.0;
            double qualitySum = 0.0;
            double latencySum = 0.0;
            double interruptsSum = 0.0;
            double interruptDurationSum = 0.0;
            for (int i = 0; i < size; i++) {
                SleepEntry record = (SleepEntry) currentWeek.get(i);
                Date asleepTime = record.getSleepTime();
                Date wakeTime = record.getWakeTime();
                Date bedTime = record.getBedTime();
                int minutesAsleep = (int) (wakeTime.getTime() - asleepTime.getTime()) / 60000;
                if (minutesAsleep < 0) {
                    minutesAsleep += 1440;
                }
                durationSum = durationSum + (minutesAsleep - record.getInterruptDuration());
                qualitySum = qualitySum + record.getQuality();
                int recordLatency = (int) (asleepTime.getTime() - bedTime.getTime()) / 60000;
                if (recordLatency < 0) {
                    recordLatency += 1440;
                }
                if (recordLatency > 720) {
                    recordLatency = 1440 - recordLatency;
                }
                latencySum = latencySum + recordLatency;
                interruptsSum = interruptsSum + record.getInterrupts();
                interruptDurationSum = interruptDurationSum + record.getInterruptDuration();
            }
            double count = size;
            duration = durationSum / count;
            quality = qualitySum / count;
            latency = latencySum / count;
            interrupts = interruptsSum / count;
            interruptDuration = interruptDurationSum / count;
        }
        // With both weeks present, each row pairs this week's average with its change from the
        // previous week, and improved is set whenever that change is not negative.
        if (!previousWeek.isEmpty() && !currentWeek.isEmpty()) {
            SimpleUsageItem durationRow = new SimpleUsageItem();
            durationRow.setName(getString(R.string.label_sleep_duration));
            // Durations reach DateUtils.formatDuration in minutes.
            durationRow.setValue(DateUtils.formatDuration(getContext(), duration));
            double durationDelta = duration - previousDuration;
            durationRow.setImproved(durationDelta >= 0.0);
            // The sign is written explicitly and only the absolute value is formatted as a
            // duration. Example: 420 minutes now against 450 before gives −30, shown as "-"
            // followed by the formatted 30 minutes.
            durationRow.setDelta(String.format("%s%s", durationDelta >= 0.0 ? "+" : "-",
                    DateUtils.formatDuration(getContext(), Math.abs(durationDelta))));
            list.add(durationRow);
            SimpleUsageItem qualityRow = new SimpleUsageItem();
            qualityRow.setName(getString(R.string.label_sleep_quality));
            qualityRow.setValue(String.format(Locale.getDefault(), "%.1f", quality));
            double qualityDelta = quality - previousQuality;
            // A change below one is shown with one decimal, and a larger change is rounded to a
            // whole number. Example: +0.4 shows as "+0.4" and +1.6 as "+2".
            if (qualityDelta >= 0.0) {
                qualityRow.setDelta(String.format(Locale.getDefault(), qualityDelta < 1.0 ? "+%.1f" : "+%.0f", Double.valueOf(qualityDelta)));
            } else {
                // A negative value carries its own minus sign from %f, so no prefix is added.
                // Example: −0.4 shows as "-0.4" and −1.6 as "-2".
                qualityRow.setDelta(String.format(Locale.getDefault(), qualityDelta > -1.0 ? "%.1f" : "%.0f", Double.valueOf(qualityDelta)));
            }
            qualityRow.setImproved(qualityDelta >= 0.0);
            list.add(qualityRow);
            SimpleUsageItem latencyRow = new SimpleUsageItem();
            latencyRow.setName(getString(R.string.label_sleep_asleep));
            latencyRow.setValue(DateUtils.formatDuration(getContext(), latency));
            double latencyDelta = latency - previousLatency;
            latencyRow.setImproved(latencyDelta >= 0.0);
            latencyRow.setDelta(String.format("%s%s", latencyDelta >= 0.0 ? "+" : "-",
                    DateUtils.formatDuration(getContext(), Math.abs(latencyDelta))));
            list.add(latencyRow);
            SimpleUsageItem interruptsRow = new SimpleUsageItem();
            interruptsRow.setName(getString(R.string.label_sleep_interrupts));
            interruptsRow.setValue(String.format(Locale.getDefault(), "%.1f", interrupts));
            double interruptsDelta = interrupts - previousInterrupts;
            if (interruptsDelta >= 0.0) {
                interruptsRow.setDelta(String.format(Locale.getDefault(), interruptsDelta < 1.0 ? "+%.1f" : "+%.0f", Double.valueOf(interruptsDelta)));
            } else {
                interruptsRow.setDelta(String.format(Locale.getDefault(), interruptsDelta > -1.0 ? "%.1f" : "%.0f", Double.valueOf(interruptsDelta)));
            }
            interruptsRow.setImproved(interruptsDelta >= 0.0);
            list.add(interruptsRow);
            SimpleUsageItem interruptDurationRow = new SimpleUsageItem();
            interruptDurationRow.setName(getString(R.string.label_sleep_interrupt_duration));
            interruptDurationRow.setValue(DateUtils.formatDuration(getContext(), interruptDuration));
            double interruptDurationDelta = interruptDuration - previousInterruptDuration;
            interruptDurationRow.setImproved(interruptDurationDelta >= 0.0);
            interruptDurationRow.setDelta(String.format("%s%s", interruptDurationDelta >= 0.0 ? "+" : "-",
                    DateUtils.formatDuration(getContext(), Math.abs(interruptDurationDelta))));
            list.add(interruptDurationRow);
        } else if (!currentWeek.isEmpty()) {
            // Only this week has data, so each row shows its value with an en dash as the change
            // and is marked improved.
            SimpleUsageItem durationRow = new SimpleUsageItem();
            durationRow.setName(getString(R.string.label_sleep_duration));
            durationRow.setValue(DateUtils.formatDuration(getContext(), duration));
            durationRow.setImproved(true);
            durationRow.setDelta("\u2013");
            list.add(durationRow);
            SimpleUsageItem qualityRow = new SimpleUsageItem();
            qualityRow.setName(getString(R.string.label_sleep_quality));
            qualityRow.setValue(String.format(Locale.getDefault(), "%.1f", quality));
            qualityRow.setImproved(true);
            qualityRow.setDelta("\u2013");
            list.add(qualityRow);
            SimpleUsageItem latencyRow = new SimpleUsageItem();
            latencyRow.setName(getString(R.string.label_sleep_asleep));
            latencyRow.setValue(DateUtils.formatDuration(getContext(), latency));
            latencyRow.setImproved(true);
            latencyRow.setDelta("\u2013");
            list.add(latencyRow);
            SimpleUsageItem interruptsRow = new SimpleUsageItem();
            interruptsRow.setName(getString(R.string.label_sleep_interrupts));
            interruptsRow.setValue(String.format(Locale.getDefault(), "%.1f", interrupts));
            interruptsRow.setImproved(true);
            interruptsRow.setDelta("\u2013");
            list.add(interruptsRow);
            SimpleUsageItem interruptDurationRow = new SimpleUsageItem();
            interruptDurationRow.setName(getString(R.string.label_sleep_interrupt_duration));
            interruptDurationRow.setValue(DateUtils.formatDuration(getContext(), interruptDuration));
            interruptDurationRow.setImproved(true);
            interruptDurationRow.setDelta("\u2013");
            list.add(interruptDurationRow);
        } else {
            // With no records this week there is a single row whose name is the no-data text, even
            // if the previous week had records.
            SimpleUsageItem emptyRow = new SimpleUsageItem();
            emptyRow.setName(getString(R.string.no_sleep_data));
            list.add(emptyRow);
        }
        return list;
    }

    private void applySectionFilter() {
        // mutate() gives this icon its own state, so the colour filter does not carry over to
        // other users of the same drawable.
        filterIcon.mutate();
        // The icon is tinted with the accent colour while at least one section is hidden, and the
        // tint is cleared when every flag is set.
        if (AppUtils.allTrue(sectionVisible)) {
            filterIcon.clearColorFilter();
        } else {
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent),
                    PorterDuff.Mode.SRC_ATOP);
        }
        // Labels are matched back to groups by comparing against the same string resources used in
        // onScaleIdsLoaded. A label that matches none of them changes nothing, and two sections
        // with the same label text would both follow the first matching branch.
        for (int i = 0; i < sectionVisible.length; i++) {
            String label = sectionLabels.get(i);
            // GONE rather than INVISIBLE, so a hidden section also gives up its space in the
            // report layout.
            int visibility = sectionVisible[i] ? View.VISIBLE : View.GONE;
            if (label.equals(getString(R.string.mood_scales))) {
                scalesGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.places))) {
                placesGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.activities_primary))) {
                primaryActivitiesGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.activities_secondary))) {
                secondaryActivitiesGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.persons))) {
                personsGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.factors))) {
                factorsGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.scale_misc_06_notes_name))) {
                notesGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.scale_misc_07_events_name))) {
                eventsGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.scale_misc_08_periods_name))) {
                periodsGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.scale_misc_09_sleep_name))) {
                sleepGroup.setVisibility(visibility);
            } else if (label.equals(getString(R.string.usage))) {
                usageGroup.setVisibility(visibility);
            }
        }
    }

    private void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Labels are capitalised for display only; sectionLabels keeps the original strings that
        // applySectionFilter compares.
        String[] labels = new String[sectionLabels.size()];
        for (int i = 0; i < sectionLabels.size(); i++) {
            labels[i] = StringHelper.capitalize(sectionLabels.get(i));
        }
        // The dialog is given sectionVisible itself, so its boxes open in the current state.
        builder.setTitle(getString(R.string.select_to_display))
                .setMultiChoiceItems(labels, sectionVisible, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Each tick writes straight into sectionVisible, but the groups change only when
                // OK runs applySectionFilter.
                sectionVisible[which] = isChecked;
            }
        }).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applySectionFilter();
            }
        }).setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * The top list gets an adapter only when it has entries; otherwise the RecyclerView is left as
     * it was.
     */
    private void onPrimaryActivitiesLoaded(ItemGroups report) {
        ArrayList typical = report.getItems();
        if (typical != null && !typical.isEmpty()) {
            TopFiveAdapter typicalAdapter = new TopFiveAdapter(typical);
            primaryActivitiesList.setAdapter(typicalAdapter);
        }
        ArrayList unusual = report.getEntries();
        UnusualAdapter unusualAdapter;
        if (unusual != null && !unusual.isEmpty()) {
            unusualAdapter = new UnusualAdapter(unusual);
        } else {
            // When nothing unusual was found, the list still shows one row carrying the
            // nothing-noticeable text, held in a UsageBreakdown typed as Action.
            ArrayList placeholderList = new ArrayList<>();
            Action placeholder = new UsageBreakdown();
            placeholder.setName(getString(R.string.nothing_noticeable));
            placeholderList.add(placeholder);
            unusualAdapter = new UnusualAdapter(placeholderList);
        }
        unusualPrimaryActivitiesList.setAdapter(unusualAdapter);
        // Every loader ends with the same step: remove its own key and check whether the list is
        // empty. Whichever callback runs last, in any order of completion, triggers
        // onAllSectionsLoaded.
        pendingSections.remove(getString(R.string.scale_misc_03_action_primary_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    /**
     * Same handling as onPrimaryActivitiesLoaded, applied to the secondary lists and the secondary
     * id.
     */
    private void onSecondaryActivitiesLoaded(ItemGroups report) {
        ArrayList typical = report.getItems();
        if (typical != null && !typical.isEmpty()) {
            TopFiveAdapter typicalAdapter = new TopFiveAdapter(typical);
            secondaryActivitiesList.setAdapter(typicalAdapter);
        }
        ArrayList unusual = report.getEntries();
        UnusualAdapter unusualAdapter;
        if (unusual != null && !unusual.isEmpty()) {
            unusualAdapter = new UnusualAdapter(unusual);
        } else {
            ArrayList placeholderList = new ArrayList<>();
            Action placeholder = new UsageBreakdown();
            placeholder.setName(getString(R.string.nothing_noticeable));
            placeholderList.add(placeholder);
            unusualAdapter = new UnusualAdapter(placeholderList);
        }
        unusualSecondaryActivitiesList.setAdapter(unusualAdapter);
        pendingSections.remove(getString(R.string.scale_misc_04_action_secondary_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    private void onEventsLoaded(ArrayList list) {
        // Stored before the placeholder is added, but it is the same list object, so events also
        // holds the placeholder.
        events = list;
        // The 24-hour preference defaults to true, so the 24-hour pattern is used when the setting
        // has never been saved.
        SimpleDateFormat format = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .getBoolean(getContext().getString(R.string.prefvalue_24h), true)
                ? new SimpleDateFormat(getString(R.string.date_time_weekday_24h))
                : new SimpleDateFormat(getString(R.string.date_time_weekday_12h));
        // An empty week gets one group with id −1 and no occasions, so the adapter still has a row
        // to render.
        if (list.isEmpty()) {
            EventItem emptyGroup = new EventItem();
            emptyGroup.setId(-1);
            emptyGroup.setOccasions(new ArrayList<>());
            list.add(emptyGroup);
        }
        // The fragment is passed as the height listener, and the adapter later calls
        // onHeightMeasured with the measured sizes.
        EventHistoryAdapter adapter = new EventHistoryAdapter(list, format, this);
        eventsListView.setAdapter(adapter);
        // Every group is expanded, so all occasions are visible without tapping.
        for (int i = 0; i < list.size(); i++) {
            eventsListView.expandGroup(i);
        }
        // groups stay expanded
        eventsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true consumes the click, so ExpandableListView never toggles the group.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                return true;
            }
        });
        pendingSections.remove(getString(R.string.scale_misc_07_events_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    /**
     * Factors follow the same pattern with a fallback top-five adapter and an avatar-style unusual
     * adapter. The placeholder is a WeeklyBreakdown typed as Factor, and it also gets id 0.
     */
    private void onFactorsLoaded(SummaryGroups report) {
        ArrayList typical = report.getSummaries();
        if (typical != null && !typical.isEmpty()) {
            TopFiveFallbackAdapter typicalAdapter = new TopFiveFallbackAdapter(typical);
            factorsList.setAdapter(typicalAdapter);
        }
        ArrayList unusual = report.getDetails();
        UnusualAvatarAdapter unusualAdapter;
        if (unusual != null && !unusual.isEmpty()) {
            unusualAdapter = new UnusualAvatarAdapter(unusual);
        } else {
            ArrayList placeholderList = new ArrayList<>();
            Factor placeholder = new WeeklyBreakdown();
            placeholder.setName(getString(R.string.nothing_noticeable));
            placeholder.setId(0);
            placeholderList.add(placeholder);
            unusualAdapter = new UnusualAvatarAdapter(placeholderList);
        }
        unusualFactorsList.setAdapter(unusualAdapter);
        pendingSections.remove(getString(R.string.scale_misc_05_factors_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    /**
     * Places follow the same pattern, with trends as the top list and forecasts as the unusual
     * list. The placeholder is a DailyBreakdown typed as LocationItem.
     */
    private void onPlacesLoaded(TrendGroups report) {
        ArrayList typical = report.getTrends();
        if (typical != null && !typical.isEmpty()) {
            Top5ReportAdapter typicalAdapter = new Top5ReportAdapter(typical);
            placesList.setAdapter(typicalAdapter);
        }
        ArrayList unusual = report.getForecasts();
        UnusualReportAdapter unusualAdapter;
        if (unusual != null && !unusual.isEmpty()) {
            unusualAdapter = new UnusualReportAdapter(unusual);
        } else {
            ArrayList placeholderList = new ArrayList<>();
            LocationItem placeholder = new DailyBreakdown();
            placeholder.setName(getString(R.string.nothing_noticeable));
            placeholderList.add(placeholder);
            unusualAdapter = new UnusualReportAdapter(placeholderList);
        }
        unusualPlacesList.setAdapter(unusualAdapter);
        pendingSections.remove(getString(R.string.scale_misc_01_location_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    private void onNotesLoaded(ArrayList list) {
        // An empty result gets one blank NoteEntry, so the adapter still has a row.
        if (list.isEmpty()) {
            list.add(new NoteEntry());
        }
        NoteAdapter adapter = new NoteAdapter(list);
        notesList.setAdapter(adapter);
        pendingSections.remove(getString(R.string.scale_misc_06_notes_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    private void onPeriodsLoaded(ArrayList list) {
        // As with events, periods refers to the list that receives the placeholder, so the period
        // height sum includes it.
        periods = list;
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Periods always use the weekday date pattern, whatever the 24-hour setting.
        SimpleDateFormat format = new SimpleDateFormat(getString(R.string.date_weekday));
        if (list.isEmpty()) {
            // The placeholder episode has number −1 and no items.
            Episode emptyGroup = new Episode();
            emptyGroup.setEpisodeNumber(-1);
            emptyGroup.setItems(new ArrayList<>());
            list.add(emptyGroup);
        }
        // The adapter receives the ongoing text, and the fragment acts as its HeightListener.
        PeriodExpandableAdapter adapter = new PeriodExpandableAdapter(list, format, getString(R.string.ongoing), this);
        periodsListView.setAdapter(adapter);
        for (int i = 0; i < list.size(); i++) {
            periodsListView.expandGroup(i);
        }
        // groups stay expanded
        periodsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                return true;
            }
        });
        pendingSections.remove(getString(R.string.scale_misc_08_periods_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    /**
     * Persons follow the same pattern. The placeholder is a PeriodBreakdown typed as Person, with
     * rank 0.
     */
    private void onPersonsLoaded(HistoryGroups report) {
        ArrayList typical = report.getHistory();
        if (typical != null && !typical.isEmpty()) {
            AvatarTop5Adapter typicalAdapter = new AvatarTop5Adapter(typical);
            personsList.setAdapter(typicalAdapter);
        }
        ArrayList unusual = report.getAlerts();
        AvatarUnusualAdapter unusualAdapter;
        if (unusual != null && !unusual.isEmpty()) {
            unusualAdapter = new AvatarUnusualAdapter(unusual);
        } else {
            ArrayList placeholderList = new ArrayList<>();
            Person placeholder = new PeriodBreakdown();
            placeholder.setName(getString(R.string.nothing_noticeable));
            placeholder.setRank(0);
            placeholderList.add(placeholder);
            unusualAdapter = new AvatarUnusualAdapter(placeholderList);
        }
        unusualPersonsList.setAdapter(unusualAdapter);
        pendingSections.remove(getString(R.string.scale_misc_02_company_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    private void onScalesLoaded(ArrayList list) {
        // The summaries from computeScaleStatistics are shown as they are, one row per scale.
        ScalesReportAdapter adapter = new ScalesReportAdapter(list);
        scalesList.setAdapter(adapter);
        // Removes the literal key added in onScaleIdsLoaded.
        pendingSections.remove("scales");
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    private void onSleepLoaded(ArrayList list) {
        // The rows arrive already built by buildSimpleUsageItem, so this only attaches them.
        SimpleAdapter adapter = new SimpleAdapter(list);
        sleepList.setAdapter(adapter);
        pendingSections.remove(getString(R.string.scale_misc_09_sleep_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    private void onUsageLoaded(TrendSummary report) {
        // A null average means no usage data. The average then shows an en dash and the delta text
        // is left as it was.
        Double average = report.getAverage();
        if (average != null) {
            // Dividing by 60,000 turns the millisecond average into minutes, the unit
            // formatDuration receives elsewhere in this class.
            String averageText = DateUtils.formatDuration(getContext(), average / 60000.0);
            usageAverageText.setText(averageText);
            Double previousAverage = report.getBaseline();
            // The delta is shown only when a baseline exists as well.
            if (previousAverage != null) {
                // Example: an average of 5,400,000 ms against a baseline of 3,600,000 ms gives +30
                // minutes, drawn in the high colour. A negative change is drawn in the low colour.
                double delta = (average - previousAverage) / 60000.0;
                String deltaText = String.format("%s%s", delta >= 0.0 ? "+" : "-",
                        DateUtils.formatDuration(getContext(), Math.abs(delta)));
                usageDeltaText.setText(deltaText);
                usageDeltaText.setTextColor(ContextCompat.getColor(getContext(),
                        delta >= 0.0 ? R.color.const_color_high
                        : R.color.const_color_low));
            }
        } else {
            usageAverageText.setText("\u2013");
        }
        // Top apps and unusual apps follow the same adapter and placeholder rules as the other
        // sections.
        ArrayList typical = report.getTopApps();
        if (typical != null && !typical.isEmpty()) {
            Top5UsageAdapter typicalAdapter = new Top5UsageAdapter(typical);
            usageList.setAdapter(typicalAdapter);
        }
        ArrayList unusual = report.getUnusualApps();
        UnusualUsageAdapter unusualAdapter;
        if (unusual != null && !unusual.isEmpty()) {
            unusualAdapter = new UnusualUsageAdapter(unusual);
        } else {
            ArrayList placeholderList = new ArrayList<>();
            UsageEntry placeholder = new UsageRecord();
            placeholder.setName(getString(R.string.nothing_noticeable));
            placeholderList.add(placeholder);
            unusualAdapter = new UnusualUsageAdapter(placeholderList);
        }
        unusualUsageList.setAdapter(unusualAdapter);
        pendingSections.remove(getString(R.string.scale_misc_10_usage_id));
        if (pendingSections.isEmpty()) {
            onAllSectionsLoaded();
        }
    }

    private void onAllSectionsLoaded() {
        // Runs when pendingSections becomes empty. shareItem and filterItem are assigned in
        // onCreateOptionsMenu, which must have run by then.
        shareItem.setVisible(true);
        filterItem.setVisible(true);
        progressIndicator.setVisibility(View.GONE);
    }

    // Sizes the period list to show all of its rows
    @Override
    public void onHeightMeasured(PeriodExpandableAdapter.ItemHeights heights) {
        // Sums every group header and every child row, adding one divider between consecutive
        // children but none before a group's first child.
        int groupHeight = heights.getHeaderHeight();
        int childHeight = heights.getChildHeight();
        int dividerHeight = periodsListView.getDividerHeight();
        int height = 0;
        // periods must already be set by onPeriodsLoaded, and it includes the placeholder episode
        // when the week was empty.
        for (Episode group : (ArrayList<Episode>) periods) {
            // Example: with headers of 40 px, children of 30 px, dividers of 2 px and groups of 3
            // and 1 children, the total is 2×40 + 4×30 + 2×2 = 204.
            height += groupHeight;
            for (int i = 0; i < group.getItems().size(); i++) {
                height += childHeight;
                if (i != 0) {
                    height += dividerHeight;
                }
            }
        }
        // Writing the height into the existing layout params has no effect until requestLayout
        // asks for a new layout pass.
        periodsListView.getLayoutParams().height = height;
        periodsListView.requestLayout();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, year and week keep their default of 0.
        if (getArguments() != null) {
            year = getArguments().getInt("arg_year");
            week = getArguments().getInt("arg_week");
        }
        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        // Created here, before onViewCreated starts any load that adds to it.
        disposables = new CompositeDisposable();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_history_weekly_report, menu);
        // The icon is kept for tinting, and both items start hidden until every section has
        // loaded.
        filterIcon = menu.findItem(R.id.filter).getIcon();
        filterItem = menu.findItem(R.id.filter);
        shareItem = menu.findItem(R.id.share);
        filterItem.setVisible(false);
        shareItem.setVisible(false);
    }

    /**
     * Sets the action bar title through the host, which must be an
     * InsightsHistoryWeeklyReportActivity or the cast throws. It then inflates the layout and
     * binds every view the loaders later fill.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((InsightsHistoryWeeklyReportActivity) getActivity())
                .setActionBarTitle(String.format(getString(R.string.report_of_week_in_year),
                Integer.valueOf(week), Integer.valueOf(year)));
        View view = inflater.inflate(R.layout.fragment_insights_history_weekly_report,
                container, false);
        ((TextView) view.findViewById(R.id.tv_insights_history_weekly_report_date))
                .setText(DateUtils.formatWeekRange(getContext(), year, week));
        // Views are only looked up here. Loading begins in onViewCreated, after these fields are
        // set.
        progressIndicator = (CircularProgressIndicator) view.findViewById(R.id.pi_insights_history_weekly_report);
        scalesGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_scales);
        placesGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_location);
        primaryActivitiesGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_act1);
        secondaryActivitiesGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_act2);
        personsGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_person);
        factorsGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_factor);
        notesGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_notes);
        eventsGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_event);
        periodsGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_period);
        sleepGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_sleep);
        usageGroup = (Group) view.findViewById(R.id.group_insights_history_weekly_report_usage);
        scalesList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_scales);
        placesList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_location);
        unusualPlacesList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_location_unusual);
        primaryActivitiesList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_act1);
        unusualPrimaryActivitiesList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_act1_unusual);
        secondaryActivitiesList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_act2);
        unusualSecondaryActivitiesList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_act2_unusual);
        personsList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_person);
        unusualPersonsList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_person_unusual);
        factorsList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_factor);
        unusualFactorsList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_factor_unusual);
        notesList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_notes);
        eventsListView = (ExpandableListView) view.findViewById(R.id.xlv_insights_history_weekly_report_event);
        periodsListView = (ExpandableListView) view.findViewById(R.id.xlv_insights_history_weekly_report_period);
        sleepList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_sleep);
        usageList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_usage);
        unusualUsageList = (RecyclerView) view.findViewById(R.id.rv_insights_history_weekly_report_usage_unusual);
        usageAverageText = (TextView) view.findViewById(R.id.tv_insights_history_weekly_report_usage_avg_val);
        usageDeltaText = (TextView) view.findViewById(R.id.tv_insights_history_weekly_report_usage_avg_delta);
        reportLayout = (ConstraintLayout) view.findViewById(R.id.cl_insights_history_weekly_report);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops delivery from any query still pending, so no load callback touches views
        // after the fragment is destroyed.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Filter, help and share are handled here and return false; any other item goes to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId != R.id.filter) {
            if (itemId != R.id.help) {
                if (itemId != R.id.share) {
                    return super.onOptionsItemSelected(item);
                }
                shareReport();
                return false;
            }
            showHelp();
            return false;
        }
        showFilterDialog();
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every load starts here, after onCreateView has bound the views the callbacks will fill.
        loadScaleIds();
    }

    // Sizes the event list to show all of its rows
    @Override
    public void onHeightMeasured(EventHistoryAdapter.MeasuredHeights heights) {
        // Computes the same sum as the period version, using the event groups and their occasions.
        // events must already be set by onEventsLoaded.
        int groupHeight = heights.getGroupHeight();
        int childHeight = heights.getChildHeight();
        int dividerHeight = eventsListView.getDividerHeight();
        int height = 0;
        for (EventItem group : (ArrayList<EventItem>) events) {
            height += groupHeight;
            for (int i = 0; i < group.getOccasions().size(); i++) {
                height += childHeight;
                if (i != 0) {
                    height += dividerHeight;
                }
            }
        }
        // Uses the same write-then-requestLayout step as the period list.
        eventsListView.getLayoutParams().height = height;
        eventsListView.requestLayout();
    }
}
