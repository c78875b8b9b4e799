/*
 * Builds a report for one episode: mood-scale statistics plus place, activity, person, factor,
 * note, event, sleep and usage sections for the window from startTime to endTime. After the view
 * is bound, loadScaleNames fetches the selected scale ids, and setupScales turns them into the
 * pendingScales list and starts one load per section. Each load queries the database off the main
 * thread and hands its result to a show method on the main thread. Each show method fills its
 * list, removes its own id from pendingScales, and calls onDataReady once the list is empty;
 * onDataReady reveals the filter and share menu items and hides the progress indicator.
 * sectionTitles and sectionVisible stay index-aligned, and the filter dialog uses them to hide or
 * show the section groups.
 */
package app.insights.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.Action;
import app.database.MoodDatabaseHelper;
import app.event.EventItem;
import app.location.LocationItem;
import app.model.Person;
import app.text.strings.StringHelper;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.ShareHelper;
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

import com.google.android.material.progressindicator.CircularProgressIndicator;

import notes.NoteEntry;

import factors.Factor;

import app.model.SleepEntry;

import info.cyvatix.cyvatix.Insights.Period.EpisodeReport.InsightsPeriodEpisodeReportActivity;
import info.cyvatix.cyvatix.R;

import app.usage.UsageEntry;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Implements EventsAdapter.HeightListener so the events adapter can report measured row heights
 * back; onHeightMeasured uses them to size the event list.
 */
public class EpisodeReportFragment extends Fragment implements EventsAdapter.HeightListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate; the two methods must use the
     * same keys.
     */
    private static final String ARG_ID = "ARG_ID";
    private static final String ARG_START = "ARG_START";
    private static final String ARG_END = "ARG_END";
    private static final String ARG_LABEL = "ARG_LABEL";
    /**
     * Icon of the filter menu item, kept so applyScaleFilter can tint it while any section is
     * hidden.
     */
    private Drawable filterIcon;

    /**
     * Both menu items start hidden in onCreateOptionsMenu and are shown only by onDataReady, so
     * filtering and sharing wait until every section has loaded.
     */
    private MenuItem filterItem;
    private MenuItem shareItem;
    /**
     * Each group wraps one report section. setupScales makes a group visible when its section is
     * loaded, and applyScaleFilter toggles it between VISIBLE and GONE.
     */
    private Group scalesGroup;
    private Group locationGroup;
    private Group activityGroup;
    private Group secondaryActivityGroup;
    private Group personGroup;
    private Group factorGroup;
    private Group notesGroup;
    private Group eventGroup;
    private Group sleepGroup;
    private Group usageGroup;

    /**
     * Created in onCreate and filled by every load method; onDestroy disposes it so pending
     * database results are dropped.
     */
    private CompositeDisposable disposables;
    private RecyclerView scalesList;
    private RecyclerView locationList;
    private RecyclerView locationUnusualList;
    private RecyclerView activityList;
    private RecyclerView activityUnusualList;
    private RecyclerView secondaryActivityList;
    private RecyclerView secondaryActivityUnusualList;
    private RecyclerView personList;
    private RecyclerView personUnusualList;
    private RecyclerView factorList;
    private RecyclerView factorUnusualList;
    private RecyclerView noteList;
    private ExpandableListView eventList;
    private RecyclerView sleepList;
    private RecyclerView usageList;
    private RecyclerView usageUnusualList;
    private TextView usageAverageText;
    private TextView usageDeltaText;

    /**
     * Holds one flag per entry of sectionTitles at the same index. It is created all true in
     * setupScales and written by the filter dialog's checkboxes.
     */
    private boolean[] sectionVisible;
    /**
     * Holds section titles in the order setupScales adds them, with mood scales always first.
     * applyScaleFilter finds a section's group by comparing these strings, so each title must stay
     * distinct.
     */
    private ArrayList sectionTitles;
    /**
     * Stores the list last passed to showEvents, including any placeholder. onHeightMeasured walks
     * it to add up the expanded list height.
     */
    private ArrayList episodes;

    private CircularProgressIndicator progressIndicator;
    /**
     * Stays 0 when no arguments are supplied. startTime and endTime are seconds since the epoch,
     * because onCreateView multiplies them by 1000 to build a Date; an endTime of 0 is shown as
     * ongoing.
     */
    private int episodeId = 0;
    private long startTime;
    private long endTime;
    private String episodeLabel;
    // sections still loading; the menu items are shown once this is empty
    private ArrayList pendingScales;
    /**
     * Root layout of the report, passed to ShareHelper.sharePdf as the content to export.
     */
    private ConstraintLayout reportLayout;

    /**
     * Stores all four values in the argument bundle, so they survive fragment recreation, which
     * does not go through this factory.
     */
    public static EpisodeReportFragment newInstance(int id, long startTime, long endTime, String name) {
        EpisodeReportFragment fragment = new EpisodeReportFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putLong(ARG_START, startTime);
        args.putLong(ARG_END, endTime);
        args.putString(ARG_LABEL, name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; state
     * comes from the arguments, not from constructor parameters.
     */
    public EpisodeReportFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: id 0, both times 0 (so the date line
        // reads ongoing), and a null label.
        if (getArguments() != null) {
            episodeId = getArguments().getInt(ARG_ID);
            startTime = getArguments().getLong(ARG_START);
            endTime = getArguments().getLong(ARG_END);
            episodeLabel = getArguments().getString(ARG_LABEL);
        }

        // Without this call onCreateOptionsMenu is never invoked and the filter, share and help
        // items never appear.
        setHasOptionsMenu(true);
        // Must exist before onViewCreated starts the first load, because every load adds its
        // subscription here.
        disposables = new CompositeDisposable();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_insights_period_episode_report, menu);
        // The same filter item is looked up twice; only its icon is kept in filterIcon for later
        // tinting.
        filterIcon = menu.findItem(R.id.filter).getIcon();
        filterItem = menu.findItem(R.id.filter);
        shareItem = menu.findItem(R.id.share);

        // Hidden until onDataReady, because showFilterDialog reads sectionTitles and shareReport
        // exports the layout, and both need loaded data.
        filterItem.setVisible(false);
        shareItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Hard cast: the fragment must be hosted by InsightsPeriodEpisodeReportActivity, or a
        // ClassCastException is thrown here.
        InsightsPeriodEpisodeReportActivity activity = (InsightsPeriodEpisodeReportActivity) getActivity();
        activity.setActionBarTitle(getString(R.string.report));

        View view = inflater.inflate(R.layout.fragment_insights_period_episode_report, container, false);

        TextView nameTextView = view.findViewById(R.id.tv_insights_period_episode_report_name);
        nameTextView.setText(episodeLabel);

        TextView dateTextView = view.findViewById(R.id.tv_insights_period_episode_report_date);
        DateFormat df = new SimpleDateFormat(getContext().getString(R.string.date));
        // Both times are converted from seconds to milliseconds for Date. When endTime is 0, the
        // ongoing string replaces the end date, so the line reads "start – ongoing".
        dateTextView.setText(String.format("%s – %s", df.format(new Date(startTime * 1000L)), endTime == 0 ? getContext().getString(R.string.ongoing) : df.format(new Date(endTime * 1000L))));

        progressIndicator = view.findViewById(R.id.pi_insights_period_episode_report);

        scalesGroup = view.findViewById(R.id.group_insights_period_episode_report_scales);
        locationGroup = view.findViewById(R.id.group_insights_period_episode_report_location);
        activityGroup = view.findViewById(R.id.group_insights_period_episode_report_act1);
        secondaryActivityGroup = view.findViewById(R.id.group_insights_period_episode_report_act2);
        personGroup = view.findViewById(R.id.group_insights_period_episode_report_person);
        factorGroup = view.findViewById(R.id.group_insights_period_episode_report_factor);
        notesGroup = view.findViewById(R.id.group_insights_period_episode_report_notes);
        eventGroup = view.findViewById(R.id.group_insights_period_episode_report_event);
        sleepGroup = view.findViewById(R.id.group_insights_period_episode_report_sleep);
        usageGroup = view.findViewById(R.id.group_insights_period_episode_report_usage);

        scalesList = view.findViewById(R.id.rv_insights_period_episode_report_scales);
        locationList = view.findViewById(R.id.rv_insights_period_episode_report_location);
        locationUnusualList = view.findViewById(R.id.rv_insights_period_episode_report_location_unusual);
        activityList = view.findViewById(R.id.rv_insights_period_episode_report_act1);
        activityUnusualList = view.findViewById(R.id.rv_insights_period_episode_report_act1_unusual);
        secondaryActivityList = view.findViewById(R.id.rv_insights_period_episode_report_act2);
        secondaryActivityUnusualList = view.findViewById(R.id.rv_insights_period_episode_report_act2_unusual);
        personList = view.findViewById(R.id.rv_insights_period_episode_report_person);
        personUnusualList = view.findViewById(R.id.rv_insights_period_episode_report_person_unusual);
        factorList = view.findViewById(R.id.rv_insights_period_episode_report_factor);
        factorUnusualList = view.findViewById(R.id.rv_insights_period_episode_report_factor_unusual);
        noteList = view.findViewById(R.id.rv_insights_period_episode_report_notes);
        eventList = view.findViewById(R.id.xlv_insights_period_episode_report_event);
        sleepList = view.findViewById(R.id.rv_insights_period_episode_report_sleep);
        usageList = view.findViewById(R.id.rv_insights_period_episode_report_usage);
        usageUnusualList = view.findViewById(R.id.rv_insights_period_episode_report_usage_unusual);
        usageAverageText = view.findViewById(R.id.tv_insights_period_episode_report_usage_avg_val);
        usageDeltaText = view.findViewById(R.id.tv_insights_period_episode_report_usage_avg_delta);

        reportLayout = view.findViewById(R.id.cl_insights_period_episode_report);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after onCreateView has bound every view, because setupScales and the
        // show methods write straight into these fields.
        loadScaleNames();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels every subscription added by the load methods, so no result reaches a
        // show method after the fragment is destroyed.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each of the three report items opens its own action; any other id falls through to the
        // superclass.
        int id = item.getItemId();

        if (id == R.id.filter) {
            showFilterDialog();
            return false;

        } else if (id == R.id.share) {
            shareReport();
            return false;

        } else if (id == R.id.help) {
            showHelp();
            return false;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void loadScaleNames() {
        // Stays visible until onDataReady, which runs only after the last pending section reports
        // in.
        progressIndicator.setVisibility(View.VISIBLE);

        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        // The selected ids are read on the io scheduler and delivered on the main thread, because
        // setupScales changes view visibility and starts the section loads.
        Disposable disposable = Observable.fromCallable(() -> fetchScaleNames(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setupScales);

        disposables.add(disposable);
    }

    private static String[] fetchScaleNames(MoodDatabaseHelper helper) {
        // Passes the constant 0, like every other helper call in this fragment.
        return helper.getSelectedScaleIds(0);
    }

    private void setupScales(String[] scales) {
        // Arrays.asList gives a fixed-size list that cannot grow. Copying it into an ArrayList
        // allows the add and remove calls that follow and the removals done later by the show
        // methods.
        pendingScales = new ArrayList(Arrays.asList(scales));
        // must include daily mood scores and events episode data
        pendingScales.add(new String("scales"));
        // Adds the events id when the user did not select it, so the events section below is
        // always loaded and always counted as pending.
        if (!pendingScales.contains(getString(R.string.scale_misc_07_events_id))) {
            pendingScales.add(getString(R.string.scale_misc_07_events_id));
        }
        // No show method ever removes the periods id. Left in, it would keep pendingScales from
        // emptying, so onDataReady would never run.
        if (pendingScales.contains(getString(R.string.scale_misc_08_periods_id))) {
            pendingScales.remove(getString(R.string.scale_misc_08_periods_id));
        }

        // The mood-scale section is always shown and loaded, and its title always sits at index 0
        // of sectionTitles.
        scalesGroup.setVisibility(View.VISIBLE);
        loadDailyScores();

        sectionTitles = new ArrayList();
        sectionTitles.add(getString(R.string.mood_scales));

        // Each block below follows the same pattern: when the id is pending, show the group, start
        // its load, and append its title. Blocks that are skipped add nothing, so sectionTitles
        // lists only loaded sections.
        if (pendingScales.contains(getString(R.string.scale_misc_01_location_id))) {
            locationGroup.setVisibility(View.VISIBLE);
            loadLocations();
            sectionTitles.add(getString(R.string.places));
        }
        if (pendingScales.contains(getString(R.string.scale_misc_03_action_primary_id))) {
            activityGroup.setVisibility(View.VISIBLE);
            loadActivities();
            sectionTitles.add(getString(R.string.activities_primary));
        }
        if (pendingScales.contains(getString(R.string.scale_misc_04_action_secondary_id))) {
            secondaryActivityGroup.setVisibility(View.VISIBLE);
            loadSecondaryActivities();
            sectionTitles.add(getString(R.string.activities_secondary));
        }
        if (pendingScales.contains(getString(R.string.scale_misc_02_company_id))) {
            personGroup.setVisibility(View.VISIBLE);
            loadPersons();
            sectionTitles.add(getString(R.string.persons));
        }
        if (pendingScales.contains(getString(R.string.scale_misc_05_factors_id))) {
            factorGroup.setVisibility(View.VISIBLE);
            loadFactors();
            sectionTitles.add(getString(R.string.factors));
        }
        if (pendingScales.contains(getString(R.string.scale_misc_06_notes_id))) {
            notesGroup.setVisibility(View.VISIBLE);
            loadNotes();
            sectionTitles.add(getString(R.string.scale_misc_06_notes_name));
        }
        // Always true here, because the events id was added above when missing.
        if (pendingScales.contains(getString(R.string.scale_misc_07_events_id))) {
            eventGroup.setVisibility(View.VISIBLE);
            loadEvents2();
            sectionTitles.add(getString(R.string.scale_misc_07_events_name));
        }
        if (pendingScales.contains(getString(R.string.scale_misc_09_sleep_id))) {
            sleepGroup.setVisibility(View.VISIBLE);
            loadSleep();
            sectionTitles.add(getString(R.string.scale_misc_09_sleep_name));
        }
        if (pendingScales.contains(getString(R.string.scale_misc_10_usage_id))) {
            usageGroup.setVisibility(View.VISIBLE);
            loadUsage();
            sectionTitles.add(getString(R.string.usage));
        }

        // Sized only after all titles are appended, so every dialog checkbox has a flag. All start
        // true because every loaded group was just made visible.
        sectionVisible = new boolean[sectionTitles.size()];
        Arrays.fill(sectionVisible, true);
    }

    /**
     * Runs a four-step chain: fetchDays reads the scale list, fetchDaysFiltered gets each scale's
     * series for the episode window, buildDayStats summarises them, and showScaleList displays the
     * result.
     */
    private void loadDailyScores() {

        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        // The fetches run on Schedulers.io(), the statistics on Schedulers.computation(), and the result is shown on
        // AndroidSchedulers.mainThread(). Only the final step touches views.
        Disposable disposable = Observable.fromCallable(() -> fetchDays(dbHelper))
                .subscribeOn(Schedulers.io())
                .map(days -> fetchDaysFiltered(dbHelper, days))
                .observeOn(Schedulers.computation())
                .map(series -> buildDayStats(series))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showScaleList);

        disposables.add(disposable);
    }

    /**
     * Returns the scales that fetchDaysFiltered receives as its scales argument.
     */
    private static ArrayList fetchDays(MoodDatabaseHelper helper) {
        return helper.loadScales(0);
    }

    /**
     * Uses the episode's startTime and endTime, so the series cover the report window only.
     */
    private ArrayList fetchDaysFiltered(MoodDatabaseHelper helper, ArrayList scales) {
        return helper.loadSurveySeries(scales, startTime, endTime, 0);
    }

    /**
     * This builds one WeeklySummary per series. For each of the two sample lists (primary and secondary points) it
     * computes the mean, the sample standard deviation, and the mean absolute step between
     * neighbouring samples. For example, samples 2, 5, 4 give steps 3 and 1, so the step mean is
     * 2. An empty list leaves those fields unset. A single sample gets its own value as the mean
     * and 0 for both spreads, which avoids the undefined sample deviation of one value.
     */
    private ArrayList buildDayStats(ArrayList series) {

        ArrayList<WeeklySummary> stats = new ArrayList<>();
        WeeklySummary record;
        ArrayList csp;
        double[] csp_samples_arr;
        ArrayList pd;
        double[] pd_samples_arr;
        int pd_size;
        double[] variability;
        double mean;
        double sd;
        // Both evaluators are reused for every series. evaluate on an array depends only on that
        // array, so no state carries over between series or sample lists.
        Mean meanEvaluator = new Mean();
        // The argument true gives the bias-corrected, n−1 deviation. For samples 2, 5, 4 the mean
        // is 11/3 and the squared deviations add up to 14/3; dividing by 2 and taking the square
        // root gives about 1.53.
        StandardDeviation sdEvaluator = new StandardDeviation(true);

        // Unchecked cast: every element must be a UsageSeries, or a ClassCastException is thrown
        // while iterating.
        for (UsageSeries item : (ArrayList<UsageSeries>) series) {

            record = new WeeklySummary();
            record.setLabel(item.getSource().getTitle());
            csp = item.getPrimaryPoints();
            int cspSize = csp.size();
            if (cspSize == 0) {
                // do nothing
            } else if (cspSize == 1) {
                // The (double) cast on a list element unboxes it, so every sample must be a
                // Double; an Integer element would throw a ClassCastException.
                record.setMean((double) csp.get(0));
                record.setSpread(0.0);
                record.setDynamic(0.0);
            } else {
                csp_samples_arr = new double[cspSize];
                for (int k = 0; k < cspSize; k++) {
                    csp_samples_arr[k] = (double) csp.get(k);
                }

                // n samples give n−1 steps, so this array is one shorter than the samples. The
                // case n ≥ 2 is what keeps it non-empty.
                double[] variability_cs = new double[cspSize - 1];
                for (int j = 1; j < cspSize; j++) {
                    variability_cs[j - 1] = Math.abs(csp_samples_arr[j] - csp_samples_arr[j - 1]);
                }

                mean = meanEvaluator.evaluate(csp_samples_arr);
                sd = sdEvaluator.evaluate(csp_samples_arr);
                record.setMean(mean);
                record.setSpread(sd);
                variability = variability_cs;
                record.setDynamic(meanEvaluator.evaluate(variability));
            }
            // The secondary points go through the same three statistics but fill the baseline
            // fields, so the adapter can compare a scale with its baseline.
            pd = item.getSecondaryPoints();
            pd_size = pd.size();
            if (pd_size == 0) {
                // do nothing
            } else if (pd_size == 1) {
                record.setBaselineMean((double) pd.get(0));
                record.setBaselineSpread(0.0);
                record.setBaselineDynamic(0.0);
            } else {
                pd_samples_arr = new double[pd_size];
                for (int k = 0; k < pd_size; k++) {
                    pd_samples_arr[k] = (double) pd.get(k);
                }

                double[] variability_pd = new double[pd_size - 1];
                for (int j = 1; j < pd_size; j++) {
                    variability_pd[j - 1] = Math.abs(pd_samples_arr[j] - pd_samples_arr[j - 1]);
                }

                mean = meanEvaluator.evaluate(pd_samples_arr);
                sd = sdEvaluator.evaluate(pd_samples_arr);
                record.setBaselineMean(mean);
                record.setBaselineSpread(sd);
                variability = variability_pd;
                record.setBaselineDynamic(meanEvaluator.evaluate(variability));
            }
            // Every series produces exactly one record, even when both lists are empty, and
            // records keep the order of the input series.
            stats.add(record);
        }
        return stats;
    }

    /**
     * Follows the same pattern as the other single-step loads: fetch on the io scheduler, then
     * show on the main thread.
     */
    private void loadLocations() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        Disposable disposable = Observable.fromCallable(() -> fetchLocations(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showLocations);

        disposables.add(disposable);
    }

    private TrendGroups fetchLocations(MoodDatabaseHelper helper) {
        // Passes the episode window unchanged, so an ongoing episode is queried with endTime 0.
        return helper.getLocationStats(startTime, endTime, 0);
    }

    /**
     * Loads the primary activity statistics, the only result showActivities accepts.
     */
    private void loadActivities() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        Disposable disposable = Observable.fromCallable(() -> fetchActivities(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showActivities);

        disposables.add(disposable);
    }

    private ItemGroups fetchActivities(MoodDatabaseHelper helper) {
        return helper.getPrimaryActionStats(startTime, endTime, 0);
    }

    /**
     * Uses the same ItemGroups shape as the primary activities but a different query and a
     * different pending id.
     */
    private void loadSecondaryActivities() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        Disposable disposable = Observable.fromCallable(() -> fetchSecondaryActivities(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSecondaryActivities);

        disposables.add(disposable);
    }

    private ItemGroups fetchSecondaryActivities(MoodDatabaseHelper helper) {
        return helper.getSecondaryActionStats(startTime, endTime, 0);
    }

    /**
     * The person statistics come back as HistoryGroups and go to showPersons.
     */
    private void loadPersons() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        Disposable disposable = Observable.fromCallable(() -> fetchPersons(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPersons);

        disposables.add(disposable);
    }

    private HistoryGroups fetchPersons(MoodDatabaseHelper helper) {
        return helper.getPersonStats(startTime, endTime, 0);
    }

    /**
     * The factor statistics come back as SummaryGroups and go to showFactors.
     */
    private void loadFactors() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        Disposable disposable = Observable.fromCallable(() -> fetchFactors(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFactors);

        disposables.add(disposable);
    }

    private SummaryGroups fetchFactors(MoodDatabaseHelper helper) {
        return helper.getFactorStats(startTime, endTime, 0);
    }

    /**
     * Delivers an ArrayList to showEvents, which also keeps that list for the height calculation.
     */
    private void loadEvents2() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        Disposable disposable = Observable.fromCallable(() -> fetchEvents(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showEvents);

        disposables.add(disposable);
    }

    private ArrayList fetchEvents(MoodDatabaseHelper helper) {
        // Unlike the location, activity, person, factor, sleep and usage queries, the events and
        // notes queries pass endTime through DateUtils.orNow rather than using it as it is.
        return helper.loadEvents(startTime, DateUtils.orNow(endTime), 0);
    }

    private void loadNotes() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        Disposable disposable = Observable.fromCallable(() -> fetchNotes(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showNotes);

        disposables.add(disposable);
    }

    private ArrayList fetchNotes(MoodDatabaseHelper helper) {
        return helper.getNotesBetween(startTime, DateUtils.orNow(endTime), 0);
    }

    private void loadSleep() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        // Unlike the other single-step loads, this one adds a computation-scheduler step:
        // buildSleepRows runs off the main thread and only the finished rows reach showSleep.
        Disposable disposable =  Observable.fromCallable(() -> fetchSleep(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(records -> buildSleepRows(records))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSleep);

        disposables.add(disposable);
    }

    private ReportSections fetchSleep(MoodDatabaseHelper helper) {
        // Returns both the records shown in the report and the baseline records that
        // buildSleepRows compares against.
        return helper.getSleepLogs(startTime, endTime, 0);
    }

    private void loadUsage() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        // Usage needs no extra computation step; showUsage converts and formats the values itself.
        Disposable disposable =  Observable.fromCallable(() -> fetchUsage(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showUsage);

        disposables.add(disposable);
    }

    private TrendSummary fetchUsage(MoodDatabaseHelper helper) {
        return helper.loadUsageStats(startTime, endTime, 0);
    }

    /**
     * All show methods run on the main thread, so pendingScales is only changed on one thread. The
     * section whose result arrives last triggers onDataReady, whatever the order.
     */
    private void showScaleList(ArrayList series) {

        ScalesAdapter scalesAdapter = new ScalesAdapter(series);
        scalesList.setAdapter(scalesAdapter);

        // Removes the "scales" marker that setupScales added; equals-based removal matches it even
        // though a separate String object was added.
        pendingScales.remove("scales");
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    private void showLocations(TrendGroups stats) {

        // When the top list is null or empty, no adapter is set and the list stays blank.
        ArrayList top5List = stats.getTrends();
        if (top5List != null && !top5List.isEmpty()) {
            TopSecondaryAdapter top5adapter = new TopSecondaryAdapter(top5List);
            locationList.setAdapter(top5adapter);
        }

        ArrayList unusualList = stats.getForecasts();

        WeeklyUnusualAdapter unusualAdapter;

        // When nothing unusual is reported, a single placeholder row named nothing noticeable is
        // shown, so the unusual list always has at least one row.
        if (unusualList != null && !unusualList.isEmpty()) {
            unusualAdapter = new WeeklyUnusualAdapter(unusualList);
        } else {
            unusualList = new ArrayList<>();
            // DailyBreakdown is assigned to a LocationItem variable, so it must be a subtype of
            // LocationItem for the placeholder to compile.
            LocationItem nothingNoticeable = new DailyBreakdown();
            nothingNoticeable.setName(getString(R.string.nothing_noticeable));
            unusualList.add(nothingNoticeable);
            unusualAdapter = new WeeklyUnusualAdapter(unusualList);
        }
        locationUnusualList.setAdapter(unusualAdapter);


        // Must remove the same id that setupScales checked for this section; a mismatch would
        // leave pendingScales non-empty for good.
        pendingScales.remove(getString(R.string.scale_misc_01_location_id));
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    /**
     * Mirrors showLocations, using the activity adapters and UsageBreakdown as the placeholder
     * type.
     */
    private void showActivities(ItemGroups stats) {

        ArrayList top5List = stats.getItems();
        if (top5List != null && !top5List.isEmpty()) {
            TopFiveAdapter top5adapter = new TopFiveAdapter(top5List);
            activityList.setAdapter(top5adapter);
        }

        ArrayList unusualList = stats.getEntries();

        UnusualAdapter unusualAdapter;

        if (unusualList != null && !unusualList.isEmpty()) {
            unusualAdapter = new UnusualAdapter(unusualList);
        } else {
            unusualList = new ArrayList<>();
            Action nothingNoticeable = new UsageBreakdown();
            nothingNoticeable.setName(getString(R.string.nothing_noticeable));
            unusualList.add(nothingNoticeable);
            unusualAdapter = new UnusualAdapter(unusualList);
        }
        activityUnusualList.setAdapter(unusualAdapter);

        // Clears the primary activity id, the one that caused loadActivities to run.
        pendingScales.remove(getString(R.string.scale_misc_03_action_primary_id));
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    /**
     * Identical to showActivities apart from the target lists and the pending id it clears.
     */
    private void showSecondaryActivities(ItemGroups stats) {

        ArrayList top5List = stats.getItems();
        if (top5List != null && !top5List.isEmpty()) {
            TopFiveAdapter top5adapter = new TopFiveAdapter(top5List);
            secondaryActivityList.setAdapter(top5adapter);
        }

        ArrayList unusualList = stats.getEntries();

        UnusualAdapter unusualAdapter;

        if (unusualList != null && !unusualList.isEmpty()) {
            unusualAdapter = new UnusualAdapter(unusualList);
        } else {
            unusualList = new ArrayList<>();
            Action nothingNoticeable = new UsageBreakdown();
            nothingNoticeable.setName(getString(R.string.nothing_noticeable));
            unusualList.add(nothingNoticeable);
            unusualAdapter = new UnusualAdapter(unusualList);
        }
        secondaryActivityUnusualList.setAdapter(unusualAdapter);

        pendingScales.remove(getString(R.string.scale_misc_04_action_secondary_id));
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    /**
     * Mirrors the other sections; the person placeholder also has its rank set to 0 before it is
     * added.
     */
    private void showPersons(HistoryGroups stats) {

        ArrayList top5List = stats.getHistory();
        if (top5List != null && !top5List.isEmpty()) {
            Top5Adapter top5adapter = new Top5Adapter(top5List);
            personList.setAdapter(top5adapter);
        }

        ArrayList unusualList = stats.getAlerts();

        AvatarUnusualAdapter unusualAdapter;

        if (unusualList != null && !unusualList.isEmpty()) {
            unusualAdapter = new AvatarUnusualAdapter(unusualList);
        } else {
            unusualList = new ArrayList<>();
            Person nothingNoticeable = new PeriodBreakdown();
            nothingNoticeable.setName(getString(R.string.nothing_noticeable));
            nothingNoticeable.setRank(0);
            unusualList.add(nothingNoticeable);
            unusualAdapter = new AvatarUnusualAdapter(unusualList);
        }
        personUnusualList.setAdapter(unusualAdapter);

        // Persons are tracked under the company scale id, matching the check in setupScales.
        pendingScales.remove(getString(R.string.scale_misc_02_company_id));
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    /**
     * Mirrors the other sections; the factor placeholder also has its id set to 0.
     */
    private void showFactors(SummaryGroups stats) {

        ArrayList top5List = stats.getSummaries();
        if (top5List != null && !top5List.isEmpty()) {
            TopEntryAdapter top5Adapter = new TopEntryAdapter(top5List);
            factorList.setAdapter(top5Adapter);
        }

        ArrayList unusualList = stats.getDetails();

        UnusualEntryAdapter unusualAdapter;

        if (unusualList != null && !unusualList.isEmpty()) {
            unusualAdapter = new UnusualEntryAdapter(unusualList);
        } else {
            unusualList = new ArrayList<>();
            Factor nothingNoticeable = new WeeklyBreakdown();
            nothingNoticeable.setName(getString(R.string.nothing_noticeable));
            nothingNoticeable.setId(0);
            unusualList.add(nothingNoticeable);
            unusualAdapter = new UnusualEntryAdapter(unusualList);
        }
        factorUnusualList.setAdapter(unusualAdapter);

        pendingScales.remove(getString(R.string.scale_misc_05_factors_id));
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    /**
     * An empty result gets one default NoteEntry added to it, so the adapter always has a row. The
     * list is changed in place.
     */
    private void showNotes(ArrayList notes) {

        if (notes.isEmpty()) {
            NoteEntry entry = new NoteEntry();
            notes.add(entry);
        }

        NoteAdapter notesAdapter = new NoteAdapter(notes);
        noteList.setAdapter(notesAdapter);

        pendingScales.remove(getString(R.string.scale_misc_06_notes_id));
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    private void showEvents(ArrayList episodes) {

        // Kept for onHeightMeasured, which sums header and child heights over these same items,
        // placeholder included.
        this.episodes = episodes;

        SimpleDateFormat df;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext().getApplicationContext());
        // When the preference has never been stored, the default true selects the 24-hour format.
        boolean is24h = prefs.getBoolean(this.getContext().getString(R.string.prefvalue_24h), true);
        if (is24h) {
            df = new SimpleDateFormat(this.getContext().getString(R.string.date_time_weekday_24h));
        } else {
            df = new SimpleDateFormat(this.getContext().getString(R.string.date_time_weekday_12h));
        }

        // The placeholder gets id -1 and an empty, non-null occasions list, so onHeightMeasured
        // can call size() on it and count only its header height.
        if (episodes.isEmpty()) {
            EventItem emptyEvent = new EventItem();
            emptyEvent.setId(-1);
            emptyEvent.setOccasions(new ArrayList<>());
            episodes.add(emptyEvent);
        }

        // Passes this fragment as the HeightListener, so the adapter's measurements come back
        // through onHeightMeasured.
        EventsAdapter adapter = new EventsAdapter(episodes, df, this);
        eventList.setAdapter(adapter);
        //expand all groups
        for (int i = 0; i < episodes.size(); i++) {
            eventList.expandGroup(i);
        }
        // Returning true consumes every group click, so the list cannot collapse. That keeps the
        // fixed height from onHeightMeasured, which assumes every group is expanded, correct.
        eventList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                return true;
            }
        });

        pendingScales.remove(getString(R.string.scale_misc_07_events_id));
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    /**
     * Receives the rows built by buildSleepRows; the list always has at least one row, even with
     * no sleep data.
     */
    private void showSleep(ArrayList items) {
        SimpleReportAdapter adapter = new SimpleReportAdapter(items);
        sleepList.setAdapter(adapter);

        pendingScales.remove(getString(R.string.scale_misc_09_sleep_id));
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    private void showUsage(TrendSummary stats) {
        // Values are in milliseconds and are divided by 60000 to give the minutes that
        // formatDuration receives. The change is shown only when a baseline value exists. A
        // non-negative change is coloured high and a negative one low.
        Double averageValue = stats.getAverage();
        if (averageValue != null) {
            // The millisecond values are converted to minutes here, for example an average of
            // 5,400,000 ms becomes 90 minutes.
            String averageFormatted = DateUtils.formatDuration(getContext(), averageValue / (1000.0 * 60));
            usageAverageText.setText(averageFormatted);

            Double deltaValue = stats.getBaseline();
            if (deltaValue != null) {
                // For example, a baseline of 3,600,000 ms against the 5,400,000 ms average gives
                // +30 minutes. When the baseline is missing, the delta text and its colour are
                // left unchanged.
                Double delta = (averageValue - deltaValue) / (1000.0 * 60);
                String deltaSign = delta >= 0 ? "+" : "-";
                String deltaFormatted = String.format("%s%s", deltaSign, DateUtils.formatDuration(getContext(), Math.abs(delta)));
                usageDeltaText.setText(deltaFormatted);

                int deltaColor;
                deltaColor = delta >= 0 ? ContextCompat.getColor(getContext(), R.color.const_color_high) : ContextCompat.getColor(getContext(), R.color.const_color_low);
                usageDeltaText.setTextColor(deltaColor);
            }
        } else {
            // Without an average, only a dash is shown, and the baseline is not read.
            usageAverageText.setText("–");
        }

        // Both usage lists follow the same rules as the other sections: the top list is filled
        // only when non-empty, and the unusual list falls back to a nothing noticeable row.
        ArrayList top5List = stats.getTopApps();
        if (top5List != null && !top5List.isEmpty()) {
            Top5UsageAdapter top5adapter = new Top5UsageAdapter(top5List);
            usageList.setAdapter(top5adapter);
        }

        ArrayList unusualList = stats.getUnusualApps();
        UnusualUsageAdapter unusualAdapter;
        if (unusualList != null && !unusualList.isEmpty()) {
            unusualAdapter = new UnusualUsageAdapter(unusualList);
        } else {
            unusualList = new ArrayList<>();
            UsageEntry nothingNoticeable = new UsageRecord();
            nothingNoticeable.setName(getString(R.string.nothing_noticeable));
            unusualList.add(nothingNoticeable);
            unusualAdapter = new UnusualUsageAdapter(unusualList);
        }
        usageUnusualList.setAdapter(unusualAdapter);

        // Clears the usage id last; if usage was the slowest section to arrive, this call triggers
        // onDataReady.
        pendingScales.remove(getString(R.string.scale_misc_10_usage_id));
        if (pendingScales.isEmpty()) {
            onDataReady();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Reachable only after onDataReady shows the filter item, so sectionTitles and sectionVisible
     * already exist and have the same length.
     */
    private void showFilterDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());

        String[] options = new String[sectionTitles.size()];

        for (int i=0; i < sectionTitles.size(); i++) {
            // Titles are capitalized only for display; applyScaleFilter still compares the stored,
            // uncapitalized strings.
            options[i] = StringHelper.capitalize((String) sectionTitles.get(i));
        }

        dialog.setTitle(getString(R.string.select_to_display))
                .setMultiChoiceItems(options, sectionVisible, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        sectionVisible[i] = b;
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyScaleFilter();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);
        dialog.create().show();
    }

    /**
     * First sets the filter icon's tint state, then maps every flag to its section group by
     * comparing titles.
     */
    private void applyScaleFilter() {

        // mutate gives this icon its own drawable state, so the colour filter below does not
        // spread to other users of the same drawable resource.
        filterIcon.mutate();
        // The icon stays untinted only while every section is visible; one hidden section tints it
        // with the accent colour.
        if (AppUtils.allTrue(sectionVisible)) {
            filterIcon.clearColorFilter();
        } else {
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }

        // Each title comes from the same getString call that setupScales used, so the equality
        // checks match. A section with no title entry is never touched here.
        for (int i=0; i < sectionVisible.length; i++) {
            if (((String) sectionTitles.get(i)).equals(getString(R.string.mood_scales))) {
                scalesGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            } else if (((String) sectionTitles.get(i)).equals(getString(R.string.places))) {
                locationGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            } else if (((String) sectionTitles.get(i)).equals(getString(R.string.activities_primary))) {
                activityGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            } else if (((String) sectionTitles.get(i)).equals(getString(R.string.activities_secondary))) {
                secondaryActivityGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            } else if (((String) sectionTitles.get(i)).equals(getString(R.string.persons))) {
                personGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            } else if (((String) sectionTitles.get(i)).equals(getString(R.string.factors))) {
                factorGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            } else if (((String) sectionTitles.get(i)).equals(getString(R.string.scale_misc_06_notes_name))) {
                notesGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            } else if (((String) sectionTitles.get(i)).equals(getString(R.string.scale_misc_07_events_name))) {
                eventGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            } else if (((String) sectionTitles.get(i)).equals(getString(R.string.scale_misc_09_sleep_name))) {
                sleepGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            } else if (((String) sectionTitles.get(i)).equals(getString(R.string.usage))) {
                usageGroup.setVisibility(sectionVisible[i] ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Called from exactly one show method, whichever finds pendingScales empty after its own
     * removal.
     */
    private void onDataReady() {
        shareItem.setVisible(true);
        filterItem.setVisible(true);
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onHeightMeasured(EventsAdapter.HeightChange heightChange) {
        int headerHeight = heightChange.getGroupHeight();
        int childHeight = heightChange.getChildHeight();

        int dividerHeight = eventList.getDividerHeight();

        int height = 0;

        // the list is fully expanded, so its height is the sum of all headers and children
        for (EventItem episode : (ArrayList<EventItem>) episodes) {
            // Each episode adds one header. For example, with header 50, child 40 and divider 2,
            // an episode with three occasions adds 50 + 3×40 + 2×2 = 174.
            height += headerHeight;

            for (int i = 0; i < episode.getOccasions().size(); i++) {
                height += childHeight;
                // Dividers are counted only between an episode's children, never before the first
                // child.
                if (i != 0)  { height += dividerHeight; }
            }
        }

        eventList.getLayoutParams().height = height;
        // Changing the layout params alone does not resize the view; requestLayout makes the new
        // height take effect.
        eventList.requestLayout();
    }

    private void shareReport() {
        // The export file name combines a safe identifier made from the label with the start and
        // end times; an ongoing episode passes endTime 0 as it is.
        ShareHelper.sharePdf(
                getContext(),
                reportLayout,
                String.format(
                        getString(R.string.episode_report_filename),
                        AppUtils.toSafeIdentifier(episodeLabel),
                        AppUtils.epochSecondsToDateTime(startTime),
                        AppUtils.epochSecondsToDateTime(endTime)
                )
        );
    }

    private void showHelp() {
        TypedValue bg_color_typed = new TypedValue();
        // Resolves the theme's surface colour for the WebView background and the primary text
        // colour for the page text, so the help page follows the current theme.
        this.getContext().getTheme().resolveAttribute(R.attr.colorSurface, bg_color_typed, true);
        final int bg_color = this.getContext().getColor(bg_color_typed.resourceId);

        TypedValue fg_color_typed = new TypedValue();
        this.getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, fg_color_typed, true);
        // The mask drops the alpha byte and keeps six hex digits for CSS, for example 0xFF212121
        // becomes "#212121".
        final String fg_color_hex = String.format("#%06X", (0x00FFFFFF & this.getContext().getColor(fg_color_typed.resourceId)));

        WebView webView = new WebView(getContext());
        WebSettings webSettings =  webView.getSettings();
        // Sets the text to 80 percent size. Zoom remains available by pinch, because the on-screen
        // controls are turned off.
        webView.getSettings().setTextZoom(80);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // JavaScript is enabled because the colour change in onPageFinished is applied with
        // evaluateJavascript.
        webSettings.setJavaScriptEnabled(true);

        // Loads a help page bundled as a raw resource through the android_res file URL.
        webView.loadUrl("file:///android_res/raw/help_insights_history_weekly_report.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after the page finishes loading, so document.body exists when its text
                // colour is set to the theme colour.
                String js = String.format("document.body.style.setProperty(\"color\", \"%s\");", fg_color_hex);
                webView.evaluateJavascript(js, null);
            }
        });
        webView.setBackgroundColor(bg_color);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setView(webView).setPositiveButton(R.string.close, null).create().show();
    }

    /**
     * Averages five sleep metrics over the shown records and over the baseline records. It builds
     * five comparison rows when both sets exist, five rows without change when only shown records
     * exist, and a single no-data row otherwise.
     */
    private ArrayList buildSleepRows(ReportSections data) {
        ArrayList rows = new ArrayList();

        SimpleUsageItem row;

        // The averages stay null when their list is empty; the branches at the end read them only
        // after checking that the same list is non-empty.
        Double averageDuration1 = null;
        Double averageQuality1 = null;
        Double averageSleep1 = null;
        Double averageInterrupts1 = null;
        Double averageInterruptsDuration1 = null;

        Double averageDuration2 = null;
        Double averageQuality2 = null;
        Double averageSleep2 = null;
        Double averageInterrupts2 = null;
        Double averageInterruptsDuration2 = null;

        // baseline data used for comparison
        ArrayList data1 = data.getSecondaryItems();
        // data the report shows
        ArrayList data2 = data.getPrimaryItems();

        int durationMin;
        int sleepMin;

        Date sessionStart;
        Date sessionEnd;
        Date currentSleepEnd;

        if (!data1.isEmpty())
        {
            int numberOfRecords = data1.size();

            double totalDuration = 0;
            double totalQuality = 0;
            double totalSleep = 0;
            double totalInterrupts = 0;
            double totalInterruptsDuration = 0;

            for (int i = 0; i < numberOfRecords; i++) {

                sessionStart = ((SleepEntry) data1.get(i)).getSleepTime();
                sessionEnd = ((SleepEntry) data1.get(i)).getWakeTime();
                currentSleepEnd = ((SleepEntry) data1.get(i)).getBedTime();

                // A negative span is wrapped by one day. For example, a session from 23:00 to
                // 07:00 that yields −960 minutes becomes 480; with 30 interrupted minutes it
                // counts as 450.
                durationMin = (int)(sessionEnd.getTime() - sessionStart.getTime()) / 60000;
                if (durationMin < 0) { durationMin += 1440; }
                // The time spent in interruptions (getInterruptDuration()) is subtracted, so the
                // duration counts only the time actually in bed and not interrupted. The same value is
                // also summed on its own as the interruption duration.
                durationMin -= ((SleepEntry) data1.get(i)).getInterruptDuration();
                totalDuration += durationMin;

                // Quality and interruption counts are plain sums, divided by the record count
                // after the loop.
                totalQuality += ((SleepEntry) data1.get(i)).getQuality();

                // This is the gap in minutes from getBedTime(), the current sleep end, back to
                // getSleepTime(), the session start. A negative gap is wrapped by one day. A gap over 12 hours is
                // folded to 1440 minus the gap, so the result always stays in 0..720. For example,
                // a gap of 900 minutes is reported as 540.
                sleepMin = (int) (sessionStart.getTime() - currentSleepEnd.getTime()) / 60000;
                if (sleepMin < 0) { sleepMin += 1440; }
                if (sleepMin > 12 * 60) { sleepMin = 24 * 60 - sleepMin; }
                totalSleep += sleepMin;

                totalInterrupts += ((SleepEntry) data1.get(i)).getInterrupts();
                totalInterruptsDuration += ((SleepEntry) data1.get(i)).getInterruptDuration();
            }

            // Each total is divided by the same record count. For example, durations of 450 and
            // 390 minutes average to 420.
            averageDuration1 = totalDuration / (double) numberOfRecords;
            averageQuality1 = totalQuality / (double) numberOfRecords;
            averageSleep1 = totalSleep / (double) numberOfRecords;
            averageInterrupts1 = totalInterrupts / (double) numberOfRecords;
            averageInterruptsDuration1 = totalInterruptsDuration / (double) numberOfRecords;
        }

        if (!data2.isEmpty())
        {
            int numberOfRecords = data2.size();

            double totalDuration = 0;
            double totalQuality = 0;
            double totalSleep = 0;
            double totalInterrupts = 0;
            double totalInterruptsDuration = 0;

            for (int i = 0; i < numberOfRecords; i++) {

                // Uses the same arithmetic as the baseline loop, including the day wrap and the
                // 12-hour fold, so the two sets of averages can be compared directly.
                sessionStart = ((SleepEntry) data2.get(i)).getSleepTime();
                sessionEnd = ((SleepEntry) data2.get(i)).getWakeTime();
                currentSleepEnd = ((SleepEntry) data2.get(i)).getBedTime();

                durationMin = (int)(sessionEnd.getTime() - sessionStart.getTime()) / 60000;
                if (durationMin < 0) { durationMin += 1440; }
                durationMin -= ((SleepEntry) data2.get(i)).getInterruptDuration();
                totalDuration += durationMin;

                totalQuality += ((SleepEntry) data2.get(i)).getQuality();

                sleepMin = (int) (sessionStart.getTime() - currentSleepEnd.getTime()) / 60000;
                if (sleepMin < 0) { sleepMin += 1440; }
                if (sleepMin > 12 * 60) { sleepMin = 24 * 60 - sleepMin; }
                totalSleep += sleepMin;

                totalInterrupts += ((SleepEntry) data2.get(i)).getInterrupts();
                totalInterruptsDuration += ((SleepEntry) data2.get(i)).getInterruptDuration();
            }

            averageDuration2 = totalDuration / (double) numberOfRecords;
            averageQuality2 = totalQuality / (double) numberOfRecords;
            averageSleep2 = totalSleep / (double) numberOfRecords;
            averageInterrupts2 = totalInterrupts / (double) numberOfRecords;
            averageInterruptsDuration2 = totalInterruptsDuration / (double) numberOfRecords;

        }

        // Each comparison row shows the average of the shown records and its change from the
        // baseline average; improved is true whenever the change is zero or positive.
        if (!data1.isEmpty() && !data2.isEmpty()) {

            // 1
            double durationChange = averageDuration2 - averageDuration1;
            // The sign is written by hand and the magnitude is formatted with Math.abs, because
            // formatDuration receives a non-negative number of minutes.
            String durationChangeSign = durationChange >= 0 ? "+" : "-";

            row = new SimpleUsageItem();
            row.setName(getString(R.string.label_sleep_duration));
            row.setValue(DateUtils.formatDuration(getContext(), averageDuration2));
            row.setImproved(durationChange >= 0);
            row.setDelta(String.format("%s%s", durationChangeSign, DateUtils.formatDuration(getContext(), Math.abs(durationChange))));
            rows.add(row);

            // 2
            double qualityChange = averageQuality2 - averageQuality1;

            row = new SimpleUsageItem();
            row.setName(getString(R.string.label_sleep_quality));
            // Uses the default locale, so the decimal separator follows the device settings.
            row.setValue(String.format(Locale.getDefault(), "%.1f", averageQuality2));
            String qualityFormat = null;
            // Changes smaller than one in size keep one decimal and larger ones are rounded to
            // whole numbers. For example, 0.4 gives "+0.4", 2.6 gives "+3", −0.4 gives "-0.4" and
            // −2.6 gives "-3".
            if (qualityChange >= 0) {
                if (qualityChange < 1.0) {qualityFormat = "+%.1f";}
                else {qualityFormat = "+%.0f";}
            }
            else {
                // Negative changes need no explicit sign, because the formatted number already
                // carries the minus.
                if (qualityChange > -1.0) {qualityFormat = "%.1f";}
                else {qualityFormat = "%.0f";}
            }
            row.setDelta(String.format(Locale.getDefault(), qualityFormat, qualityChange));
            row.setImproved(qualityChange >= 0);
            rows.add(row);

            //3
            double sleepChange = averageSleep2 - averageSleep1;
            String sleepChangeSign = sleepChange >= 0 ? "+" : "-";

            row = new SimpleUsageItem();
            row.setName(getString(R.string.label_sleep_asleep));
            row.setValue(DateUtils.formatDuration(getContext(), averageSleep2));
            row.setImproved(sleepChange >= 0);
            row.setDelta(String.format("%s%s", sleepChangeSign, DateUtils.formatDuration(getContext(), Math.abs(sleepChange))));
            rows.add(row);

            //4
            double interruptsChange = averageInterrupts2 - averageInterrupts1;

            row = new SimpleUsageItem();
            row.setName(getString(R.string.label_sleep_interrupts));
            row.setValue(String.format(Locale.getDefault(), "%.1f", averageInterrupts2));
            // Reuses the quality format rules for the change in interruption count.
            qualityFormat = null;
            if (interruptsChange >= 0) {
                if (interruptsChange < 1.0) {qualityFormat = "+%.1f";}
                else {qualityFormat = "+%.0f";}
            }
            else {
                if (interruptsChange > -1.0) {qualityFormat = "%.1f";}
                else {qualityFormat = "%.0f";}
            }
            row.setDelta(String.format(Locale.getDefault(), qualityFormat, interruptsChange));
            row.setImproved(interruptsChange >= 0);
            rows.add(row);

            //5
            double interruptsDurationChange = averageInterruptsDuration2 - averageInterruptsDuration1;
            String interruptsDurationChangeSign = interruptsDurationChange >= 0 ? "+" : "-";

            row = new SimpleUsageItem();
            row.setName(getString(R.string.label_sleep_interrupt_duration));
            // The interruption duration is in the same minute units as the other duration rows, so
            // it goes through formatDuration as well.
            row.setValue(DateUtils.formatDuration(getContext(), averageInterruptsDuration2));
            row.setImproved(interruptsDurationChange >= 0);
            row.setDelta(String.format("%s%s", interruptsDurationChangeSign, DateUtils.formatDuration(getContext(), Math.abs(interruptsDurationChange))));
            rows.add(row);
        }

        // without baseline data only the averages are shown
        else if (!data2.isEmpty()) {
            // 1
            row = new SimpleUsageItem();
            // Without a baseline, each of the five rows shows only its average, with a dash as the
            // change and improved set to true.
            row.setName(getString(R.string.label_sleep_duration));
            row.setValue(DateUtils.formatDuration(getContext(), averageDuration2));
            row.setImproved(true);
            row.setDelta("–");
            rows.add(row);

            // 2
            row = new SimpleUsageItem();
            row.setName(getString(R.string.label_sleep_quality));
            row.setValue(String.format(Locale.getDefault(), "%.1f", averageQuality2));
            row.setImproved(true);
            row.setDelta("–");
            rows.add(row);

            //3
            row = new SimpleUsageItem();
            row.setName(getString(R.string.label_sleep_asleep));
            row.setValue(DateUtils.formatDuration(getContext(), averageSleep2));
            row.setImproved(true);
            row.setDelta("–");
            rows.add(row);

            //4
            row = new SimpleUsageItem();
            row.setName(getString(R.string.label_sleep_interrupts));
            row.setValue(String.format(Locale.getDefault(), "%.1f", averageInterrupts2));
            row.setImproved(true);
            row.setDelta("–");
            rows.add(row);

            //5
            row = new SimpleUsageItem();
            row.setName(getString(R.string.label_sleep_interrupt_duration));
            row.setValue(DateUtils.formatDuration(getContext(), averageInterruptsDuration2));
            row.setImproved(true);
            row.setDelta("–");
            rows.add(row);
        }

        // no sleep data to show
        else {
            // With no shown records, the section shows a single row carrying only the no-data
            // label; any baseline records are ignored.
            row = new SimpleUsageItem();
            row.setName(getString(R.string.no_sleep_data));
            rows.add(row);
        }

        return rows;
    }

}
