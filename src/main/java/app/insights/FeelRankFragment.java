/*
 * Shows a ranked list of rows from the database for a chosen scale, a misc scale, a date range and
 * a measure. Four BehaviorSubjects hold the current choice of each filter. combineLatest joins
 * them into a RankQuery, which is fetched on the io scheduler, inflated into row views on the
 * computation scheduler and shown on the main thread. onAttach must run first, because it creates
 * the subjects and the default date range and measure. The scale and misc subjects get no value
 * until their option lists load in onViewCreated, so no ranking appears before then. Spinners,
 * measure buttons and DateRangePickedListener call showLoading and push new values into the
 * subjects.
 */
package app.insights;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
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
import androidx.fragment.app.Fragment;

import app.database.MoodDatabaseHelper;
import app.range.TimeRange;
import app.util.AppUtils;
import app.util.ShareHelper;
import app.util.TypefaceLoader;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.Insights.Feel.InsightFeelActivity;
import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class FeelRankFragment extends Fragment {

    /**
     * Holds the inflated rank rows. It is null until onCreateView runs, which is why showRanks and
     * showLoading check it.
     */
    public LinearLayout rankContainer;

    /**
     * These four fields are package-visible so that DateRangePickedListener can replace the range
     * and its button text.
     */
    String startText;
    String endText;
    Date startDate;
    Date endDate;

    private Spinner scaleSpinner;
    private Spinner miscSpinner;
    private Button meanButton;
    private Button varianceButton;
    private Button countButton;
    private ConstraintLayout rootLayout;
    private CircularProgressIndicator progressIndicator;
    private String[] miscIds;
    private String[] miscLabels;

    private String[] scaleIds;
    private String[] scaleLabels;
    /**
     * Scale ids read from resources in onAttach. For users without pro they are marked in the
     * labels and blocked in the scale spinner.
     */
    private List extraScaleIds;

    /**
     * The last scale spinner position that was accepted. The spinner is reset to it when a non-pro
     * user picks an extra scale.
     */
    private int selectedIndex = 0;

    private BehaviorSubject scaleSubject;
    private BehaviorSubject miscSubject;

    BehaviorSubject dateRangeSubject;
    SimpleDateFormat dateFormat;

    private BehaviorSubject measureSubject;

    /**
     * Each measure keeps its own toggle. Tapping the measure that is already selected flips that
     * toggle; tapping another one only selects it.
     */
    private boolean meanEnabled = true;
    private boolean varianceEnabled = true;
    private boolean countEnabled = true;

    private Measure selectedMeasure = Measure.MEAN;

    private Disposable disposable;

    /**
     * These are static, so every instance shares them, and each onAttach overwrites them from the
     * current theme.
     */
    private static int primaryTextColor;
    private static int secondaryTextColor;

    /**
     * The filter combination built by combineLatest and passed to MoodDatabaseHelper.getRankings.
     */
    public static class RankQuery {

        MeasureRequest measure;
        String miscId;
        String scaleId;
        TimeRange range;

        /**
         * Copies secondaryTextColor when the query is built. It is 0 if no onAttach has run yet.
         */
        int textColor = secondaryTextColor;

        public RankQuery(String scaleId, String miscId, TimeRange range, MeasureRequest measure) {

            this.scaleId = scaleId;
            this.miscId = miscId;
            this.range = range;
            this.measure = measure;
        }

        public int getTextColor() {
            return textColor;
        }

        public String getMiscId() {
            return miscId;
        }

        public String getScaleId() {
            return scaleId;
        }

        public MeasureRequest getMeasure() {
            return measure;
        }

        public TimeRange getRange() {
            return range;
        }
    }

    /**
     * A measure and the toggle state it had when its button was tapped. Together they are the
     * value carried by measureSubject.
     */
    public static class MeasureRequest {

        Measure measure;
        boolean enabled;

        public MeasureRequest(Measure measure, boolean enabled) {
            this.measure = measure;
            this.enabled = enabled;
        }

        public Measure getMeasure() {
            return measure;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * One ranked row as returned by getRankings. The colour fields are ready-made ints, while
     * iconColor is a string parsed by Color.parseColor in buildRankViews.
     */
    public static class RankItem {

        int rank;
        String icon;
        String iconColor;
        String title;
        double mean;
        double variance;
        int meanColor;
        int count;
        int varianceColor;
        int countColor;
        boolean avatarIcon;

        public RankItem(int rank, String icon, String iconColor, String title, double mean, double variance, int count, int meanColor, int varianceColor, int countColor, boolean avatarIcon) {
            this.rank = rank;
            this.icon = icon;
            this.iconColor = iconColor;
            this.title = title;
            this.mean = mean;
            this.variance = variance;
            this.meanColor = meanColor;
            this.count = count;
            this.varianceColor = varianceColor;
            this.countColor = countColor;
            this.avatarIcon = avatarIcon;
        }

        public int getCount() {
            return count;
        }

        public String getIcon() {
            return icon;
        }

        public String getIconColor() {
            return iconColor;
        }

        public double getMean() {
            return mean;
        }

        public int getRank() {
            return rank;
        }

        public String getTitle() {
            return title;
        }

        public double getVariance() {
            return variance;
        }

        public boolean isAvatarIcon() {
            return avatarIcon;
        }
    }

    public enum Measure {

        /**
         * N is the measure behind the count button.
         */
        MEAN, VARIANCE, N
    }

    // Helpers

    private void showRanks(ArrayList<View> ranks) {

        // Hides the indicator first, so it also goes away when the list is empty, for example
        // after a failed query.
        progressIndicator.setVisibility(View.GONE);

        if (rankContainer != null) {

            // Replaces all existing rows rather than adding to them, so each query result fully
            // replaces the previous one.
            rankContainer.removeAllViews();
            for (View row : ranks) {

                rankContainer.addView(row);
            }
            rankContainer.invalidate();
        }
    }

    private ArrayList<View> buildRankViews(ArrayList<RankItem> ranks) {

        ArrayList<View> rankViews = new ArrayList<>();
        for (RankItem i : ranks) {

            // Inflated without a parent. One row is created per RankItem, in the order getRankings
            // returned them.
            View rankRow = LayoutInflater.from(getContext()).inflate(R.layout.rank_container, null);

            TextView tvRank = (TextView) rankRow.findViewById(R.id.tv_insights_feel_rank_rank);
            TextView tvIcon = (TextView) rankRow.findViewById(R.id.tv_insights_feel_rank_icon);
            TextView tvTitle = (TextView) rankRow.findViewById(R.id.tv_insights_feel_rank_title);
            TextView tvMean = (TextView) rankRow.findViewById(R.id.tv_insights_feel_rank_mean);
            TextView tvVariance = (TextView) rankRow.findViewById(R.id.tv_insights_feel_rank_variance);
            TextView tvCount = (TextView) rankRow.findViewById(R.id.tv_insights_feel_rank_count);

            tvRank.setText(String.valueOf(i.getRank()));
            tvIcon.setText(i.getIcon());
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse. In the
            // chain that RuntimeException is caught and the whole list becomes empty.
            tvIcon.setTextColor(Color.parseColor(i.getIconColor()));

            // The icon text is drawn in the avatar font or in the material icons font, depending
            // on the item's avatarIcon flag.
            if (i.isAvatarIcon()) {

                Typeface tf = TypefaceLoader.loadTypeface(getContext(), "fonts/avatar.ttf");
                tvIcon.setTypeface(tf, Typeface.NORMAL);
            }
            else {

                Typeface tf = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
                tvIcon.setTypeface(tf, Typeface.NORMAL);
            }

            tvTitle.setText(i.getTitle());

            // Shows one decimal using the default locale. For example, 3.14159 becomes "3.1", and
            // some locales use a comma as the separator.
            tvMean.setText(String.format("%.1f", i.getMean()));
            tvMean.setTextColor(i.meanColor);

            tvVariance.setText(String.format("%.1f", i.getVariance()));
            tvVariance.setTextColor(i.varianceColor);

            tvCount.setText(String.valueOf(i.getCount()));
            tvCount.setTextColor(i.countColor);

            rankViews.add(rankRow);
        }
        return rankViews;
    }

    private void loadMiscOptions() {

        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        // Reads the options on the io scheduler and handles them on the main thread. If the helper
        // returns null, fromCallable sends a NullPointerException to onError.
        Observable.fromCallable(() -> {
            return fetchMiscOptions(db);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LinkedHashMap>() {

            public void onLoaded(LinkedHashMap settings) {

                onMiscOptionsLoaded(settings);
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed load only hides the indicator. The misc subject then never gets a
                // value, so combineLatest produces no ranking.
                logError(throwable);
                progressIndicator.setVisibility(View.GONE);
            }

            // The Disposable is not kept, so the disposal in onDestroy does not cover this load.
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(LinkedHashMap settings) {
                // fromCallable emits exactly one value, the whole map.
                onLoaded(settings);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void loadScaleOptions() {

        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        // Same flow as loadMiscOptions, but for the scale list.
        Observable.fromCallable(() -> {
            return fetchScaleOptions(db);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<LinkedHashMap>() {

            public void onLoaded(LinkedHashMap settings) {

                onScaleOptionsLoaded(settings);
            }

            @Override
            public void onError(Throwable throwable) {
                // A failure here leaves scaleSubject empty, which likewise stops any ranking from
                // being produced.
                logError(throwable);
                progressIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(LinkedHashMap settings) {
                onLoaded(settings);
            }

            @Override
            public void onComplete() {
            }
        });
    }


    private static LinkedHashMap fetchMiscOptions(MoodDatabaseHelper db) {

        // Runs on the io scheduler inside loadMiscOptions.
        return db.getSelectedMiscScales(0);
    }

    private static LinkedHashMap fetchScaleOptions(MoodDatabaseHelper db) {

        // Runs on the io scheduler inside loadScaleOptions. Each value is expected to be a map
        // that holds a "label" entry.
        return db.getScaleAverages(0);
    }

    private static void logError(Throwable throwable) {
    }

    private void onMiscOptionsLoaded(LinkedHashMap settings) {

        // With an empty map, miscIds and miscLabels stay null. setupMiscSpinner then returns early
        // and the placeholder adapter remains.
        if (settings.size() > 0) {

            // LinkedHashMap keeps insertion order, so spinner position i always matches miscIds[i]
            // and miscLabels[i].
            miscIds = (String[]) settings.keySet().toArray(new String[settings.size()]);
            miscLabels = new String[miscIds.length];
            for (int i = 0; i < miscLabels.length; i++) {

                miscLabels[i] = (String)settings.get(miscIds[i]);
            }

            // Push first item

            if (miscIds.length > 0) {

                // Gives combineLatest its first misc value without waiting for user input.
                miscSubject.onNext(miscIds[0]);
            }
        }

        // Setup the misc spinner since the options have been loaded up

        setupMiscSpinner();
    }

    private void onScaleOptionsLoaded(LinkedHashMap settings) {

        if (settings.size() > 0) {

            // The ids keep the map's insertion order, so scaleIds and scaleLabels line up by index
            // with the spinner positions.
            scaleIds = (String[]) settings.keySet().toArray(new String[settings.size()]);
            scaleLabels = new String[scaleIds.length];
            for (int i = 0; i < scaleLabels.length; i++) {

                scaleLabels[i] = (String) ((HashMap)settings.get(scaleIds[i])).get("label");
            }

            // Push first item

            if (scaleLabels.length > 0) {

                // Pushes the first id so the initial ranking can start once the other subjects
                // also have values.
                scaleSubject.onNext(scaleIds[0]);
            }

            // Alter names of extra scales

            if (((InsightFeelActivity)getActivity()).isProUser() == false) {

                // Only the displayed labels get the pro suffix. scaleIds stay unchanged, so the
                // pushed ids still match the database keys.
                for (int i = 0; i < scaleLabels.length; i++) {

                    if (extraScaleIds.contains(scaleIds[i])) {

                        scaleLabels[i] = scaleLabels[i] + getString(R.string.pro_subscript);
                    }
                }
            }
        }

        // Setup the scale spinner since the options have been loaded up

        setupScaleSpinner();
    }

    private ArrayList<RankItem> buildRanks(RankQuery query) {

        // Called from the chain on the io scheduler, with a new helper for each query.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        return db.getRankings(query, 0);
    }

    private void setupMiscSpinner() {

        // Guards the case where no misc options were loaded.
        if (miscLabels == null) {

            return;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_left, miscLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        miscSpinner.setAdapter(adapter);
        miscSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Clears the rows before the push. combineLatest then emits a new query that uses
                // the last scale, range and measure.
                showLoading();

                miscSubject.onNext(miscIds[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void onMeasureSelected(Measure measure) {

        // Trace: MEAN is selected and meanEnabled is true. Tapping mean sets meanEnabled to false
        // and sends (MEAN, false). Tapping variance next selects VARIANCE, keeps varianceEnabled
        // at true and sends (VARIANCE, true). meanEnabled stays false for later.
        boolean enabled = true;

        switch (measure) {

            case MEAN:

                if (selectedMeasure == Measure.MEAN) {

                    meanEnabled = !meanEnabled;
                }
                else {

                    selectedMeasure = Measure.MEAN;
                }
                enabled = meanEnabled;
                break;
            case VARIANCE:

                if (selectedMeasure == Measure.VARIANCE) {

                    varianceEnabled = !varianceEnabled;
                }
                else {

                    selectedMeasure = Measure.VARIANCE;
                }
                enabled = varianceEnabled;
                break;
            case N:

                if (selectedMeasure == Measure.N) {

                    countEnabled = !countEnabled;
                }
                else {

                    selectedMeasure = Measure.N;
                }
                enabled = countEnabled;
                break;
        }

        // Repaints the buttons right away, even though the query itself only runs after the 500 ms
        // debounce on measureSubject.
        updateMeasureButtons();

        showLoading();

        // Carries the tapped measure and its toggle. Rapid taps within 500 ms collapse into the
        // last request.
        MeasureRequest request = new MeasureRequest(measure, enabled);
        measureSubject.onNext(request);
    }

    private void updateMeasureButtons() {

        // The selected measure's button gets the high colour when its toggle is on and the low
        // colour when it is off. The other two buttons get the theme's secondary text colour.
        switch (selectedMeasure) {

            case MEAN:

                varianceButton.setTextColor(secondaryTextColor);
                countButton.setTextColor(secondaryTextColor);
                if (meanEnabled == true) {

                    meanButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_high));
                }
                else {

                    meanButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_low));
                }
                break;
            case VARIANCE:

                meanButton.setTextColor(secondaryTextColor);
                countButton.setTextColor(secondaryTextColor);
                if (varianceEnabled == true) {

                    varianceButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_high));
                }
                else {

                    varianceButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_low));
                }
                break;
            case N:

                meanButton.setTextColor(secondaryTextColor);
                varianceButton.setTextColor(secondaryTextColor);
                if (countEnabled == true) {

                    countButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_high));
                }
                else {

                    countButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_low));
                }
                break;
        }
    }

    private void setupScaleSpinner() {

        // Guards the case where no scale options were loaded.
        if (scaleLabels == null) {

            return;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_left, scaleLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        scaleSpinner.setAdapter(adapter);
        scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // If this is an extra scale and the user isn't pro, alert them and restore the
                // previous selection instead of loading it

                if (((InsightFeelActivity)getActivity()).isProUser() == false &
                        extraScaleIds.contains(scaleIds[position])) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.pro_scales_selected_summary).setTitle(R.string.pro_scales_selected);

                    // Add the buttons
                    builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            ((InsightFeelActivity) getActivity()).showPurchaseDialog(0);
                        }
                    });

                    // The negative button does nothing beyond the dialog's default dismissal.
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Moves the spinner back to the last accepted position. selectedIndex and
                    // scaleSubject stay unchanged, so the current ranking is kept.
                    scaleSpinner.setSelection(selectedIndex);
                }
                else {

                    // Recorded before the push, so a later blocked choice returns to this
                    // position.
                    selectedIndex = position;

                    showLoading();

                    scaleSubject.onNext(scaleIds[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void shareRankImage() {

        // Shares the whole root layout, so the filters are captured together with the rank rows.
        ShareHelper.shareView(rootLayout, getContext());
    }

    // Overrides

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Loaded once per attach and used to check both labels and spinner choices.
        String[] extraScaleIdsArray = context.getResources().getStringArray(R.array.extra_scales_ids);
        extraScaleIds = Arrays.asList(extraScaleIdsArray);

        // Set the initial date range of the last 3 months

        endDate = new Date();
        // The start date is three calendar months before now; the end date is the current moment.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        startDate = calendar.getTime();

        // Get the correct text colours depending on what theme is in use

        TypedValue primary = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, primary, true);
        // Resolves the theme attribute to a resource id and then to a colour int, so the colours
        // follow light or dark themes.
        primaryTextColor = context.getColor(primary.resourceId);

        TypedValue secondary = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, secondary, true);
        secondaryTextColor = context.getColor(secondary.resourceId);

        // Setup the measure control with an initial setting for measure and enabled

        dateRangeSubject = BehaviorSubject.createDefault(new TimeRange(
                AppUtils.dateToLong(startDate),
                AppUtils.dateToLong(endDate)
        ));

        // Matches the field defaults (MEAN selected, enabled), so the buttons and the first query
        // agree.
        measureSubject = BehaviorSubject.createDefault(new MeasureRequest(Measure.MEAN, true));

        // These have no default. combineLatest waits until each option list has loaded and pushed
        // its first id.
        scaleSubject = BehaviorSubject.create();
        miscSubject = BehaviorSubject.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the global error handler

        RxJavaPlugins.setErrorHandler(error -> {
            logError((Throwable) error);
        });

        // Needed for onCreateOptionsMenu to be called and the share item to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_feel_rank, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_insights_feel_rank, container, false);

        // Setup main

        rootLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_insights_feel_rank);

        // Setup date range picker

        Button dateButton = (Button) rootView.findViewById(R.id.btn_insights_feel_rank_date_range);

        String label = getString(R.string.date_range);

        // The two single quotes produce a literal apostrophe before the two-digit year.
        dateFormat = new SimpleDateFormat("dd MMM ''yy");
        startText = dateFormat.format(startDate);
        endText =  dateFormat.format(endDate);

        // The date_range string is a format with two arguments. DateRangePickedListener fills it
        // again, as the click listener's title, after each pick.
        dateButton.setText(String.format(label, startText, endText));

        // The click listener keeps this fragment, the label and the button.
        // DateRangePickedListener reaches all three through it.
        dateButton.setOnClickListener(new DateRangeClickListener(this, label, dateButton));

        // Setup the scale types spinner. Start by setting to blanks and replace when loaded up

        scaleSpinner = (Spinner) rootView.findViewById(R.id.spinner_insights_feel_rank_scale);
        miscSpinner = (Spinner) rootView.findViewById(R.id.spinner_insights_feel_rank_misc);

        // A single "none" entry is shown in both spinners until the real options load and replace
        // the adapters.
        ArrayList<String> tempLabels = new ArrayList<>();
        tempLabels.add(getString(R.string.none));
        ArrayAdapter<String> tempAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_centered, tempLabels);
        tempAdapter.setDropDownViewResource(R.layout.custom_spinner);

        scaleSpinner.setAdapter(tempAdapter);
        miscSpinner.setAdapter(tempAdapter);

        meanButton = (Button) rootView.findViewById(R.id.btn_insights_feel_rank_mean);
        varianceButton = (Button) rootView.findViewById(R.id.btn_insights_feel_rank_variance);
        countButton = (Button) rootView.findViewById(R.id.btn_insights_feel_rank_count);

        meanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMeasureSelected(Measure.MEAN);
            }
        });

        varianceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMeasureSelected(Measure.VARIANCE);
            }
        });

        countButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMeasureSelected(Measure.N);
            }
        });

        rankContainer = (LinearLayout)rootView.findViewById(R.id.ll_insights_feel_rank_container);
        rankContainer.setWillNotDraw(false);

        rootLayout.setWillNotDraw(false);

        progressIndicator = (CircularProgressIndicator)rootView.findViewById(R.id.pi_insights_feel_rank);

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Disposes only the ranking chain built in onViewCreated.
        if (disposable != null && disposable.isDisposed() == false) {

            disposable.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.share:

                // Returning false leaves the event unconsumed, so other handlers may still process
                // it.
                shareRankImage();
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Once setup the spinners, load the available ranks. Wait for all

        updateMeasureButtons();

        // Load up scales and misc scales

        loadScaleOptions();
        loadMiscOptions();

        // Setup a a subject to push ranking filter changes to. Each stream dispatches an
        // object and the next stream uses them to generate the ranking report. This gets
        // an initial value when the view is created and onwards we can push changes to
        // it from the click listeners

        if (disposable != null && disposable.isDisposed() == false) {

            disposable.dispose();
        }

        // Emits once each subject has a value and again after any change. Because measureSubject
        // is debounced by 500 ms, even the first query waits at least 500 ms after subscribing.
        disposable = Observable.combineLatest(
            scaleSubject, miscSubject, dateRangeSubject, measureSubject.debounce(500, TimeUnit.MILLISECONDS),
            (scaleId, miscId, dateRange, measure) -> new RankQuery((String)scaleId, (String)miscId, (TimeRange)dateRange,(MeasureRequest) measure)
        )
        .switchMap(new Function<RankQuery, ObservableSource<RankQuery>>() {

            public ObservableSource<RankQuery> fetch(RankQuery filters) {

                // Observable.just completes immediately, so this step passes each query through
                // unchanged.
                return Observable.just(filters);
            }

            @Override
            public ObservableSource apply(RankQuery o) {
                return fetch(o);
            }
        })
        .observeOn(Schedulers.io())
        .map(filters-> {
            try {
                return buildRanks((RankQuery) filters);
            } catch (RuntimeException e) {
                logError(e);
                return new ArrayList<RankItem>();
            }
        })
        .observeOn(Schedulers.computation())
        .map(ranks -> {
            try {
                return buildRankViews((ArrayList<RankItem>)ranks);
            } catch (RuntimeException e) {
                logError(e);
                return new ArrayList<View>();
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ranksViews -> {
            showRanks((ArrayList<View>)ranksViews);
        });
    }

    /**
     * Called by the spinners, the measure buttons and DateRangePickedListener. Before the view
     * exists it does nothing.
     */
    final void showLoading() {

        if (rankContainer != null) {

            // Show the progress indicator

            rankContainer.removeAllViews();
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }
}
