/*
 * Shows the survey's factor list, lets the user search, sort, add and pick factors, and saves the
 * picked ids for the survey given by timestamp. onAttach reads the smart-sort flag and the stored
 * default sort before any view exists. onViewCreated then starts loadFactors, whose result reaches
 * onFactorsLoaded, which sorts the shared factors list and pushes it to the SurveyToggleAdapter.
 * The archived flag on each Factor carries the selection: setFactorSelected writes it and
 * submitSelection reads it when Next is pressed. Database writes run on plain threads, so the
 * fragment never waits for them.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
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

import info.cyvatix.cyvatix.R;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import factors.CreateFactorFragment;
import factors.Factor;
import factors.FactorComparators;
import factors.SortFactorDialog;
import factors.SortTypeDialog;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import sorting.LogSortEnvir;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SurveyFactorsFragment extends Fragment implements SortTypeDialog.SortTypeListener {

    /**
     * Survey key taken from the "timestamp" argument; it stays 0 when no arguments are given, and
     * it keys both the survey-time update and the saved factor ids.
     */
    private Long timestamp = 0L;

    private int columnCount = 1;
    private FactorListListener listener;
    /**
     * Initial value only; onAttach replaces it with the stored default before the list is first
     * sorted.
     */
    private SortType sortType = SortType.DISTANCE;

    /**
     * Raw list of Factor objects, created empty in onCreate and replaced by the loaded list; the
     * adapter receives this same list, and onViewCreated treats a non-empty list as already
     * loaded.
     */
    List factors;
    RecyclerView factorList;
    FloatingActionButton fabCreateFactor;
    private Button nextButton;
    private CircularProgressIndicator progressIndicator;

    private SearchView searchView;

    /**
     * Set when showFinishLabel runs before onCreateView has found nextButton, so the label can be
     * applied once the button exists.
     */
    private boolean finishPending = false;
    /**
     * Mirrors the activity's smart-answer-prediction flag; it decides whether factors are loaded
     * with distances and whether a stored DISTANCE default is kept.
     */
    private boolean smartSort = true;
    /**
     * True once a load has finished, so onResume can show the create button again on a recreated
     * view.
     */
    private boolean factorsLoaded = false;

    private SharedPreferences prefs;

    public SurveyFactorsFragment() {
    }

    /**
     * Host callbacks that onAttach requires of the context. Only onEventsRequested is called in
     * this class, right after the selection has been handed off for saving.
     */
    public interface FactorListListener {
        void onFactorChanged(int factorId, boolean active);

        void onEventsRequested();
    }

    /**
     * Opens the one-off sort dialog with the survey sort environment, the current sort value and
     * the smart-sort flag as arguments; unlike showDefaultSortDialog, nothing in this class stores
     * that choice.
     */
    private void showSortDialog() {
        SortFactorDialog frag = new SortFactorDialog();
        Bundle bun = new Bundle();
        bun.putInt("CONST_ARG_FACTOR_SORT_ENVIR", LogSortEnvir.SURVEY.getSortEnvir());
        bun.putInt("CONST_ARG_FACTOR_SORT_CURRENT", sortType.getSortType());
        bun.putBoolean("CONST_ARG_SORT_SMART", smartSort);
        frag.setArguments(bun);
        frag.show(getChildFragmentManager(), "CONST_TAG_SURVEY_FACTOR_SORT_DIALOG");
    }

    /**
     * Collects the ids of factors whose archived flag is set, which is how this class tracks
     * selection, then saves them and tells the host to move on.
     */
    private void submitSelection() {
        ArrayList<Integer> selectedFactorIDs = new ArrayList<>();

        for (Object o : factors) {
            Factor f = (Factor) o;
            if (f.isArchived()) {
                selectedFactorIDs.add(f.getId());
            }
        }

        // Add a placeholder factor entry.
        if (selectedFactorIDs.isEmpty()) {
            // submitSelection is the only caller of saveFactorsAsync, so saveSurveyFactors never
            // receives an empty list.
            selectedFactorIDs.add(-1);
        }

        // The save runs on its own thread and onEventsRequested is called straight after starting
        // it, without waiting for the write to finish.
        saveFactorsAsync(timestamp, selectedFactorIDs);
        listener.onEventsRequested();
    }

    /**
     * Builds the chain from Observable.fromCallable with fetchFactors as the work; onNext hands the
     * returned list to onFactorsLoaded, onError logs the error and hides the progress indicator,
     * while onComplete and onSubscribe are empty.
     */
    private void loadFactors() {

        MoodDatabaseHelper dbh = new MoodDatabaseHelper(getContext());

        Observable.fromCallable(() -> {
                    return fetchFactors(dbh);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List factors) {
                        onFactorsLoaded(factors);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("SurveyFactorsFragment", "loading factors failed", e);
                        progressIndicator.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * Asks for distances only when smartSort is on; onAttach swaps a stored DISTANCE default for
     * RECENT when it is off, so the sort and the loaded data stay paired.
     */
    private List fetchFactors(MoodDatabaseHelper dbh) {
        return smartSort ? dbh.getFactorsWithDistances(0)
                : dbh.getFactors(0);
    }

    /**
     * Replaces the empty list with the loaded one, reveals the create button, hides the spinner
     * and sorts, which also hands the list to the adapter.
     */
    private void onFactorsLoaded(List factors) {
        this.factors = factors;
        fabCreateFactor.setVisibility(View.VISIBLE);
        factorsLoaded = true;
        progressIndicator.setVisibility(View.GONE);
        sortFactors();
    }

    /**
     * Called from every onResume; each call starts a new thread that writes the survey time for
     * timestamp, so coming back to this screen repeats the write.
     */
    private void updateSurveyTime() {
        MoodDatabaseHelper dbh = new MoodDatabaseHelper(getContext());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                dbh.updateSurveyTimestamp(timestamp, 0);
            }
        });

        thread.start();
    }

    /**
     * The timestamp parameter shadows the field; the thread uses the values passed in at call
     * time.
     */
    private void saveFactorsAsync(Long timestamp, ArrayList selectedFactorIDs) {
        MoodDatabaseHelper dbh = new MoodDatabaseHelper(getContext());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                dbh.saveSurveyFactors(timestamp, selectedFactorIDs, 0);
            }
        });

        thread.start();
    }

    /**
     * Sorts factors in place by the current sortType, then refreshes the adapter if a view exists.
     * Without a view the list is still sorted, and onCreateView later gives that same list to a
     * new adapter.
     */
    private void sortFactors() {
        switch (sortType) {
            case ALPHA:
                Collections.sort(factors, FactorComparators.BY_NAME_ASC);
                break;
            case RECENT:
                Collections.sort(factors, FactorComparators.BY_TIMESTAMP_DESC);
                break;
            case DISTANCE:
                Collections.sort(factors, FactorComparators.BY_DISTANCE_ASC);
                break;
        }

        if (factorList != null) {
            SurveyToggleAdapter adapter = (SurveyToggleAdapter) factorList.getAdapter();
            adapter.setItems(factors);
        }
    }

    /**
     * Puts a new factor at the top without re-sorting, so it stays first until the next sort; the
     * adapter is refreshed only while the view exists.
     */
    public void addFactor(Factor f) {
        factors.add(0, f);
        if (factorList != null) {
            SurveyToggleAdapter adapter = (SurveyToggleAdapter) factorList.getAdapter();
            adapter.setItems(factors);
        }
    }

    /**
     * Passes this fragment as the listener, so the choice comes back through onSortTypeSelected
     * and is stored as the default.
     */
    public void showDefaultSortDialog() {
        SortTypeDialog dialog = new SortTypeDialog(sortType, this, smartSort);
        dialog.show(getChildFragmentManager(), "CONST_TAG_SURVEY_FACTOR_DEFAULT_SORT_DIALOG");
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
        sortFactors();
    }

    /**
     * Sets the archived flag of the first factor with factorId; unknown ids are ignored, as is a
     * list that is still empty because nothing has loaded yet.
     */
    public void setFactorSelected(int factorId, boolean selected) {

        if (factors == null || factors.isEmpty()) return;

        for (Object o : factors) {
            Factor f = (Factor) o;
            if (f.getId() == factorId) {
                f.setArchived(selected);
                return;
            }
        }
    }

    /**
     * onAttach may call this before the view exists, so the request is kept in finishPending and
     * replayed from onCreateView.
     */
    public void showFinishLabel() {
        if (nextButton != null) {
            nextButton.setText(getString(R.string.finish));
        } else {
            finishPending = true;
        }
    }

    /**
     * Re-sorts right away and stores type.getValue() under the key that onAttach reads on the next
     * attach; apply writes the preference in the background.
     */
    @Override
    public void onSortTypeSelected(SortType type) {
        setSortType(type);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CONST_ARG_FACTOR_DEFAULT_SORT_CURRENT", type.getValue());
        editor.apply();
    }

    /**
     * Runs before onCreate and onCreateView, so the sort settings are ready before the first load.
     * The context must be both a FactorListListener and a SurveyActivity, otherwise this throws a
     * RuntimeException or a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FactorListListener) {
            listener = (FactorListListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FactorListListener");
        }

        SurveyActivity activity = ((SurveyActivity) context);
        boolean hasPhotoNotesEventsOrPeriods = activity.hasPhotoNotesEventsOrPeriods();

        // When the activity reports no photo, notes, events or periods, Next is relabelled Finish.
        if (hasPhotoNotesEventsOrPeriods == false) {
            showFinishLabel();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        smartSort = activity.getSmartAnswerPrediction();

        // Reads the stored default sort; with nothing stored, 3 is passed to SortType.fromInteger.
        sortType = SortType.fromInteger(prefs.getInt("CONST_ARG_FACTOR_DEFAULT_SORT_CURRENT", 3));

        // fetchFactors only asks for distances when smartSort is on, so a DISTANCE default falls
        // back to RECENT when it is off.
        if (!smartSort && sortType == SortType.DISTANCE) {
            sortType = SortType.RECENT;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            timestamp = getArguments().getLong("timestamp");
        }

        setHasOptionsMenu(true);
        // Created here, once per fragment instance, so the list survives the view being destroyed
        // and rebuilt while this fragment sits on the back stack.
        factors = new ArrayList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_survey_factor, menu);

        MenuItem searchItem = menu.findItem(R.id.search_factor);
        searchView = (SearchView) searchItem.getActionView();

        searchView.setIconifiedByDefault(false);

        AppUtils.resetLayout(searchView);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screeWidth = size.x;

        Drawable searchDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_magnify, null);

        // Limits the search field to the screen width minus five icon widths; for example, a 1080
        // px screen with a 72 px icon gives 1080 - 360 = 720 px.
        int barWidth = searchDrawable.getIntrinsicWidth();
        searchView.setMaxWidth(screeWidth - barWidth * 5);

        // Every keystroke and every submit pass the query to the adapter; returning false leaves
        // the SearchView's own default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SurveyToggleAdapter adapter = (SurveyToggleAdapter) factorList.getAdapter();
                adapter.setQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                SurveyToggleAdapter adapter = (SurveyToggleAdapter) factorList.getAdapter();
                adapter.setQuery(query);

                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_survey_factor, container, false);

        Context context = view.getContext();
        factorList = view.findViewById(R.id.rv_survey_factors);

        // columnCount is only ever 1 in this class, so the linear layout manager is the one used.
        if (columnCount <= 1) {
            factorList.setLayoutManager(new LinearLayoutManager(context));
        } else {
            factorList.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        // After a return from the back stack, the adapter receives the list that was already
        // loaded and sorted.
        factorList.setAdapter(new SurveyToggleAdapter(factors, (SurveyActivity)getActivity()));

        fabCreateFactor = view.findViewById(R.id.fab_survey_factors);
        fabCreateFactor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateFactorFragment frag = new CreateFactorFragment();

                // Replaces the survey container with CreateFactorFragment and records the step on
                // the back stack, so Back returns here with this fragment's factors kept.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);

                transaction.replace(R.id.survey_fragment_container, frag, "CONST_TAG_CREATE_FACTOR_FRAGMENT");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        nextButton = view.findViewById(R.id.btn_survey_factor_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });

        progressIndicator = view.findViewById(R.id.pb_survey_factor);

        // Applies a Finish label that onAttach requested before nextButton existed.
        if (finishPending) {
            showFinishLabel();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; submitSelection calls through it.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both sort items open dialogs and return false; any other item goes to the default
        // handling.
        switch (item.getItemId()) {

            case R.id.survey_factor_sort: {
                showSortDialog();
                return false;
            }

            case R.id.survey_factor_sort_default: {
                showDefaultSortDialog();
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard on leaving and restores the action bar title that onResume hides.
        AppUtils.hideKeyboard(getContext(), searchView);
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.show();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Runs on every resume, not only the first, so the survey time is rewritten each time.
        updateSurveyTime();

        // A recreated view starts with the create button in its layout state, so the button is
        // shown again once factors have loaded.
        if (factorsLoaded) {
            fabCreateFactor.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty list means nothing has been loaded for this instance; a non-empty one was kept
        // from earlier, so only the spinner needs hiding. A load that returned no factors leaves
        // the list empty, so the next view creation loads again.
        if (factors.isEmpty()) {
            loadFactors();
        } else {
            progressIndicator.setVisibility(View.GONE);
        }
    }
}
