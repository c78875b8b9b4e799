/*
 * Shows the actions the user can pick at this survey step as a list they can search, sort and
 * filter, and hands the list adapter the host's OnSurveyAction2InteractionListener. onAttach picks
 * the starting sort from the saved first-action-screen preference and the activity's
 * smart-prediction flag. onCreateView installs an ActionListAdapter over the still-empty list, and
 * onViewCreated loads actions from MoodDatabaseHelper in the background. onActionsLoaded then
 * sorts them, pushes them into the adapter and reapplies any active filter. Dialog results come
 * back through setSortType, onSortTypeSelected, setSelectedFilter and setFilteredActions, while
 * search text goes straight to the adapter.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

public class SurveyAction2Fragment extends Fragment implements SurveySortDialogFragment.SortTypeListener {

    /* package */ List actions;
    /* package */ FloatingActionButton fab;
    /* package */ RecyclerView recyclerView;

    private SharedPreferences preferences;
    /**
     * Ids of the chosen filters, sent to the filter dialog as an integer list. A non-empty list
     * means a filter is active, which tints the menu icon and lets onActionsLoaded reapply
     * allActions.
     */
    private ArrayList selectedFilter;
    /**
     * Set only in onCreateOptionsMenu, and tintFilterIcon dereferences it, so tinting needs the
     * menu to exist first.
     */
    private Drawable filterIcon;
    private SearchView searchView;
    /**
     * A copy of the last typed text, so a rebuilt options menu can put the query back into the new
     * SearchView.
     */
    private String searchQuery;
    /**
     * Copy of the filter result last given to setFilteredActions; null until then, which stops
     * onActionsLoaded from applying filters.
     */
    private ActionType[] allActions;
    private CircularProgressIndicator progressIndicator;
    private SortType sortType;
    private OnSurveyAction2InteractionListener listener;
    /**
     * Collects the handle passed to the load observer's onSubscribe callback so that onDestroy can dispose
     * it.
     */
    private CompositeDisposable disposables;
    /**
     * Read from SurveyActivity in onAttach. It chooses which helper method loadActions calls, and
     * when it is false a saved DISTANCE sort is replaced by RECENT.
     */
    private boolean smartSort;
    /**
     * 1 or less gives a single-column LinearLayoutManager and larger values give a grid with that
     * many columns; nothing in this class changes it.
     */
    private int spanCount = 1;

    public SurveyAction2Fragment() {
        // Only a starting value; onAttach overwrites it from preferences before the view is built.
        sortType = SortType.DISTANCE;
    }

    /**
     * Passes the screen target, the current sort code and the smart flag in the bundle so the
     * dialog can mark the active choice.
     */
    private void showSortDialog() {
        ActionSortDialogFragment sortFragment = new ActionSortDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("action_sort_target",
                ActionFilterTarget.SURVEY_SEC.getFilterEnvir());
        arguments.putInt("action_sort_current", sortType.getSortType());
        arguments.putBoolean("CONST_ARG_SORT_SMART", smartSort);
        sortFragment.setArguments(arguments);

        sortFragment.show(getChildFragmentManager(), "TAG_SurveyActionSortDialog");
    }

    private void showFilterDialog() {
        ActionFilterDialogFragment filterFragment = new ActionFilterDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("action_filter_target",
                ActionFilterTarget.SURVEY_SEC.getFilterEnvir());
        arguments.putIntegerArrayList("action_filter_selection",
                selectedFilter);
        filterFragment.setArguments(arguments);

        filterFragment.show(getChildFragmentManager(), "TAG_ActionFilterDialog");
    }

    /**
     * Called from onPause. Any exception, for example searchView still being null because the menu
     * was never created, is printed and ignored so pausing always goes on.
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

    /**
     * mutate() gives this icon its own drawable state, so the accent tint does not spread to other
     * users of the same resource. SRC_ATOP keeps the icon's shape and paints it in the accent
     * colour; clearing the filter restores the plain icon.
     */
    private void tintFilterIcon(boolean active) {
        filterIcon.mutate();
        if (active) {
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            filterIcon.clearColorFilter();
        }
    }

    /**
     * Runs on the background thread. With smartSort it calls loadActions(0), otherwise
     * getActions(0).
     */
    private List loadActions(MoodDatabaseHelper mdbh) {
        if (smartSort) {
            return mdbh.loadActions(0);
        } else {
            return mdbh.getActions(0);
        }
    }

    /**
     * Runs on the main thread once loading ends. Sorting comes first because replaceItems resets
     * the adapter's items. Filters are reapplied afterwards, and only when a selection exists and
     * setFilteredActions has already stored allActions.
     */
    private void onActionsLoaded(List actions) {
        this.actions = actions;

        progressIndicator.setVisibility(View.GONE);
        sortActions();

        if (selectedFilter != null && allActions != null && !selectedFilter.isEmpty()) {
            ((ActionListAdapter) recyclerView.getAdapter()).setFilters(allActions);
        }
    }

    /**
     * Sorts the field in place and then hands the list to the adapter. Sort types without a case
     * keep the loaded order. The null check lets setSortType run before the view exists.
     */
    private void sortActions() {
        switch (sortType) {
            case ALPHA:
                Collections.sort(actions, ActionComparator.NAME_ORDER);
                break;
            case RECENT:
                Collections.sort(actions, ActionComparator.TIMESTAMP_ORDER);
                break;
            case DISTANCE:
                Collections.sort(actions, ActionComparator.SCORE_ORDER);
                break;
            default:
                break;
        }
        if (recyclerView != null) {
            ((ActionListAdapter) recyclerView.getAdapter()).replaceItems(actions);
        }
    }

    public interface OnSurveyAction2InteractionListener {
        void onAnswerSaved(Action action);
    }

    /**
     * Passes this fragment as the listener, so the choice comes back through onSortTypeSelected.
     */
    public void showDefaultSortDialog() {
        SurveySortDialogFragment sortFragment = new SurveySortDialogFragment(sortType,
                this, smartSort);

        sortFragment.show(getChildFragmentManager(), "CONST_TAG_SURVEY_ACTION2_DEFAULT_SORT_DIALOG");
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
        sortActions();
    }

    public void setSelectedFilter(ArrayList filter) {
        selectedFilter = filter;
    }

    /**
     * The array is cloned so later changes by the caller do not alter the stored filters. Both
     * filterIcon and recyclerView must already exist, or this throws.
     */
    public void setFilteredActions(ActionType[] actions) {
        allActions = actions.clone();

        tintFilterIcon(selectedFilter != null && !selectedFilter.isEmpty());
        ((ActionListAdapter) recyclerView.getAdapter()).setFilters(allActions);
    }

    /**
     * Applies the sort at once, then stores its value under the ACTION2 key with commit(), which
     * writes synchronously. onAttach reads its start value from the ACTION1 key instead.
     */
    @Override
    public void onSortTypeSelected(SortType sortType) {
        setSortType(sortType);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("CONST_ARG_ACTION2_DEFAULT_SORT_CURRENT", sortType.getValue());
        editor.commit();
    }

    /**
     * Throws if the host does not implement the listener, and also casts it to SurveyActivity.
     * Example: with no saved value, fromInteger(3) gives the start sort. If the saved sort is
     * DISTANCE and smartSort is false, sortType becomes RECENT.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSurveyAction2InteractionListener) {
            listener = (OnSurveyAction2InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSurveyAction2InteractionListener");
        }
        disposables = new CompositeDisposable();

        preferences = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        SurveyActivity surveyActivity = (SurveyActivity) context;
        smartSort = surveyActivity.getSmartAnswerPrediction();

        // If in preferences sort from first actions screen is sort distance,
        //  then it should also be applied here if smart sort is enabled;
        //  if smart sort isn't enabled, then sort distance can't be applied
        //  and it is instead set as sort recency
        SortType actions1SortPreference = SortType.fromInteger(
                preferences.getInt("CONST_ARG_ACTION1_DEFAULT_SORT_CURRENT",
                        3));
        sortType = actions1SortPreference;
        if (!smartSort && actions1SortPreference == SortType.DISTANCE) {
            sortType = SortType.RECENT;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view's adapter wraps this list until loading replaces it, so it must not be null
        // when onCreateView runs.
        actions = new ArrayList<>();
        selectedFilter = new ArrayList();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_survey_action, menu);

        searchView = (SearchView) menu.findItem(R.id.search_action).getActionView();

        searchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(searchView);
        // The search field's maximum width is the screen width minus seven icon widths. For
        // example, a 1080 px screen and a 72 px icon give 1080 - 504 = 576 px, which leaves room
        // for the other menu items.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Drawable searchIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_24dp);
        searchView.setMaxWidth(width - (searchIcon.getIntrinsicWidth() * 7));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((ActionListAdapter)recyclerView.getAdapter()).setQuery(query);
                Log.d("SurveyAction2Fragment", "search query = " + query);
                // Returning false lets SearchView also run its own default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Kept so a recreated menu can restore the text; the adapter narrows its list on
                // every keystroke.
                searchQuery = new String(newText);
                ((ActionListAdapter)recyclerView.getAdapter()).setQuery(newText);
                return false;
            }
        });

        // Submitting the restored query sends it through onQueryTextSubmit to the adapter, which
        // needs recyclerView to be set already.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            searchView.setQuery(searchQuery, true);
        }

        MenuItem filterButton = menu.findItem(R.id.survey_action_filter);
        filterIcon = filterButton.getIcon();
        tintFilterIcon(selectedFilter != null && !selectedFilter.isEmpty());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_action, container, false);
        ((TextView) view.findViewById(R.id.tv_survey_action_question))
                .setText(getString(R.string.question_action2));

        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_survey_actions);
        if (spanCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        }
        // The adapter receives the listener taken in onAttach together with the current,
        // still-empty list.
        recyclerView.setAdapter(new ActionListAdapter(actions, listener));

        fab = (FloatingActionButton) view.findViewById(R.id.fab_survey_actions);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button opens ActionCatalog in create mode for this survey screen. It
                // replaces the survey container and is put on the back stack, so Back returns to
                // this list.
                Fragment fragment = new ActionCatalog();
                Bundle bundle = new Bundle();
                bundle.putInt("action_create_environment",
                        ActionTarget.SURVEY_SEC.getCreateEnvir());
                fragment.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                transaction.replace(R.id.survey_fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        progressIndicator = (CircularProgressIndicator) view.findViewById(R.id.pb_survey_action);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes only once, and skips it if onAttach never ran.
        if ((disposables != null) && !disposables.isDisposed()) {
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
            case R.id.survey_action_filter:
                showFilterDialog();
                // Returning false after opening a dialog leaves the event unconsumed, unlike the
                // default branch.
                return false;
            case R.id.survey_action_sort:
                showSortDialog();
                return false;
            case R.id.survey_action_sort_default:
                showDefaultSortDialog();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The title is hidden while this screen is resumed and shown again here, so the next
        // screen starts with it visible.
        hideKeyboard();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The helper is created here on the main thread with the fragment context, then used
        // inside the background lambda.
        MoodDatabaseHelper mdbhLoad = new MoodDatabaseHelper(getContext());
        // Load the actions off the main thread and show them on the main thread
        Observable.fromCallable(() -> loadActions(mdbhLoad)).subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeping this handle lets onDestroy dispose the load if the fragment goes
                        // away first.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object actionItems) {
                        // The raw result is cast to List before it is handed to the fragment.
                        handleActions((List) actionItems);
                    }

                    public void handleActions(List actionItems) {
                        SurveyAction2Fragment.this.onActionsLoaded(actionItems);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("SurveyAction2Fragment", "loading actions failed", e);
                        progressIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
