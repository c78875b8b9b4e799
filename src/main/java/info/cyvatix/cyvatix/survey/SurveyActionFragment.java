/*
 * Shows the actions a user can pick as a survey answer, with search, type filtering, sorting and a
 * button that opens the action catalog. onAttach reads the listener, the smart-sort flag and the
 * stored default sort. onCreateView gives ActionAdapter the loadedActions list, and onViewCreated
 * starts loading actions from MoodDatabaseHelper; onActionsLoaded then sorts them and reapplies
 * any saved filters. Sort changes go through setSortType, which re-sorts loadedActions in place
 * and hands it to the adapter. Filter results should arrive by setFilterSelection before
 * setFilteredActions, because the icon tint reads filterSelection.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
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
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.actions.Action;
import app.actions.ActionCatalog;
import app.actions.ActionComparator;
import app.actions.ActionFilterDialogFragment;
import app.actions.ActionFilterTarget;
import app.actions.ActionSortDialogFragment;
import app.actions.ActionTarget;
import app.actions.ActionType;
import app.actions.SurveySortDialogFragment;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

public class SurveyActionFragment extends Fragment implements SurveySortDialogFragment.SortTypeListener {

    private OnActionInteractionListener listener;
    private Drawable filterIcon;
    private SearchView searchView;
    /**
     * Collects the handles passed to onSubscribe by the load chain started in onViewCreated and is disposed
     * in onDestroy; it exists only after onAttach has accepted the context.
     */
    private CompositeDisposable disposable;

    /**
     * Stays at 1 in the code here, so onCreateView picks a LinearLayoutManager; a value above 1
     * would switch to a grid with that many columns.
     */
    private int spanCount = 1;
    /**
     * Overwritten in onAttach from preferences, where DISTANCE is swapped for RECENT when
     * smartSort is off.
     */
    private SortType sortType = SortType.DISTANCE;
    private SharedPreferences prefs;

    /**
     * Chooses which query loadActions runs; the value is taken from the activity in onAttach.
     */
    private boolean smartSort = true;
    /**
     * The adapter is built with the list held here; onActionsLoaded swaps in the loaded list,
     * which sortActions sorts in place and passes back through replaceItems.
     */
    List loadedActions;
    /**
     * Ids exchanged with the filter dialog; an empty list means no filter, which leaves the filter
     * icon untinted.
     */
    private ArrayList filterSelection;
    /**
     * Private copy of the chosen types, reapplied after a load so a filter set before the data
     * arrived is not lost.
     */
    private ActionType[] filteredActions;

    FloatingActionButton fabCreate;
    RecyclerView actionList;
    private CircularProgressIndicator progressIndicator;

    /**
     * Sends the current sort and smartSort under the keys the sort dialog reads; it is shown on
     * the child fragment manager.
     */
    private void showSortDialog() {
        ActionSortDialogFragment sortDialog = new ActionSortDialogFragment();

        Bundle args = new Bundle();
        args.putInt("action_sort_target",
                ActionFilterTarget.SURVEY_PRIM.getFilterEnvir());
        args.putInt("action_sort_current", sortType.getSortType());
        args.putBoolean("CONST_ARG_SORT_SMART", smartSort);
        sortDialog.setArguments(args);

        sortDialog.show(getChildFragmentManager(), "TAG_SurveyActionSortDialog");
    }

    /**
     * Passes filterSelection so the dialog can preselect the current choice.
     */
    private void showFilterDialog() {
        ActionFilterDialogFragment filterDialog = new ActionFilterDialogFragment();
        Bundle args = new Bundle();
        args.putInt("action_filter_target",
                ActionFilterTarget.SURVEY_PRIM.getFilterEnvir());
        args.putIntegerArrayList("action_filter_selection", filterSelection);
        filterDialog.setArguments(args);
        filterDialog.show(getChildFragmentManager(), "TAG_ActionFilterDialog");
    }

    /**
     * searchView is only set in onCreateOptionsMenu, so a NullPointerException when this runs from
     * onPause is caught and logged rather than crashing.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tintFilterIcon(boolean isFilterApplied) {
        // mutate gives this drawable its own state, so the color filter does not tint other uses
        // of the same icon resource.
        filterIcon.mutate();

        if (isFilterApplied) {
            filterIcon.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.colorAccent),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            filterIcon.clearColorFilter();
        }
    }

    /**
     * Picks the smart or plain query by smartSort; it is called from the load chain in
     * onViewCreated.
     */
    private List loadActions(MoodDatabaseHelper db) {
        if (smartSort)
            return db.getSmartActions(0);
        else
            return db.getActions(0);
    }

    /**
     * The adapter still holds the earlier list at this point, so the sortActions call is what
     * hands it the new one through replaceItems. Filters are reapplied only when a non-empty
     * selection and its types are both present.
     */
    private void onActionsLoaded(List actions) {
        this.loadedActions = actions;
        progressIndicator.setVisibility(View.GONE);

        sortActions();

        // Check if user has previously set filters
        if (filterSelection != null && filteredActions != null &&
                !filterSelection.isEmpty()) {
            ((ActionAdapter) actionList.getAdapter()).setFilters(filteredActions);
        }
    }

    /**
     * Sorts in place: ALPHA by name, RECENT by timestamp, DISTANCE by score; any other value
     * leaves the order as it is. The adapter is updated only once the view exists, so a call
     * before onCreateView just sorts the list.
     */
    private void sortActions() {
        switch (sortType) {
            case ALPHA:
                Collections.sort(loadedActions, ActionComparator.NAME_ORDER);
                break;
            case RECENT:
                Collections.sort(loadedActions, ActionComparator.TIMESTAMP_ORDER);
                break;
            case DISTANCE:
                Collections.sort(loadedActions, ActionComparator.SCORE_ORDER);
                break;
        }

        if (actionList != null) {
            ((ActionAdapter) actionList.getAdapter()).replaceItems(loadedActions);
        }
    }

    /**
     * Unlike showSortDialog, this dialog reports back through onSortTypeSelected, which also
     * stores the choice as the default.
     */
    public void showDefaultSortDialog() {
        SurveySortDialogFragment dialog = new SurveySortDialogFragment(
                sortType, this, smartSort);

        dialog.show(getChildFragmentManager(),
                "CONST_TAG_SURVEY_ACTION1_DEFAULT_SORT_DIALOG");
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;

        sortActions();
    }

    public void setFilterSelection(ArrayList filterSelection) {
        this.filterSelection = filterSelection;
    }

    /**
     * The array is cloned so later changes by the caller do not alter the stored filter;
     * actionList must already exist here, since its adapter is used without a check.
     */
    public void setFilteredActions(ActionType[] filteredActions) {
        this.filteredActions = filteredActions.clone();

        //Tint filter icon if actions are filtered by action types
        tintFilterIcon(filterSelection != null && !filterSelection.isEmpty());

        ((ActionAdapter) actionList.getAdapter()).setFilters(this.filteredActions);
    }

    /**
     * Applies the sort at once and saves its value under the key onAttach reads, so the next
     * attach starts with this sort.
     */
    @Override
    public void onSortTypeSelected(SortType sortType) {
        setSortType(sortType);
        //Write to preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CONST_ARG_ACTION1_DEFAULT_SORT_CURRENT",
                sortType.getValue());
        editor.apply();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnActionInteractionListener) {
            listener = (OnActionInteractionListener) context;
            disposable = new CompositeDisposable();

            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // The cast needs the listener context to be a SurveyActivity; any other listener type
            // throws ClassCastException here.
            smartSort = ((SurveyActivity) context).getSmartAnswerPrediction();

            sortType = SortType.fromInteger(
                    prefs.getInt("CONST_ARG_ACTION1_DEFAULT_SORT_CURRENT",
                            3));
            // A stored DISTANCE default is not used when smartSort is off; RECENT takes its place,
            // while the stored preference is left unchanged.
            if (!smartSort && sortType == SortType.DISTANCE) {
                sortType = SortType.RECENT;
            }
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSurveyAction1InteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so the adapter built in onCreateView has a non-null list before loading
        // finishes.
        loadedActions = new ArrayList();
        filterSelection = new ArrayList();
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_survey_action, menu);

        // Init search
        MenuItem item = menu.findItem(R.id.search_action);
        searchView = (SearchView) item.getActionView();
        searchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(searchView);

        // Set searchview width
        Display dm = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        dm.getSize(size);
        int dWidth = size.x;
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_sort);
        int iconWidth = drawable.getIntrinsicWidth();
        // Display width minus seven sort-icon widths, e.g. a 1080 px display with 48 px icons
        // gives 1080 − 336 = 744 px, leaving room for the other toolbar items.
        searchView.setMaxWidth(dWidth - iconWidth*7);

        // Both callbacks pass the text to the adapter's setQuery, so the list narrows while
        // typing; returning false leaves the default SearchView handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                ((ActionAdapter) actionList.getAdapter()).setQuery(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                ((ActionAdapter) actionList.getAdapter()).setQuery(query);
                Log.d("SurveyAction1Fragment", "search query = " + query);
                return false;
            }
        });

        //Filter icon
        MenuItem filter = menu.findItem(R.id.survey_action_filter);
        filterIcon = filter.getIcon();
        // The icon is tinted again whenever the menu is built, so a filter chosen earlier stays
        // visible.
        tintFilterIcon(filterSelection != null && !filterSelection.isEmpty());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_action, container, false);

        // Init action list
        Context context = view.getContext();
        actionList = (RecyclerView) view.findViewById(R.id.rv_survey_actions);
        if (spanCount <= 1) {
            actionList.setLayoutManager(new LinearLayoutManager(context));
        } else {
            actionList.setLayoutManager(new GridLayoutManager(context, spanCount));
        }
        actionList.setAdapter(new ActionAdapter(loadedActions, listener));

        // Init FAB
        fabCreate = (FloatingActionButton) view.findViewById(R.id.fab_survey_actions);
        // Opens ActionCatalog in the activity's survey container with the SURVEY_PRIM create
        // environment; addToBackStack lets Back return to this list.
        fabCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionCatalog nextFrag = new ActionCatalog();
                Bundle args = new Bundle();
                args.putInt("action_create_environment",
                        ActionTarget.SURVEY_PRIM.getCreateEnvir());
                nextFrag.setArguments(args);
                FragmentManager fTrans = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fTrans.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                fragmentTransaction.replace(R.id.survey_fragment_container, nextFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Init progress bar
        progressIndicator = (CircularProgressIndicator) view.findViewById(R.id.pb_survey_action);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops the load chain from calling back into a destroyed fragment.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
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
            case R.id.survey_action_filter:
                showFilterDialog();
                break;
            case R.id.survey_action_sort:
                showSortDialog();
                break;
            case R.id.survey_action_sort_default:
                showDefaultSortDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items return false rather than true.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        //Restore toolbar title
        AppCompatActivity app = (AppCompatActivity) getActivity();
        // Undoes the title hiding done in onResume, so the title is hidden only while this
        // fragment is resumed.
        app.getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Hide toolbar title
        AppCompatActivity app = (AppCompatActivity) getActivity();
        app.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Load actions in background
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        // The supplier runs loadActions with the helper created just above. onSubscribe registers d
        // with disposable so onDestroy can dispose it, onNext hands the result to onActionsLoaded,
        // onError logs the error and hides the progress indicator, and onComplete does nothing.
        Observable.fromCallable(() -> loadActions(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(Object result)
                    {
                        // Replace visible list with the loaded actions
                        onActionsLoaded((List) result);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        Log.e("SurveyAction1Fragment", "loading actions failed", e);
                        progressIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }

    /**
     * Must be implemented by the host activity, since onAttach throws for any other context; the
     * instance is passed to ActionAdapter.
     */
    public interface OnActionInteractionListener {
        void onAnswerSelected(Action action);
    }
}
