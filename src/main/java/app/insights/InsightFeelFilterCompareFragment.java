/*
 * Charts one survey scale's values over a chosen date range and overlays a comparison line
 * computed from location, person and action selections. Loading is a chain: LoadScalesTask fills
 * the item lists, an Rx load of the scale map fills the spinner, and the chosen scale runs
 * FeelDataTask, then SmoothDataTask, then GraphBuildTask, which ends in onDataChanged. The first
 * onDataChanged copies the smoothed main line onto the comparison line; later ones requery it only
 * when needsRefresh is set. rawData, smoothedData and processedData are written on worker threads
 * and read on the main thread, and dialogs call back through the public methods.
 */
package app.insights;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.Insights.Feel.CompareDialogFragment;
import info.cyvatix.cyvatix.Insights.Feel.InsightFeelActivity;
import info.cyvatix.cyvatix.Insights.Feel.SelectionDialogFragment;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconText;

import app.chart.CompareLineChart;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.ShareHelper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class InsightFeelFilterCompareFragment extends Fragment {

    private static String TAG = "InsightsFeelMainFragment";
    private View rootView;
    private View blankHelpTarget;
    private View spinnerHelpTarget;
    private View dateRangeHelpTarget;
    private FrameLayout graphContainer;
    /**
     * Id given to the current chart so the next FeelDataTask or GraphBuildTask can find it in
     * graphContainer and remove it; reset to null once that chart is removed.
     */
    private Integer generatedViewId;
    private Spinner scaleSpinner;
    private CircularProgressIndicator compareProgress;
    private LinearLayout compareButtons;
    private LinearLayout filterButtons;
    private Button compareButton;
    private Button filterButton;

    private CircularProgressIndicator progressIndicator;
    private TextView noDataText;
    /**
     * Main-line points as double arrays under "times" and "values", written by FeelDataTask on a
     * worker thread.
     */
    private HashMap rawData;
    /**
     * Same keys as rawData; the values are LOESS-smoothed when there are more than 10 points,
     * otherwise the raw values, and the times array is the one held by rawData.
     */
    private HashMap smoothedData;
    /**
     * Comparison-line points with the same keys, or null when there is no comparison data;
     * updateGraph treats null as the inactive state.
     */
    private HashMap processedData;
    /**
     * Maps each scale id to a map with "label" and "color" entries; its key order fixes the
     * spinner order.
     */
    private LinkedHashMap scaleMap;
    /**
     * scaleIds, scaleLabels and scaleColors are parallel arrays: index i describes spinner
     * position i.
     */
    private String[] scaleIds;
    private String[] scaleLabels;
    private String[] scaleColors;
    /**
     * Ids of the Pro-only scales, read from a string array resource in onAttach.
     */
    private List extraScaleIds;
    /**
     * Whether the comparison line is drawn; flipped by the activate toggle and applied in
     * updateGraph.
     */
    private boolean showComparison;
    /**
     * Both visibility flags are flipped on click and then their negation is applied, so true means
     * the panel is hidden after that click.
     */
    private boolean filterVisible;
    private boolean compareVisible = true;

    // Full lists from DB (source of truth)
    private ArrayList allLocations = new ArrayList();
    private ArrayList allPersons = new ArrayList();
    private ArrayList allActions = new ArrayList();

    // Current comparison selections
    private ArrayList filteredLocations;
    private ArrayList filteredPersons;
    private ArrayList filteredAction1;
    /**
     * Both action selections start from allActions, since there is only one full action list.
     */
    private ArrayList filteredAction2;

    /**
     * Formatted range ends shown on dateRangeButton.
     */
    String startText;
    String endText;
    /**
     * These bound every query and the chart's x range; DateRangeClickListener reads them to preset
     * the picker.
     */
    Date startDate;
    Date endDate;
    Button dateRangeButton;
    SimpleDateFormat dateFormat;

    private Button_IconText action1Button;
    private Button_IconText action2Button;
    private Button_IconText locationButton;
    private Button_IconText personButton;
    /**
     * Current item ids per domain, filled by LoadScalesTask and edited in place by the
     * on...ItemsChanged callbacks; FeelDataTask passes them to the main query.
     */
    private ArrayList action1Items;
    private ArrayList action2Items;
    private ArrayList locationItems;
    private ArrayList personItems;
    private Button_IconText compareActivateToggle;
    private Button_IconText compareInheritToggle;
    private Button_IconText compareInspectToggle;
    private Button_IconText compareResetToggle;
    private CompareLineChart graphView;
    /**
     * Per-domain switches for restricting the main line to the current items, set by enableCompare
     * and disableCompare.
     */
    private boolean locationCompare = false;
    private boolean personCompare = false;
    private boolean action1Compare = false;
    private boolean action2Compare = false;
    /**
     * Whether the survey data has entries for each domain, read by readSelectionFlags; a false
     * flag greys the button, blocks its dialog and ignores its restriction.
     */
    private boolean hasLocation = false;
    private boolean hasPerson = false;
    private boolean hasAction1 = false;
    private boolean hasAction2 = false;
    private boolean smoothDone = false;
    private Handler handler;
    /**
     * Counts accepted spinner selections; the first comes from the spinner itself once the adapter
     * is set, and setupScaleSpinner already loads data for it.
     */
    private int selectedCount = 0;
    /**
     * Gates for the four compare toggles; each showCompare... method sets them together with the
     * toggle colors.
     */
    private boolean compareActivateEnabled;
    private boolean compareInheritEnabled;
    private boolean compareInspectEnabled;
    private boolean compareResetEnabled;
    /**
     * Last accepted spinner position, restored when a Pro-only scale is refused.
     */
    private int selectedIndex = 0;
    /**
     * Id of the chosen scale, or the none string as a sentinel meaning no scale; every task
     * starter and updateGraph check it first.
     */
    String selectedScale;
    private int primaryTextColor;
    private int hintTextColor;
    /**
     * Pipeline tasks are kept so a new run can cancel the previous one.
     */
    private ComparisonDataTask comparisonTask;
    private GraphBuildTask graphTask;
    private FeelDataTask dataTask;
    private SmoothDataTask smoothTask;
    /**
     * Set when the scale changes so the comparison line is requeried after the new chart is built.
     */
    boolean needsRefresh;

    @Override
    public void onAttach(@NonNull Context context) {
        // Runs before onCreate, so the item lists start loading as soon as the fragment is
        // attached.
        super.onAttach(context);

        extraScaleIds = Arrays.asList(context.getResources().getStringArray(R.array.extra_scales_ids));

        // execute() runs AsyncTasks one at a time in submission order, so this finishes before any
        // FeelDataTask or ComparisonDataTask started later reads the item lists and flags.
        new LoadScalesTask(context).execute();

        TypedValue typedValue = new TypedValue();
        // Resolving references gives the color resource behind each theme attribute; the primary
        // color marks usable controls and the hint color unusable ones.
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        primaryTextColor = context.getColor(typedValue.resourceId);
        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorHint, typedValue, true);
        hintTextColor = context.getColor(typedValue.resourceId);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set initial values for start and end dates
        selectedScale = this.getString(R.string.none);
        // The default range runs from one month before now to now; selectedScale stays the none
        // sentinel until the scale map arrives.
        endDate = new Date();
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.add(Calendar.MONTH, -1);
        startDate = calendarStart.getTime();
        // Needed for onCreateOptionsMenu to be called so the help and share items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_feel_filter_compare, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroup, Bundle bundle) {
        this.rootView = inflater.inflate(R.layout.fragment_insights_feel_filter_compare, viewGroup, false);
        // Keep layout transitions of the children from animating the parent hierarchy
        ViewGroup cl = rootView.findViewById(R.id.cl_insights_feel_filter_compare);
        LayoutTransition cltran = cl.getLayoutTransition();
        cltran.setAnimateParentHierarchy(false);

        // Get reference to FrameLayout that contains the custom graph
        this.graphContainer = this.rootView.findViewById(R.id.fl_feel_graph);

        // Setup scale Spinner
        scaleSpinner = this.rootView.findViewById(R.id.spinner_feel);
        // scaleLabels is only non-null when the scale map was loaded for an earlier view, so a
        // recreated view gets its spinner here; on the first view onScaleMapLoaded sets it up.
        if (scaleLabels != null) {
            setupScaleSpinner();
        }
        this.progressIndicator = this.rootView.findViewById(R.id.pi_feel);
        this.noDataText = this.rootView.findViewById(R.id.tv_feel_nodata);

        this.dateRangeButton = this.rootView.findViewById(R.id.btn_insights_feel_date_range);

        String range_text = this.getString(R.string.date_range);
        // The doubled single quote puts one literal apostrophe before the two-digit year.
        this.dateFormat = new SimpleDateFormat("dd MMM ''yy");
        this.startText = dateFormat.format(startDate);
        this.endText = dateFormat.format(endDate);
        // range_text must hold two %s placeholders, filled with the start and end text; the
        // unformatted string is also handed to the click listener as its title.
        String rangeLabel = String.format(range_text, startText, endText);
        this.dateRangeButton.setText(rangeLabel);

        this.dateRangeButton.setOnClickListener(new DateRangeClickListener(this, range_text));
        // On first creation selectedScale is still the none sentinel and compareButtons is
        // unbound, so this call does nothing; setupScaleSpinner starts the load once scales exist.
        startDataTask(true);
        this.bindFilterViews(rootView);
        this.bindCompareViews(rootView);
        // Views to set help targets
        blankHelpTarget = rootView.findViewById(R.id.blank_insights_feel_filter_compare);
        spinnerHelpTarget = rootView.findViewById(R.id.view_spinner_insights_feel_fc);
        dateRangeHelpTarget = rootView.findViewById(R.id.view_btn_insights_feel_fc_date_range);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The scale map is requested only once the view exists, because onScaleMapLoaded touches
        // the spinner, the filter buttons and the no-data text.
        this.setupScaleMap();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help:
                showHelpTour();
                // Returns false after handling help and share, so the item is reported as not
                // consumed.
                return false;
            case R.id.share:
                shareScreen();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the filter button colors
        updateToggleColors();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Remove pending callbacks to prevent memory leaks
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Makes the comparison line equal the main smoothed line and the comparison selections equal
     * the current filters, without a database query. Copying the map keeps a later reassignment of
     * processedData from touching smoothedData, though the arrays inside are shared. Example: with
     * locationCompare on and locationItems holding two of three location ids, filteredLocations
     * gets those two; with it off, all three.
     */
    private void resetFilteredData() {
        // Reload from loaded smoothedData if available
        if (smoothedData != null) {
            processedData = new HashMap<>(smoothedData);
        } else {
            processedData = null;
        }
        // Use the filter selections where active, else the full lists
        filteredLocations = new ArrayList<>((locationCompare) ? locationItems : allLocations);
        filteredPersons = new ArrayList<>((personCompare) ? personItems : allPersons);
        // Primary actions live in action1Items.
        filteredAction1 = new ArrayList<>((action1Compare) ? action1Items : allActions);
        filteredAction2 = new ArrayList<>((action2Compare) ? action2Items : allActions);

        // Put the copied data on the compare line
        if (graphView != null && processedData != null && processedData.get("times") != null) {
            // Set directly because updateGraph only sets compare data on a chart that reports
            // none.
            graphView.setCompareData((double[]) processedData.get("times"), (double[]) processedData.get("values"));
        }
        // Update graph
        updateGraph();
    }

    private void setupScaleMap() {
        // Load the scale map in the background and handle it in the observer
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        // The query runs off the UI thread, and the result is delivered to onScaleMapLoaded while
        // the fragment is still added. An error leaves the spinner empty and hides the progress
        // indicator.
        Observable.fromCallable(() -> fetchScaleMap(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    // The raw Observer hands onNext an Object, hence the cast in deliver.
                    @Override public void onSubscribe(Disposable disposable) {}
                    @Override
                    public void onNext(Object result) { deliver((LinkedHashMap) result); }
                    public void deliver(LinkedHashMap result) { if (isAdded()) onScaleMapLoaded(result); }
                    @Override public void onError(Throwable t) { Log.e(TAG, "Failed to load scales", t); progressIndicator.setVisibility(View.GONE); }
                    @Override public void onComplete() {}
                });
    }

    /**
     * The 0 argument is passed unchanged to every database call in this class.
     */
    private static LinkedHashMap fetchScaleMap(MoodDatabaseHelper db) {
        // Runs in a worker thread — pure database access, no UI touches
        return db.getScaleAverages(0);
    }

    /**
     * Runs after a chart is built or when there is no data. The first call seeds the comparison
     * line from the smoothed main line; after that, a scale change (needsRefresh) requeries the
     * comparison data and any other change only refreshes the compare controls.
     */
    private void onDataChanged() {
        if (firstLoad) {
            firstLoad = false;
            resetFilteredData();
        } else {
            if (needsRefresh) {
                startComparisonTask();
            } else {
                updateGraph();
            }
        }
    }

    private void onScaleMapLoaded(final LinkedHashMap result) {
        scaleMap = new LinkedHashMap<>(result);

        if (!scaleMap.isEmpty()) {
            // Build the spinner arrays from the scale map
            scaleLabels = new String[scaleMap.size()];
            // The LinkedHashMap's key order gives the spinner order, and the first id becomes the
            // default scale.
            scaleIds = (String[]) scaleMap.keySet().toArray(new String[scaleMap.size()]);
            scaleColors = new String[scaleIds.length];
            for (int i = 0; i < scaleIds.length; i++) {
                // Each value must be a HashMap with String label and color entries, or these casts
                // throw ClassCastException.
                scaleLabels[i] = (String) ((HashMap) scaleMap.get(scaleIds[i])).get("label");
                scaleColors[i] = (String) ((HashMap) scaleMap.get(scaleIds[i])).get("color");
            }
            if (scaleLabels.length > 0) {
                selectedScale = scaleIds[0];
            }

            // Add pro_subscript string to scales that are Pro only
            if (!((BaseActivity) getContext()).isProUser()) {
                for (int i = 0; i < scaleLabels.length; i++) {
                    if (extraScaleIds.contains(scaleIds[i])) {
                        scaleLabels[i] = scaleLabels[i] + getString(R.string.pro_subscript);
                    }
                }
            }
        }

        // An empty map leaves selectedScale unchanged, which on first load is still the none
        // sentinel.
        boolean noScales = selectedScale.equals(getString(R.string.none));

        // A non-null locationButton means the views are bound; the no-data state is then shown
        // with recolored buttons and a single-entry spinner.
        if (noScales && locationButton != null) {
            showNoData();
            updateToggleColors();
            setupNoScaleSpinner();
        } else if (scaleSpinner != null) {
            setupScaleSpinner();
        }
    }

    /**
     * Sets every comparison selection back to the full lists and requeries; unlike
     * resetFilteredData it runs the database query, so the comparison line is recomputed rather
     * than copied.
     */
    private void resetCompare() {
        filteredLocations = new ArrayList<>(allLocations);
        filteredPersons = new ArrayList<>(allPersons);
        filteredAction1 = new ArrayList<>(allActions);
        filteredAction2 = new ArrayList<>(allActions);

        startComparisonTask();

    }


    /**
     * On the first load onDataChanged then runs resetFilteredData; with no smoothed data yet,
     * processedData becomes null and updateGraph shows the compare controls as inactive or
     * unavailable.
     */
    private void showNoData() {
        noDataText.setVisibility(View.VISIBLE);
        progressIndicator.setVisibility(View.GONE);
        onDataChanged();
    }

    private void setupScaleSpinner() {
        // Setup ArrayAdapter
        ArrayAdapter<String> scaleAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_headerlike, scaleLabels);
        scaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.scaleSpinner.setAdapter(scaleAdapter);

        this.scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                        @Override
                                                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                            // Do not allow selection of Pro_only scales if not Pro user...
                                                            if (!(((InsightFeelActivity) getActivity()).isProUser()) & extraScaleIds.contains(scaleIds[i])) {
                                                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                                                dialog.setMessage(R.string.pro_scales_selected_summary)
                                                                        .setTitle(R.string.pro_scales_selected);

                                                                dialog.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        ((InsightFeelActivity) getActivity()).showPurchaseDialog(0);
                                                                    }
                                                                });
                                                                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                    }
                                                                });
                                                                // Moving the spinner back to selectedIndex is a
                                                                // change of position, so this listener runs again
                                                                // for that index and, being past the first
                                                                // selection, reloads that scale.
                                                                AlertDialog alertDialog = dialog.create();
                                                                alertDialog.show();
                                                                //revert to previous spinner item
                                                                scaleSpinner.setSelection(selectedIndex);
                                                            } else {
                                                                // Accepted pick: the id is stored even for the
                                                                // first, automatic call, so the load at the end of
                                                                // this method uses it.
                                                                selectedScale = scaleIds[i];
                                                                // Load data if not first time run
                                                                selectedCount += 1;
                                                                // The first call fires when the adapter is set and
                                                                // is covered by the startDataTask at the end of this
                                                                // method; later calls reload without the summary,
                                                                // flag the comparison for a requery and block the
                                                                // compare toggles until it is done.
                                                                if (selectedCount > 1) {
                                                                    restartDataTask();
                                                                    needsRefresh = true;
                                                                    showCompareLoading();
                                                                    selectedIndex = i;
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onNothingSelected(AdapterView<?> adapterView) {
                                                        }
                                                    }
        );
        // Start data retrieval
        startDataTask(true);
    }

    /**
     * Shows only the none entry and sets no listener, so picking it does nothing.
     */
    private void setupNoScaleSpinner() {
        // Setup ArrayAdapter
        ArrayList<String> no_scale = new ArrayList<>();
        no_scale.add(getString(R.string.none));
        ArrayAdapter<String> scaleAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_headerlike, no_scale);
        scaleAdapter.setDropDownViewResource(R.layout.custom_spinner);
        this.scaleSpinner.setAdapter(scaleAdapter);
    }

    /**
     * True until the first onDataChanged, which seeds the comparison line from the main line.
     */
    private boolean firstLoad = true;

    private void bindCompareViews(View view) {
        this.compareButtons = view.findViewById(R.id.ll_feel_compare_buttons);
        this.compareButton = view.findViewById(R.id.btn_feel_compare);
        // compareVisible starts true, so the compare panel starts hidden.
        setCompareVisible(!compareVisible);
        this.compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compareVisible = !compareVisible;
                setCompareVisible(!compareVisible);
            }
        });

        this.compareProgress = view.findViewById(R.id.pi_feel_compare);

        this.compareActivateToggle = view.findViewById(R.id.tb_feel_compare_activate);
        this.compareActivateToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each toggle acts only while its gate flag is set; the loading and unavailable
                // states clear the gates.
                if (compareActivateEnabled) {
                    toggleComparison();
                }
            }
        });

        this.compareInheritToggle = view.findViewById(R.id.tb_feel_compare_inherit);
        this.compareInheritToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (compareInheritEnabled) {
                    resetFilteredData();
                }
            }
        });

        this.compareInspectToggle = view.findViewById(R.id.tb_feel_compare_inspect);
        this.compareInspectToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (compareInspectEnabled) {
                    showCompareDialog();
                }
            }
        });

        this.compareResetToggle = view.findViewById(R.id.tb_feel_compare_reset);
        this.compareResetToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (compareResetEnabled) {
                    resetCompare();
                }
            }
        });

    }

    private void bindFilterViews(View view) {
        this.locationButton = view.findViewById(R.id.tb_feel_location);
        this.personButton = view.findViewById(R.id.tb_feel_person);
        this.action1Button = view.findViewById(R.id.tb_feel_action1);
        this.action2Button = view.findViewById(R.id.tb_feel_action2);

        this.locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A domain with no survey entries opens no dialog. All four dialogs share one tag,
                // which the on...ItemsChanged callbacks use to find the open one.
                if (hasLocation) {
                    SelectionDialogFragment frag = SelectionDialogFragment.newInstance(FeelDomain.LOCATION, locationItems);
                    frag.show(getChildFragmentManager(), "dialogShowCurrentSelection");
                }
            }
        });

        this.personButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasPerson) {
                    SelectionDialogFragment frag = SelectionDialogFragment.newInstance(FeelDomain.PERSON, personItems);
                    frag.show(getChildFragmentManager(), "dialogShowCurrentSelection");
                }
            }
        });

        this.action1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasAction1) {
                    SelectionDialogFragment frag = SelectionDialogFragment.newInstance(FeelDomain.ACTION1, action1Items);
                    frag.show(getChildFragmentManager(), "dialogShowCurrentSelection");
                }
            }
        });

        this.action2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasAction2) {
                    SelectionDialogFragment frag = SelectionDialogFragment.newInstance(FeelDomain.ACTION2, action2Items);
                    frag.show(getChildFragmentManager(), "dialogShowCurrentSelection");
                }
            }
        });

        this.filterButtons = view.findViewById(R.id.ll_feel_filter_buttons);
        this.filterButton = view.findViewById(R.id.btn_feel_filter);
        // No call here shows or hides the filter panel, so its first state comes from the layout.
        this.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterVisible = !filterVisible;
                setFilterVisible(!filterVisible);
            }
        });
    }

    private void shareScreen() {
        ShareHelper.shareView(rootView, getContext());
    }


    /**
     * Only domains with survey entries are offered, each with its current comparison selection,
     * and the secondary action only when the primary one is present too. Example: with entries for
     * persons and secondary actions only, the dialog gets PERSON alone.
     */
    private void showCompareDialog() {
        ArrayList<FeelDomain> activeFilters = new ArrayList<>();
        HashMap<FeelDomain, ArrayList> filterData = new HashMap<>();
        if (hasLocation) {
            activeFilters.add(FeelDomain.LOCATION);
            filterData.put(FeelDomain.LOCATION, filteredLocations);
        }
        if (hasPerson) {
            activeFilters.add(FeelDomain.PERSON);
            filterData.put(FeelDomain.PERSON, filteredPersons);
        }
        if (hasAction1) {
            activeFilters.add(FeelDomain.ACTION1);
            filterData.put(FeelDomain.ACTION1, filteredAction1);
            if (hasAction2) {
                activeFilters.add(FeelDomain.ACTION2);
                filterData.put(FeelDomain.ACTION2, filteredAction2);
            }
        }
        CompareDialogFragment frag = CompareDialogFragment.newInstance(activeFilters, filterData);
        frag.show(getChildFragmentManager(), "CONST_TAG_INSIGHTS_FEEL_COMPARE_DIALOG");
    }

    // Runs the help tour over the filter and compare controls
    private void showHelpTour() {
        // Both panels are opened so their buttons can be highlighted; compareVisible and
        // filterVisible keep their values.
        setCompareVisible(true);
        setFilterVisible(true);

        PrefsManager prefs = new PrefsManager(getContext(), "help_insights_feel_filter_compare");
        // Clearing the stored state for this sequence id lets the tour show again on every
        // request.
        prefs.resetShowcase();
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "help_insights_feel_filter_compare");

        // Define styling of the ShowcaseView elements
        ShowcaseConfig config = new ShowcaseConfig();
        // Each step appears after a 250 ms delay.
        config.setDelay(250L);
        sequence.setConfig(config);

        // Start on the overview
        SpannableString overviewText = AppUtils.buildStyledSpans(getString(R.string.insights_feel_fc_help_overview));
        MaterialShowcaseView showcaseView = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.blankHelpTarget)
                .setTitleText(getString(R.string.overview))
                .setDismissText(getString(R.string.next_))
                .setContentText(overviewText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        showcaseView.setConfig(config);
        // Make Overview text visible immediately
        try {
            // Reflection reads the declared field named v as a TextView and sets its alpha to 1;
            // if the field is missing or not accessible, the error is logged and the step is still
            // added.
            @SuppressLint("SoonBlockedPrivateApi")
            Field field = MaterialShowcaseView.class.getDeclaredField("v");
            field.setAccessible(true);
            ((TextView) field.get(showcaseView)).setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "No such field");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException");
        }
        sequence.addSequenceItem(showcaseView);

        // Show Spinner
        SpannableString scaleSpinnerText = AppUtils.buildStyledSpans(getString(R.string.help_scale_spinner));
        MaterialShowcaseView showcaseView2 = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.spinnerHelpTarget)
                .setShape(new RectangleShape())
                .setDismissText(getString(R.string.next_))
                .setContentText(scaleSpinnerText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        showcaseView2.setConfig(config);
        try {
            // Same alpha step as for the overview.
            @SuppressLint("SoonBlockedPrivateApi")
            Field field2 = MaterialShowcaseView.class.getDeclaredField("v");
            field2.setAccessible(true);
            ((TextView) field2.get(showcaseView2)).setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "No such field");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException");
        }
        sequence.addSequenceItem(showcaseView2);

        // Show date range
        SpannableString dateRangeText = AppUtils.buildStyledSpans(getString(R.string.help_date_range));
        MaterialShowcaseView showcaseView3 = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.dateRangeHelpTarget)
                .setShape(new RectangleShape())
                .setDismissText(getString(R.string.next_))
                .setContentText(dateRangeText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        showcaseView3.setConfig(config);
        try {
            // Same alpha step as for the overview.
            @SuppressLint("SoonBlockedPrivateApi")
            Field field3 = MaterialShowcaseView.class.getDeclaredField("v");
            field3.setAccessible(true);
            ((TextView) field3.get(showcaseView3)).setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "No such field");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException");
        }
        sequence.addSequenceItem(showcaseView3);

        // the rest
        MaterialShowcaseView locations = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.locationButton)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.insights_feel_fc_help_locations))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        // The filter button steps use plain strings; only the overview, spinner, date range and
        // show steps use styled spans.
        locations.setConfig(config);
        sequence.addSequenceItem(locations);

        MaterialShowcaseView persons = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.personButton)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.insights_feel_fc_help_persons))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        persons.setConfig(config);
        sequence.addSequenceItem(persons);

        MaterialShowcaseView action1 = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.action1Button)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.insights_feel_fc_help_act1))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        action1.setConfig(config);
        sequence.addSequenceItem(action1);

        MaterialShowcaseView action2 = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.action2Button)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.insights_feel_fc_help_act2))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        action2.setConfig(config);
        sequence.addSequenceItem(action2);

        SpannableString showText = AppUtils.buildStyledSpans(getString(R.string.insights_feel_fc_help_show));
        MaterialShowcaseView show = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.compareActivateToggle)
                .setDismissText(getString(R.string.next_))
                .setContentText(showText)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        show.setConfig(config);
        try {
            // Same alpha step as for the overview.
            @SuppressLint("SoonBlockedPrivateApi")
            Field field4 = MaterialShowcaseView.class.getDeclaredField("v");
            field4.setAccessible(true);
            ((TextView) field4.get(show)).setAlpha(1);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "No such field");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException");
        }
        sequence.addSequenceItem(show);

        MaterialShowcaseView inherit = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.compareInheritToggle)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.insights_feel_fc_help_inherit))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        inherit.setConfig(config);
        sequence.addSequenceItem(inherit);

        MaterialShowcaseView inspect = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.compareInspectToggle)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.insights_feel_fc_help_inspect))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        inspect.setConfig(config);
        sequence.addSequenceItem(inspect);

        MaterialShowcaseView reset = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.compareResetToggle)
                .setDismissText(getString(R.string.done))
                .setContentText(getString(R.string.insights_feel_fc_help_reset))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        reset.setConfig(config);
        sequence.addSequenceItem(reset);

        // Steps are shown in the order they were added, ending on the reset toggle.
        sequence.start();
    }

    /**
     * Each filter button gets one of three colors: hint when its domain has no entries, accent
     * when its restriction is on, primary otherwise. The buttons must already be bound; onResume
     * calls this unchecked and relies on onCreateView having run first.
     */
    private void updateToggleColors() {
        // Color the filter buttons by availability and active comparison
        if (hasLocation) {
            if (locationCompare) {
                this.locationButton.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            } else {
                this.locationButton.setColor(primaryTextColor);
            }
        } else {
            this.locationButton.setColor(hintTextColor);
        }
        if (hasPerson) {
            if (personCompare) {
                this.personButton.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            } else {
                this.personButton.setColor(primaryTextColor);
            }
        } else {
            this.personButton.setColor(hintTextColor);
        }
        if (hasAction1) {
            if (action1Compare) {
                this.action1Button.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            } else {
                this.action1Button.setColor(primaryTextColor);
            }
        } else {
            this.action1Button.setColor(hintTextColor);
        }
        if (hasAction2) {
            if (action2Compare) {
                this.action2Button.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            } else {
                this.action2Button.setColor(primaryTextColor);
            }
        } else {
            this.action2Button.setColor(hintTextColor);
        }
    }

    /**
     * Called on worker threads. Each key must map to a Boolean; a missing key unboxes null and
     * throws NullPointerException.
     */
    private void readSelectionFlags(HashMap surveySummaryForRange, Context context) {
        hasLocation = (boolean) surveySummaryForRange.get(context.getString(R.string.scale_misc_01_location_id));
        hasPerson = (boolean) surveySummaryForRange.get(context.getString(R.string.scale_misc_02_company_id));
        hasAction1 = (boolean) surveySummaryForRange.get(context.getString(R.string.scale_misc_03_action_primary_id));
        hasAction2 = (boolean) surveySummaryForRange.get(context.getString(R.string.scale_misc_04_action_secondary_id));
    }

    /**
     * Same as startDataTask except the survey summary is not reread, so the has... flags keep
     * their values. The three pipeline tasks are cancelled first; a cancelled AsyncTask does not
     * get onPostExecute, so it cannot chain into the next step.
     */
    private void restartDataTask() {
        if (!selectedScale.equals(getString(R.string.none))) {
            if (dataTask != null) {
                dataTask.cancel(true);
                dataTask = null;
            }
            if (smoothTask != null) {
                smoothTask.cancel(true);
                smoothTask = null;
            }
            if (graphTask != null) {
                graphTask.cancel(true);
                graphTask = null;
            }
            dataTask = new FeelDataTask(getContext());
            dataTask.execute();
        } else if (compareButtons != null) {
            onDataChanged();
        }
    }

    /**
     * With includeSummary true the run also rereads the per-domain flags for the current range and
     * recolors the filter buttons. Without a scale the chain is skipped and onDataChanged runs
     * directly, once the compare views are bound.
     */
    final void startDataTask(boolean includeSummary) {
        if (!selectedScale.equals(getString(R.string.none))) {
            if (dataTask != null) {
                dataTask.cancel(true);
                dataTask = null;
            }
            if (smoothTask != null) {
                smoothTask.cancel(true);
                smoothTask = null;
            }
            if (graphTask != null) {
                graphTask.cancel(true);
                graphTask = null;
            }
            dataTask = new FeelDataTask(getContext(), includeSummary);
            dataTask.execute();
        } else if (compareButtons != null) {
            onDataChanged();
        }
    }

    private void startComparisonTask() {
        // Cleared before starting so onDataChanged does not requery again; without a scale the
        // comparison line is dropped and updateGraph shows the controls as unavailable.
        needsRefresh = false;
        if (comparisonTask != null) {
            comparisonTask.cancel(true);
            comparisonTask = null;
        }
        if (!selectedScale.equals(getString(R.string.none))) {
            comparisonTask = new ComparisonDataTask(getContext());
            comparisonTask.execute();
        } else {
            processedData = null;
            updateGraph();
        }
    }

    /**
     * Enables all four compare toggles; updateGraph then sets the activate toggle's label and
     * color.
     */
    private void showCompareReady() {
        this.compareProgress.setVisibility(View.GONE);
        this.compareActivateToggle.setVisibility(View.VISIBLE);
        compareActivateEnabled = true;
        compareInheritEnabled = true;
        compareInspectEnabled = true;
        compareResetEnabled = true;
        this.compareInheritToggle.setColor(primaryTextColor);
        this.compareInspectToggle.setColor(primaryTextColor);
        this.compareResetToggle.setColor(primaryTextColor);
    }


    /**
     * Swaps the activate toggle for the progress indicator and blocks all toggles while data
     * loads.
     */
    final void showCompareLoading() {
        this.compareActivateToggle.setVisibility(View.GONE);
        this.compareProgress.setVisibility(View.VISIBLE);
        compareActivateEnabled = false;
        compareInheritEnabled = false;
        compareInspectEnabled = false;
        compareResetEnabled = false;
        this.compareInheritToggle.setColor(hintTextColor);
        this.compareInspectToggle.setColor(hintTextColor);
        this.compareResetToggle.setColor(hintTextColor);
    }

    /**
     * A scale is chosen but there is no comparison data or no chart: activate is greyed and
     * blocked, while inherit, inspect and reset stay usable to produce data.
     */
    private void showCompareInactive() {
        this.compareProgress.setVisibility(View.GONE);
        this.compareActivateToggle.setVisibility(View.VISIBLE);
        compareActivateEnabled = false;
        compareInheritEnabled = true;
        compareInspectEnabled = true;
        compareResetEnabled = true;
        this.compareActivateToggle.setColor(hintTextColor);
        this.compareInheritToggle.setColor(primaryTextColor);
        this.compareInspectToggle.setColor(primaryTextColor);
        this.compareResetToggle.setColor(primaryTextColor);
    }

    private void showCompareUnavailable() {
        // No scale selected, so comparison is unavailable
        this.compareProgress.setVisibility(View.GONE);
        this.compareActivateToggle.setVisibility(View.VISIBLE);
        compareActivateEnabled = false;
        compareInheritEnabled = false;
        compareInspectEnabled = false;
        compareResetEnabled = false;
        this.compareActivateToggle.setColor(hintTextColor);
        this.compareInheritToggle.setColor(hintTextColor);
        this.compareInspectToggle.setColor(hintTextColor);
        this.compareResetToggle.setColor(hintTextColor);
    }

    /**
     * Picks the compare control state: without a context nothing happens, the none scale gives
     * unavailable, missing processedData or chart gives inactive, otherwise ready. When ready, the
     * activate toggle reads hide in the accent color while the line is shown, or show in the
     * primary color while it is hidden.
     */
    private void updateGraph() {
        Context context = getContext();
        if (context != null) {
            if (!selectedScale.equals(context.getString(R.string.none))) {
                if (processedData != null & graphView != null) {
                    // Compare data is set only when the chart reports none, so a chart that
                    // already has some keeps it.
                    if (!graphView.hasCompareData()) {
                        graphView.setCompareData(Objects.requireNonNull((double[]) processedData.get("times")),
                                (double[]) processedData.get("values"));
                    }
                    showCompareReady();
                    // Show or hide the comparison line
                    if (showComparison) {
                        this.compareActivateToggle.setText(getString(R.string.hide));
                        this.compareActivateToggle.setColor(ContextCompat.getColor(context, R.color.colorAccent));
                        graphView.setShow_comp(true);
                    } else {
                        this.compareActivateToggle.setText(context.getString(R.string.show));
                        this.compareActivateToggle.setColor(primaryTextColor);
                        graphView.setShow_comp(false);
                    }
                } else {
                    showCompareInactive();
                }
            } else {
                showCompareUnavailable();
            }
        }
    }

    private void toggleComparison() {
        showComparison = !showComparison;
        // Flipping the flag only changes visibility; no data is reloaded.
        updateGraph();
    }

    private class SmoothDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a worker thread; smoothedData is replaced by an empty map first and filled
         * afterwards. More than 10 points are LOESS-smoothed with bandwidth 0.7 and one robustness
         * iteration, so with 20 points each local fit uses 14 neighbours; 10 or fewer pass through
         * unchanged.
         */
        protected Void smoothData(Void... unused) {
            // Regression smoothing in a background thread
            smoothedData = new HashMap();
            if (((double[]) (rawData.get("times"))).length > 10) {
                LoessInterpolator loess = new LoessInterpolator(0.7, 1);
                double[] smoothedYValues = loess.smooth((double[]) rawData.get("times"), (double[]) rawData.get("values"));
                smoothedData.put("times", rawData.get("times"));
                smoothedData.put("values", smoothedYValues);
            } else {
                smoothedData.put("times", rawData.get("times"));
                smoothedData.put("values", rawData.get("values"));
            }
            smoothDone = true;
            return null;
        }

        /**
         * Runs on the main thread after smoothing, so startGraphTask can create the chart there.
         */
        protected void onSmoothDone(Void unused) {
            super.onPostExecute(unused);
            // Load data into graph
            startGraphTask();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return this.smoothData(voids);
        }

        @Override
        protected void onPostExecute(Void v) {
            this.onSmoothDone(v);
        }

    }

    /**
     * onPreExecute on the main thread removes the previous chart and creates an empty one,
     * doInBackground loads the points into it, and onPostExecute attaches it and hands control to
     * onDataChanged. This task's graphView field shadows the fragment's, which keeps its previous
     * chart until onGraphBuilt.
     */
    private class GraphBuildTask extends AsyncTask<Void, Void, CompareLineChart> {
        private double[] rawTimes;
        private double[] rawValues;
        private double[] smoothedTimes;
        private double[] smoothedValues;
        private String label;
        private String color;

        private CompareLineChart graphView;
        private Context context;

        public GraphBuildTask(Context context, double[] rawTimes, double[] rawValues, double[] smoothedTimes,
                              double[] smoothedValues, String label, String color) {
            this.context = context;
            this.rawTimes = rawTimes;
            this.rawValues = rawValues;
            this.smoothedTimes = smoothedTimes;
            this.smoothedValues = smoothedValues;
            this.color = color;
            this.label = label;
        }

        protected CompareLineChart buildGraph(Void... unused) {
            // Populate graph with data
            if (context != null) {
                // The range bounds are milliseconds divided by 60000, i.e. minutes: 90,000 ms
                // becomes 1.5.
                graphView.setRoughSmoothDataInRange(rawTimes, rawValues, smoothedTimes, smoothedValues, label, color,
                        startDate.getTime() / 60000.0, endDate.getTime() / 60000.0);
                return graphView;
            }
            // A null context means onPreExecute built no chart, so there is nothing to fill.
            return null;
        }

        protected void onGraphBuilt(CompareLineChart graphView) {
            if (context != null) {
                // Add the graph to its container and animate it
                InsightFeelFilterCompareFragment.this.graphView = graphView;
                InsightFeelFilterCompareFragment.this.graphView.animateChart();
                graphContainer.addView(InsightFeelFilterCompareFragment.this.graphView);
                onDataChanged();
                // Clearing context makes both context checks fail from now on.
                context = null;
            }
        }

        @Override
        protected CompareLineChart doInBackground(Void... voids) {
            return this.buildGraph(voids);
        }

        @Override
        protected void onPostExecute(CompareLineChart graphView) {
            this.onGraphBuilt(graphView);
        }

        @Override
        protected void onPreExecute() {
            if (context != null) {
                // Remove the old graphView if present
                if (generatedViewId != null) {
                    View returnedView = graphContainer.findViewById(generatedViewId);
                    graphContainer.removeView(returnedView);
                    generatedViewId = null;
                }
                graphView = new CompareLineChart(context);
                // The fresh generated id lets the next run find and remove this chart; the y axis
                // is fixed to 0 through 100.
                generatedViewId = View.generateViewId();
                graphView.setId(generatedViewId);

                graphView.setYAxisRange(0, 100);
                graphView.fillLayout();
            }
        }
    }

    private void startGraphTask() {
        // Needs rawData, smoothedData and an entry for selectedScale in scaleMap. The main
        // progress indicator is hidden here, before the chart is built, and the label and color
        // come from that entry.
        progressIndicator.setVisibility(View.GONE);
        if (graphTask != null) {
            graphTask.cancel(true);
            graphTask = null;
        }
        graphTask = new GraphBuildTask(getActivity(), (double[]) rawData.get("times"), (double[]) rawData.get("values"),
                (double[]) smoothedData.get("times"),
                (double[]) smoothedData.get("values"),
                (String) ((HashMap) scaleMap.get(selectedScale)).get("label"),
                (String) ((HashMap) scaleMap.get(selectedScale)).get("color"));
        graphTask.execute();
    }


    /**
     * On a worker thread it optionally rereads the per-domain flags for the range, queries the
     * selected scale, turns the rows into increasing double arrays and prepares the smoothing
     * task; on the main thread it starts that task or shows the no-data state.
     */
    private class FeelDataTask extends AsyncTask<Void, Void, Void> {

        Context context;
        /**
         * success goes false when the query returns null; dataReady means smoothTask was created
         * and may be started.
         */
        boolean includeSummary = false;
        boolean success = true;
        private boolean dataReady = false;

        public FeelDataTask(Context context) {
            this.context = context;
        }

        public FeelDataTask(Context context, boolean loadSummary) {
            this.context = context;
            this.includeSummary = loadSummary;
        }

        protected Void loadFeel(Void... unused) {
            smoothDone = false;
            MoodDatabaseHelper db = new MoodDatabaseHelper(context);
            if (includeSummary) {
                HashMap surveySummaryForRange = db.getSurveySummaryForRange(startDate, endDate, 0);
                readSelectionFlags(surveySummaryForRange, context);
            }
            // A domain restricts the query only when it has entries and its comparison switch is
            // on.
            boolean restrict_location = (hasLocation & locationCompare);
            boolean restrict_person = (hasPerson & personCompare);
            boolean restrict_action_primary = (hasAction1 & action1Compare);
            boolean restrict_action_secondary = (hasAction2 & action2Compare);
            // Argument order is scale, locations, persons, primary actions, secondary actions.
            // action1Items holds the primary actions (see loadScales).
            HashMap result = db.querySurveyValues(selectedScale, locationItems, personItems,
                    action1Items, action2Items, restrict_location, restrict_person, restrict_action_primary,
                    restrict_action_secondary, startDate, endDate, 0);

            if (result != null) {
                rawData = new HashMap();
                double[] xValues = new double[((List<Integer>) result.get("times")).size()];
                // Shift repeated times so they keep increasing, as LOESS needs distinct x values

                double value = 0.0;
                // Times are made strictly increasing: a time not above the last kept one becomes
                // that value plus 0.1. Example: 5, 5, 5, 7 become 5, 5.1, 5.2, 7. A first time of
                // 0 or below becomes 0.1, since value starts at 0.0.
                for (int row = 0; row < ((List<Integer>) result.get("times")).size(); row++) {
                    double current = ((List<Integer>) result.get("times")).get(row).doubleValue();
                    if (current <= value) {
                        value += 0.1;
                    } else {
                        value = current;
                    }
                    xValues[row] = value;
                }
                double[] yValues = new double[((List<Integer>) result.get("values")).size()];
                for (int row = 0; row < ((List<Integer>) result.get("values")).size(); row++) {
                    yValues[row] = (double) ((List<Integer>) result.get("values")).get(row);
                }
                rawData.put("times", xValues);
                rawData.put("values", yValues);

                // if running, cancel regression smoothing
                if (smoothTask != null) {
                    smoothTask.cancel(true);
                    smoothTask = null;
                }
                if (graphTask != null) {
                    graphTask.cancel(true);
                    graphTask = null;
                }
                // The smoothing task is only created here; AsyncTask.execute must be called on the
                // main thread, so it starts in onFeelLoaded.
                smoothTask = new SmoothDataTask();
                dataReady = true;
            } else {
                success = false;
            }
            return null;
        }

        protected void onFeelLoaded(Void unused) {
            super.onPostExecute(unused);

            noDataText.setVisibility(View.GONE);
            // The progress indicator stays up until startGraphTask hides it, or showNoData does on
            // failure.
            progressIndicator.setVisibility(View.VISIBLE);

            // Start smoothing in background thread
            if (dataReady) {
                smoothTask.execute();
            }
            // A non-null locationButton means the filter buttons are bound.
            if (includeSummary && locationButton != null) {
                updateToggleColors();
            }

            // Show no-data message
            if (!success) {
                showNoData();
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            return this.loadFeel(voids);
        }

        @Override
        protected void onPostExecute(Void v) {
            this.onFeelLoaded(v);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread inside execute, so the previous chart is
            // removed before the new data loads.
            super.onPreExecute();
            // Remove the old graphView if present
            if (generatedViewId != null) {
                View returnedView = graphContainer.findViewById(generatedViewId);
                graphContainer.removeView(returnedView);
                generatedViewId = null;
            }
        }
    }

    private class LoadScalesTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public LoadScalesTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on a worker thread with no onPostExecute. The lists below are only assigned in the
         * background; until then the full lists are empty and the others null.
         */
        protected Void loadScales(Void... unused) {
            MoodDatabaseHelper db = new MoodDatabaseHelper(context);
            HashMap surveySummary = db.getSurveySummary(0);
            // These flags come from the whole-history summary; a FeelDataTask run with
            // includeSummary replaces them with the flags for the current range.
            readSelectionFlags(surveySummary, context);
            HashMap idLists = db.getIdLists(0);
            locationItems = (ArrayList) idLists.get("locations");
            personItems = (ArrayList) idLists.get("persons");
            // The database's single action list feeds the primary domain.
            action1Items = (ArrayList) idLists.get("actions");
            action2Items = new ArrayList<>(action1Items); // secondary actions start as a copy of the primary ones

            // Store complete lists for source of truth
            allLocations = new ArrayList<>(locationItems);
            allPersons = new ArrayList<>(personItems);
            allActions = new ArrayList<>(action1Items);

            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return this.loadScales(voids);
        }
    }

    private void setCompareVisible(boolean value) {
        // true shows the compare buttons and sets one label, false hides them and sets the other.
        if (value == true) {
            // View was set to visible, reverse and set new text
            compareButtons.setVisibility(View.VISIBLE);
            compareButton.setText(getString(R.string.compare_));
        } else {
            compareButtons.setVisibility(View.GONE);
            compareButton.setText(getString(R.string.compare__));
        }
    }

    private void setFilterVisible(boolean value) {
        if (value == true) {
            // View set to visible, reverse and set new text
            filterButtons.setVisibility(View.VISIBLE);
            filterButton.setText(getString(R.string.filter_));
        } else {
            filterButtons.setVisibility(View.GONE);
            filterButton.setText(getString(R.string.filter__));
        }
    }

    /**
     * Return the current list for a filter domain.
     */
    public ArrayList getItemsFor(FeelDomain domain) {
        // Returns the fragment's own list, not a copy, so a caller's edits change it; an unknown
        // domain gives a new empty list, and a list not loaded yet gives null.
        ArrayList list = new ArrayList();
        switch (domain) {
            case LOCATION:
                list = locationItems;
                break;
            case PERSON:
                list = personItems;
                break;
            case ACTION1:
                list = action1Items;
                break;
            case ACTION2:
                list = action2Items;
                break;
            default:
                break;
        }
        return list;
    }

    /**
     * Receive the comparison selections keyed by domain and
     * reload the comparison data via startComparisonTask().
     */
    public void applyFilterMap(HashMap filterMap) {
        // A null or empty map leaves every selection and the comparison line unchanged.
        if (filterMap == null || filterMap.isEmpty()) {
            return;
        }
        // Store the selection for each domain
        Set<FeelDomain> domains = filterMap.keySet();
        // Keys must be FeelDomain values, or the loop throws ClassCastException. Domains missing
        // from the map keep their previous selection, and each stored list is the map's own
        // object.
        for (FeelDomain domain : domains) {
            switch (domain) {
                case LOCATION:
                    filteredLocations = (ArrayList) filterMap.get(domain);
                    break;
                case PERSON:
                    filteredPersons = (ArrayList) filterMap.get(domain);
                    break;
                case ACTION1:
                    filteredAction1 = (ArrayList) filterMap.get(domain);
                    break;
                case ACTION2:
                    filteredAction2 = (ArrayList) filterMap.get(domain);
                    break;
                default:
                    break;
            }
        }
        // Cancel old processed data and re-process
        startComparisonTask();
    }

    /**
     * When user creates/edits an action list.
     *
     * @param data    List of selected items
     * @param primary true for the primary action list, false for the secondary one
     */
    public void onActionItemsChanged(ArrayList data, boolean primary) {
        // Contents are replaced in place so the list object returned by getItemsFor stays the
        // same. No data task is started, so the chart keeps its data until the next reload.
        if (primary) {
            action1Items.clear();
            action1Items.addAll(data);
        } else {
            action2Items.clear();
            action2Items.addAll(data);
        }
        // Update selection dialog if showing
        SelectionDialogFragment fragment = (SelectionDialogFragment) getChildFragmentManager().findFragmentByTag("dialogShowCurrentSelection");
        // An open selection dialog found under the shared tag gets the new list.
        if (fragment != null) {
            fragment.updateSelection(data);
        }
    }

    /**
     * Same in-place replacement as onActionItemsChanged, for locations.
     */
    public void onLocationItemsChanged(ArrayList data) {
        // Update list of possible locations
        locationItems.clear();
        locationItems.addAll(data);

        // Update selection dialog if showing
        SelectionDialogFragment fragment = (SelectionDialogFragment) getChildFragmentManager().findFragmentByTag("dialogShowCurrentSelection");
        if (fragment != null) {
            fragment.updateSelection(data);
        }
    }

    /**
     * Same in-place replacement as onActionItemsChanged, for persons.
     */
    public void onPersonItemsChanged(ArrayList data) {
        // Update list of possible people
        personItems.clear();
        personItems.addAll(data);
        // Update selection dialog if showing

        SelectionDialogFragment fragment = (SelectionDialogFragment) getChildFragmentManager().findFragmentByTag("dialogShowCurrentSelection");
        if (fragment != null) {
            fragment.updateSelection(data);
        }
    }

                /**
                 * Turns on the restriction for one domain and reloads the main line without
                 * rereading the summary. needsRefresh is not set here, so after the rebuild
                 * onDataChanged only refreshes the controls and the comparison line keeps its
                 * data.
                 */
                public void enableCompare(FeelDomain domain) {
            switch (domain) {
                case LOCATION:
                    locationCompare = true;
                    break;
                case PERSON:
                    personCompare = true;
                    break;
                case ACTION1:
                    action1Compare = true;
                    break;
                case ACTION2:
                    action2Compare = true;
                    break;
                default:
                    break;
            }
            updateToggleColors();
            restartDataTask();
        }

        /**
         * Mirror of enableCompare: the domain no longer restricts the main-line query.
         */
        public void disableCompare(FeelDomain domain) {
            switch (domain) {
                case LOCATION:
                    locationCompare = false;
                    break;
                case PERSON:
                    personCompare = false;
                    break;
                case ACTION1:
                    action1Compare = false;
                    break;
                case ACTION2:
                    action2Compare = false;
                    break; default: break; }
            updateToggleColors();
            restartDataTask();
        }

        /**
         * Requeries the comparison line from the filtered selections and smooths it like the main
         * line in one worker step, then pushes it to the chart on the main thread.
         */
        private class ComparisonDataTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public ComparisonDataTask(Context context) {
            this.context = context;
        }

        protected Void loadComparison(Void... unused) {
            MoodDatabaseHelper db = new MoodDatabaseHelper(context);

            // Restrict a domain only where its selection differs from the full list
            String scale = selectedScale;
            ArrayList locations = filteredLocations;
            ArrayList persons = filteredPersons;
            ArrayList actions1 = filteredAction1;
            ArrayList actions2 = filteredAction2;

            HashMap result;
            boolean restrict_location = hasLocation & !AppUtils.haveSameElements(filteredLocations, allLocations);
            boolean restrict_person = hasPerson & !AppUtils.haveSameElements(filteredPersons, allPersons);
            boolean restrict_action_primary = hasAction1 & !AppUtils.haveSameElements(filteredAction1, allActions);
            boolean restrict_action_secondary = hasAction2 & !AppUtils.haveSameElements(filteredAction2, allActions);

            result = db.querySurveyValues(scale, locations, persons, actions1, actions2,
                    restrict_location, restrict_person, restrict_action_primary, restrict_action_secondary,
                    startDate, endDate, 0);
            // Perform same processing as original data, in a map of its own that replaces
            // processedData only when complete, since the chart reads it on the main thread.
            HashMap comparisonData = new HashMap();
            if (result != null) {
                HashMap comparisonRawData = new HashMap();
                // Same strictly increasing time shift as in FeelDataTask, e.g. 3, 3, 4 become 3,
                // 3.1, 4.
                double[] xValues = new double[((List<Integer>) result.get("times")).size()];
                double value = 0.0;
                for (int row = 0; row < ((List<Integer>) result.get("times")).size(); row++) {
                    double current = ((List<Integer>) result.get("times")).get(row).doubleValue();
                    if (current <= value) {
                        value += 0.1;
                    } else {
                        value = current;
                    }
                    xValues[row] = value;
                }
                double[] yValues = new double[((List<Integer>) result.get("values")).size()];
                for (int row = 0; row < ((List<Integer>) result.get("values")).size(); row++) {
                    yValues[row] = (double) ((List<Integer>) result.get("values")).get(row);
                }
                comparisonRawData.put("times", xValues);
                comparisonRawData.put("values", yValues);

                // Run analysis based on number of data samples
                int numPoints = yValues.length;
                // Same rule as SmoothDataTask: more than 10 points are LOESS-smoothed, 10 or fewer
                // are used as they are.
                if (numPoints > 10) {
                    LoessInterpolator analysis = new LoessInterpolator(0.7, 1);
                    double[] loessResult = analysis.smooth((double[]) comparisonRawData.get("times"),
                            (double[]) comparisonRawData.get("values"));

                    // Put loessResult on y axis and comparisonRawData on x axis
                    comparisonData.put("times", comparisonRawData.get("times"));
                    comparisonData.put("values", loessResult);
                } else {
                    comparisonData.put("times", comparisonRawData.get("times"));
                    comparisonData.put("values", comparisonRawData.get("values"));
                }
                // Assigned from this worker thread; a null query result clears it, which
                // updateGraph shows as inactive.
                processedData = comparisonData;
            } else {
               processedData = null;
            }
            return null;
        }

        protected void onComparisonLoaded(Void unused) {
            super.onPostExecute(unused);

            // The new data goes onto the current chart even if it already has compare data, unlike
            // updateGraph, which only fills a chart that has none.
            if (graphView != null & processedData != null) {
                graphView.setCompareData(Objects.requireNonNull((double[]) processedData.get("times")),
                        (double[]) processedData.get("values"));
            }
            // Refresh the compare controls once the view exists
            if (rootView != null) {
                updateGraph();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return this.loadComparison(voids);
        }

        @Override
        protected void onPostExecute(Void v) {
            this.onComparisonLoaded(v);
        }
    }
}
