/*
 * Shows the user's recent events as one survey step; picking one calls replaceEventTime on a
 * background thread with the survey timestamp and the event's id, then asks the host for the
 * periods step. onAttach reads the saved default sort and, through SurveyActivity, whether later
 * steps exist, which decides whether the next button says finish. onViewCreated loads events in
 * the background, and onEventsLoaded sorts them, installs a new EventAdapter and shows the add
 * button. The next button deletes the event stored under the timestamp before moving on. Sort
 * dialogs report through onSortTypeChanged for this session only, or onSortTypeSaved, which also
 * stores the choice.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.Items.Event.CreateEventFragment;
import app.database.MoodDatabaseHelper;
import app.event.DefaultSortDialogFragment;
import app.event.EventComparators;
import app.event.EventItem;
import app.event.SortDialogFragment;
import app.event.SortType;
import app.util.AppUtils;

import java.util.Collections;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

public class SurveyEventsFragment extends Fragment implements EventAdapter.OnEventClickListener, SortDialogFragment.SortSelectionListener, DefaultSortDialogFragment.DefaultSortListener{

    /* package */ List events;
    /* package */ RecyclerView recyclerView;
    /* package */ FloatingActionButton fab;

    /**
     * Read from the arguments in onCreate and left 0 when no arguments were given; both database
     * writes use it as their key.
     */
    private long timestamp;
    private SortType sortType;
    private SearchView searchView;
    private Button nextButton;
    /**
     * Set when showFinishLabel runs before the button exists; onCreateView applies the label once
     * the view is built.
     */
    private boolean nextPending;
    private CircularProgressIndicator progressIndicator;
    /**
     * Set once events have loaded, so that onResume shows the add button again after returning
     * from another screen.
     */
    private boolean fabNeedsShow = false;
    private OnSurveyPersonListListener listener;
    private SharedPreferences preferences;

    public SurveyEventsFragment() {
        // Only a starting value; onAttach replaces it with the saved default.
        sortType = SortType.ALPHA;
    }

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
     * Static, so the background thread touches no fragment state.
     */
    private static List loadEvents(MoodDatabaseHelper mdbh) {
        return mdbh.getRecentEvents(0);
    }

    /**
     * Sorts before the new adapter is built; updateRV is false because the old adapter is about to
     * be replaced anyway.
     */
    private void onEventsLoaded(List events) {
        this.events = events;
        sortEvents(false);
        progressIndicator.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
        fabNeedsShow = true;
        recyclerView.setAdapter(new EventAdapter(events, this));
    }

    /**
     * Runs the delete on a plain thread that nobody waits on, so onPeriodsRequested may run before
     * the row is gone.
     */
    private void deleteStoredEvents() {
        MoodDatabaseHelper mdbhDelete = new MoodDatabaseHelper(getContext());
        (new Thread(new Runnable() {
            @Override
            public void run() {
                mdbhDelete.deleteEvent(timestamp, 0);
            }
        })).start();
    }

    /**
     * Sort types without a case keep the current order. updateRV pushes the result to the existing
     * adapter; the null check allows sorting before a view exists.
     */
    private void sortEvents(boolean updateRV) {
        if (events == null) {
            return;
        }
        switch (sortType) {
            case ALPHA:
                Collections.sort(events, EventComparators.nameAscending);
                break;
            case RECENT:
                Collections.sort(events, EventComparators.timestampDescending);
                break;
            case COUNT:
                Collections.sort(events, EventComparators.usageCountDescending);
                break;
            default:
                break;
        }
        if (updateRV && recyclerView != null && recyclerView.getAdapter() != null) {
            ((EventAdapter) recyclerView.getAdapter()).setItems(events);
        }
    }

    public interface OnSurveyPersonListListener {
        void onPeriodsRequested();
    }

    public void showDefaultSortDialog() {
        DefaultSortDialogFragment sortFragment =
                new DefaultSortDialogFragment(sortType, this);
        sortFragment.show(getChildFragmentManager(),
                "CONST_TAG_SURVEY_EVENTS_DEFAULT_SORT_DIALOG");
    }

    public void showSortDialog() {
        SortDialogFragment sortFragment =
                new SortDialogFragment(sortType, this);
        sortFragment.show(getChildFragmentManager(),
                "CONST_TAG_SURVEY_EVENTS_SORT_DIALOG");
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
        sortEvents(true);
    }

    /**
     * Before onCreateView the button is still null, so the request is remembered in nextPending
     * and applied later.
     */
    public void showFinishLabel() {
        if (nextButton != null) {
            nextButton.setText(getString(R.string.finish));
        } else {
            nextPending = true;
        }
    }

    @Override
    public void onSortTypeChanged(SortType sortType) {
        setSortType(sortType);
    }

    /**
     * Applies the sort like onSortTypeChanged and also saves its value with apply(), which writes
     * in the background.
     */
    @Override
    public void onSortTypeSaved(SortType sortType) {
        setSortType(sortType);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("CONST_ARG_EVENTS_DEFAULT_SORT_CURRENT", sortType.getValue());
        editor.apply();
    }

    /**
     * The database write runs on its own thread and is not awaited; the host is asked for periods
     * right away.
     */
    @Override
    public void onEventClicked(EventItem item) {
        MoodDatabaseHelper mdbhReplaceTime = new MoodDatabaseHelper(getContext());
        (new Thread(new Runnable() {
            @Override
            public void run() {
                mdbhReplaceTime.replaceEventTime(timestamp, item.getId(), 0);
            }
        })).start();
        listener.onPeriodsRequested();
    }

    /**
     * Throws if the host lacks the listener, and also casts it to SurveyActivity. Because this
     * runs before onCreateView, showFinishLabel here only sets nextPending. Example: with no saved
     * sort, fromInteger(1) gives the start order.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSurveyPersonListListener) {
            listener =  (SurveyEventsFragment.OnSurveyPersonListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSurveyPersonListListener");
        }
        if (!((SurveyActivity) context).hasPhotoNotesOrPeriods()) {
            showFinishLabel();
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int sortOrder = preferences.getInt("CONST_ARG_EVENTS_DEFAULT_SORT_CURRENT",
                1);
        sortType = SortType.fromInteger(sortOrder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            timestamp = getArguments().getLong(getString(R.string.extra_timestamp));
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_survey_events, menu);

        searchView = (SearchView) menu.findItem(R.id.search_events).getActionView();
        searchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(searchView);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Drawable searchIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_24dp);
        // Same width rule as the action screen but with six icon widths. For example, 1080 - 6 ×
        // 72 = 648 px.
        searchView.setMaxWidth(width - (searchIcon.getIntrinsicWidth() * 6));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (recyclerView.getAdapter() != null) {
                    ((EventAdapter)recyclerView.getAdapter()).filter(query);
                }
                Log.d("SurveyEventsFragment", "search query = " + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (recyclerView.getAdapter() != null) {
                    ((EventAdapter)recyclerView.getAdapter()).filter(newText);
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_events, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_survey_events);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        fab = (FloatingActionButton) view.findViewById(R.id.fab_survey_events);
        // The add button sets the activity title, then replaces the survey container with
        // CreateEventFragment and puts it on the back stack.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SurveyActivity) getActivity()).setTitleText(getString(R.string.new_event));
                Fragment fragment = new CreateEventFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                transaction.replace(R.id.survey_fragment_container, fragment, "CONST_TAG_SURVEY_EVENTS_SORT_DIALOG");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        nextButton = (Button) view.findViewById(R.id.btn_survey_events_next);
        // Deletes the stored event, then moves to the periods step without waiting for the delete.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteStoredEvents();
                listener.onPeriodsRequested();
            }
        });
        progressIndicator = (CircularProgressIndicator) view.findViewById(R.id.pb_survey_events);
        // Applies a finish label that was requested before the button existed.
        if (nextPending) {
            showFinishLabel();
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.survey_events_sort:
                showSortDialog();
                return false;
            case R.id.survey_events_sort_default:
                showDefaultSortDialog();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The action bar is shown with its title restored here, and shown without the title in
        // onResume, so the title is hidden only while this screen is in front.
        hideKeyboard();

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // fab is kept from onCreateView; the flag prevents showing it before events have loaded.
        if (fabNeedsShow) fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created on the main thread and used only inside the background loading lambda.
        MoodDatabaseHelper mdbhLoad = new MoodDatabaseHelper(getContext());
        // Load the events off the main thread and show them on the main thread
        Observable.fromCallable(() -> loadEvents(mdbhLoad)).subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object items) {
                        // The raw result is cast to List and handed to onEventsLoaded on the main
                        // thread.
                        handleEvents((List) items);
                    }

                    public void handleEvents(List eventItems) {
                        SurveyEventsFragment.this.onEventsLoaded(eventItems);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("SurveyEventsFragment", "loading events failed", e);
                        progressIndicator.setVisibility(View.GONE);
                        fab.setVisibility(View.VISIBLE);
                        fabNeedsShow = true;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
