/*
 * Shows a colour grid of correlations between mood scales over a chosen date range. Below it is a
 * line chart of one scale's scores against another's for the tile the user picks. Three
 * BehaviorSubjects hold the shared state: the date range, an id pair and a name pair. A date
 * emission reloads the matrix on the io thread, and applyCorrelationData rebuilds the axis lists
 * and grid, then seeds both selections with the first two scales. combineLatest turns every change
 * of the three into a debounced ScoreQuery, which is loaded on io, turned into chart data on
 * computation and drawn on the main thread. onAttach must run before onCreateView, because the
 * latter formats startDate and endDate.
 */
package app.insights;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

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
import app.util.TypefaceLoader;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.functions.Function;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import org.apache.commons.math3.stat.StatUtils;

public class InsightFeelCorFragment extends Fragment implements ColorGridAdapter.TileListener {

    /**
     * Resolved from the theme in onAttach. They are static, so every instance shares them and the
     * latest attach sets their values.
     */
    private static int primaryTextColor, secondaryTextColor, surfaceColor;
    /**
     * Rebuilt by each applyCorrelationData, with one entry per scale in scaleIds order.
     * ScaleAdapter draws a false entry in the secondary colour with the pro toast, and a true
     * entry in the primary colour. The same array is handed to ColorGridAdapter.
     */
    private static boolean[] lockedScales; // flags whether a scale is free or locked
    /**
     * cellSize is 48dp and cellGap is 4dp, both converted to pixels in onAttach. Every axis list
     * and the grid are sized as whole multiples of cellSize.
     */
    private int cellSize;
    private int cellGap;
    /**
     * Default to the last three months up to attach time. The picker replaces them, and endDate
     * then becomes the final millisecond of the last picked day.
     */
    Date startDate, endDate;
    String startLabel, endLabel;
    SimpleDateFormat dateFormat;
    private TextView xAxisLabel, labelText, legendText;
    LineChart chart;
    private VerticalTextView yAxisLabel;
    private RecyclerView gridView;
    private NestedScrollView yScroll, updownScroll;
    private HorizontalScrollView xScroll, leftRightScroll;
    private Button rotateButton;
    private MoodDatabaseHelper repository;
    private CompositeDisposable disposables;
    private String[] scaleNames; // axis labels
    private String[] scaleIds;
    private List<String> extraScaleIds;
    private boolean proUnlocked = false;
    /**
     * Same order as scaleIds and scaleNames, so a tile's row and col index all three arrays alike.
     */
    private double[][] correlations;
    /**
     * Created without a default value, so combineLatest emits no query until applyCorrelationData
     * seeds both selection subjects with the first matrix.
     */
    private BehaviorSubject xSelectionSubject;
    private BehaviorSubject ySelectionSubject;
    /**
     * Created with a default value, so the matrix load in loadData starts as soon as it
     * subscribes. A view created again also gets the last chosen range replayed.
     */
    BehaviorSubject dateRangeSubject; // three reactive sources to observe
    private androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    /**
     * Kept so that onResume can rebuild the grid after the purchase dialog without querying the
     * database again.
     */
    private CorrelationData correlationData;

    public InsightFeelCorFragment() {
    }

    /**
     * Sets up all state that needs a Context. It runs before onCreateView and onViewCreated, which
     * read the dates and subscribe to the subjects made here.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        repository = new MoodDatabaseHelper(context);
        // applyCorrelationData checks membership in this list to set the lock flags for free
        // users.
        extraScaleIds = Arrays.asList(context.getResources().getStringArray(R.array.extra_scales_ids)); // array of extra question ids in string form

        endDate = new Date();
        Calendar c = Calendar.getInstance();
        // Steps back three calendar months from the current instant, keeping the time of day.
        c.add(Calendar.MONTH, -3);
        startDate = c.getTime();

        TypedValue typedValue = new TypedValue();   //color of our text
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        primaryTextColor = context.getColor(typedValue.resourceId);

        typedValue = new TypedValue(); // secondary color of our text
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        secondaryTextColor = context.getColor(typedValue.resourceId);

        typedValue = new TypedValue(); // color of the surfaces
        context.getTheme().resolveAttribute(R.attr.colorSurface, typedValue, true);
        surfaceColor = context.getColor(typedValue.resourceId);

        cellSize = AppUtils.dipToPixels(getActivity(), 48);
        cellGap = AppUtils.dipToPixels(getActivity(), 4);

        // The first range comes from the same two dates shown on the button. AppUtils.dateToLong
        // converts each end to a number.
        TimeRange dateRangeStamps = new TimeRange(AppUtils.dateToLong(startDate), AppUtils.dateToLong(endDate));
        dateRangeSubject = BehaviorSubject.createDefault(dateRangeStamps);
        // These stay empty until the first non-empty matrix arrives. Until then the chart keeps
        // its wait text.
        xSelectionSubject = BehaviorSubject.create();
        ySelectionSubject = BehaviorSubject.create();
        disposables = new CompositeDisposable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_feel_cor, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_insights_feel_cor, container, false);
        // The whole layout is kept so that shareInsights can hand it to ShareHelper.
        rootLayout = view.findViewById(R.id.cl_insights_feel_cor);

        final Button dateRangeButton = view.findViewById(R.id.btn_insights_feel_cor_date_range);
        final String string = getString(R.string.date_range);
        // In SimpleDateFormat, two single quotes print one literal apostrophe, which appears just
        // before the two-digit year.
        dateFormat = new SimpleDateFormat("dd MMM ''yy");
        startLabel = dateFormat.format(startDate);
        endLabel = dateFormat.format(endDate);
        dateRangeButton.setText(String.format(string, startLabel, endLabel));
        dateRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two formats share a pattern but differ in time zone. Formatting with one and
                // parsing with the other shifts the instant by the zone offset, so the picker,
                // which counts days in UTC, shows the same calendar days as the local dates.
                final SimpleDateFormat localFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
                final SimpleDateFormat utcFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                        MaterialDatePicker.Builder.dateRangePicker();

                //Now we have to trick material date picker into displaying our local dates, not UTC
                long fromDateUtcMillis = startDate.getTime();
                long toDateUtcMillis = endDate.getTime();
                // If either parse fails, setSelection is skipped and the picker opens with its own
                // default selection.
                try {
                    fromDateUtcMillis = utcFormat.parse(
                            localFormat.format(fromDateUtcMillis)
                    ).getTime(); //Parsed to UTC, so we can pass it to dtPckr
                    toDateUtcMillis = utcFormat.parse(
                            localFormat.format(toDateUtcMillis)
                    ).getTime(); //Parsed to UTC, so we can pass it to dtPckr
                    builder.setSelection(new Pair<>(fromDateUtcMillis, toDateUtcMillis));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                final MaterialDatePicker<Pair<Long, Long>> materialDatePicker = builder.build();
                materialDatePicker.addOnPositiveButtonClickListener(
                        new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
                            @Override
                            public void onPositiveButtonClick(Pair<Long, Long> selection) {
                                try {
                                    // convert the picker's UTC selection back to local dates
                                    startDate = localFormat.parse(utcFormat.format(selection.first));
                                } catch (final ParseException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // 86399999 ms is one day minus one millisecond. A picked end
                                    // day that starts at UTC midnight therefore becomes
                                    // 23:59:59.999 of that day before it is converted back to
                                    // local time, so scores from the whole last day are included.
                                    endDate = localFormat.parse(utcFormat.format(selection.second + 86399999L));
                                } catch (final ParseException e) {
                                    e.printStackTrace();
                                }

                                // If a parse above failed, the previous date is kept and the label
                                // still shows it.
                                startLabel = dateFormat.format(startDate);
                                endLabel = dateFormat.format(endDate);
                                dateRangeButton.setText(String.format(string, startLabel, endLabel));
                                final TimeRange dateRangeStamps = new TimeRange(AppUtils.dateToLong(startDate),
                                        AppUtils.dateToLong(endDate));
                                // The old curve and summary are cleared first so they are not
                                // shown while the new range loads. The emission below reloads the
                                // matrix and, through combineLatest, queues a new series query.
                                chart.clear();
                                chart.setNoDataText(getString(R.string.wait_till_loaded));
                                chart.invalidate();
                                showSummary("", "", 0);
                                dateRangeSubject.onNext(dateRangeStamps);
                            }
                        });
                materialDatePicker.show(getChildFragmentManager(), materialDatePicker.toString());
            }
        });

        labelText = view.findViewById(R.id.tv_insights_feel_cor_label);
        legendText = view.findViewById(R.id.tv_insights_feel_cor_legend);
        yAxisLabel = view.findViewById(R.id.vtv_insights_feel_cor);
        xAxisLabel = view.findViewById(R.id.tv_insights_feel_cor_xaxis);
        chart = view.findViewById(R.id.lc_insights_feel_cor);
        final YAxis leftAxis = chart.getAxisLeft();
        // Both axes are fixed to 0..100 in steps of 5. buildChartData clamps the confidence band
        // to the same range.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100f);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setGranularity(5f);
        leftAxis.setTextColor(primaryTextColor);
        leftAxis.setAxisLineColor(primaryTextColor);
        chart.getAxisRight().setEnabled(false);
        final XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(primaryTextColor);
        xAxis.setAxisLineColor(primaryTextColor);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(100f);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(5f);
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.setWillNotDraw(false);
        chart.animateX(500);
        chart.setNoDataText(getString(R.string.wait_till_loaded));

        //layout
        yScroll = view.findViewById(R.id.sv_insights_feel_cor_y);
        xScroll = view.findViewById(R.id.sv_insights_feel_cor_x);
        updownScroll = view.findViewById(R.id.sv_insights_feel_cor_updown);
        leftRightScroll = view.findViewById(R.id.sv_insights_feel_cor_leftright);

        // Keeps the y-label column and the grid scrolled together. When one view moves, the other
        // scrolls to the same offset, and that echo stops because scrolling to the current
        // position does not fire the listener again.
        NestedScrollView.OnScrollChangeListener listener = new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (v == yScroll) {
                    updownScroll.scrollTo(scrollX, scrollY);
                } else if (v == updownScroll) {
                    yScroll.scrollTo(scrollX, scrollY);
                }
            }
        };
        yScroll.setOnScrollChangeListener(listener);
        updownScroll.setOnScrollChangeListener(listener);

        // The same mirroring for the horizontal pair: x labels and grid columns.
        View.OnScrollChangeListener horListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (v == xScroll) {
                    leftRightScroll.scrollTo(scrollX, scrollY);
                } else if (v == leftRightScroll) {
                    xScroll.scrollTo(scrollX, scrollY);
                }
            }
        };
        xScroll.setOnScrollChangeListener(horListener);
        leftRightScroll.setOnScrollChangeListener(horListener);

        rotateButton = view.findViewById(R.id.btn_insights_feel_cor_rotate);
        // Loads an icon font, so the button's text renders as an icon glyph.
        Typeface tf = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
        rotateButton.setTypeface(tf, Typeface.NORMAL);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // gridView stays null until the first non-empty matrix is applied, so a tap before
                // then does nothing.
                if (gridView != null) {
                    ((ColorGridAdapter) gridView.getAdapter()).advance();
                }
            }
        });

        // A height of 0 with weight 1 gives each strip an equal share of the gradient's height.
        LinearLayout.LayoutParams paramsGradient = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,  // width
                0  // height
        );
        paramsGradient.weight = 1.0f;

        LinearLayout colorGradient = view.findViewById(R.id.tv_insights_feel_cor_gradient);
        // Adds 51 strips. The fraction passed to interpolateColor rises from 0 to 1 in steps of
        // 0.02, for example i = 25 gives 0.5, so the first and last strips sit at the two end
        // colours.
        for (int i = 0; i <= 50; i++) {
            LinearLayout divider = new LinearLayout(getContext());
            divider.setLayoutParams(paramsGradient);
            divider.setBackgroundColor(ColorUtils2.interpolateColor(ContextCompat.getColor(getContext(), R.color.const_color_high), ContextCompat.getColor(getContext(), R.color.const_color_low), (i * 2f) / 100f));
            colorGradient.addView(divider);
        }
        return view;
    }

    /**
     * Called on the io scheduler from loadData. The 0 is passed to the repository as it stands.
     */
    private CorrelationData computeCorrelation(TimeRange dateRange) {
        return repository.loadCorrelationMatrix(dateRange, 0);
    }

    /**
     * Keeps the first word character on each side of the last "- " and drops the rest. For example
     * "Happy - Sad" becomes "H-S" and "A - B - C" becomes "A-C". A name without a dash followed by
     * whitespace is returned unchanged.
     */
    private static String shortenScaleName(final String original) {
        return original.replaceAll("(\\w).*-\\s(\\w).*", "$1-$2");
    }

    /**
     * Called on the io scheduler from the query pipeline in onViewCreated.
     */
    private SeriesData computeSeries(final ScoreQuery scoreQuery) {
        return repository.loadSurveyData(scoreQuery, 0);
    }

    /**
     * Runs on the main thread. With no labels, it empties the label and grid scroll views and
     * shows the no-data text. It returns before touching the kept fields, so they still hold the
     * previous matrix.
     */
    private void applyCorrelationData(final CorrelationData correlationData) {
        if (correlationData.getYLabels().length == 0) {
            chart.setNoDataText(getString(R.string.no_data_to_display));
            yScroll.removeAllViews();
            xScroll.removeAllViews();
            leftRightScroll.removeAllViews();
            return;
        }
        // yLabels are used as scale ids and xLabels as display names. Indices 0 and 1 are read
        // below, so this path needs at least two scales.
        this.correlationData = correlationData;
        scaleIds = correlationData.getYLabels();
        scaleNames = correlationData.getXLabels();
        correlations = correlationData.getCorrelations();
        // Seeds the default selection of the first scale against the second. XSelection gets ids
        // and YSelection gets names, and together they unblock combineLatest.
        xSelectionSubject.onNext(new XSelection(scaleIds[0], scaleIds[1]));
        ySelectionSubject.onNext(new YSelection(scaleNames[0], scaleNames[1]));
        lockedScales = new boolean[scaleIds.length];
        if (!((InsightFeelActivity) getActivity()).isProUser()) { // free users
            // Free users get false for scales listed in extraScaleIds and true for all others. For
            // example, ids [a, b, c] with extras [c] give [true, true, false].
            for (int i = 0; i < scaleIds.length; i++) {
                if (extraScaleIds.contains(scaleIds[i])) {
                    lockedScales[i] = false;
                } else {
                    lockedScales[i] = true;
                }
            }
        } else { // pro users
            // Pro users get true for every scale.
            for (int i = 0; i < scaleIds.length; i++) {
                lockedScales[i] = true;
            }
        }


        // fill in the labels of y axis
        yScroll.setWillNotDraw(false);
        yScroll.removeAllViews();
        // A vertical list as tall as all its cells, for example 5 scales at 48dp give 240dp. It
        // never scrolls itself, which leaves scrolling to yScroll and its mirror.
        RecyclerView yAxis = new RecyclerView(getContext());
        int pyLayoutHeight = cellSize * scaleNames.length;
        LinearLayout.LayoutParams pyLayoutParams = new LinearLayout.LayoutParams(cellSize, pyLayoutHeight);
        yAxis.setLayoutManager(new LinearLayoutManager(getContext()));
        yAxis.setLayoutParams(pyLayoutParams);
        yScroll.addView(yAxis);
        ScaleAdapter scaleAdapter = new ScaleAdapter(getContext());
        yAxis.setAdapter(scaleAdapter);

        //x axis labels
        xScroll.setWillNotDraw(false);
        xScroll.removeAllViews();
        // One row with one span per scale, as wide as all cells. It shares the same ScaleAdapter
        // instance as the y column, so both show identical labels and lock colours.
        RecyclerView xAxis = new RecyclerView(getContext());
        int pxLayoutWidth = cellSize * scaleNames.length;
        LinearLayout.LayoutParams pxLayoutParams = new LinearLayout.LayoutParams(pxLayoutWidth, cellSize);
        xAxis.setLayoutParams(pxLayoutParams);
        xAxis.setLayoutManager(new GridLayoutManager(getContext(), scaleNames.length));
        xScroll.addView(xAxis);
        xAxis.setAdapter(scaleAdapter);

        // correlation grid
        leftRightScroll.setWillNotDraw(false);
        leftRightScroll.removeAllViews();
        // An n by n grid with one span per scale, sized to hold every tile without scrolling of
        // its own.
        gridView = new RecyclerView(getContext());
        int pgLayoutWidth = cellSize * scaleNames.length;
        int pgLayoutHeigth = cellSize * scaleNames.length;
        final LinearLayout.LayoutParams pgLayoutParams = new LinearLayout.LayoutParams(pgLayoutWidth, pgLayoutHeigth);
        gridView.setLayoutParams(pgLayoutParams);
        int spacingInPixels = cellSize * scaleNames.length;
        gridView.addItemDecoration(new AppUtils.SpacingItemDecoration(0, spacingInPixels));
        gridView.setLayoutManager(new GridLayoutManager(getContext(), scaleNames.length));
        leftRightScroll.addView(gridView);
        // Gives the adapter the matrix, the surface colour and the lock flags. Tile events come
        // back to onTileSelected, onTileTapped and onLockedTap.
        ColorGridAdapter adapter = new ColorGridAdapter(getContext(), this, correlations, surfaceColor, lockedScales);//this fragment is our listener
        gridView.setAdapter(adapter);
    }

    /**
     * Runs on the main thread. A fresh FilledLineRenderer is set before the data, so the lower
     * set's fill toward the upper set is drawn. The YSelection's second name labels the x axis and
     * its first name labels the y axis.
     */
    private void updateChart(final ChartBundle chartBundle) {
        final LineData lineData = chartBundle.getData();
        if (chart != null) {
            chart.setRenderer(new FilledLineRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));
            chart.setData(lineData);
            chart.notifyDataSetChanged();
            chart.postInvalidate();
            showSummary(chartBundle.getQuery().getYSelection().getSecond(), chartBundle.getQuery().getYSelection().getFirst(), chartBundle.getColor());
        }
    }

    // loads the correlation matrix for each selected date range and shows it
    private void loadData() {
        // Every range emission is mapped in order on io. There is no cancellation, so a slow
        // earlier load is still applied before the later one.
        final Disposable dateChangeDisposable = dateRangeSubject
                .observeOn(Schedulers.io()) //db scheduler input
                .map(new Function<TimeRange, CorrelationData>() {
                    @Override
                    public CorrelationData apply(final TimeRange t) { //t- range query
                        return computeCorrelation(t);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()) //return to UI thread
                .subscribe(loaded -> applyCorrelationData((CorrelationData) loaded));
        // This is cleared in onDestroyView together with the series subscription.
        disposables.add(dateChangeDisposable);
    }

    /**
     * row and col index scaleIds and scaleNames. The two onNext calls make combineLatest emit
     * twice, once with a mixed pair, but the 500 ms debounce in onViewCreated lets only the final
     * query through.
     */
    @Override
    public void onTileSelected(int row, int col) {
        chart.clear();
        chart.setNoDataText(getString(R.string.wait_till_loaded));
        chart.invalidate();
        showSummary("", "", 0);
        xSelectionSubject.onNext(new XSelection(scaleIds[row], scaleIds[col]));
        ySelectionSubject.onNext(new YSelection(scaleNames[row], scaleNames[col]));
    }

    @Override
    public void onTileTapped(int row, int col) {
        // Shows the pair's display names in a long toast.
        Toast.makeText(getActivity(), String.format(getString(R.string.no_cor_between), scaleNames[row], scaleNames[col]), Toast.LENGTH_LONG).show();
    }

    /**
     * The positive button opens the activity's purchase dialog and sets proUnlocked. onResume then
     * rebuilds the grid, reading isProUser again. This dialog is only reachable from a grid tile,
     * so correlationData is set by then.
     */
    @Override
    public void onLockedTap() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.pro_scales_selected_summary).setTitle(R.string.pro_scales_selected);
        builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((InsightFeelActivity)getActivity()).showPurchaseDialog(0);
                proUnlocked = true;
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        builder.create().show();
    }

    /**
     * An empty summary shows the no-data text and clears the legend and axis labels. Otherwise the
     * label reads txtSummary against summary and the legend is filled from estimate_ci.
     */
    final void showSummary(final String summary, final String txtSummary, final int color) {

        if (summary.equals("")) {
            labelText.setText(getString(R.string.no_data_to_display));
            legendText.setText("");
        } else {
            labelText.setText(String.format(getString(R.string.y_on_x), txtSummary, summary));
            // Drops the alpha byte and prints six hex digits, for example 0xFF3366CC becomes
            // "#3366CC".
            final String clr = String.format("#%06X", 0xFFFFFF & color);
            // Html.fromHtml with a mode flag exists only from API 24. Older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                legendText.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci), clr, ColorUtils2.blendColors(color, surfaceColor, 0.61)), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                legendText.setText(Html.fromHtml(String.format(getString(R.string.estimate_ci), clr, ColorUtils2.blendColors(color, surfaceColor, 0.61))), TextView.BufferType.SPANNABLE);
            }
        }
        // These run on both paths, so an empty summary also blanks both axis captions.
        xAxisLabel.setText(summary);
        yAxisLabel.setText(txtSummary);
        // Requested so the vertical label is measured again for its new text.
        yAxisLabel.requestLayout();
    }

    private void shareInsights() {
        ShareHelper.shareView(rootLayout, getContext());
    }

    /**
     * Builds a help dialog in a WebView. It resolves the surface and text colours again here, and
     * after the page finishes it sets the body text colour and runs the script built from the raw
     * SVG resource.
     */
    private void showHelpDialog() {

        TypedValue typedValue = new TypedValue();   //color of our surface
        getContext().getTheme().resolveAttribute(R.attr.colorSurface, typedValue, true);
        final int surfaceColor = getContext().getColor(typedValue.resourceId);

        TypedValue typedValuePrim = new TypedValue();   //color of our text
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValuePrim, true);
        final String clr = String.format("#%06X", 0xFFFFFF & getContext().getColor(typedValuePrim.resourceId));

        final String js = AppUtils.readRawResource(getContext(), R.raw.svg_help_insights_feel_cor);
        // The raw resource's content is inserted into the add_after_header format string, and the
        // result is run as script once the page has loaded.
        final String setTextJs = String.format(getString(R.string.add_after_header), js);
        final WebView view = new WebView(getContext());
        final WebSettings settings = view.getSettings();
        // Text is shown at 80% size. Pinch zoom stays on, but the on-screen zoom buttons are
        // hidden.
        settings.setTextZoom(80);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Needed for the two evaluateJavascript calls in onPageFinished to run.
        settings.setJavaScriptEnabled(true);
        view.loadUrl("file:///android_res/raw/help_insights_feel_cor.html");
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.evaluateJavascript(String.format("document.body.style.setProperty(\"color\", \"%s\");", clr), null);
                view.evaluateJavascript(setTextJs, null);
            }
        });
        view.setBackgroundColor(surfaceColor);
        new AlertDialog.Builder(getContext()).setView(view).setPositiveButton(R.string.close, null).create().show();
    }

    /**
     * Runs on the computation scheduler. With 10 or fewer points, or one distinct x, it draws a
     * plain line. Otherwise it draws a LOESS curve with a shaded band of two smoothed absolute
     * residuals on each side. Empty arrays, or x and y arrays of different lengths, give a
     * LineData with no sets.
     */
    private ChartBundle buildChartData(final SeriesData seriesData) {

        final int color = Color.parseColor(seriesData.getColorHex());
        LineDataSet raw;
        List<ILineDataSet> dataSets = new ArrayList<>();

        // show raw data if there are 10 or fewer points.
        double[] xValues = seriesData.getXValues();
        double[] yValues = seriesData.getYValues();
        final ArrayList<Integer> allX = AppUtils.toIntList(xValues);
        // The TreeSet removes duplicates and sorts them, so uniqueX is ascending and its size
        // counts the distinct x values.
        final ArrayList<Integer> uniqueX = new ArrayList<>(new TreeSet<>(allX));

        if (xValues.length > 0 && xValues.length == yValues.length) {
            // For example, 8 points give a raw line, and 30 points all at x = 50 also give a raw
            // line, thinned to one point holding the median y.
            final boolean rawLine = xValues.length <= 10 || uniqueX.size() <= 1;
            // The fit with 6 or more distinct x values gets the same thinning, so its x values are unique.
            if (rawLine || uniqueX.size() >= 6) {

                //we may have very few unique values so
                //there may several y values assigned to one x value
                //lets compute the median of the y values for each x value
                // Thinning relies on allX being sorted ascending. Each x value must form one
                // consecutive run, in the same order as the sorted uniqueX. For example, x
                // [10,10,20] with y [30,50,40] becomes x [10,20] with y [40,40].
                if (uniqueX.size() < xValues.length) {
                    double[] thinnedX = new double[uniqueX.size()];
                    double[] thinnedY = new double[uniqueX.size()];
                    ArrayList<Integer> group = null;
                    int j = 0;
                    for (int i = 0; i < uniqueX.size(); i++) {
                        group = new ArrayList<>();
                        // Collects the run of indices whose x equals this unique value. j only
                        // moves forward, so each point joins at most one group.
                        while (j < allX.size() && allX.get(j).equals(uniqueX.get(i))) {
                            group.add(j);
                            j++;
                        }
                        // The median comes from StatUtils.percentile at 50 over a copy of the run,
                        // from the first to the last index inclusive.
                        if (group.size() > 1) {
                            // there is more than one value for this x
                            thinnedY[i] = StatUtils.percentile(Arrays.copyOfRange(yValues, group.get(0), group.get(group.size() - 1) + 1), 50.0);
                        } else {
                            thinnedY[i] = yValues[group.get(0)];
                        }
                        thinnedX[i] = uniqueX.get(i);
                    }
                    xValues = thinnedX;
                    yValues = thinnedY;
                }
            }
            // After thinning, the raw line has one point per distinct x, or the original points if
            // every x was distinct.
            if (rawLine) {
                ArrayList<Entry> data = new ArrayList<>();
                for (int i = 0; i < xValues.length; i++) {
                    data.add(new Entry((float) xValues[i], (float) yValues[i]));
                }
                raw = new LineDataSet(data, "raw");
                raw.setColor(color);
                raw.setLineWidth(2f);
                raw.setDrawCircles(false);
                dataSets.add(raw);

            } else {

                //few distinct x values: spread repeated x values so the fit gets unique ones
                if (uniqueX.size() < 6) {
                    //prepare x values for the fit
                    final int maxX = Collections.max(uniqueX);
                    // Runs for 2 to 5 distinct x values among more than 10 points. Each repeated x
                    // is spread over a narrow interval so LOESS sees separate x values. half is
                    // the smaller of 5 and a third of the tightest gap. For example, uniqueX [20,
                    // 50, 80] gives minGap 30 and half 5, so a group at 20 uses [20, 25], one at
                    // 50 uses [45, 55] and one at 80 uses [75, 80]. Since half is at most gap/3,
                    // neighbouring groups cannot overlap.
                    final int minX = Collections.min(uniqueX);
                    int minGap = maxX - minX;
                    for (int g = 1; g < uniqueX.size(); g++) {
                        minGap = Math.min(minGap, uniqueX.get(g) - uniqueX.get(g - 1));
                    }
                    final double half = Math.min(5.0, minGap / 3.0);
                    int j = 0;
                    ArrayList<Integer> group = null;
                    for (int i : uniqueX) {
                        group = new ArrayList<>();
                        while (j < allX.size() && allX.get(j).equals(i)) {
                            group.add(j);
                            j++;
                        }
                        if (group.size() > 1) {
                            // there is more than one value for this x, lets scale them to be unique
                            double[] scaledValues;
                            // The end groups spread only inward, so the fitted curve stays inside
                            // the observed x range.
                            if (i == minX) {
                                scaledValues = AppUtils.linspace(i, i + half, group.size());
                            } else if (i == maxX) {
                                scaledValues = AppUtils.linspace(i - half, i, group.size());
                            } else {
                                scaledValues = AppUtils.linspace(i - half, i + half, group.size());
                            }
                            for (int k = 0; k < group.size(); k++) { // iterating over datapoints of this i
                                // xValues is still the array returned by seriesData.getXValues
                                // here, so the spread values are written into the SeriesData's own
                                // array.
                                xValues[group.get(k)] = scaledValues[k]; // update x with new value according to index of k
                            }
                        }
                    }
                }

                // The bandwidth is 0.7 of the points with one robustness iteration. The
                // commons-math smoother requires strictly increasing x values, which is why
                // repeated x values were thinned or spread above.
                final LoessInterpolator loess = new LoessInterpolator(java.lang.Double.parseDouble("0.7"), 1);
                final double[] yHat = loess.smooth(xValues, yValues);  // smoothed y

                //Find estimate ci
                final double[] diffs = new double[yHat.length];
                for (int i = 0; i < yHat.length; i++) {
                    final double diff = Math.abs(yHat[i] - yValues[i]);
                    diffs[i] = diff;
                }
                final double[] stdHat = loess.smooth(xValues, diffs);

                final ArrayList<Entry> mean = new ArrayList<>();
                final ArrayList<Entry> upper = new ArrayList<>();
                final ArrayList<Entry> lower = new ArrayList<>();

                for (int i = 0; i < yHat.length; i++) {
                    mean.add(new Entry((float) xValues[i], (float) yHat[i]));
                    upper.add(new Entry((float) xValues[i], (float) (Math.min(100, yHat[i] + stdHat[i] * 2))));
                    lower.add(new Entry((float) xValues[i], (float) (Math.max(0, yHat[i] - stdHat[i] * 2))));

                }

                // Three sets in order: mean, upper and lower. The upper and lower lines are
                // transparent, and only the lower set is filled, up to the upper set through
                // ListFillFormatter.
                LineDataSet meanDataSet = new LineDataSet(mean, "mean");
                LineDataSet upperDataSet = new LineDataSet(upper, "upper");
                LineDataSet lowerDataSet = new LineDataSet(lower, "lower");

                meanDataSet.setLineWidth(2f);
                meanDataSet.setDrawCircles(false);
                meanDataSet.setColor(color);
                upperDataSet.setDrawCircles(false);
                upperDataSet.setColor(Color.TRANSPARENT);
                lowerDataSet.setDrawCircles(false);
                lowerDataSet.setColor(Color.TRANSPARENT);
                lowerDataSet.setFillColor(color);
                // 155 of 255, so the band is partly see-through beneath the mean line.
                lowerDataSet.setFillAlpha(155);
                lowerDataSet.setDrawFilled(true);
                lowerDataSet.setFillFormatter(new ListFillFormatter(upperDataSet)); // fill between lower line and given upper line data set

                dataSets.add(meanDataSet);
                dataSets.add(upperDataSet);
                dataSets.add(lowerDataSet);
            }
        }
        final LineData lineData = new LineData(dataSets);
        // Hides per-point value labels. The bundle carries the line colour so showSummary can
        // colour the legend.
        lineData.setDrawValues(false);
        return new ChartBundle(lineData, color, seriesData.getQuery());
    }

    /**
     * Starts the matrix subscription and then the series pipeline. Both are added to disposables,
     * so onDestroyView ends them together.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
        // combineLatest waits until all three subjects have a value. switchMap with
        // Observable.just passes each query straight on. debounce keeps only the last query after
        // 500 ms of quiet, merging the bursts from tile taps and from a date change that also
        // reseeds the selections. The query is loaded on io, built into chart data on computation
        // and drawn on the main thread.
        final Disposable dataQueryDisposable = Observable
                //subscriber sends a query
                .combineLatest(
                        dateRangeSubject, xSelectionSubject, ySelectionSubject,
                        (dateRange, xSelection, ySelection) -> new ScoreQuery((TimeRange) dateRange,
                                (XSelection) xSelection, (YSelection) ySelection)
                )
                .switchMap(new Function<ScoreQuery, ObservableSource>() {
                    @Override
                    public ObservableSource apply(final ScoreQuery scoreQuery) {
                        return Observable.just(scoreQuery);
                    }
                })
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .map(new Function<ScoreQuery, SeriesData>() {
                    @Override
                    public SeriesData apply(final ScoreQuery scoreQuery) {
                        return computeSeries(scoreQuery);
                    }
                })
                .observeOn(Schedulers.computation())
                .map(new Function<SeriesData, ChartBundle>() {
                    @Override
                    public ChartBundle apply(final SeriesData seriesData) {
                        return buildChartData(seriesData);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chartBundle -> updateChart((ChartBundle) chartBundle));

        disposables.add(dataQueryDisposable);

    }

    /**
     * clear disposes the current subscriptions but leaves the container usable. A later
     * onViewCreated can add new ones, and the BehaviorSubjects replay the last range and selection
     * to them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Final teardown. A disposed container would dispose anything added later, so this runs only
     * when the fragment itself goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Help and share are handled here. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help:
                showHelpDialog();
                return false;
            case R.id.share:
                shareInsights();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * proUnlocked is set only by the purchase button in onLockedTap. The flag is reset before the
     * rebuild, so the cached matrix is applied once per return from that dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (proUnlocked) {
            proUnlocked = false;
            applyCorrelationData(correlationData);
        }
    }

    /**
     * Built on the computation thread and read on the main thread by updateChart: the line data,
     * its colour and the query it answers.
     */
    public static class ChartBundle {

        LineData data;

        int color;

        ScoreQuery query;

        public ChartBundle(final LineData data, final int color, final ScoreQuery query) {
            this.data = data;
            this.color = color;
            this.query = query;
        }

        public int getColor() {
            return color;
        }

        public LineData getData() {
            return data;
        }

        public ScoreQuery getQuery() {
            return query;
        }
    }

    /**
     * x and y are parallel arrays of one value per point. The colour is a string read with
     * Color.parseColor, so it must be in a form that method accepts.
     */
    public static class SeriesData {

        double[] xValues, yValues;
        String color;
        ScoreQuery query;

        public SeriesData(final double[] xValues, final double[] yValues, final String color,
                          final ScoreQuery query) {
            this.xValues = xValues;
            this.yValues = yValues;
            this.color = color;
            this.query = query;
        }

        public ScoreQuery getQuery() {
            return query;
        }

        public double[] getXValues() {
            return xValues;
        }

        public double[] getYValues() {
            return yValues;
        }

        public String getColorHex() {
            return color;
        }
    }

    /**
     * applyCorrelationData reads yLabels as scale ids and xLabels as display names, both in the
     * same order as the matrix rows and columns.
     */
    public static class CorrelationData {

        double[][] correlations;
        String[] xLabels, yLabels;

        public CorrelationData(final double[][] correlations, final String[] xLabels,
                               final String[] yLabels) {
            this.correlations = correlations;
            this.xLabels = xLabels;
            this.yLabels = yLabels;

        }


        public double[][] getCorrelations() {
            return correlations;
        }

        public String[] getYLabels() {
            return yLabels;
        }

        public String[] getXLabels() {
            return xLabels;
        }
    }

    /**
     * One is created for each combineLatest emission, bundling the current range with both
     * selections.
     */
    public static class ScoreQuery {

        XSelection xSelection;
        YSelection ySelection;
        TimeRange dateRange;

        public ScoreQuery(final TimeRange dateRange, final XSelection xSelection,
                          final YSelection ySelection) {
            this.dateRange = dateRange;
            this.xSelection = xSelection;
            this.ySelection = ySelection;
        }

        public XSelection getXSelection() {
            return xSelection;
        }

        public YSelection getYSelection() {
            return ySelection;
        }

        public TimeRange getDateRange() {
            return dateRange;
        }
    }

    /**
     * Built in this file from two scale ids, the tile's row as key and its column as label.
     */
    public static class XSelection {

        String key, label;

        public XSelection(final String key, final String label) {
            this.key = key;
            this.label = label;
        }

        public String getSecond() {
            return label;
        }

        public String getFirst() {
            return key;
        }
    }

    /**
     * Built in this file from two scale names, the tile's row first and its column second.
     * updateChart puts the second on the x-axis caption and the first on the y-axis caption.
     */
    public static class YSelection {

        String key, label;

        public YSelection(final String key, final String label) {
            this.key = key;
            this.label = label;
        }

        public String getSecond() {
            return label;
        }

        public String getFirst() {
            return key;
        }
    }

    /**
     * A single instance backs both axis lists. It reads the fragment's scaleNames and lockedScales
     * at bind time, which applyCorrelationData sets before attaching it.
     */
    public class ScaleAdapter extends RecyclerView.Adapter {

        private final Context context;

        public ScaleAdapter(final Context context) {
            this.context = context;
        }

        //this is called when a viewholder for an object has been created.
        //think of it as establishing connection between view and template
        @NonNull
        @Override
        public ScaleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_scale_axis, parent, false);
            return new ScaleViewHolder(view);
        }

        //this is called when a viewholder is assigned to a position (to a cell)
        //think of it as filling in (binding) data to view
        // supports recycling! basically we are reusing tools
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindScale((ScaleViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return scaleNames.length;
        }

        /**
         * Unlocked entries, whose flag is true, get the primary colour and a toast of the full
         * name. The others get the secondary colour and a toast with the pro suffix. The short
         * name is shown in the cell.
         */
        public void bindScale(final ScaleViewHolder scaleViewHolder, final int position) {
            final String item = scaleNames[position];

            scaleViewHolder.label.setText(shortenScaleName(item));
            if (!lockedScales[position]) {
                scaleViewHolder.label.setTextColor(secondaryTextColor);
                scaleViewHolder.label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), scaleNames[position] + " " + context
                                .getString(R.string.pro_subscript), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            } else {
                scaleViewHolder.label.setTextColor(primaryTextColor);
                scaleViewHolder.label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), scaleNames[position], Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }

        /**
         * The label is a Button found in listitem_scale_axis, so it takes the click listeners set
         * in bindScale.
         */
        public class ScaleViewHolder extends RecyclerView.ViewHolder {
            public Button label;

            public ScaleViewHolder(final View view) {//connect template with a view passed as an argument
                super(view);
                label = view.findViewById(R.id.tv_scale_item);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + label.getText() + "'";
            }

        }

    }

}
