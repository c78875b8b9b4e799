/*
 * Shows per-period statistics for one chosen scale as a coloured table. Once the view exists, the
 * scale list is loaded in the background, the scale spinner is filled and the first scale key is
 * emitted. Three BehaviorSubjects (scale, date range, aggregation) are combined, so any change
 * re-runs one chain: query values grouped by period, parse the period labels into DateGroups,
 * compute mean, sample standard deviation and mean absolute change per group, sort newest first,
 * colour each cell by its place between the column minimum and maximum, and hand rows to the
 * adapter on the main thread. The last sorted statistics are kept for CSV export, and a help menu
 * entry plays a showcase tour over the controls.
 */
package insights2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.Insights.Feel.InsightFeelActivity;
import info.cyvatix.cyvatix.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.Disposable;

import app.database.MoodDatabaseHelper;
import app.range.TimeRange;
import app.util.AppUtils;
import app.util.ShareHelper;
import app.chart.ColorUtils2;

import org.apache.commons.math3.stat.descriptive.AbstractStorelessUnivariateStatistic;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Max;
import org.apache.commons.math3.stat.descriptive.rank.Min;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Displays Statistics (Avg, SDev, Change) for each Day Week, or month.
 */
public class InsightHistoryNumbersFragment extends Fragment {

    /**
     * Root of the inflated layout; it is the view rendered when the user picks image sharing.
     */
    private ConstraintLayout rootLayout;

    private RecyclerView recyclerView;
    /**
     * Statistics from the latest pipeline run, sorted newest first by buildTableRows; stays null
     * until the first run finishes, and exportCsv does nothing while it is null.
     */
    private List<DateStatistics> data;

    private InsightsHistoryAdapter adapter;

    private CircularProgressIndicator progressIndicator;
    private View blankView;

    /**
     * Created in onCreate; holds the scale query and the statistics pipeline so onDestroyView can
     * cancel them with clear() and onDestroy can dispose them for good.
     */
    private CompositeDisposable disposables;

    /**
     * These header cells are read only by showHelp, as targets for the tour steps.
     */
    private TextView headerValue;
    private TextView headerSpread;
    private TextView headerDynamics;
    private TextView headerCount;

    /**
     * Current range bounds; onAttach sets defaults and DateRangePickedListener overwrites them
     * after the user picks a range.
     */
    Date startDate;
    Date endDate;
    /**
     * Display texts of the range bounds, produced with the button's display format.
     */
    String startText;
    String endText;
    /**
     * Carries the selected TimeRange; created with a default in onAttach and fed by
     * DateRangePickedListener, so the pipeline can start without any picker interaction.
     */
    BehaviorSubject rangeSubject;
    /**
     * Carries the chosen DateAggregation; it starts at MONTH to match the date type spinner's
     * initial position 2.
     */
    private BehaviorSubject aggregationSubject;
    /**
     * Carries the selected scale key; created without a default, so the combineLatest in
     * onViewCreated emits nothing until onDataLoaded or the scale spinner supplies a key.
     */
    private BehaviorSubject scaleSubject;

    private Spinner scaleSpinner;
    private Spinner dateTypeSpinner;

    /**
     * Index of the last scale the user was allowed to select; restored when a non-pro user picks a
     * pro scale.
     */
    private int selectedScaleIndex;

    /**
     * Parallel arrays: scaleKeys[i] is the key sent to the pipeline and scaleLabels[i] is the
     * spinner text for the same scale.
     */
    private String[] scaleLabels;
    private String[] scaleKeys;
    /**
     * Keys from the extra_scales_ids resource that count as pro scales.
     */
    private List proScaleIds;
    private View dateRangeButton;

    /**
     * Date Aggregation: Specifies the way statistics should be computed
     */
     public enum DateAggregation {
        /**
         * The constructor values equal the date type spinner positions decoded by fromInt.
         */
        DAY(0), WEEK(1), MONTH(2), YEAR(3);

        private int dateAggregation;

        DateAggregation(int value) {
            this.dateAggregation = value;
        }

        /**
         * Maps a spinner position to its aggregation: 0 DAY, 1 WEEK, 2 MONTH, 3 YEAR; any other
         * value gives null.
         */
        public static DateAggregation fromInt(int value) {
            switch (value) {
                case 0:
                    return DAY;
                case 1:
                    return WEEK;
                case 2:
                    return MONTH;
                case 3:
                    return YEAR;
            }
            return null;
        }
    }

    /**
     * Table Rows: Easy-to-display format for statistics
     */
    public static class TableRow {
        /**
         * Preformatted cell texts plus one colour per cell; each colour is computed in
         * buildTableRows from that column's range.
         */
        private String label;
        private String meanText;
        private String stdText;
        private String changeText;
        private String countText;
        private int meanColor;
        private int stdColor;
        private int changeColor;
        private int countColor;

        public TableRow(String label, String meanText, String stdText, String changeText,
                        String countText, int meanColor, int stdColor, int changeColor,
                        int countColor) {
            this.label = label;
            this.meanText = meanText;
            this.stdText = stdText;
            this.changeText = changeText;
            this.countText = countText;
            this.meanColor = meanColor;
            this.stdColor = stdColor;
            this.changeColor = changeColor;
            this.countColor = countColor;
        }

        public String getCountText() {
            return countText;
        }

        public int getCountColor() {
            return countColor;
        }

        public String getLabel() {
            return label;
        }

        public String getChangeText() {
            return changeText;
        }

        public int getChangeColor() {
            return changeColor;
        }

        public String getMeanText() {
            return meanText;
        }

        public int getMeanColor() {
            return meanColor;
        }

        public String getStdText() {
            return stdText;
        }

        public int getStdColor() {
            return stdColor;
        }

    }

    /**
     * Statistics: All descriptive statistics for one datapoint
     */
    public static class DateStatistics {
        /**
         * Period label as it came from the database key; shown in the first column and written to
         * the CSV.
         */
        String label;

        // These are used for sorting / comapring values with one another
        long timestamp;
        double mean;
        double stdDev;
        /**
         * Mean of the absolute differences between consecutive values; 0 when the group holds a
         * single value.
         */
        double meanChange;
        /**
         * Number of values in the group.
         */
        int count;

        public DateStatistics(String label, long timestamp, double mean, double stdDev,
                              double meanChange, int count) {
            this.label = label;
            this.timestamp = timestamp;
            this.mean = mean;
            this.stdDev = stdDev;
            this.meanChange = meanChange;
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public String getLabel() {
            return label;
        }

        public double getMeanChange() {
            return meanChange;
        }

        public double getMean() {
            return mean;
        }

        public double getStdDev() {
            return stdDev;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Date group: Holds all values corresponding to one date (day, month, etc.).
     */
    public static class DateGroup {
        String label;
        /**
         * Millis parsed from the label with the aggregation's date pattern; 0 when parsing failed.
         */
        long time;
        ArrayList<Double> values;

        public DateGroup(String label, long time, ArrayList<Double> values) {
            this.label = label;
            this.time = time;
            this.values = values;
        }

        public String getLabel() {
            return label;
        }

        public long getTime() {
            return time;
        }

        public ArrayList<Double> getValues() {
            return values;
        }
    }

    /**
     *  Aggregated Data: DateGroups returned from database. Added aggregation type to identify them
     *  without type conversion.
     */
    public static class AggregatedData {
        /**
         * Maps period labels (String) to their values (ArrayList<Double>), as cast in
         * toDateGroups; key order does not matter because rows are sorted by timestamp later.
         */
        HashMap data;
        DateAggregation aggregation;

        public AggregatedData(HashMap data, DateAggregation aggregation) {
            this.data = data;
            this.aggregation = aggregation;
        }

        public DateAggregation getAggregation() {
            return aggregation;
        }

        public HashMap getData() {
            return data;
        }
    }

    /**
     * FilterParams: The filter parameters to query the database
     */
    public static class FilterParams {
        /**
         * One combined emission of the three subjects; loadAggregated hands it to the database
         * helper.
         */
        String scaleKey;
        TimeRange range;
        DateAggregation aggregation;

        public FilterParams(String scaleKey, TimeRange range, DateAggregation aggregation) {
            this.scaleKey = scaleKey;
            this.range = range;
            this.aggregation = aggregation;
        }

        public DateAggregation getAggregation() {
            return aggregation;
        }

        public String getScaleKey() {
            return scaleKey;
        }

        public TimeRange getRange() {
            return range;
        }
    }

    /**
     * Reduces one group to its descriptive statistics. With more than one value it copies them
     * into an array and computes the mean, the bias-corrected (n - 1) standard deviation and the
     * mean absolute step between neighbours. Values 2, 4, 3 give mean 3, standard deviation
     * sqrt((1 + 1 + 0) / 2) = 1, steps 2 and 1 and so meanChange 1.5.
     */
    private DateStatistics toStatistics(final DateGroup dateGroup) {
         DateStatistics statistics;
         final int size = dateGroup.getValues().size();
         if (size > 1) {
             final double[] values = new double[size];
             for (int i = 0; i < size; i++) {
                 values[i] = dateGroup.getValues().get(i);
             }

             final AbstractStorelessUnivariateStatistic meanStats = new Mean();
             final StandardDeviation stdStats = new StandardDeviation(true);

             // Steps follow the order of the list as supplied, so reordering the values changes
             // meanChange but not the mean or the standard deviation.
             final double[] changes = new double[size - 1];
             for (int i = 1; i < size; i++) {
                 changes[i - 1] = Math.abs(values[i] - values[i - 1]);
             }

             statistics = new DateStatistics(
                     dateGroup.getLabel(), dateGroup.getTime(),
                     meanStats.evaluate(values), stdStats.evaluate(values),
                     meanStats.evaluate(changes), size);
         } else {
             // A single value is its own mean, with zero spread and zero change; the group must
             // hold at least one value, since get(0) throws on an empty list.
             statistics = new DateStatistics(
                     dateGroup.getLabel(), dateGroup.getTime(),
                     dateGroup.getValues().get(0), 0, 0, 1);
         }
        return statistics;
    }

    /**
     * Turns each label/value-list entry into a DateGroup and recovers a sortable time by parsing
     * the label with the resource pattern for the current aggregation. The pattern must match how
     * the labels were written; otherwise parsing fails, the stack trace is printed and time stays
     * 0, which puts that row last after the descending sort.
     */
    private ArrayList<DateGroup> toDateGroups(AggregatedData aggregatedData) {
        final ArrayList<DateGroup> result = new ArrayList<>();

        final HashMap data = aggregatedData.getData();
        final DateFormat formatter;
        switch (aggregatedData.getAggregation()) {
            case DAY:
                formatter = new SimpleDateFormat(getString(R.string.date), Locale.getDefault());
                break;
            case WEEK:
                formatter = new SimpleDateFormat(getString(R.string.date_week), Locale.getDefault());
                break;
            case MONTH:
                formatter = new SimpleDateFormat(getString(R.string.date_month), Locale.getDefault());
                break;
            case YEAR:
                formatter = new SimpleDateFormat(getString(R.string.date_year), Locale.getDefault());
                break;
            default:
                formatter = null;
        }
        // Iteration follows the HashMap and has no defined order; buildTableRows restores
        // chronological order.
        for (final Object key : data.keySet()) {
            final String label = (String) key;
            long time = 0;
            try {
                time = formatter.parse(label).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            final ArrayList<Double> values = (ArrayList<Double>) data.get(label);

            final DateGroup dateGroup = new DateGroup(label, time, values);
            result.add(dateGroup);
        }

        return result;
    }

    /**
     * Runs on the main thread at the end of the pipeline; hides the indicator shown by
     * showProgress and passes the rows to an adapter that showProgress emptied beforehand.
     */
    private void showGroups(ArrayList<TableRow> data) {
        hideProgress();
        adapter.addItems(data);

    }

    /**
     * Fetches the scale list for this view. The database call runs on the io scheduler, the result
     * is handled on the main thread, and the subscription joins disposables so leaving the view
     * cancels it. Errors are logged and only hide the indicator, leaving the scale spinner with
     * its placeholder item.
     */
    private void loadData() {
        final MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
        // A fresh helper is created per call and captured by the lambda that runs on the
        // background thread.
        Observable.fromCallable(() -> this.queryData(helper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Object value) {
                        handleResult((LinkedHashMap) value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("IHNF", "Failed to load scales", e);
                        hideProgress();
                    }

                    public void handleResult(LinkedHashMap result) {
                        InsightHistoryNumbersFragment.this.onDataLoaded(result);
                    }
                });
    }

    private void hideProgress() {
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Static, so the background callable touches no fragment state. In the returned LinkedHashMap
     * the keys are scale keys and each value is a HashMap with a "label" entry, as read in
     * onDataLoaded; its insertion order becomes the spinner order.
     */
    static private LinkedHashMap queryData(MoodDatabaseHelper helper) {
        return helper.getScaleAverages(0);
    }

    /**
     * Splits the groups into single items on the computation scheduler, maps each through
     * toStatistics and gathers them into a Single list in emission order; flatMapSingle in
     * onViewCreated merges that list back into the main chain.
     */
    private Single computeStatistics(ArrayList<DateGroup> dateGroups) {
        return Observable.just(dateGroups)
                .observeOn(Schedulers.computation())
                .flatMapIterable((value) -> (Iterable) value)
                .map((item) -> toStatistics((DateGroup) item))
                .toList();
    }

    /**
     * Builds the two parallel scale arrays from the loaded map, emits the first key so the
     * pipeline can start, tags pro scales for non-pro users and installs the real spinner adapter.
     * An empty map returns at once, so scaleSubject stays empty and no statistics are computed.
     */
    private void onDataLoaded(LinkedHashMap data) {
        if (data.isEmpty()) {
            return;
        }
        // Both arrays start as copies of the keys; only scaleLabels is then overwritten with each
        // entry's "label" value, so index i refers to the same scale in both.
        scaleLabels = (String[]) data.keySet().toArray(new String[data.size()]);
        scaleKeys = (String[]) data.keySet().toArray(new String[data.size()]);
        for (int i = 0; i < scaleLabels.length; i++) {
            HashMap map = (HashMap) data.get(scaleKeys[i]);
            scaleLabels[i] = (String) map.get("label");
        }

        // The first key is emitted before labels are tagged and before the spinner is rebuilt, so
        // combineLatest gets its third input as soon as the scales are known.
        if (scaleLabels.length > 0) {
            scaleSubject.onNext(scaleKeys[0]);
        }

        // if not pro, annotate pro scales!
        BaseActivity activity = (BaseActivity) getActivity();
        // Requires the host activity to be a BaseActivity; pro scales get the pro_subscript text
        // appended to their spinner label, while their keys stay unchanged.
        if (!activity.isProUser()) {
            for (int i = 0; i < scaleLabels.length; i++) {
                if (proScaleIds.contains(scaleKeys[i])) {
                    scaleLabels[i] = scaleLabels[i] + getString(R.string.pro_subscript);
                }
            }
        }

        setupScaleSpinner();

    }

    /**
     * Sorts the statistics newest first in place, keeps them in data for CSV export, then formats
     * each row and colours each cell by where its value falls between that column's minimum and
     * maximum. Runs on the computation scheduler, not on the main thread.
     */
    private ArrayList<TableRow> buildTableRows(List rawData) {
        // Sort according to timestamp in descending order
        Collections.sort(rawData, DateStatisticsComparator.comparator);
        data = rawData;

        final int size = rawData.size();
        // Each column is copied into its own array so Min and Max can scan it; counts become
        // doubles so the same statistics classes apply.
        final double[] means = new double[size];
        final double[] stds = new double[size];
        final double[] changes = new double[size];
        final double[] counts = new double[size];
        for (int i = 0; i < size; i++) {
            means[i] = ((DateStatistics) rawData.get(i)).getMean();
            stds[i] = ((DateStatistics) rawData.get(i)).getStdDev();
            changes[i] = ((DateStatistics) rawData.get(i)).getMeanChange();
            counts[i] = ((DateStatistics) rawData.get(i)).getCount();
        }

        AbstractStorelessUnivariateStatistic minStat = new Min();
        AbstractStorelessUnivariateStatistic maxStat = new Max();

        double meanMin = minStat.evaluate(means);
        double meanMax = maxStat.evaluate(means);
        double stdMin = minStat.evaluate(stds);
        double stdMax = maxStat.evaluate(stds);
        double changeMin = minStat.evaluate(changes);
        double changeMax = maxStat.evaluate(changes);
        double countMin = minStat.evaluate(counts);
        double countMax = maxStat.evaluate(counts);

        ArrayList<TableRow> result = new ArrayList<>();

        int badColor = ContextCompat.getColor(getContext(), R.color.const_color_bad);
        int goodColor = ContextCompat.getColor(getContext(), R.color.const_color_good);
        // For each cell the fraction is (value - min) / (max - min): means 2, 4 and 6 give 0, 0.5
        // and 1 for their rows. Every column uses the same direction, so the largest mean, spread,
        // change or count is passed fraction 1 with badColor and goodColor.
        for (DateStatistics row : (List<DateStatistics>) rawData) {
            // create color for each cell in row!
            // first cell: mean
            int meanColor;
            try {
                // Division by zero in double arithmetic does not throw. When every mean in the
                // column is equal, the range is zero, so the middle colour is used instead.
                float meanFraction = meanMax > meanMin
                        ? (float) ((row.getMean() - meanMin) / (meanMax - meanMin)) : 0.5f;
                meanColor = ColorUtils2.interpolateColor(badColor, goodColor, meanFraction);
            } catch (Exception e) {
                e.printStackTrace();
                // If computing the colour throws, the cell falls back to the middle fraction 0.5,
                // the same as an all-equal column.
                meanColor = ColorUtils2.interpolateColor(badColor, goodColor, 0.5f);
            }

            int stdColor;
            try {
                float fraction = stdMax > stdMin
                        ? (float) ((row.getStdDev() - stdMin) / (stdMax - stdMin)) : 0.5f;
                stdColor = ColorUtils2.interpolateColor(badColor, goodColor, fraction);
            } catch (Exception e) {
                e.printStackTrace();
                stdColor = ColorUtils2.interpolateColor(badColor, goodColor, 0.5f);
            }
            int changeColor;
            try {
                float fraction = changeMax > changeMin
                        ? (float) ((row.getMeanChange() - changeMin) / (changeMax - changeMin)) : 0.5f;
                changeColor = ColorUtils2.interpolateColor(badColor, goodColor, fraction);
            } catch (Exception e) {
                e.printStackTrace();
                changeColor = ColorUtils2.interpolateColor(badColor, goodColor, 0.5f);
            }
            int countColor;
            try {
                float fraction = countMax > countMin
                        ? (float) ((row.getCount() * 1.0 - countMin) / (countMax - countMin)) : 0.5f;
                countColor = ColorUtils2.interpolateColor(badColor, goodColor, fraction);
            } catch (Exception e) {
                e.printStackTrace();
                countColor = ColorUtils2.interpolateColor(badColor, goodColor, 0.5f);
            }


            // Numbers are rounded to one decimal with the default locale, so the separator may be
            // a comma; the CSV export writes the unrounded values instead.
            TableRow tableRow = new TableRow(
                    row.getLabel(),
                    String.format("%.1f", row.getMean()),
                    String.format("%.1f", row.getStdDev()),
                    String.format("%.1f", row.getMeanChange()),
                    String.valueOf(row.getCount()),
                    meanColor, stdColor, changeColor, countColor);

            result.add(tableRow);
        }
        return result;
    }

    /**
     * Runs on the io scheduler inside the pipeline; builds a fresh helper for each emission and
     * returns the AggregatedData whose map toDateGroups reads.
     */
    private AggregatedData loadAggregated(FilterParams filterParams) {
        final MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
        return helper.loadSurveyByPeriod(filterParams, 0);
    }

    /**
     * Replaces the single placeholder item with scaleLabels and installs the selection guard;
     * spinner positions map one to one onto scaleKeys.
     */
    private void setupScaleSpinner() {
        // Adapter for scale selection
        final ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(
                getContext(),
                R.layout.spinner_item_left,
                scaleLabels);
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner);
        scaleSpinner.setAdapter(spinnerAdapter);

        scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // check this selection is valid
                if (!((BaseActivity) getActivity()).isProUser() & proScaleIds.contains(scaleKeys[i])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.pro_scales_selected_summary)
                            .setTitle(R.string.pro_scales_selected);
                    builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                        // The go_pro button requires the host activity to be an
                        // InsightFeelActivity.
                        public void onClick(DialogInterface dialog, int id) {
                            ((InsightFeelActivity) getActivity()).showPurchaseDialog(0);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();

                    scaleSpinner.setSelection(selectedScaleIndex);
                } else {
                    // An accepted choice is remembered, the table is cleared, and the key goes to
                    // scaleSubject, which makes combineLatest recompute with the current range and
                    // aggregation.
                    selectedScaleIndex = i;
                    showProgress();
                    if (scaleSubject != null && scaleKeys != null) {
                        scaleSubject.onNext(scaleKeys[i]);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }


    /**
     * Shows the indicator and empties the table before a new result arrives; callers use it just
     * before pushing to one of the subjects. Package-private so DateRangePickedListener can call
     * it.
     */
    final void showProgress() {
        progressIndicator.setVisibility(View.VISIBLE);
        adapter.clear();
    }

    /**
     * Sets up state needed before any view exists: the pro scale ids and the three subjects. The
     * default range runs from the first day of the current year, at the current time of day
     * because only DAY_OF_YEAR is changed, up to now.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // get ids of extra scales
        final String[] scales = context.getResources().getStringArray(R.array.extra_scales_ids);
        proScaleIds = Arrays.asList(scales);

        this.endDate = new Date();
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_YEAR, 1);
        this.startDate = cal.getTime();

        final long startMillis = AppUtils.dateToLong(this.startDate);
        final long endMillis = AppUtils.dateToLong(this.endDate);
        // rangeSubject and aggregationSubject start with values, so the first emission on
        // scaleSubject is enough to start the pipeline.
        this.rangeSubject = BehaviorSubject.createDefault(new TimeRange(startMillis, endMillis));
        this.aggregationSubject = BehaviorSubject.createDefault(DateAggregation.MONTH);
        this.scaleSubject = BehaviorSubject.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // Rx helper
        disposables = new CompositeDisposable();

        // enable help button
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_history_numbers, menu);
    }

    /**
     * Wires the controls. The date range button gets a DateRangeClickListener holding this
     * fragment, the display format, the range template and the button, and DateRangePickedListener
     * later reads those same values back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.fragment_insights_history_numbers, container, false);

        rootLayout =  view.findViewById(R.id.cl_insights_history_numbers);

        //region Button for data range selection
        final Button btn = view.findViewById(R.id.btn_insights_history_numbers_date_range);
        final String rangeText = getString(R.string.date_range);
        // The doubled quote is a literal apostrophe in SimpleDateFormat, so the year shows as an
        // apostrophe followed by two digits; month names follow the default locale.
        final SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM ''yy");

        this.startText = displayFormat.format(startDate);
        this.endText = displayFormat.format(endDate);
        // rangeText is a format template whose two string slots take the start and end texts.
        final String dateRangeText = String.format(rangeText, startText, endText);
        btn.setText(dateRangeText);

        btn.setOnClickListener(new DateRangeClickListener(this, displayFormat, rangeText, btn));
        //endregion

        // ProgressBar
        progressIndicator = view.findViewById(R.id.pi_insights_history_numbers);

        // Scale selection
        scaleSpinner = view.findViewById(R.id.spinner_insights_history_numbers_scale);
        // The scale spinner starts with a single "none" item until onDataLoaded installs the real
        // list.
        final ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.none));
        // Adapter for scale selection
        final ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(
                getContext(),
                R.layout.spinner_item_left,
                items);
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner);
        scaleSpinner.setAdapter(spinnerAdapter);

        // Date Selection
        dateTypeSpinner = view.findViewById(R.id.spinner_insights_history_numbers_datetype);
        final ArrayAdapter<CharSequence> dateSpinnerAdapter = ArrayAdapter.createFromResource(
                getContext(),
                R.array.date_aggregations,
                R.layout.spinner_item_left);
        dateSpinnerAdapter.setDropDownViewResource(R.layout.custom_spinner);
        dateTypeSpinner.setAdapter(dateSpinnerAdapter);
        // Position 2 is MONTH, matching aggregationSubject's default; when the spinner reports
        // this selection, the listener emits MONTH again.
        dateTypeSpinner.setSelection(2);
        dateTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                showProgress();
                // fromInt turns the position into an aggregation, so the date_aggregations array
                // needs day, week, month and year in that order for the labels to match.
                aggregationSubject.onNext(DateAggregation.fromInt(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //region Recycler
        recyclerView = view.findViewById(R.id.rv_insights_history_numbers);
        // Starts empty; showGroups fills it and showProgress clears it.
        adapter = new InsightsHistoryAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);
        //endregion

        //region Colored bar for low to high
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_insights_history_numbers_low_high);
        // Draws the legend as 51 equal blocks (i = 0 to 50) with fraction i * 2 / 100, from 0 at
        // the left to 1.0 at the right; i = 25 gives the midpoint 0.5. All blocks share one
        // LayoutParams with width 0 and weight 1, so they split the width evenly.
        for (int i = 0; i <= 50; i++) {
            View block = new LinearLayout(getContext());
            block.setLayoutParams(params);
            block.setBackgroundColor(ColorUtils2.interpolateColor(
                    Color.parseColor(ColorUtils2.colorDeepOrange),
                    Color.parseColor(ColorUtils2.colorGreen),
                    i * 2.0f / 100.0f));
            layout.addView(block);
        }
        //endregion

        //region View references for help
        blankView = view.findViewById(R.id.blank_insights_history_numbers);
        dateRangeButton = view.findViewById(R.id.btn_insights_history_numbers_date_range);
        headerValue = view.findViewById(R.id.tv_insights_history_numbers_header_value);
        headerSpread = view.findViewById(R.id.tv_insights_history_numbers_header_spread);
        headerDynamics = view.findViewById(R.id.tv_insights_history_numbers_header_dynamics);
        headerCount = view.findViewById(R.id.tv_insights_history_numbers_header_count);
        //endregion

        return view;
    }

    /**
     * Disposes the composite for good once the fragment itself goes away; anything added to it
     * after this is disposed at once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Cancels the scale query and the statistics pipeline tied to the old view but keeps the
     * composite usable, because onViewCreated adds new subscriptions when the view is recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.help:
                showHelp();
                return false;
            case R.id.share:
                showShareDialog();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts the scale load and then subscribes the pipeline. The order is not critical: the scale
     * result arrives later on the main thread, and scaleSubject, being a BehaviorSubject, would
     * replay it to a later subscriber anyway.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // load feelings data
        loadData();

        // Rx data aggregation and stats computation
        final Disposable subs = Observable.combineLatest(scaleSubject, rangeSubject, aggregationSubject,
                    (scaleKey, timeRange, aggregation) ->
                            new FilterParams((String) scaleKey, (TimeRange) timeRange,
                                    (DateAggregation) aggregation))
                .observeOn(Schedulers.io())
                .map((filterParams) -> loadAggregated((FilterParams) filterParams))
                .observeOn(Schedulers.computation())
                .map((aggregatedData) -> toDateGroups((AggregatedData) aggregatedData))
                .flatMapSingle((dateGroups) -> computeStatistics((ArrayList<DateGroup>) dateGroups))
                .map((rawData) -> buildTableRows((List) rawData))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((rows) -> showGroups((ArrayList<TableRow>) rows), (e) -> {
                    Log.e("IHNF", "Failed to compute statistics", (Throwable) e);
                    hideProgress();
                });
        disposables.add(subs);
    }

    public void reset() {
    }

    /**
     * The positive button exports the statistics as CSV; the negative button shares a rendering of
     * rootLayout through ShareHelper.
     */
    public void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.share_slect_type)
                .setMessage(R.string.share_slect_type_options)
                .setPositiveButton(R.string.share_spreadsheet, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exportCsv();
                    }
                })
                .setNegativeButton(R.string.share_image, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShareHelper.shareView(rootLayout, getContext());
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }



    /**
     * Writes the last computed statistics as CSV into a subfolder of the app cache and offers the
     * file through a share intent. Returns quietly before the first table has been built.
     */
    public void exportCsv() {
        if (data == null) {
            return;
        }
        File folder = new File(getContext().getCacheDir(), "insights_share");
        try {
            // create our child
            folder.mkdirs();
            File file = new File(folder, "shared_insight.csv");
            // A FileWriter opened without append truncates, so each export replaces the previous
            // file.
            FileWriter fileWriter = new FileWriter(file);

            // Header cells are quoted and comma-separated, with a newline after the last one.
            final StringBuilder sb = new StringBuilder();
            sb.append("\"")
                    .append(getString(R.string.date_header))
                    .append("\",");
            sb.append("\"")
                    .append(getString(R.string.mean))
                    .append("\",");
            sb.append("\"")
                    .append(getString(R.string.variance))
                    .append("\",");
            sb.append("\"")
                    .append(getString(R.string.dynamics))
                    .append("\",");
            sb.append("\"")
                    .append(getString(R.string.count))
                    .append("\"\n");

            fileWriter.append(sb.toString());

            // Labels are quoted; numbers are written with String.valueOf, unrounded, and rows
            // follow data's newest-first order.
            for (DateStatistics statistics : data) {
                final StringBuilder row = new StringBuilder();
                row.append("\"")
                        .append(statistics.getLabel())
                        .append("\",");
                row.append(String.valueOf(statistics.getMean()))
                        .append(",");
                row.append(String.valueOf(statistics.getStdDev()))
                        .append(",");
                row.append(String.valueOf(statistics.getMeanChange()))
                        .append(",");
                row.append(String.valueOf(statistics.getCount()))
                        .append("\n");

                fileWriter.append(row.toString());
            }
            fileWriter.flush();
            fileWriter.close();

            // Get a content uri for the file
            Uri contentUri = FileProvider.getUriForFile(
                    getContext(), "info.cyvatix.cyvatix.fileprovider", file);
            // Send it
            if (contentUri != null) {
                // The content uri comes from FileProvider, whose authority string must match a
                // provider declared for the app; the read-grant flag lets the receiving app open
                // the file.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(shareIntent);
            }

        } catch (IOException e) {
            Log.e("IHNF", "IOException while trying to write file for sharing: " + e.getMessage());
        }
    }

    /**
     * Plays a tour of eight steps: overview, date range button, scale spinner, date type spinner
     * and the four column headers, the last dismissed with the done text.
     */
    public void showHelp() {
        PrefsManager prefs = new PrefsManager(
                getContext(), "help_insights_history_numbers");
        // The sequence below uses the same key, so resetting it clears the seen state and the tour
        // runs on every request.
        prefs.resetShowcase();

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "help_insights_history_numbers");

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(250); // 250 ms between each showcase view
        sequence.setConfig(config);

        final SpannableString overviewText = AppUtils.buildStyledSpans(getString(R.string.insights_history_numbers_overview));
        MaterialShowcaseView overview = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(blankView)
                .setTitleText(getString(R.string.insights_history_numbers_overview_title))
                .setDismissText(getString(R.string.next_))
                .setContentText(overviewText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        overview.setConfig(config);
        try {
            // Reads a private field of the built showcase view by name as a TextView and sets its
            // alpha to 1; if the field is missing or inaccessible, only a log line is written and
            // the step is still added. Each following step repeats this.
            final Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView text = (TextView) titleTextViewField.get(overview);
            text.setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e("IHNF", "No such field");
        } catch (IllegalAccessException e) {
            Log.e("IHNF", "IllegalAccessException");
        }

        sequence.addSequenceItem(overview);

        final SpannableString rangeText = AppUtils.buildStyledSpans(getString(R.string.help_date_range));
        MaterialShowcaseView range = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(dateRangeButton)
                .setShape(new RectangleShape())
                .setDismissText(getString(R.string.next_))
                .setContentText(rangeText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        range.setConfig(config);
        try {
            final Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView text = (TextView) titleTextViewField.get(range);
            text.setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e("IHNF", "No such field");
        } catch (IllegalAccessException e) {
            Log.e("IHNF", "IllegalAccessException");
        }

        sequence.addSequenceItem(range);

        final SpannableString scaleText = AppUtils.buildStyledSpans(getString(R.string.help_scale_spinner));
        MaterialShowcaseView scale = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(scaleSpinner)
                .setShape(new RectangleShape())
                .setDismissText(getString(R.string.next_))
                .setContentText(scaleText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        scale.setConfig(config);
        try {
            final Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView text = (TextView) titleTextViewField.get(scale);
            text.setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e("IHNF", "No such field");
        } catch (IllegalAccessException e) {
            Log.e("IHNF", "IllegalAccessException");
        }

        sequence.addSequenceItem(scale);

        final SpannableString dateTypeText = AppUtils.buildStyledSpans(getString(R.string.help_date_type_spinner));
        MaterialShowcaseView dateType = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(dateTypeSpinner)
                .setShape(new RectangleShape())
                .setDismissText(getString(R.string.next_))
                .setContentText(dateTypeText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        dateType.setConfig(config);
        try {
            final Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView text = (TextView) titleTextViewField.get(dateType);
            text.setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e("IHNF", "No such field");
        } catch (IllegalAccessException e) {
            Log.e("IHNF", "IllegalAccessException");
        }

        sequence.addSequenceItem(dateType);

        final SpannableString valueText = AppUtils.buildStyledSpans(getString(R.string.insights_history_numbers_value));
        MaterialShowcaseView value = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(headerValue)
                .setTitleText(getString(R.string.mean))
                .setDismissText(getString(R.string.next_))
                .setContentText(valueText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        value.setConfig(config);
        try {
            final Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView text = (TextView) titleTextViewField.get(value);
            text.setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e("IHNF", "No such field");
        } catch (IllegalAccessException e) {
            Log.e("IHNF", "IllegalAccessException");
        }

        sequence.addSequenceItem(value);

        final SpannableString spreadText = AppUtils.buildStyledSpans(getString(R.string.insights_history_numbers_spread));
        MaterialShowcaseView spread = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(headerSpread)
                .setTitleText(getString(R.string.variance))
                .setDismissText(getString(R.string.next_))
                .setContentText(spreadText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        spread.setConfig(config);
        try {
            final Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView text = (TextView) titleTextViewField.get(spread);
            text.setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e("IHNF", "No such field");
        } catch (IllegalAccessException e) {
            Log.e("IHNF", "IllegalAccessException");
        }

        sequence.addSequenceItem(spread);

        final SpannableString dynamicsText = AppUtils.buildStyledSpans(getString(R.string.insights_history_numbers_dyn));
        MaterialShowcaseView dynamics = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(headerDynamics)
                .setTitleText(getString(R.string.dynamics))
                .setDismissText(getString(R.string.next_))
                .setContentText(dynamicsText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        dynamics.setConfig(config);
        try {
            final Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView text = (TextView) titleTextViewField.get(dynamics);
            text.setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e("IHNF", "No such field");
        } catch (IllegalAccessException e) {
            Log.e("IHNF", "IllegalAccessException");
        }

        sequence.addSequenceItem(dynamics);

        final SpannableString countText = AppUtils.buildStyledSpans(getString(R.string.insights_history_numbers_cnt));
        MaterialShowcaseView count = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(headerCount)
                .setTitleText(getString(R.string.count))
                .setDismissText(getString(R.string.done))
                .setContentText(countText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        count.setConfig(config);
        try {
            final Field titleTextViewField = MaterialShowcaseView.class.getDeclaredField("v");
            titleTextViewField.setAccessible(true);
            TextView text = (TextView) titleTextViewField.get(count);
            text.setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e("IHNF", "No such field");
        } catch (IllegalAccessException e) {
            Log.e("IHNF", "IllegalAccessException");
        }

        sequence.addSequenceItem(count);

        sequence.start();
    }

    /**
     * Orders statistics newest first: it returns 1 when the second timestamp is later, so for
     * timestamps 100 and 200 the 200 row comes first. Comparing rather than subtracting keeps long
     * differences from overflowing the int result. Rows with equal timestamps, such as labels that
     * failed to parse and got 0, compare equal.
     */
    public abstract static class DateStatisticsComparator {
        public static Comparator comparator = new Comparator() {
            public int compareTimestamps(DateStatistics stats1, DateStatistics stats2) {
                if (stats2.getTimestamp() > stats1.getTimestamp()) {
                    return 1;
                } else if (stats2.getTimestamp() < stats1.getTimestamp()) {
                    return -1;
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Object stats1, Object stats2) {
                return compareTimestamps((DateStatistics) stats1, (DateStatistics) stats2);
            }
        };
    }
}
