/*
 * Shows the survey's periods as a toggle list, lets the user search, sort or add a period, and
 * writes the toggles back to the database under the survey timestamp. Periods are fetched through
 * the Observable chain, kept in periods, ordered by sortMode and handed to PeriodToggleAdapter
 * together with selectedIds. The lifecycle sets up shared state in order: onAttach binds the host
 * listener and the saved sort mode, onCreate reads the timestamp and creates periods, onCreateView
 * builds the views, and onViewCreated starts the load only when periods is empty. Pressing next
 * compares each period's watched flag with selectedIds, saves the differences on a new thread and
 * then asks the host for notes.
 */
package info.cyvatix.cyvatix.survey;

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
import android.widget.Toast;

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

import app.database.MoodDatabaseHelper;
import app.period.Episode;
import app.period.PeriodComparators;
import app.util.AppUtils;

import info.cyvatix.cyvatix.Items.Period.CreatePeriodFragment;
import info.cyvatix.cyvatix.Items.Period.SortDialogFragment;
import info.cyvatix.cyvatix.Items.Period.SortPeriodDialog;
import info.cyvatix.cyvatix.R;

import sorting.LogSortEnvir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Implements SortDialogFragment.SortTypeListener; showDefaultSortDialog passes this fragment into
 * the dialog, and onSortTypeChanged both re-sorts the list and stores the choice as the default.
 */
public class SurveyPeriodFragment extends Fragment implements
        SortDialogFragment.SortTypeListener {

    /**
     * Contract for the host activity; onAttach throws a RuntimeException unless the context
     * implements it, and submitSelection calls onNotesRequested right after starting the save
     * thread.
     */
    public interface SurveyPeriodListener {
        void onPeriodChanged(int episodeNumber, boolean selected);
        void onNotesRequested();
    }

    // Database timestamp
    private Long timestamp = (long) 0;

    // Views
    RecyclerView recyclerView;
    /**
     * fab is made visible only after a load completes or a period is added; onPeriodsLoaded and
     * addPeriod use it without a null check, so both must run after onCreateView.
     */
    FloatingActionButton fab;
    private CircularProgressIndicator progressIndicator;
    private SearchView searchView;
    /**
     * Stays null until onCreateView, which is why showFinishLabel falls back to pendingFinish.
     */
    private Button nextButton;

    // List settings
    private int spanCount = 1;
    /**
     * RECENT is only the starting value; onAttach replaces it with the stored default sort.
     */
    private SortType sortMode = SortType.RECENT;

    // List controller
    List periods;
    /**
     * Holds episode numbers, boxed as Integers, of periods whose start time is zero; the fragment
     * passes this list to PeriodToggleAdapter and later checks it against each period's watched
     * flag in submitSelection.
     */
    private ArrayList selectedIds = new ArrayList();

    // Activity listener
    private SurveyPeriodListener listener;

    // Memory
    private boolean pendingFinish = false;

    // RXJava object reference
    private CompositeDisposable disposables;

    // Preferences
    private SharedPreferences prefs;

    public SurveyPeriodFragment() { }

    // Sort dialog
    private void showSortDialog() {
        // Create the fragment and show it as a sort dialog
        SortPeriodDialog sortPeriodDialog = new SortPeriodDialog();

        // Pass arguments
        Bundle args = new Bundle();
        // The dialog gets the SURVEY sort environment, the current mode through getSortType, and
        // false for the smart-sort flag.
        args.putInt("CONST_ARG_PERIOD_SORT_ENVIR", LogSortEnvir.SURVEY.getSortEnvir());
        args.putInt("CONST_ARG_PERIOD_SORT_CURRENT", sortMode.getSortType());
        args.putBoolean("CONST_ARG_SORT_SMART", false);
        sortPeriodDialog.setArguments(args);

        // Show
        sortPeriodDialog.show(getChildFragmentManager(), "CONST_TAG_SURVEY_PERIOD_SORT_DIALOG");
    }

    // Load the periods
    private void loadPeriods() {
        // Prepare database
        final MoodDatabaseHelper mDatabase = new MoodDatabaseHelper(getContext());

        // fetchPeriods runs inside the callable given to Observable.fromCallable; the value delivered to onNext is
        // cast to List<Episode> and passed on to handlePeriods, which forwards it to
        // onPeriodsLoaded.
        Observable.fromCallable(()-> fetchPeriods(mDatabase) )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object o) {
                        handlePeriods((List<Episode>) o);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Toast.makeText(getContext(), R.string.periods_load_fail, Toast.LENGTH_SHORT).show();
                        onPeriodsLoaded(new ArrayList());
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    // Fetch the periods from the database
    private static ArrayList fetchPeriods(MoodDatabaseHelper mDatabase) { return mDatabase.getPeriods(0); }

    // Fetch a single period from the database using the period name
    private static Episode fetchPeriod(MoodDatabaseHelper mDatabase, String periodName) { return mDatabase.getPeriod(periodName, 0); }

    // Handle the subscription results
    private void handlePeriods(List<Episode> list) {
        onPeriodsLoaded(list);
    }

    /**
     * The loaded list replaces periods outright, so the list PeriodToggleAdapter was built with in
     * onCreateView is no longer the fragment's; the new one reaches the adapter only through
     * setItems in sortAndRefresh.
     */
    private void onPeriodsLoaded(List list) {

        // Get periods
        periods = list;

        // Collect the periods whose start time is zero
        for(Episode period: (List<Episode>) periods) {
            // For example, a period with episode number 4 and start time 0 adds 4; selectedIds is
            // an ArrayList, so a second load would add 4 again, which the contains checks ignore.
            if (period.getStartTime() == 0)
                selectedIds.add(period.getEpisodeNumber());
        }

        // Show the list and sort it
        fab.setVisibility(View.VISIBLE);
        progressIndicator.setVisibility(View.GONE);
        // Sorting runs before setItems, so the adapter receives the list already ordered by
        // sortMode.
        sortAndRefresh();
    }

    // Update database on next press
    private void submitSelection() {
        // Build watched and unwatched lists
        ArrayList watched = new ArrayList();
        // A period goes into watched when it is watched but its number is not in selectedIds, and
        // into unwatched when it is not watched but its number is in selectedIds; matching states
        // go into neither. Example: episode 3 watched and unselected goes to watched, episode 5
        // unwatched and selected goes to unwatched, episode 7 watched and selected is skipped.
        ArrayList unwatched = new ArrayList();

        // Process
        for (Episode episode : (List<Episode>)periods) {
            // Watched or unwatched
            if (episode.isWatched()) {
                // List
                if (!selectedIds.contains(episode.getEpisodeNumber())) watched.add(episode.getEpisodeNumber());
            }
            else {
                // List
                if (selectedIds.contains(episode.getEpisodeNumber())) unwatched.add(episode.getEpisodeNumber());
            }
        }

        // Save selection
        saveSelection(timestamp, watched, unwatched);

        // Notify the activity
        listener.onNotesRequested();
    }

    /**
     * Runs resetPeriods for the current timestamp on a new thread every time onResume fires;
     * nothing waits for it, so it runs independently of the load started in onViewCreated.
     */
    private void resetStoredPeriods() {
        // Prepare DB
        final MoodDatabaseHelper mDatabase = new MoodDatabaseHelper(getContext());

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {

                // Reset periods
                mDatabase.resetPeriods(timestamp, 0);
            }
        });
        thread.start();
    }

    // Save selection to database
    private void saveSelection(final Long timestamp, final ArrayList watched, final ArrayList unwatched) {
        // Prepare DB
        final MoodDatabaseHelper mDatabase = new MoodDatabaseHelper(getContext());

        // Save in new thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() { mDatabase.updatePeriodEpisodes(timestamp, watched, unwatched, 0); }
        });
        // The thread is started and not joined, so submitSelection goes on to notify the listener
        // before updatePeriodEpisodes has necessarily finished.
        thread.start();
    }

    // Sort and refresh recycler view
    private void sortAndRefresh() {

        // Sort options
        switch (sortMode){
            // ALPHA and RECENT sort periods in place with the matching PeriodComparators order;
            // any other SortType falls to default and keeps the current order.
            case ALPHA:
                Collections.sort(periods, PeriodComparators.ALPHA_ORDER);
                break;
            case RECENT:
                Collections.sort(periods, PeriodComparators.RECENT_ORDER);
                break;
            default:
                break;
        }

        // Load
        if (recyclerView != null)
            ((PeriodToggleAdapter) recyclerView.getAdapter()).setItems(periods);
    }

    // Add a new period to the page
    public void addPeriod(Episode episode) {
        // Set the new period as watched
        episode.setWatched(true);

        // Add the period to the list at the beginning
        periods.add(0, episode);

        // Refresh
        if (recyclerView != null)
            ((PeriodToggleAdapter) recyclerView.getAdapter()).setItems(periods);

        // Show FAB
        fab.setVisibility(View.VISIBLE);
    }

    // Period sorting
    public void showDefaultSortDialog() {
        // The dialog is built with the current sortMode, this fragment as its SortTypeListener,
        // and false as the third argument.
        SortType sort;
        sort = sortMode;

        // Create the fragment and show it as a default sort
        SortDialogFragment sortDialog = new SortDialogFragment(sort, this, false);
        sortDialog.show(getChildFragmentManager(), "CONST_TAG_SURVEY_PERIOD_DEFAULT_SORT_DIALOG");
    }

    // Update by sort mode
    public void setSortMode(SortType sortStyle) {
        // Changing the mode re-sorts the periods already held rather than reloading them from the
        // database.
        sortMode = sortStyle;
        sortAndRefresh();
    }

    // Load a period from the period name
    public void loadAndAddPeriod(final String periodName) {
        // Prepare database
        final MoodDatabaseHelper mDatabase = new MoodDatabaseHelper(getContext());

        // Looks up one period by name through fetchPeriod; the value delivered to onNext is cast to
        // Episode and goes through handleEpisode to addPeriod, and onSubscribe hands the incoming Disposable
        // to disposables.add.
        Observable.fromCallable(()-> fetchPeriod(mDatabase, periodName) )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleEpisode((Episode) o);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Toast.makeText(getContext(), R.string.period_load_fail, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    // Handle the retrieval of a new episode object
    private void handleEpisode(Episode episode) {
        // addPeriod marks the episode watched and inserts it at index 0 whatever sortMode is, so
        // it stays first until the next sortAndRefresh; its number is not added to selectedIds.
        addPeriod(episode);
    }

    // Update recycler view when timeline selection changes
    public void setPeriodSelected(int periodNumber, boolean isSelected) {
        // Check active timeline
        if (periods == null || periods.isEmpty()) { return; }

        // Update the period selected
        for (Episode period : (List<Episode>)periods)
        {
            // Only the first period with a matching episode number is updated before returning;
            // the adapter is not refreshed here and selectedIds is left unchanged.
            if (period.getEpisodeNumber() == periodNumber) {
                period.setWatched(isSelected);
                return;
            }
        }
    }

    // Change to finish label
    public void showFinishLabel() {
        // onAttach can call this before onCreateView has created nextButton; pendingFinish records
        // the request and onCreateView applies it once the button exists.
        if (nextButton != null)
            nextButton.setText(getString(R.string.finish));
        else
            pendingFinish = true;
    }

    // Save new preferences when selected
    @Override
    public void onSortTypeChanged(SortType sortMode) {
        // Update list
        setSortMode(sortMode);

        // Save preference
        SharedPreferences.Editor editor = prefs.edit();
        // Stored with getValue and read back in onAttach through SortType.fromInteger, with 1 as
        // the default when nothing has been saved yet.
        editor.putInt("CONST_ARG_PERIOD_DEFAULT_SORT_CURRENT", sortMode.getValue());
        // apply writes the preference in the background, so this callback returns without waiting
        // for the disk write.
        editor.apply();
    }

    /*
     * Lifecycle methods
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement SurveyPeriodListener or attaching fails with a RuntimeException.
        if (context instanceof SurveyPeriodListener)
            listener = (SurveyPeriodListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement SurveyPeriodListener");

        // Set finish
        SurveyActivity activity = (SurveyActivity) context;
        // The context is also cast to SurveyActivity, so a host of any other class fails here with
        // a ClassCastException; the view does not exist yet, so showFinishLabel only sets
        // pendingFinish.
        if (!activity.hasPhotoOrNotes()) showFinishLabel();

        // Default sort
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sortMode = SortType.fromInteger(prefs.getInt("CONST_ARG_PERIOD_DEFAULT_SORT_CURRENT", 1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // RXJava
        disposables = new CompositeDisposable();

        // Bundle
        if (getArguments() != null) {
            // With arguments present, getLong returns 0 for a missing timestamp key; without
            // arguments the field keeps its initial 0.
            timestamp = getArguments().getLong("timestamp");
        }

        // Menu
        setHasOptionsMenu(true);
        // Created here so that onCreateView hands the adapter a non-null list and onViewCreated
        // can check isEmpty; the instance outlives its view, so a filled list skips the reload
        // when the view is rebuilt.
        periods = new ArrayList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
        mi.inflate(R.menu.menu_survey_period, menu);

        // Search view
        MenuItem itemSearch = menu.findItem(R.id.search_period);
        searchView = (SearchView) itemSearch.getActionView();
        searchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(searchView);

        // Search layout
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // The search view may take the screen width minus five times the search icon's intrinsic
        // width; for a 1080-pixel screen and a 72-pixel icon that is 1080 - 360 = 720 pixels.
        int menuDrawableWidth = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_search, null).getIntrinsicWidth() * 5;
        searchView.setMaxWidth(screenWidth - menuDrawableWidth);

        // Listen to query changes for filtering options
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Both callbacks push the text to the adapter's filter and return false, so the
            // SearchView still performs its default handling.
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((PeriodToggleAdapter) recyclerView.getAdapter()).setFilter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((PeriodToggleAdapter) recyclerView.getAdapter()).setFilter(newText);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_survey_period, container, false);

        // Set the adapter
        Context context = view.getContext();
        // spanCount is 1 and is never changed in this class, so the linear branch is the one
        // taken.
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_survey_periods);

        // List layout
        if (spanCount <= 1) recyclerView.setLayoutManager(new LinearLayoutManager(context));
        else recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));

        // Adapter
        recyclerView.setAdapter(new PeriodToggleAdapter(periods, selectedIds, ((SurveyActivity) getActivity())));

        // FAB to create new period
        fab = view.findViewById(R.id.fab_survey_periods);
        // The create screen replaces this fragment in survey_fragment_container and is put on the
        // back stack, so Back returns here with this instance and its periods still in place.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create the new fragment
                CreatePeriodFragment createPeriodFragment = new CreatePeriodFragment();

                // The fragment transaction to add the new fragment
                FragmentTransaction createPeriodTransaction = getParentFragmentManager().beginTransaction();

                // Set custom animations for the transition
                createPeriodTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);

                // Replace current fragment with the create period fragment
                createPeriodTransaction.replace(R.id.survey_fragment_container, createPeriodFragment, "CONST_TAG_CREATE_PERIOD_FRAGMENT");

                // Add the transaction to the back stack
                createPeriodTransaction.addToBackStack(null);

                // Commit the transaction
                createPeriodTransaction.commit();
            }
        });

        // Capture next button
        nextButton = (Button) view.findViewById(R.id.btn_survey_period_next);
        // Next always goes through submitSelection, whether the button reads next or the finish
        // label.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSelection();
            }
        });

        // Progress indicator
        progressIndicator = view.findViewById(R.id.pb_survey_period);

        // Set finish label on load, if not already set
        if (pendingFinish) showFinishLabel();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (disposables != null && !disposables.isDisposed()) disposables.dispose();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on listener is null; submitSelection relies on it being set.
        listener = null;
    }

    // Handle menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.survey_period_sort:
                showSortDialog();
                break;
            case R.id.survey_period_sort_default:
                showDefaultSortDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled sort items return false rather than true; unhandled items go to the superclass.
        return false;
    }

    @Override
    public void onPause() {
        // hideKeyboard gets the searchView set in onCreateOptionsMenu, and the title hidden in
        // onResume is shown again while the fragment is paused.
        super.onPause();

        // Hide keyboard
        AppUtils.hideKeyboard(getContext(), searchView);

        // Show action bar title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        // Every resume shows the action bar, hides its title and starts resetStoredPeriods again.
        super.onResume();

        // Show action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Reset timestamp
        resetStoredPeriods();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // On the first view creation periods is empty, so the load runs and onPeriodsLoaded later
        // hides the spinner; when the view is rebuilt with periods already filled, the spinner is
        // hidden at once and the list is reused, while an empty database result triggers a new
        // load each time.
        super.onViewCreated(view, savedInstanceState);

        // Could be empty on a pause/resume
        if (this.periods.isEmpty())
            loadPeriods();
        else
            progressIndicator.setVisibility(View.GONE);
    }
}
