/*
 * Builds a screen with one section per scale and fills each section with the predictors whose
 * linear regression against that scale's values is significant. The label names load off the UI
 * thread in onAttach and then raise readySubject. The scale map loads once the view exists, and
 * showSections creates a layout for each unlocked scale before calling refreshSections.
 * refreshSections combines the refresh and ready signals with the current lookback, fetches each
 * scale's series on the io scheduler, runs analyzeSeries on the computation scheduler and passes
 * each MomentResult to renderPredictions on the main thread. pendingKeys tracks the sections still
 * empty, so the progress indicator hides when the last result arrives; the lookback slider and
 * onResume both restart the pipeline.
 */
package app.dialog;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.start.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.database.MoodDatabaseHelper;
import app.range.HistogramSet;
import app.util.NegativeResultView;
import app.util.PositiveResultView;
import app.util.RegressionEntry;
import app.util.ResultComparators;
import app.util.ShareHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Shows, for each scale, the significant predictors found by linear regression.
 */
public class StartMomentFragment extends Fragment {

    /**
     * Holds the keys of the scale map in its iteration order and is set by showSections. It is
     * static, so every instance of the fragment sees one array. The pipeline reads it through
     * getSectionKeys at each emission, locked keys included.
     */
    private static String[] sectionKeys;
    private LinearLayout contentLayout;
    private CircularProgressIndicator progressIndicator;
    // Label names used in the result strings.
    private HashMap periodNames;
    private HashMap activityNames;
    private HashMap factorNames;
    private HashMap locationNames;
    // IDs of the scales that need a pro subscription.
    private List proScaleIds;
    // Section layouts by scale key.
    private HashMap sectionLayouts;
    // Keys of the sections still waiting for results.
    private Set pendingKeys;
    // Store a list of locked sections
    private ArrayList lockedKeys;
    // Whether the sections have been built.
    boolean loaded;

    /**
     * Created in onAttach and disposed in onDestroy; it holds the two load subscriptions and the
     * current regression pipeline.
     */
    private CompositeDisposable disposables;
    /**
     * Holds the regression pipeline now running. refreshSections removes it from disposables,
     * which also disposes it, before starting a new one, so only one pipeline renders into the
     * sections at a time.
     */
    private Disposable trendDisposable;
    /**
     * Created in onCreateView with no initial value. refreshSections checks it for null to avoid
     * running before the view exists, and pushes loaded into it to release the pipeline.
     */
    private BehaviorSubject refreshSubject;
    /**
     * Holds the lookback in weeks. It is seeded in onCreateView from the stored preference and
     * updated when the slider is released; each scale key takes its latest value through
     * withLatestFrom.
     */
    private BehaviorSubject lookbackSubject;
    private final String TAG = "StartMomentFragment";
    /**
     * Starts false in onAttach and becomes true once the label names are loaded. The pipeline
     * filters out false, so no regression runs before the name maps exist.
     */
    private BehaviorSubject readySubject;

    public StartMomentFragment() {
        super();
        // refreshSections returns early while this is false, so nothing is analysed until
        // showSections has built the sections.
        loaded = false;
    }

    /**
     * Shows the positive and negative predictors of one scale in its section.
     *
     * @param trendResult The result to show.
     */

    private void renderPredictions(MomentResult trendResult) {
        // A result whose name has no section is ignored. Locked scales get no layout, yet the
        // pipeline still analyses every key in sectionKeys, so this check drops their results. The
        // result's name must equal a section key for it to show.
        if(sectionLayouts.get(trendResult.getName())!=null){
        // Clear placeholder.
        ((LinearLayout) sectionLayouts.get(trendResult.getName())).removeAllViews();
            // If both result sets are empty, then no significant correlations.
            if (trendResult.getPositiveLabels().isEmpty() && trendResult.getNegativeLabels().isEmpty()) {
                // The message spans the section's width and wraps to its text when no predictor
                // passed the threshold.
                LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView tvPlaceholder = new TextView(getContext());
                tvPlaceholder.setLayoutParams(lLayoutParams);
                tvPlaceholder.setTextAppearance(android.R.style.TextAppearance_Material_Small);
                tvPlaceholder.setText(getContext().getString(R.string.no_sig_pred));
                ((LinearLayout) sectionLayouts.get(trendResult.getName())).addView(tvPlaceholder);
            } else {
                // Clear any previous results.
                ((LinearLayout) sectionLayouts.get(trendResult.getName())).removeAllViews();
                // Traverse positive labels first.
                for (String posLabel : (ArrayList<String>) trendResult.getPositiveLabels()) {
                    // Positive predictors are added before negative ones, and each list keeps the
                    // order analyzeSeries produced.
                    PositiveResultView positiveResult = new PositiveResultView(getContext());
                    positiveResult.setText(posLabel);
                    ((LinearLayout) sectionLayouts.get(trendResult.getName()))
                            .addView(positiveResult);
                }
                // Traverse negative labels second.
                for (String negLabel : (ArrayList<String>) trendResult.getNegativeLabels()) {
                    NegativeResultView negativeResult = new NegativeResultView(getContext());
                    negativeResult.setText(negLabel);
                    ((LinearLayout) sectionLayouts.get(trendResult.getName()))
                            .addView(negativeResult);
                }

            }

            // Remove key from pending list.
            pendingKeys.remove(trendResult.getName());
            // Check whether this is the last operation.
            if(pendingKeys.isEmpty()){
                // Only the section that arrives last hides the indicator. With four unlocked
                // scales, the fourth result empties pendingKeys, whatever order the results finish
                // in.
                progressIndicator.setVisibility(View.GONE);
                contentLayout.requestLayout();
            }
        }
    }


    /**
     * Loads the scale map off the UI thread and builds the sections from it.
     */

    private void loadScaleMap() {
        // Get DB access.
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // fetchScaleMap queries the database on the io scheduler; observeOn moves the result to
        // the main thread because showSections creates views.
        Observable.fromCallable(() ->
                fetchScaleMap(databaseHelper)).subscribeOn(Schedulers.io()) // Switch to non-UI scheduler.
                .observeOn(AndroidSchedulers.mainThread()) // Return to Android scheduler for Android UI.
                .subscribe(new Observer() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Tracked so that onDestroy can cancel the query if the fragment is
                        // destroyed first.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object t) {
                        // fromCallable emits exactly one value, the scale map, so each call builds
                        // the sections once.
                        handleScaleMap((LinkedHashMap) t);
                    }


                    @Override
                    public void onError(Throwable e) {
                        Log.e("StartMomentFragment", "Failed to load scales", e);
                        // Hides the indicator so the screen stops spinning. No sections are built
                        // and loaded stays false, so later refreshes do nothing.
                        progressIndicator.setVisibility(View.GONE);
                    }

                    private void handleScaleMap(LinkedHashMap scaleSet) {
                        showSections(scaleSet);
                    }

                });


    }

    /**
     * Loads the label names off the UI thread.
     */
    private void loadMomentData() {
        // Get database access.
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // Started from onAttach, before the view exists, so the name maps may arrive before or
        // after the scale map; readySubject lets the pipeline wait for them either way.
        Observable.fromCallable(() ->
                fetchMomentSummary(databaseHelper)).subscribeOn(Schedulers.io()) // Switch to non-UI scheduler.
                .observeOn(AndroidSchedulers.mainThread()) // Return to Android scheduler for Android UI.
                .subscribe(new Observer() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object t) {
                        handleMomentData((HistogramSet) t);
                    }


                    // Nothing happens on failure, so readySubject stays false and the combined
                    // stream in refreshSections never emits.
                    @Override
                    public void onError(Throwable e) {
                    }

                    private void handleMomentData(HistogramSet moodDataSet) {
                        // All four maps are assigned before readySubject turns true, so a pipeline
                        // released by that signal finds every one of them set.
                        locationNames = moodDataSet.getMoodCounts();
                        activityNames = moodDataSet.getActivityCounts();
                        periodNames = moodDataSet.getSleepCounts();
                        factorNames = moodDataSet.getNoteCounts();
                        // Inform on ready status only after the data has been successfully loaded.
                        readySubject.onNext(true);
                    }

                });


    }

    /**
     * Regresses each variable series against its values and sorts the significant
     * predictors by the sign of their slope.
     *
     * @param momentData The series of one scale.
     * @return The labels of the significant positive and negative predictors.
     */

    private MomentResult analyzeSeries(MomentData momentData) {

        // Collects one RegressionEntry per predictor across all six groups, so that they can be
        // sorted together before the split.
        ArrayList trendResults = new ArrayList();
        ArrayList significantPositives = new ArrayList();
        ArrayList significantNegatives = new ArrayList();
        // Re-use regression object.
        SimpleRegression testRegression = new SimpleRegression();

        // Locations.
        ArrayList scaleValues = momentData.getLocValues();
        // Each map goes from a predictor id to its series. Entry j of that series is paired with
        // entry j of the group's values list, so every series needs at least as many entries as
        // the values list.
        Iterator trendIterator = momentData.getLocMap().keySet().iterator();

        while (trendIterator.hasNext()) {
            int id = (int) trendIterator.next();
            // clear resets the sums from the previous predictor, so each regression sees only its
            // own pairs.
            testRegression.clear();

            for (int j = 0; j < scaleValues.size(); j++) {

                // x is the predictor's value and y is the scale value, so getSlope gives the
                // change in the scale per unit of the predictor.
                testRegression.addData((Double) ((ArrayList) momentData.getLocMap().get(id)).get(j), (Double) scaleValues.get(j));
            }

            // getSignificance is the p-value of the slope. With fewer than three pairs, Commons
            // Math returns NaN, which fails the 0.05 test below and drops the predictor.
            RegressionEntry res = new RegressionEntry(String.format(getString(R.string.pred_loc),  locationNames.get(id)), testRegression.getSignificance(), testRegression.getSlope());
            trendResults.add(res);
        }

        // First activities.
        trendIterator = momentData.getAct1Map().keySet().iterator();
        scaleValues = momentData.getAct1Values();

        while (trendIterator.hasNext()) {
            int id = (int) trendIterator.next();
            testRegression.clear();

            for (int j = 0; j < scaleValues.size(); j++) {

                testRegression.addData((Double) ((ArrayList) momentData.getAct1Map().get(id)).get(j), (Double) scaleValues.get(j));
            }

            // First and second activities share the activityNames map but use different format
            // strings, so the same id gets a distinct label in each group.
            RegressionEntry res = new RegressionEntry(String.format(getString(R.string.pred_act1),  activityNames.get(id)), testRegression.getSignificance(), testRegression.getSlope());
            trendResults.add(res);
        }

        // Second activities.
        trendIterator = momentData.getAct2Map().keySet().iterator();
        scaleValues = momentData.getAct2Values();

        while (trendIterator.hasNext()) {
            int id = (int) trendIterator.next();
            testRegression.clear();

            for (int j = 0; j < scaleValues.size(); j++) {

                testRegression.addData((Double) ((ArrayList) momentData.getAct2Map().get(id)).get(j), (Double) scaleValues.get(j));
            }

            RegressionEntry res = new RegressionEntry(String.format(getString(R.string.pred_act2),  activityNames.get(id)), testRegression.getSignificance(), testRegression.getSlope());
            trendResults.add(res);
        }

        // Persons.
        trendIterator = momentData.getPerMap().keySet().iterator();
        scaleValues = momentData.getPerValues();

        while (trendIterator.hasNext()) {
            int id = (int) trendIterator.next();
            testRegression.clear();

            for (int j = 0; j < scaleValues.size(); j++) {

                testRegression.addData((Double) ((ArrayList) momentData.getPerMap().get(id)).get(j), (Double) scaleValues.get(j));
            }

            RegressionEntry res = new RegressionEntry(String.format(getString(R.string.pred_per),  periodNames.get(id)), testRegression.getSignificance(), testRegression.getSlope());
            trendResults.add(res);
        }

        // Factors.
        trendIterator = momentData.getFacMap().keySet().iterator();
        scaleValues = momentData.getFacValues();

        while (trendIterator.hasNext()) {
            int id = (int) trendIterator.next();
            testRegression.clear();

            for (int j = 0; j < scaleValues.size(); j++) {

                testRegression.addData((Double) ((ArrayList) momentData.getFacMap().get(id)).get(j), (Double) scaleValues.get(j));
            }

            RegressionEntry res = new RegressionEntry(String.format(getString(R.string.pred_fac),  factorNames.get(id)), testRegression.getSignificance(), testRegression.getSlope());
            trendResults.add(res);
        }

        // Hours of the day.
        scaleValues = momentData.getHourValues();
        trendIterator = momentData.getHourMap().keySet().iterator();
        while (trendIterator.hasNext()) {
            int id = (int) trendIterator.next();
            testRegression.clear();

            for (int j = 0; j < scaleValues.size(); j++) {

                testRegression.addData((Double) ((ArrayList) momentData.getHourMap().get(id)).get(j), (Double) scaleValues.get(j));
            }

            // Hour ids are labelled by formatHourRange instead of a name map, so this group needs
            // none of the loaded names.
            RegressionEntry res = new RegressionEntry(formatHourRange(id), testRegression.getSignificance(), testRegression.getSlope());
            trendResults.add(res);
        }



        // Sorting happens before the split, so each label list keeps the comparator's order.
        Collections.sort(trendResults,ResultComparators.BY_SIGNIFICANCE);
        // Keep the significant entries, split by the sign of the slope.
        for (
                RegressionEntry trendResult : (ArrayList< RegressionEntry >) trendResults) {
            // Only p-values below 0.05 count. For example, p = 0.01 with slope 0.8 goes to the
            // positive list, p = 0.01 with slope -0.3 goes to the negative list, and p = 0.2 is
            // dropped.
            if (trendResult.getSignificance() < 0.05d) {
                if (trendResult.getSlope() > 0) {
                    significantPositives.add(trendResult.getLabel());
                } else {
                    // Every slope that is not positive lands here, zero included.
                    significantNegatives.add(trendResult.getLabel());
                }
            }
        }

        // The result carries the series' moment name, which renderPredictions uses to find the
        // section.
        return new MomentResult(momentData.getMomentName(), significantPositives, significantNegatives);
    }
    /**
     * Fetches the series of the given scale.
     *
     * @param scaleKey Scale key.
     * @param lookback Lookback in weeks.
     */

    private MomentData fetchSeries(String scaleKey, int lookback) {

        // Initiate dataset.
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // lookback is given in weeks and the helper receives days, so 4 weeks become 28. The
        // pipeline calls this on the io scheduler.
        return databaseHelper.loadSurveyData(scaleKey, lookback* 7, 0);
    }

    /**
     * Builds a one-hour label from an hour of the day. 8 gives "08:00–08:59" and 23 gives
     * "23:00–23:59"; %02d pads single digits with a zero.
     */
    private String formatHourRange(int dayHour) {
        String fromHour = String.format("%02d", dayHour);
        String toHour = String.format("%02d",dayHour);
        return fromHour +":00–" + toHour + ":59";
    }

    /**
     * Labels of the significant predictors of one scale.
     */
    private class MomentResult {
        private String name;
        private ArrayList positiveLabels;
        private ArrayList negativeLabels;

        /**
         *
         * @param name The key of the scale this result belongs to.
         * @param positiveLabels Predictors with a positive slope.
         * @param negativeLabels Predictors with a negative slope.
         */
        public MomentResult(String name, ArrayList positiveLabels, ArrayList negativeLabels) {
            this.name = name;
            this.positiveLabels = positiveLabels;
            this.negativeLabels = negativeLabels;
        }

        public ArrayList getNegativeLabels() {
            return negativeLabels;
        }

        public ArrayList getPositiveLabels() {
            return positiveLabels;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Holds one scale's data as returned by loadSurveyData. Five groups of predictors, plus hours,
     * each map an id to a series, and each group has its own values list that its series pair with
     * index by index. momentName ties the result back to a section.
     */
    public static class MomentData{
        private HashMap locMap;
        private ArrayList locValues;
        private HashMap act1Map;
        private HashMap act2Map;
        private ArrayList act1Values;
        private ArrayList act2Values;
        private HashMap facMap;
        private ArrayList facValues;
        private HashMap perMap;
        private ArrayList perValues;
        private String momentName;
        private HashMap hourMap;
        private ArrayList hourValues;

        public HashMap getAct1Map() {
            return act1Map;
        }

        public HashMap getAct2Map() {
            return act2Map;
        }

        public ArrayList getAct1Values() {
            return act1Values;
        }

        public ArrayList getAct2Values() {
            return act2Values;
        }

        public HashMap getFacMap() {
            return facMap;
        }

        public ArrayList getFacValues() {
            return facValues;
        }

        public HashMap getLocMap() {
            return locMap;
        }

        public ArrayList getLocValues() {
            return locValues;
        }

        public HashMap getPerMap() {
            return perMap;
        }

        public ArrayList getPerValues() {
            return perValues;
        }

        public String getMomentName() {
            return momentName;
        }

        public HashMap getHourMap() {
            return hourMap;
        }

        public ArrayList getHourValues() {
            return hourValues;
        }

        public void setAct1Map(HashMap act1Map) {
            this.act1Map = act1Map;
        }

        public void setAct2Map(HashMap act2Map) {
            this.act2Map = act2Map;
        }

        public void setAct1Values(ArrayList act1Values) {
            this.act1Values = act1Values;
        }

        public void setAct2Values(ArrayList act2Values) {
            this.act2Values = act2Values;
        }

        public void setFacMap(HashMap facMap) {
            this.facMap = facMap;
        }

        public void setFacValues(ArrayList facValues) {
            this.facValues = facValues;
        }

        public void setLocMap(HashMap locMap) {
            this.locMap = locMap;
        }

        public void setLocValues(ArrayList locValues) {
            this.locValues = locValues;
        }

        public void setPerMap(HashMap perMap) {
            this.perMap = perMap;
        }

        public void setPerValues(ArrayList perValues) {
            this.perValues = perValues;
        }

        public void setMomentName(String momentName) {
            this.momentName = momentName;
        }

        public void setHourMap(HashMap hourMap) {
            this.hourMap = hourMap;
        }

        public void setHourValues(ArrayList hourValues) {
            this.hourValues = hourValues;
        }
    }


    /**
     * Runs inside fromCallable on the io scheduler. The returned map's keys become the section
     * keys, and each value is read as a map with "label" and "color" entries.
     */
    private static LinkedHashMap fetchScaleMap(MoodDatabaseHelper databaseHelper) {
        return databaseHelper.getScaleAverages(0);
    }

    /**
     * Also runs on the io scheduler; the returned HistogramSet supplies the four name maps that
     * handleMomentData reads.
     */
    private static HistogramSet fetchMomentSummary(MoodDatabaseHelper databaseHelper) {
        return databaseHelper.loadLabels(0);
    }


    /**
     * Sets up the disposables and the ready signal and starts loading the label names.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // disposables must exist before loadMomentData subscribes, because onSubscribe adds to it.
        disposables = new CompositeDisposable();
        Resources resources = context.getResources();
        String[] proScaleIdArray = resources.getStringArray(R.array.extra_scales_ids);
        // Convert array to list for the contains method.
        proScaleIds = (List) Arrays.asList(proScaleIdArray);

        // Created before loadMomentData starts, since handleMomentData pushes true into it. The
        // false default holds the pipeline back until then.
        readySubject = BehaviorSubject.createDefault(false);

        loadMomentData();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_start_moment, container, false);
        // Init views.
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_moment);
        progressIndicator = view.findViewById(R.id.pi_moment);

        SharedPreferences sharedPrefs = ((BaseActivity) getActivity()).getPrefs();
        // Lookback in weeks.
        int lookback = sharedPrefs.getInt("CONST_START_MOMENT_LOOKBACK",4);

        // Seeded with the stored value so that withLatestFrom always has a lookback, even before
        // the slider is touched.
        lookbackSubject = BehaviorSubject.createDefault(lookback);

        TextView tvLookback = view.findViewById(R.id.tv_start_moment_lookback);
        tvLookback.setText(String.format(getString(R.string.data_from_the_x_prev_weeks),lookback));

        Slider slider = view.findViewById(R.id.slider_start_moment_lookback);
        // The Material Slider rejects values outside its range, so the stored lookback must stay
        // within the slider's bounds.
        slider.setValue(lookback);
        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
                // While dragging, only the label follows the thumb; data reloads only on release.
                tvLookback.setText(String.format(getString(R.string.data_from_the_x_prev_weeks), (int)slider.getValue()));
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {

                int lookback = (int) slider.getValue();
                tvLookback.setText(String.format(getString(R.string.data_from_the_x_prev_weeks), lookback));
                // The new lookback is pushed before refreshSections, so the new pipeline's
                // withLatestFrom reads the new value.
                lookbackSubject.onNext(lookback);
                // The reload and the preference write happen only when the view is present; the
                // stored value is read back as the default in the next onCreateView.
                if(contentLayout!=null){
                    refreshSections();

                    // Store this value in the shared prefs.
                    SharedPreferences.Editor sharedPrefsEditor = ((BaseActivity) getActivity()).getPrefs().edit();
                    sharedPrefsEditor.putInt("CONST_START_MOMENT_LOOKBACK", lookback);
                    // apply writes the preference in the background without blocking the UI
                    // thread.
                    sharedPrefsEditor.apply();


                }

            }
        });



        // Trigger for refreshing the section data.
        refreshSubject = BehaviorSubject.create();




        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels both loads and any running pipeline, so pending results are dropped
        // instead of rendered.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshSubject is null until onCreateView, and refreshSections also waits for loaded. A
        // resume before the scale map arrives therefore does nothing, and showSections starts the
        // first run instead.
        if (refreshSubject != null) refreshSections();

    }



    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Loads the scale map, which builds the sections.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so contentLayout and progressIndicator exist when showSections
        // adds views and toggles the indicator.
        loadScaleMap();
    }


    /**
     * The flags only gate the call through combineLatest; it returns the current static keys at
     * each emission.
     */
    private String[] getSectionKeys(boolean refresh, boolean ready){
        return sectionKeys;
    }

    private static boolean toBooleanValue(Boolean v){
        return v;
    }

    private static boolean toBooleanFlag(Boolean v){
        return v;
    }

    /**
     * Turns the key array into one emission per key, which flatMap merges into the pipeline.
     */
    private static ObservableSource<String> toFlowable(String[] array){
        return Observable.fromIterable(Arrays.asList(array));
    }

    /**
     * Adds a titled section for each scale, or a placeholder if there are none.
     *
     * @param scaleMap The map of scales to show.
     */

    private void showSections(LinkedHashMap scaleMap) {

        // The empty branch shows a centred full-size message and hides the indicator; loaded stays
        // false, so refreshes do nothing.
        if (scaleMap.isEmpty() || scaleMap.keySet().isEmpty()) {
            TextView tvPlaceholder = new TextView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            tvPlaceholder.setLayoutParams(layoutParams);
            tvPlaceholder.setGravity(Gravity.CENTER);
            tvPlaceholder.setTextAppearance(R.style.TextTrendHeader);
            tvPlaceholder.setText(getString(R.string.no_data_feel));
            contentLayout.addView(tvPlaceholder);
            progressIndicator.setVisibility(View.GONE);

        } else {
            sectionLayouts = new HashMap();
            // Create a list of keys for reference during the render loop.
            sectionKeys = (String[]) scaleMap.keySet().toArray(new String[scaleMap.size()]);
            // Set pending keys so progress indicator is removed when all sections have their data.
            pendingKeys = scaleMap.keySet();
            // Rebuilt on each call, so refreshSections can drop the locked keys from pendingKeys.
            lockedKeys = new ArrayList();

            String[] labels = new String[sectionKeys.length];
            String[] colors = new String[sectionKeys.length];
            boolean[] lockStates = new boolean[sectionKeys.length];
            for (int k = 0; k < sectionKeys.length; k++) {
                // Each scale value must be a map with a "label" entry; without one, the section
                // title is null.
                labels[k] = (String) ((HashMap) scaleMap.get(sectionKeys[k])).get("label");
                colors[k] = (String) ((HashMap) scaleMap.get(sectionKeys[k])).get("color");
            }

            // Apply pro-features filter for Pro scales.
            if (!((MainActivity) getActivity()).isProUser()) {
                // Update labels with superscript 'Pro'.
                for (int k = 0; k < sectionKeys.length; k++) {
                    // A true lock state means unlocked. For a user without pro, scales listed in
                    // extra_scales_ids get the pro suffix and stay false while all others are
                    // true; for a pro user every scale is true.
                    if (proScaleIds.contains(sectionKeys[k])) {
                        labels[k] = labels[k] + getString(R.string.pro_subscript);
                        lockStates[k] = false;
                    } else {
                        lockStates[k] = true;
                    }
                }
            }else for (int k = 0; k < sectionKeys.length; k++)  lockStates[k] = true;



            // Traverse keys and render each scale as labelled section.
            for (int i = 0; i < sectionKeys.length; i++) {
                TextView tvSectionTitle = new TextView(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Extra-large top and large bottom margins separate each title from the section
                // before it and the results below it.
                layoutParams.setMargins(0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_xlarge),
                        0, getContext().getResources().getDimensionPixelSize(R.dimen.margin_large));
                tvSectionTitle.setLayoutParams(layoutParams);
                tvSectionTitle.setText(labels[i]);
                tvSectionTitle.setGravity(Gravity.CENTER);
                tvSectionTitle.setTextAppearance(R.style.TextTrendHeader);
                contentLayout.addView(tvSectionTitle);

                // Unlocked scales get a section for their results, locked ones a pro notice.
                if(lockStates[i]){
                    // Only unlocked scales get a layout in sectionLayouts, which is how
                    // renderPredictions and refreshSections tell them apart from locked ones.
                    LinearLayout llSection = new LinearLayout(getContext());
                    llSection.setOrientation(LinearLayout.VERTICAL);
                    llSection.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    sectionLayouts.put(sectionKeys[i], llSection);
                    contentLayout.addView(llSection);
                }else{
                    LayoutInflater lf = LayoutInflater.from(getContext());
                    // Inflated without a parent, so the root layout params from the XML are not
                    // applied.
                    View payView = lf.inflate(R.layout.ll_notpro, null);
                    Button btnGetPro = payView.findViewById(R.id.btn_gopro);
                    btnGetPro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseActivity) getActivity()).showPurchaseDialog(0);
                        }
                    });
                    contentLayout.addView(payView);
                    lockedKeys.add(sectionKeys[i]);
                    // Locked scales never receive a result, so they leave pendingKeys at once; if
                    // every scale is locked, the indicator is hidden here.
                    pendingKeys.remove(sectionKeys[i]);
                    if(pendingKeys.isEmpty())  progressIndicator.setVisibility(View.GONE);
                }
            }

            // Must be set before refreshSections, which returns early while loaded is false.
            loaded = true;

            refreshSections();
        }


    }

    /**
     * Clears the sections and runs the regressions for all unlocked scales again.
     */

    private void refreshSections() {
        // Needs both the view (refreshSubject) and built sections (loaded); otherwise nothing
        // happens.
        if (refreshSubject!=null) if (loaded) {
            progressIndicator.setVisibility(View.VISIBLE);

            if (sectionLayouts!=null) if(!sectionLayouts.isEmpty()) {
                // Clear content layouts.
                Iterator sectionIterator = sectionLayouts.keySet().iterator();
                // Old results are removed before the new pipeline starts, so the sections stay
                // empty while new data loads.
                while (sectionIterator.hasNext()) {
                    String key = (String) sectionIterator.next();
                    // Clear child views.
                    ((LinearLayout)sectionLayouts.get(key)).removeAllViews();
                }

            }
            if (pendingKeys != null) {
                // Rebuilt from every key with the locked ones removed, so only sections awaiting a
                // result remain; five scales with two locked leave three.
                pendingKeys = new HashSet<>(Arrays.asList(sectionKeys));
                if(!((MainActivity) getActivity()).isProUser()){
                    for (String locked: (ArrayList<String>)lockedKeys)
                        pendingKeys.remove(locked);
                }
                if(pendingKeys.isEmpty())  progressIndicator.setVisibility(View.GONE);
            }

            // Pushes true so the filtered refresh stream passes; the BehaviorSubject replays it to
            // the subscription made below.
            refreshSubject.onNext(loaded);

            // Once refresh and labels are ready, load and analyse each scale with the current lookback.
            if (trendDisposable != null) disposables.remove(trendDisposable);
            // combineLatest emits once both filtered streams hold true. Both subjects replay their
            // latest value, so a new subscription fires at once when the labels are already
            // loaded, or later when readySubject turns true.
            trendDisposable = Observable.combineLatest(refreshSubject.filter(refresh ->
                    toBooleanValue((Boolean) refresh)), readySubject.filter(ready ->
                    toBooleanFlag((Boolean) ready)),
                    (refresh, ready) -> {
                        return getSectionKeys((Boolean) refresh, (Boolean) ready);
                    }).observeOn(Schedulers.io())
                    .flatMap(array -> toFlowable((String[]) array))

                    .withLatestFrom(lookbackSubject, (key,lookback)->{

                  // Runs on the io scheduler for each key, using the lookback that is current at
                  // that moment.
                  return   fetchSeries((String)key,(int)lookback);
                    })
                    .observeOn(Schedulers.computation())

                    .map(resultEntry->{
                        // The regressions run on the computation scheduler, off both the io and
                        // the UI thread.
                        return analyzeSeries((MomentData) resultEntry);
                    })
                    .observeOn(AndroidSchedulers.mainThread())// Return to Android scheduler for Android UI.
                    .subscribe(result -> {
                        // Each result fills only its own section. An error ends the whole
                        // pipeline, hides the indicator and leaves the remaining sections empty
                        // until the next refresh.
                        renderPredictions((MomentResult) result);
                    }, throwable -> progressIndicator.setVisibility(View.GONE));


            // Added so that onDestroy cancels it and the next refreshSections can remove it.
            disposables.add(trendDisposable);

        }

    }

    public void share() {
        // Shares only once the view exists; before onCreateView, nothing happens.
        if(contentLayout!=null) ShareHelper.shareView(contentLayout, getContext());
    }

    /**
     * Shows help dialog for currently displayed variable.
     *
     */
    public void showHelpDialog() {

        // Get surface colour to set webview background for.
        TypedValue outValue = new TypedValue();
        // Resolves the theme's surface colour so the WebView background matches the dialog.
        getContext().getTheme().resolveAttribute(R.attr.colorSurface, outValue, true);
        int colorIntSurface = getContext().getColor(outValue.resourceId);

        // Get colour string to set text to for webview.
        TypedValue textColor = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, textColor, true);
        // The mask drops the alpha byte so the CSS colour has six hex digits: 0xFF212121 becomes
        // "#212121".
        String hexColor = String.format("#%06X", (0xFFFFFF & getContext().getColor(textColor.resourceId)));

        // Load html documents.
        WebView wv = new WebView(getContext());
        WebSettings webSettings = wv.getSettings();
        // Text shows at 80 percent of normal size, and pinch zoom works without on-screen zoom
        // buttons.
        webSettings.setTextZoom(80);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Enable JavaScript so app can change style.
        webSettings.setJavaScriptEnabled(true);

        // Load file.
        wv.loadUrl("file:///android_res/raw/help_start_moment.html");
        // The body colour can only be set once the page has loaded, so it is injected in
        // onPageFinished through JavaScript.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                wv.evaluateJavascript(String.format("document.body.style.setProperty(\"color\", \"%s\");", hexColor), null);
            }
        });
        // Sets the WebView background to the resolved surface colour, so the page matches the
        // dialog around it.
        wv.setBackgroundColor(colorIntSurface);

        // Show dialog.
        AlertDialog help = new AlertDialog.Builder(getContext()).setView(wv)
                .setPositiveButton(R.string.close, null).create();
        help.show();
    }

}
