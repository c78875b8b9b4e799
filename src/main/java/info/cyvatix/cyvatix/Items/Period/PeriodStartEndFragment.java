/*
 * Screen listing every period with a toggle, so the user can choose the periods whose selection is
 * saved with the timestamp passed to newInstance. When the list is empty, onViewCreated starts a
 * background database load. onPeriodsLoaded then records which periods start selected, sorts the
 * list and hands it to a PeriodAdapter, whose toggles flip each period's watched flag. Save
 * compares those flags with the initial selection and writes only the differences, while cancel
 * writes nothing; both end by calling the host's onPeriodsSaved. The menu adds a search box that
 * filters the adapter, plus two sort dialogs, and the add button opens CreatePeriodFragment.
 */
package info.cyvatix.cyvatix.Items.Period;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.period.Episode;
import app.period.PeriodComparators;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import sorting.LogSortEnvir;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * {@link PeriodStartEndListener} interface.
 */
public class PeriodStartEndFragment extends Fragment implements SortDialogFragment.SortTypeListener{

    // region CLASS VARIABLES

    private Long timestamp = 0L;

    /**
     * The number of columns you want your list to display
     */
    private int spanCount = 1;

    /**
     * Host activity, checked in onAttach and cleared in onDetach; the same activity is handed to
     * the adapter for toggle events.
     */
    private PeriodStartEndListener listener;

    /**
     * List to hold all entries to display
     */
    List periods;

    /**
     * Field representing the RecyclerView of our layout xml
     */
    RecyclerView recyclerView;

    /**
     * Field representing the FAB of our layout xml
     */
    FloatingActionButton addButton;

    /**
     * Visible until the first load finishes, and hidden straight away when the list is already
     * filled.
     */
    private CircularProgressIndicator progressBar;

    /**
     * Collects the handles of background queries so that onDestroy can dispose them together.
     */
    private CompositeDisposable disposables;

    /**
     * Chosen sort type, default: most recent
     */
    private SortType sortType = SortType.RECENT;

    /**
     * Shared Preferences used to store and load the default sort order
     */
    private SharedPreferences prefs;

    /**
     * Episode numbers of periods that start selected. saveChanges compares against it, and the
     * adapter reads the same list object.
     */
    private ArrayList savedIds = new ArrayList();

    private SearchView searchView;
    private Button saveButton;
    private Button cancelButton;

    // endregion CLASS VARIABLES

    // region CONSTRUCTORS

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PeriodStartEndFragment() {
    }

    /**
     * The timestamp travels in the arguments bundle so it survives recreation; onCreate reads it
     * back.
     */
    public static PeriodStartEndFragment newInstance(long timestamp) {
        PeriodStartEndFragment fragment = new PeriodStartEndFragment();
        Bundle args = new Bundle();
        args.putLong("timestamp", timestamp);

        fragment.setArguments(args);
        return fragment;
    }

    // endregion CONSTRUCTORS

    // region HELPER METHODS

    /**
     * Shows the dialog for setting a sorting type
     */
    private void showSortDialog() {
        // Passes the sort environment, the current sort type's value and a false smart flag, then
        // shows the dialog under its tag in the child fragment manager.
        SortPeriodDialog mSortDialog = new SortPeriodDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_PERIOD_SORT_ENVIR, LogSortEnvir.SURVEY.getSortEnvir());
        args.putInt(ARG_PERIOD_SORT_CURRENT, sortType.getSortType());
        args.putBoolean(ARG_SORT_SMART, false);
        mSortDialog.setArguments(args);
        mSortDialog.show(getChildFragmentManager(), TAG_PERIOD_SORT_DIALOG);
    }

    private void loadPeriods() {
        MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());

        // The query runs on a worker thread, and the result is delivered on the main thread, where
        // view fields may be touched.
        Observable.fromCallable(() -> {
                    return queryPeriods(helper);
                })
                .subscribeOn(Schedulers.io()) // Schedule on background thread
                .observeOn(AndroidSchedulers.mainThread()) // Listen to results on Android main thread
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object obj) {
                        // The result of getPeriods(0) is passed on unchanged.
                        handlePeriods((List) obj);
                    }

                    @Override
                    public void onError(Throwable e) {
                        addButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {

                    }

                    private void handlePeriods(List periods) {
                        onPeriodsLoaded(periods);
                    }
                });
    }

    private static ArrayList queryPeriods(MoodDatabaseHelper helper) {
        return helper.getPeriods(0);
    }
    /**
     * Looks up one period by its name, as used after CreatePeriodFragment has stored a new one.
     */
    private static Episode queryPeriod(MoodDatabaseHelper helper, String name) {
        return helper.getPeriodByName(name, 0);
    }

    private void onPeriodsLoaded(List periods) {
        // The loaded list replaces the empty one from onCreate; the adapter keeps its old data
        // until sortPeriods calls setItems.
        this.periods = periods;

        for (Episode p : (List<Episode>) periods) {
            // A start time of 0 marks a period as selected at start. savedIds is only appended to
            // here, so this relies on the load running while the list is empty.
            if (p.getStartTime() == 0) {
                savedIds.add(p.getEpisodeNumber());
            }
        }
        addButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Sorting also pushes the list into the adapter, so the rows appear only now.
        sortPeriods();
    }

    /**
     * Builds two lists of differences. For example, with savedIds [1, 2] and periods 2 and 3
     * watched, 3 is added and 1 removed, while 2 is left alone.
     */
    private void saveChanges() {
        // Save changes
        ArrayList addEpisodes = new ArrayList();
        ArrayList removeEpisodes = new ArrayList();

        for (Episode p : (List<Episode>) periods) {
            if (p.isWatched()) {
                if (!savedIds.contains(p.getEpisodeNumber())) {
                    addEpisodes.add(p.getEpisodeNumber());
                }
            } else {
                if (savedIds.contains(p.getEpisodeNumber())) {
                    removeEpisodes.add(p.getEpisodeNumber());
                }
            }
        }

        // The write runs on a worker thread, and this method does not wait for it.
        saveSelection(timestamp, addEpisodes, removeEpisodes);

        // The host is told as soon as the write has been started.
        listener.onPeriodsSaved();
    }

    private void saveSelection(Long timestamp, ArrayList addEpisodes, ArrayList removeEpisodes) {
        MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The add and remove lists are fresh local lists, so nothing in the fragment
                // changes them while this runs.
                helper.updatePeriodEpisodes(timestamp, addEpisodes, removeEpisodes, 0);
            }
        });
        thread.start();
    }

    /**
     * Sorts all items using the current sort type and updates the displayed list
     */
    private void sortPeriods() {

        // Sort list according to the selected sort type
        switch (sortType) {
            // Sorts in place on periods, the same list that saveChanges and addPeriod use.
            case RECENT:
                Collections.sort(periods, PeriodComparators.RECENT);
                break;
            case ALPHA:
                Collections.sort(periods, PeriodComparators.ALPHA);
                break;
        }
        // Before onCreateView there is no adapter; the view hands the sorted list to a new adapter
        // when it is created.
        if (recyclerView != null) {
            ((PeriodAdapter) recyclerView.getAdapter()).setItems(periods);
        }
    }

    public void addPeriod(Episode p) {
        // A new period starts toggled on, so saveChanges adds it unless the user turns it off. It
        // goes to the top, ahead of the sort order, until the next sort.
        p.setWatched(true);
        periods.add(0, p);

        if (recyclerView != null) {
            ((PeriodAdapter) recyclerView.getAdapter()).setItems(periods);
        }
    }

    // endregion HELPER METHODS

    // region OVERRIDE METHODS

    /**
     * Show a dialog to choose a default sort type and sort the periods accordingly
     */
    public void showDefaultSortDialog() {
        // The dialog gets this fragment as listener and no smart option; the choice comes back
        // through onSortTypeChanged.
        SortDialogFragment dialog = new SortDialogFragment(sortType, this, false);
        // Show the sort dialog window
        dialog.show(getChildFragmentManager(), TAG_PERIOD_DEFAULT_SORT_DIALOG);
    }

    /**
     * Sort the list with the given type
     *
     * @param selectedType chosen type of sorting
     */
    public void applySortType(SortType selectedType) {
        // Changes only this instance's order; unlike onSortTypeChanged, nothing is stored.
        sortType = selectedType;
        sortPeriods();
    }

    public void addPeriodByName(String itemName) {
        MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());

        // Same worker-then-main-thread pattern as loadPeriods; here the handle is added to
        // disposables when the query starts.
        Observable.fromCallable(() -> {
                    return queryPeriod(helper, itemName);
                })
                .subscribeOn(Schedulers.io()) // Schedule on background thread
                .observeOn(AndroidSchedulers.mainThread()) // Listen to results on Android main thread
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object obj) {
                        handleQueriedPeriod((Episode) obj);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    private void handleQueriedPeriod(Episode period) {
                        // The fetched period is added as watched at the top of the list.
                        addPeriod(period);
                    }

                });

    }

    /**
     * Called when the sort type is changed in the dialog.
     * Sorts the list and saves the type as the default sort order
     */
    @Override
    public void onSortTypeChanged(SortType selectedType) {
        applySortType(selectedType);

        // Save default sort order to shared preferences
        SharedPreferences.Editor editor = prefs.edit();
        // Stored with getValue; onAttach reads it back through SortType.fromInteger.
        editor.putInt(ARG_PERIOD_DEFAULT_SORT_CURRENT, selectedType.getValue());
        editor.apply();
    }

    /**
     * Called when the fragment is added to an activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PeriodStartEndListener) {
            // The host must implement the listener, or attaching fails with the message below.
            listener = (PeriodStartEndListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PeriodStartEndListener");
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Load default period sort order from shared preferences
        int defaultSort = prefs.getInt(ARG_PERIOD_DEFAULT_SORT_CURRENT, 1);
        // When nothing is stored yet, 1 is passed to fromInteger.
        sortType = SortType.fromInteger(defaultSort);
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and disposed in onDestroy.
        disposables = new CompositeDisposable();

        if (getArguments() != null) {
            // Without arguments the timestamp stays 0.
            timestamp = getArguments().getLong("timestamp");
        }

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // An empty list makes onViewCreated load from the database. The list outlives the view
        // while the fragment waits on the back stack.
        periods = new ArrayList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_period_start_end, menu);

        MenuItem filterItem = menu.findItem(R.id.search_period);
        searchView = (SearchView) filterItem.getActionView();
        // Shows the search field expanded instead of as an icon.
        searchView.setIconifiedByDefault(false);

        AppUtils.resetLayout(searchView);


        // Restricting the maximum size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int addWidth = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_add_white_24dp, null).getIntrinsicWidth();
        // Leaves room for five add-icon widths; e.g. a 1080 px wide screen and a 72 px icon give a
        // maximum width of 720 px.
        searchView.setMaxWidth(width - addWidth * 5);


        // Filtering runs on submit and on every text change, both through setFilterText.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((PeriodAdapter) recyclerView.getAdapter()).setFilterText(query);
                // Returning false leaves the search view's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((PeriodAdapter) recyclerView.getAdapter()).setFilterText(newText);
                return false;
            }
        });
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_period_start_end, container, false);
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_period_start_end);
        // spanCount is 1, so a single-column linear list is used.
        if (spanCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        }
        // The adapter shares periods and savedIds by reference, and the activity, cast to
        // PeriodStartEndActivity, receives the toggle events.
        recyclerView.setAdapter(new PeriodAdapter(periods, savedIds, (PeriodStartEndActivity) getActivity()));

        addButton = (FloatingActionButton) view.findViewById(R.id.fab_period_start_end);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create screen replaces this fragment in the container and goes on the back
                // stack. Going back returns here with fields such as periods kept.
                CreatePeriodFragment createPeriodFragment = new CreatePeriodFragment();
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);

                transaction.replace(R.id.start_end_period_fragment_container, createPeriodFragment, CONST_TAG_CREATE_PERIOD_FRAGMENT);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        saveButton = (Button) view.findViewById(R.id.btn_period_start_end_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });

        cancelButton = (Button) view.findViewById(R.id.btn_period_start_end_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel skips the write and only tells the host, the same call that follows a
                // save.
                listener.onPeriodsSaved();
            }
        });

        progressBar = (CircularProgressIndicator) view.findViewById(R.id.pb_period_start_end);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes pending queries, such as addPeriodByName's, once the fragment is finished.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.period_start_end_sort:
                showSortDialog();
                return false;
            case R.id.period_start_end_sort_default:
                showDefaultSortDialog();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard before leaving, so it doesn't stay open over the next screen.
        AppUtils.hideKeyboard(getContext(), searchView);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        // Hides the action bar title while this list is on screen, leaving room for the search
        // view; onPause turns the title back on.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A filled list means the fragment has come back with its data, e.g. from the create
        // screen, so it is reused and only the progress indicator is hidden.
        if (periods.isEmpty()) {
            loadPeriods();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    // endregion OVERRIDE METHODS

    // region ARGUMENT TAGS

    protected static final String CONST_TAG_CREATE_PERIOD_FRAGMENT = "CONST_TAG_CREATE_PERIOD_FRAGMENT";

    /**
     * Fragment-manager tags under which the two sort dialogs are shown.
     */
    private static final String TAG_PERIOD_SORT_DIALOG = "CONST_TAG_SURVEY_PERIOD_SORT_DIALOG";
    private static final String TAG_PERIOD_DEFAULT_SORT_DIALOG = "CONST_TAG_SURVEY_PERIOD_DEFAULT_SORT_DIALOG";

    /**
     * Used for passing the int value for which type to sort the period list by
     */
    private static final String ARG_PERIOD_SORT_CURRENT = "CONST_ARG_PERIOD_SORT_CURRENT";

    /**
     * Used for storing the int value of the default sort type of the period list
     */
    private static final String ARG_PERIOD_DEFAULT_SORT_CURRENT = "CONST_ARG_PERIOD_DEFAULT_SORT_CURRENT";

    /**
     * Argument keys read by the sort dialog shown in showSortDialog.
     */
    private static final String ARG_PERIOD_SORT_ENVIR = "CONST_ARG_PERIOD_SORT_ENVIR";

    private static final String ARG_SORT_SMART = "CONST_ARG_SORT_SMART";

    // endregion ARGUMENT TAGS

    // region INTERFACES

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface PeriodStartEndListener {
        /**
         * Called both after a save and after cancel.
         */
        void onPeriodsSaved();

        /**
         * Called on each toggle click with the episode number and the new state.
         */
        void onPeriodToggled(int episodeNumber, boolean selected);
    }

    // endregion INTERFACES
}
