/*
 * Shows, for every scale in the database averages, which factors went along with that scale rising
 * or falling over a chosen number of past weeks. loadScales builds a header per scale, followed by
 * either a result container or an upgrade prompt, then sets loaded and calls refreshData.
 * refreshData starts an Rx pipeline that waits until readySubject and proSubject both carry true.
 * It then fetches survey stats per scale on an io thread, fits one regression per factor on the
 * computation scheduler, and draws the rows on the main thread. loadNames must fill the name maps
 * before proSubject turns true, and pendingScales decides when the progress indicator hides.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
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
import io.reactivex.rxjava3.core.Observer;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

//Start day: for each scale, lists the factors whose regression on the scale is significant
public class StartDayFragment extends Fragment {
    /**
     * Scale ids in the key order of the averages map, set by showScales. Being static, it is
     * shared by every instance, and both getScaleIds and refreshData read it.
     */
    private static String[] scaleIds;
    private CircularProgressIndicator progressIndicator;
    private LinearLayout chartContainer;
    final private String logTag = "StartDayFragment";
    private CompositeDisposable disposables;
    private Disposable trendDisposable;
    /**
     * Created in onCreateView. refreshData treats a non-null value as proof that the view exists,
     * and pushes loaded into it to open the pipeline's first gate.
     */
    private BehaviorSubject readySubject;
    /**
     * Latest lookback in weeks, seeded from preferences and replaced when the slider is released.
     * The pipeline reads it through withLatestFrom for each scale id.
     */
    private BehaviorSubject lookbackSubject;
    /**
     * Starts as false and receives true only after loadNames has assigned the name maps, so
     * buildResult never formats labels from unset maps.
     */
    private BehaviorSubject proSubject;
    /**
     * Name maps that turn factor keys into labels in buildResult. scaleLayouts maps a scale id to
     * the LinearLayout holding its result rows; only scales given a result area have an entry.
     */
    private HashMap locationNames, actNames, periodNames, sleepLabels, facilityNames, usageNames, scaleLayouts;
    private String[] weekdayNames;
    /**
     * Scale ids whose results have not been drawn yet. The progress indicator is hidden once this
     * set becomes empty.
     */
    private Set pendingScales;
    /**
     * Set to true by showScales after the headers exist; until then refreshData returns without
     * doing anything.
     */
    boolean loaded = false;
    /**
     * Scale ids shown with an upgrade prompt instead of results. For non-pro users refreshData
     * leaves them out of pendingScales, so the indicator does not wait for them.
     */
    private ArrayList hiddenScales;
    /**
     * Scale ids read from the extra_scales_ids resource array; for non-pro users these get the
     * upgrade prompt.
     */
    private List proScaleIds;

    /**
     * Input for one scale's regressions. Each factor group has a targets list of the scale's
     * values and a map from factor key to a series that buildResult reads index by index alongside
     * those targets. outcome holds the scale id that the result is drawn under.
     */
    public static class PredictionData {
        private ArrayList locationTargets, actOneTargets, actTwoTargets, periodTargets, facilityTargets, weekdayTargets, labelTargets, usageTargets;
        private HashMap locationValues, actOneValues, actTwoValues, periodValues, facilityValues, weekdayValues, labelValues, usageValues;
        private String outcome;

        public void setPeriodTargets(ArrayList periodTargets) {
            this.periodTargets = periodTargets;
        }
        public void setOutcome(String outcome) {
            this.outcome = outcome;
        }
        public void setLabelValues(HashMap labelValues) {
            this.labelValues = labelValues;
        }
        public void setLabelTargets(ArrayList labelTargets) {
            this.labelTargets = labelTargets;
        }
        public void setUsageValues(HashMap usageValues) {
            this.usageValues = usageValues;
        }
        public void setUsageTargets(ArrayList usageTargets) {
            this.usageTargets = usageTargets;
        }
        public void setWeekdayValues(HashMap weekdayValues) {
            this.weekdayValues = weekdayValues;
        }
        public void setWeekdayTargets(ArrayList weekdayTargets) {
            this.weekdayTargets = weekdayTargets;
        }
        public HashMap getActOneValues() {
            return this.actOneValues;
        }
        public HashMap getActTwoValues() {
            return this.actTwoValues;
        }
        public ArrayList getActOneTargets() {
            return this.actOneTargets;
        }
        public ArrayList getActTwoTargets() {
            return this.actTwoTargets;
        }
        public HashMap getFacilityValues() {
            return this.facilityValues;
        }
        public ArrayList getFacilityTargets() {
            return this.facilityTargets;
        }
        public HashMap getLocationValues() {
            return this.locationValues;
        }
        public ArrayList getLocationTargets() {
            return this.locationTargets;
        }
        public HashMap getPeriodValues() {
            return this.periodValues;
        }
        public ArrayList getPeriodTargets() {
            return this.periodTargets;
        }
        public String getOutcome() {
            return this.outcome;
        }
        public HashMap getLabelValues() {
            return this.labelValues;
        }
        public ArrayList getLabelTargets() {
            return this.labelTargets;
        }
        public HashMap getUsageValues() {
            return this.usageValues;
        }
        public ArrayList getUsageTargets() {
            return this.usageTargets;
        }
        public HashMap getWeekdayValues() {
            return this.weekdayValues;
        }
        public ArrayList getWeekdayTargets() {
            return this.weekdayTargets;
        }
        public void setActOneValues(HashMap actOneValues) {
            this.actOneValues = actOneValues;
        }
        public void setActTwoValues(HashMap actTwoValues) {
            this.actTwoValues = actTwoValues;
        }
        public void setActOneTargets(ArrayList actOneTargets) {
            this.actOneTargets = actOneTargets;
        }
        public void setActTwoTargets(ArrayList actTwoTargets) {
            this.actTwoTargets = actTwoTargets;
        }
        public void setFacilityValues(HashMap facilityValues) {
            this.facilityValues = facilityValues;
        }
        public void setFacilityTargets(ArrayList facilityTargets) {
            this.facilityTargets = facilityTargets;
        }
        public void setLocationValues(HashMap locationValues) {
            this.locationValues = locationValues;
        }
        public void setLocationTargets(ArrayList locationTargets) {
            this.locationTargets = locationTargets;
        }
        public void setPeriodValues(HashMap periodValues) {
            this.periodValues = periodValues;
        }
    }

    /**
     * Outcome of buildResult for one scale: the labels of significant factors, split by the sign
     * of their slope.
     */
    private class TrendResult {
        private String scaleId;
        private ArrayList positiveLabels, negativeLabels;

        public TrendResult(String scaleId, ArrayList positiveLabels, ArrayList negativeLabels) {
            this.scaleId = scaleId;
            this.positiveLabels = positiveLabels;
            this.negativeLabels = negativeLabels;
        }
        public ArrayList getNegativeLabels() {
            return this.negativeLabels;
        }
        public ArrayList getPositiveLabels() {
            return this.positiveLabels;
        }
        public String getScaleId() {
            return this.scaleId;
        }
    }
    /**
     * For every factor group, fits a separate simple linear regression of the targets on each
     * factor series. It records the label, p-value and slope of each fit, sorts the entries with
     * ResultComparators.BY_SIGNIFICANCE, and keeps only those with p below 0.05. Label lookups use
     * the name maps filled by loadNames and the arrays filled in onAttach.
     */
    private TrendResult buildResult(PredictionData pData) {
        ArrayList<RegressionEntry> listResults = new ArrayList<>();
        ArrayList<String> positiveLabels = new ArrayList<>();
        ArrayList<String> negativeLabels = new ArrayList<>();
        SimpleRegression regression = new SimpleRegression();

        //Locations
        Set<Integer> keys;
        ArrayList<Double> values;
        // Every group below repeats this shape; only the maps, the targets and how the label is
        // built change.
        ArrayList<Double> y = pData.getLocationTargets();
        keys = pData.getLocationValues().keySet();
        for(int key: keys) {
            // One SimpleRegression object is reused, so clearing it is what keeps each factor's
            // fit free of the previous factor's pairs.
            regression.clear();
            values = (ArrayList<Double>) pData.getLocationValues().get(key);
            // The loop runs over the targets' length, so each factor series needs at least
            // y.size() entries. The pairs are (factor value, scale value), making the slope the
            // change in the scale per unit of the factor.
            for(int g = 0; g < y.size(); g++) {
                regression.addData(values.get(g), y.get(g));
            }
            // getSignificance is the p-value of the slope. It is NaN with fewer than three pairs
            // or no spread in the factor values, and NaN then fails the p < 0.05 test, so such
            // factors are never listed.
            listResults.add(new RegressionEntry(String.format(getString(R.string.pred_loc), locationNames.get(key)), regression.getSignificance(), regression.getSlope()));
        }
        //Activity 1's
        y = pData.getActOneTargets();
        keys = pData.getActOneValues().keySet();
        for(int key: keys) {
            regression.clear();
            values = (ArrayList<Double>) pData.getActOneValues().get(key);
            for(int g = 0; g < y.size(); g++) {
                regression.addData(values.get(g), y.get(g));
            }
            listResults.add(new RegressionEntry(String.format(getString(R.string.pred_act1), actNames.get(key)), regression.getSignificance(), regression.getSlope()));
        }
        //Activity 2's
        y = pData.getActTwoTargets();
        keys = pData.getActTwoValues().keySet();
        for(int key: keys) {
            regression.clear();
            values = (ArrayList<Double>) pData.getActTwoValues().get(key);
            for(int g = 0; g < y.size(); g++) {
                regression.addData(values.get(g), y.get(g));
            }
            listResults.add(new RegressionEntry(String.format(getString(R.string.pred_act2), actNames.get(key)), regression.getSignificance(), regression.getSlope()));
        }
        //Periods
        y = pData.getPeriodTargets();
        keys = pData.getPeriodValues().keySet();
        for(int key: keys) {
            regression.clear();
            values = (ArrayList<Double>) pData.getPeriodValues().get(key);
            for(int g = 0; g < y.size(); g++) {
                regression.addData(values.get(g), y.get(g));
            }
            listResults.add(new RegressionEntry(String.format(getString(R.string.pred_per), periodNames.get(key)), regression.getSignificance(), regression.getSlope()));
        }
        //Facilities
        y = pData.getFacilityTargets();
        keys = pData.getFacilityValues().keySet();
        for(int key: keys) {
            regression.clear();
            values = (ArrayList<Double>) pData.getFacilityValues().get(key);
            for(int g = 0; g < y.size(); g++) {
                regression.addData(values.get(g), y.get(g));
            }
            listResults.add(new RegressionEntry(String.format(getString(R.string.pred_fac), facilityNames.get(key)), regression.getSignificance(), regression.getSlope()));
        }
        //Weekdays
        y = pData.getWeekdayTargets();
        keys = pData.getWeekdayValues().keySet();
        for(int key: keys) {
            regression.clear();
            values = (ArrayList<Double>) pData.getWeekdayValues().get(key);
            for(int g = 0; g < y.size(); g++) {
                regression.addData(values.get(g), y.get(g));
            }
            // Weekday keys index the weekdays resource array directly, so each key must be a valid
            // position in weekdayNames.
            listResults.add(new RegressionEntry(weekdayNames[key], regression.getSignificance(), regression.getSlope()));
        }
        //Sleep labels
        y = pData.getLabelTargets();
        keys = pData.getLabelValues().keySet();
        for(int key: keys) {
            regression.clear();
            values = (ArrayList<Double>) pData.getLabelValues().get(key);
            for(int g = 0; g < y.size(); g++) {
                regression.addData(values.get(g), y.get(g));
            }
            // Sleep label keys 0 to 3 match the entries put into sleepLabels in onAttach; any
            // other key yields a null label.
            listResults.add(new RegressionEntry((String) sleepLabels.get(key), regression.getSignificance(), regression.getSlope()));
        }
        //Usage
        y = pData.getUsageTargets();
        // Usage keys are strings, unlike the integer keys of the other groups, so a separately
        // typed key set is needed.
        Set<String> keys_s = pData.getUsageValues().keySet();
        for(String key: keys_s) {
            regression.clear();
            values = (ArrayList<Double>) pData.getUsageValues().get(key);
            for(int g = 0; g < y.size(); g++) {
                regression.addData(values.get(g), y.get(g));
            }
            listResults.add(new RegressionEntry(String.format(getString(R.string.pred_use), usageNames.get(key)), regression.getSignificance(), regression.getSlope()));
        }
        // The sort runs before the split, so both label lists keep the comparator's order.
        Collections.sort(listResults, ResultComparators.BY_SIGNIFICANCE);
        for(RegressionEntry result: listResults) {
            double p = result.getSignificance();
            // Example: an entry with p = 0.03 and slope -0.4 goes to negativeLabels, one with p =
            // 0.01 and slope 1.2 goes to positiveLabels, and one with p = 0.2 is dropped.
            if (p < 0.05) {
                // A slope of exactly zero falls through to the negative list.
                if (result.getSlope() > 0) {
                    positiveLabels.add(result.getLabel());
                } else {
                    //other negative
                    negativeLabels.add(result.getLabel());
                }
            }
        }

        // The scale id comes from the data's outcome, which showResult uses to find that scale's
        // layout.
        return new TrendResult(pData.getOutcome(), positiveLabels, negativeLabels);
    }

    /**
     * Converts weeks to days for the query, so the default of 8 weeks asks for 56 days. This runs
     * on an io thread inside the pipeline.
     */
    private PredictionData fetchPrediction(String scaleId, int lookbackWeeks) {
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        return db.loadSurveyStats(scaleId, lookbackWeeks * 7, 0);
    }

    /**
     * Replaces the rows of one scale's layout with its result. Positive labels are drawn first,
     * then negative ones, each in list order; if both lists are empty, a single "no significant"
     * text is shown instead.
     */
    private void showResult(TrendResult result) {
        // Scales that got an upgrade prompt have no layout, so their results are computed but not
        // drawn, and they are not removed from pendingScales here.
        if (scaleLayouts.get(result.getScaleId()) != null) {
            ((LinearLayout)scaleLayouts.get(result.getScaleId())).removeAllViews();
            if (result.getPositiveLabels().isEmpty() && result.getNegativeLabels().isEmpty()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView noData = new TextView(getContext());
                noData.setLayoutParams(params);
                noData.setTextAppearance(android.R.style.TextAppearance_Material_Small);
                noData.setText(getContext().getString(R.string.no_sig_pred));
                ((LinearLayout)scaleLayouts.get(result.getScaleId())).addView(noData);
            } else {
                ((LinearLayout)scaleLayouts.get(result.getScaleId())).removeAllViews();
                for (String label: (ArrayList<String>) result.getPositiveLabels()) {
                    PositiveResultView prv = new PositiveResultView(StartDayFragment.this.getContext());
                    prv.setText(label);
                    ((LinearLayout)scaleLayouts.get(result.getScaleId())).addView(prv);
                }
                for (String label: (ArrayList<String>) result.getNegativeLabels()) {
                    NegativeResultView nrv = new NegativeResultView(StartDayFragment.this.getContext());
                    nrv.setText(label);
                    ((LinearLayout)scaleLayouts.get(result.getScaleId())).addView(nrv);
                }
            }
            // Marking the scale as done is how the indicator learns that every awaited scale has
            // been drawn.
            pendingScales.remove(result.getScaleId());
            if (pendingScales.isEmpty()) {
                progressIndicator.setVisibility(View.GONE);
            }
            if (pendingScales.isEmpty()) {
                progressIndicator.setVisibility(View.GONE);
                chartContainer.requestLayout();
            }
        }
    }

    //Stream errors are ignored
    private static void logError(Throwable throwable) {
    }
    /**
     * Filter predicates that let only true values through, so false seeds and pushes never open
     * the pipeline.
     */
    private static boolean isReady(Boolean value) {
        return value;
    }
    private static boolean isProStatus(Boolean value) {
        return value;
    }

    /**
     * Ignores both flags and returns the whole static array, so each time combineLatest fires,
     * every scale is recomputed.
     */
    private String[] getScaleIds(boolean ready, boolean proStatus) {
        return scaleIds;
    }
    /**
     * Runs on an io thread from loadNames; the returned set carries the label maps used by
     * buildResult.
     */
    private static HistogramSet fetchNameMaps(MoodDatabaseHelper db) {
        return db.loadLabels(0);
    }
    /**
     * Loads the name maps off the main thread and assigns them on the main thread. The
     * subscription is added to disposables, so onAttach must create that container before calling
     * this.
     */
    private void loadNames() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        Observable namesObs = Observable.fromCallable(() -> StartDayFragment.fetchNameMaps(db));
        namesObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    // A failed load is dropped here, so proSubject keeps only its false value and
                    // the trend pipeline never emits.
                    @Override
                    public void onError(Throwable t) { }
                    @Override
                    public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override
                    public void onComplete() { }
                    @Override
                    public void onNext(Object o) {
                        handleNameMaps((HistogramSet) o);
                    }

                    // Assigns all five name maps before pushing true into proSubject, so any
                    // buildResult run started by that push sees them filled.
                    public void handleNameMaps(HistogramSet histogramSet) {
                        locationNames = histogramSet.getMoodCounts();
                        actNames = histogramSet.getActivityCounts();
                        periodNames = histogramSet.getSleepCounts();
                        facilityNames = histogramSet.getNoteCounts();
                        usageNames = histogramSet.getTagCounts();
                        proSubject.onNext(true);
                    }
                });
    }

    /**
     * Does nothing before onCreateView has found the container; after that, the whole list of
     * headers and results is shared as one view.
     */
    public void share() {
        if (chartContainer != null) {
            ShareHelper.shareView(chartContainer, getContext());
        }
    }

    /**
     * Builds a help dialog around a WebView that shows a bundled HTML page, using the current
     * theme's surface color for the background and its primary text color for the text.
     */
    public void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorSurface, typedValue, true);
        int color = getContext().getColor(typedValue.resourceId);

        //Theme
        TypedValue typedValueText = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValueText, true);
        int colorText = getContext().getColor(typedValueText.resourceId);
        // Masking keeps only the red, green and blue bytes, so an opaque 0xFF212121 becomes
        // 0x212121 and is formatted as "#212121" for CSS.
        colorText = colorText & 0x00FFFFFF;
        String hexColorText = String.format("#%06X", colorText);

        WebView wv = new WebView(getContext());
        final WebSettings webSettings = wv.getSettings();
        webSettings.setTextZoom(80);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        wv.loadUrl("file:///android_res/raw/help_start_day.html");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The color is set after the page has finished loading, when the document body
                // exists for the script to style.
                wv.evaluateJavascript(String.format("document.body.style.setProperty(\"color\", \"%s\");", hexColorText), null);
            }
        });

        wv.setBackgroundColor(color);
        builder.setView(wv);

        builder.setPositiveButton(R.string.close, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Turns the array into one emission per scale id, so each scale is fetched, fitted and drawn
     * on its own.
     */
    private static ObservableSource toScaleList(String[] scales) {
        return Observable.fromIterable(Arrays.asList(scales));
    }

    private static LinkedHashMap fetchScaleMap(MoodDatabaseHelper db) {
        return db.getScaleAverages(0);
    }
    /**
     * Reads the scale averages on an io thread and passes the map to showScales on the main
     * thread. This is the step that eventually sets loaded and first runs refreshData.
     */
    private void loadScales() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        Observable scalesObs = Observable.fromCallable(() -> StartDayFragment.fetchScaleMap(db));
        scalesObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onError(Throwable t) { }
                    @Override
                    public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override
                    public void onComplete() { }
                    @Override
                    public void onNext(Object o) {
                        handleScales((LinkedHashMap) o);
                    }

                    public void handleScales(LinkedHashMap map) {
                        showScales(map);
                    }
                });
    }

    /**
     * Clears the drawn results, resets pendingScales, and restarts the trend pipeline. It is
     * called from showScales, onResume and slider release, and does nothing until both the view
     * exists and showScales has set loaded.
     */
    private void refreshData() {
        if ((readySubject != null) && loaded) {
            progressIndicator.setVisibility(View.VISIBLE);
            if ((scaleLayouts != null) && !scaleLayouts.isEmpty()) {
                Set<String> scaled = scaleLayouts.keySet();
                for(String scaleId: scaled) {
                    ((LinearLayout)scaleLayouts.get(scaleId)).removeAllViews();
                }
            }
            if (pendingScales != null) {
                // Rebuilds the awaited set from every scale id. For non-pro users the
                // upgrade-prompt scales are removed, because they never receive a layout to mark
                // them as done.
                pendingScales = new HashSet<>(Arrays.asList(scaleIds));
                if (!((MainActivity) getActivity()).isProUser()) {
                    for (String scale: (ArrayList<String>) hiddenScales) {
                        pendingScales.remove(scale);
                    }
                }
                if (pendingScales.isEmpty()) {
                    progressIndicator.setVisibility(View.GONE);
                }
            }
            // readySubject is a BehaviorSubject, so this true value is also replayed to the
            // pipeline subscribed just below.
            readySubject.onNext(loaded);
            Observable obsReady = readySubject.filter(value -> isReady((Boolean) value));
            Observable obsProStatus = proSubject.filter(value -> isProStatus((Boolean) value));

            // CompositeDisposable.remove also disposes the removed pipeline, so an earlier run
            // stops before a new one starts.
            if (trendDisposable != null) disposables.remove(trendDisposable);
            // combineLatest emits only once both gates have passed a true value, and then again
            // whenever either gate receives another true.
            trendDisposable = Observable.combineLatest(obsReady, obsProStatus, (ready, proStatus) -> getScaleIds((Boolean) ready, (Boolean) proStatus))
                    .observeOn(Schedulers.io())
                    .flatMap(scales -> toScaleList((String[]) scales))
                    .withLatestFrom(lookbackSubject, (scaleId, lookback) -> fetchPrediction((String) scaleId, (Integer) lookback))
                    .observeOn(Schedulers.computation())
                    .map(result -> {
                        return buildResult((PredictionData) result);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> showResult((TrendResult) result));

            disposables.add(trendDisposable);
        }
    }
    /**
     * Builds one header per scale, in map order. Depending on pro status and proScaleIds, the
     * header is followed either by an empty result layout registered in scaleLayouts or by an
     * upgrade prompt.
     */
    private void showScales(LinkedHashMap map) {
        // With no scales, a centered message replaces the list and loaded stays false, so the
        // trend pipeline is never started.
        if ((map.isEmpty()) || (map.keySet().isEmpty())) {
            TextView temp = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            temp.setLayoutParams(params);
            temp.setGravity(Gravity.CENTER);
            temp.setTextAppearance(R.style.TextTrendHeader);
            temp.setText(getString(R.string.no_data_feel));
            chartContainer.addView(temp);
            progressIndicator.setVisibility(View.GONE);
        } else {
            scaleLayouts = new HashMap<>();
            // The key order of the averages map fixes both the order of the headers and the order
            // of the ids in scaleIds.
            scaleIds = (String[]) map.keySet().toArray(new String[map.size()]);
            pendingScales = (Set<String>) map.keySet();

            hiddenScales = new ArrayList<String>();
            String headerText;
            String[] labels = new String[scaleIds.length];
            String[] colors = new String[scaleIds.length];
            boolean[] isHidden = new boolean[scaleIds.length];
            for (int i = 0; i < scaleIds.length; i++) {
                labels[i] = (String)((HashMap)map.get(scaleIds[i])).get("label");
                colors[i] = (String)((HashMap)map.get(scaleIds[i])).get("color");
            }

            // For non-pro users, scales listed in proScaleIds get a suffix on their label and the
            // upgrade prompt; every other scale gets a result layout.
            if (!((MainActivity)getActivity()).isProUser()) {
                for (int i = 0; i < labels.length; i++) {
                    if (proScaleIds.contains(scaleIds[i])) {
                        labels[i] = labels[i] + getString(R.string.pro_subscript);
                        isHidden[i] = false;
                    } else {
                        isHidden[i] = true;
                    }
                }
            } else {
                // Pro users get a result layout for every scale.
                for (int i = 0; i < labels.length; i++) {
                    isHidden[i] = true;
                }
            }

            //Then, loop and show all scales
            for (int i = 0; i < labels.length; i++) {
                headerText = labels[i];
                TextView headerView = new TextView(getContext());
                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerParams.setMargins(0, this.getContext().getResources().getDimensionPixelSize(R.dimen.margin_xlarge), 0,
                this.getContext().getResources().getDimensionPixelSize(R.dimen.margin_large));
                headerView.setLayoutParams(headerParams);
                headerView.setText(headerText);
                headerView.setGravity(Gravity.CENTER);
                headerView.setTextAppearance(R.style.TextTrendHeader);
                chartContainer.addView(headerView);
                // A true flag here means the scale gets a result layout that showResult fills
                // later.
                if (isHidden[i]) {
                    LinearLayout layout = new LinearLayout(this.getContext());
                    layout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(params);
                    scaleLayouts.put(scaleIds[i], layout);
                    chartContainer.addView(layout);
                } else {
                    // The upgrade prompt's button opens the purchase dialog. The scale is recorded
                    // in hiddenScales and is no longer awaited, since no result will be drawn for
                    // it.
                    View spliceView = LayoutInflater.from(this.getContext()).inflate(R.layout.ll_notpro, null);
                    Button gopro = (Button) spliceView.findViewById(R.id.btn_gopro);
                    gopro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((BaseActivity) getActivity()).showPurchaseDialog(0);
                        }
                    });
                    chartContainer.addView(spliceView);
                    hiddenScales.add(scaleIds[i]);
                    pendingScales.remove(scaleIds[i]);
                    if (pendingScales.isEmpty()) {
                        progressIndicator.setVisibility(View.GONE);
                    }
                }
            }
            // Setting loaded lets refreshData run the trend pipeline.
            loaded = true;
            // Runs the first refresh now that every layout is registered, so showResult can find
            // them.
            refreshData();
        }
    }

    //Lifecycle + initialization
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The container must exist before loadNames subscribes, because the subscription is added
        // to it.
        disposables = new CompositeDisposable();
        proScaleIds = Arrays.asList(context.getResources().getStringArray(R.array.extra_scales_ids));
        // Seeded with false, so the pipeline's pro gate stays closed until loadNames pushes true.
        proSubject = BehaviorSubject.createDefault(false);
        loadNames();

        // Keys 0 to 3 must match the keys of the sleep label series that buildResult looks up.
        sleepLabels = new HashMap();
        sleepLabels.put(0, context.getString(R.string.label_sleep_duration));
        sleepLabels.put(1, context.getString(R.string.label_sleep_quality));
        sleepLabels.put(2, context.getString(R.string.label_sleep_interrupts));
        sleepLabels.put(3, context.getString(R.string.label_sleep_interrupt_duration));

        weekdayNames = context.getResources().getStringArray(R.array.weekdays);
    }
    public StartDayFragment() {}
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a process-wide RxJava handler that discards every error reaching it, including
        // errors from the trend pipeline, which has no error consumer.
        RxJavaPlugins.setErrorHandler(throwable -> logError((Throwable) throwable));
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_start_day, container, false);
        chartContainer = v.findViewById(R.id.ll_day);
        progressIndicator = v.findViewById(R.id.pi_day);

        // The lookback in weeks is read from the activity's preferences, defaulting to 8 weeks
        // when nothing has been saved.
        final int NUM_PLANNING_WEEKS = ((BaseActivity)getActivity()).getPrefs().getInt("CONST_START_DAY_LOOKBACK", 8);
        lookbackSubject = BehaviorSubject.createDefault(NUM_PLANNING_WEEKS);

        final TextView lookbackLabel = v.findViewById(R.id.tv_start_day_lookback);
        lookbackLabel.setText(String.format(getString(R.string.data_from_the_x_prev_weeks), NUM_PLANNING_WEEKS));
        final com.google.android.material.slider.Slider lookbackSlider = v.findViewById(R.id.slider_start_day_lookback);
        lookbackSlider.setValue(NUM_PLANNING_WEEKS);
        lookbackSlider.addOnSliderTouchListener(new com.google.android.material.slider.Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull com.google.android.material.slider.Slider slider) {
                // The label is updated when a drag starts, then set again from the final value on
                // release.
                lookbackLabel.setText(String.format(getString(R.string.data_from_the_x_prev_weeks), (int)slider.getValue()));
            }
            @Override
            public void onStopTrackingTouch(@NonNull com.google.android.material.slider.Slider slider) {
                int lookback = (int) slider.getValue();
                lookbackLabel.setText(String.format(getString(R.string.data_from_the_x_prev_weeks), lookback));
                // The new lookback must be pushed before refreshData, because withLatestFrom reads
                // the subject's latest value when each scale id passes through.
                lookbackSubject.onNext(lookback);
                if (chartContainer != null) {
                    refreshData();
                    SharedPreferences.Editor editor = ((BaseActivity)getActivity()).getPrefs().edit();
                    editor.putInt("CONST_START_DAY_LOOKBACK", lookback);
                    editor.apply();
                }
            }
        });
        // Created here and not in onAttach, so refreshData stays inactive until the view exists.
        readySubject = BehaviorSubject.create();
        return v;
    }
    public void onDestroy() {
        super.onDestroy();
        if ((disposables != null) && (!disposables.isDisposed())) {
            // After this, CompositeDisposable disposes any subscription added later right away, so
            // late loads do not keep running.
            disposables.dispose();
        }
    }
    public void onDetach() {
        super.onDetach();
    }
    public void onResume() {
        super.onResume();
        // Restarts the pipeline each time the fragment resumes; before showScales has finished,
        // the loaded guard makes this do nothing.
        refreshData();
    }
    public void onStop() { super.onStop(); }
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading scales waits until the view exists, because showScales adds its views to
        // chartContainer.
        loadScales();
    }
}
