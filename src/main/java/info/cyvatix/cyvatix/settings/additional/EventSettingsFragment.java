/*
 * Lists the user's events from MoodDatabaseHelper in a RecyclerView and lets the user search,
 * re-sort, delete single events, or recolor, re-icon and merge several selected events at once.
 * reloadEvents loads on an RxJava io thread and hands the list to showEvents. showEvents sorts it,
 * stores a copy in events, pushes it to EventSettingsAdapter and reapplies the search query. Each
 * batch action snapshots the adapter's selected ids, calls showLoading, runs the database update
 * off the main thread, then lands in onEventsChanged, which reloads. onAttach must create
 * disposables and onCreateView must bind the views before onViewCreated starts the first load.
 */
package info.cyvatix.cyvatix.settings.additional;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;

import app.database.MoodDatabaseHelper;
import info.cyvatix.cyvatix.Items.Event.CreateEventFragment;
import app.event.EventComparators;
import app.event.EventItem;
import app.range.CountedItems;
import app.util.AppUtils;
import app.util.ViewAnimations;
import dialog.ChooseColorDialog;
import dialog.ChooseIconDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * Serves as the adapter's EventListener for row callbacks and as the result listener for both
 * picker dialogs, so selection, delete and pick events all arrive here.
 */
public class EventSettingsFragment extends Fragment implements EventSettingsAdapter.EventListener,
        ChooseColorDialog.ColorPickListener, ChooseIconDialog.IconPickListener {

    /**
     * Read from the "column-count" argument in onCreate. A value of 1 or less gives a linear list;
     * 3, for example, gives a grid with three columns.
     */
    private int columnCount = 1;
    /**
     * The host activity, cast in onAttach and handed to the adapter; it is null again after
     * onDetach.
     */
    private SettingsEventListener listener;
    /**
     * Created in onAttach. Every subscription is added here so that onDestroy can dispose any load
     * or update still in flight.
     */
    private CompositeDisposable disposables;
    /**
     * True selects EventComparators.nameAscending and false selects
     * EventComparators.timestampDescending. The sort menu item flips it, and showEvents reads it
     * on every reload.
     */
    private boolean ascending = true;
    private SearchView searchView;
    /**
     * Raw list whose entries are cast to EventItem wherever it is read. showEvents replaces it
     * with a fresh copy, and the delete callbacks remove from it in place.
     */
    List events;
    /**
     * Last selection count reported by the adapter. Changes across 0 and across 2 drive which
     * buttons are visible.
     */
    private int selectionCount = 0;
    /**
     * Whether the merge, color and icon buttons are expanded; it always takes the value that
     * ViewAnimations.rotateIcon returns.
     */
    private boolean overflowOpen = false;
    /**
     * Current search text, kept so the filter can be reapplied after the adapter's items are
     * replaced. An empty string means no filter.
     */
    private String query = "";

    RecyclerView recyclerView;
    CircularProgressIndicator progressIndicator;
    FloatingActionButton addEventButton;
    FloatingActionButton overflowButton;
    ExtendedFloatingActionButton iconButton;
    ExtendedFloatingActionButton colorButton;
    ExtendedFloatingActionButton mergeButton;

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface SettingsEventListener {
        void onEventChosen(EventItem item);
    }

    /**
     * Flips the order, swaps the menu icon and sorts events in place before pushing it to the
     * adapter. The filter is applied again after setItems so the visible rows still match a
     * non-empty query.
     */
    private void toggleSortOrder(MenuItem item) {
        ascending = !ascending;
        if (ascending) {
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_name_ascending, null));
            Collections.sort(events, EventComparators.nameAscending);
        } else {
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_name_descending, null));
            Collections.sort(events, EventComparators.timestampDescending);
        }
        ((EventSettingsAdapter) recyclerView.getAdapter()).setItems(events);
        if (!query.equals("")) {
            ((EventSettingsAdapter) recyclerView.getAdapter()).filterByText(query);
        }
    }

    /**
     * The try block covers calls made before the menu has created searchView or while
     * getActivity() returns null; the resulting exception is only printed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget: the helper is built on the calling thread, only the delete runs on a new
     * thread, and no result or reload follows. The caller removes the item from events itself.
     */
    private void deleteEvent(int id) {
        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());
        new Thread(new Runnable() {
            public void run() {
                moodDatabaseHelper.deleteEvent(id, 0);
            }
        }).start();
    }

    /**
     * Same fire-and-forget pattern as deleteEvent; this variant calls
     * MoodDatabaseHelper.deleteEventAndTimes.
     */
    private void deleteEventAndTimes(int id) {
        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());
        new Thread(new Runnable() {
            public void run() {
                moodDatabaseHelper.deleteEventAndTimes(id, 0);
            }
        }).start();
    }

    /**
     * Blocking database read; reloadEvents calls it through loadEvents on the io scheduler.
     */
    private List queryEvents() {
        return new MoodDatabaseHelper(getContext()).getRecentEvents(0);
    }

    private CountedItems findMatchingEvent(String replacementEventName, ArrayList<Integer> selectedIds) {
        return findEventId(replacementEventName, selectedIds, events);
    }

    private List loadEvents() {
        return queryEvents();
    }

    /**
     * Static wrapper so the fromCallable lambda in onIconPicked has a single call returning a
     * Boolean.
     */
    private static Boolean updateIcons(MoodDatabaseHelper moodDatabaseHelper, String selectedIcon, ArrayList<Integer> selectedIds) {
        return moodDatabaseHelper.updateEventIcons(selectedIcon, selectedIds, 0);
    }

    /**
     * Static wrapper used by onColorPicked in the same way as updateIcons.
     */
    private static Boolean colorEvents(MoodDatabaseHelper moodDatabaseHelper, String selectedColor, ArrayList<Integer> selectedIds) {
        return moodDatabaseHelper.updateEventColors(selectedColor, selectedIds, 0);
    }

    /**
     * The ids and events are copied first so the background steps see a fixed snapshot while
     * showLoading and later reloads change the live state. Matching runs on the computation
     * scheduler, saving runs on io, and the reload is triggered on the main thread.
     */
    private void mergeSelected(String replacementEventName, ArrayList<Integer> selectedIds) {
        final ArrayList<Integer> selectedTemp = new ArrayList<Integer>(selectedIds);
        final List eventsTemp = new ArrayList(events);
        showLoading();
        final Disposable subscription = Observable.fromCallable(() -> findEventId(replacementEventName, selectedTemp, eventsTemp))
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .map(e -> saveMergedEvents(e))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onEventsChanged);
        disposables.add(subscription);
    }

    /**
     * Passes the match to deleteEvents; the boolean result only reaches onEventsChanged.
     */
    private boolean saveMergedEvents(CountedItems match) {
        return new MoodDatabaseHelper(getContext()).deleteEvents(match, 0);
    }

    /**
     * Pairs the id of the chosen event with the full selected list. Example: selected ids [4, 7,
     * 9] and the name "Run" held by event 7 give CountedItems(7, [4, 7, 9]).
     */
    private CountedItems findEventId(String replacementEventName, ArrayList<Integer> selectedIds, List events) {
        // If no selected event has the chosen name, the id stays 0 and is passed on as is.
        int replacementEventId = 0;
        for (Object entry: events) {
            EventItem e = (EventItem) entry;
            // Matching is exact and case-sensitive, and the first selected event with that name
            // wins.
            if (replacementEventName.equals(e.getName()) && selectedIds.contains(e.getId())) {
                replacementEventId = e.getId();
                break;
            }
        }
        return new CountedItems(replacementEventId, selectedIds);
    }

    private void onEventsChanged(boolean success) {
        // reloads regardless of the result
        reloadEvents();
    }

    /**
     * Puts the screen into a busy state before a batch update. It clears the adapter, collapses
     * the overflow buttons, hides the overflow button and resets selectionCount to 0 so later
     * onSelectionChanged transitions start from an empty selection.
     */
    private void showLoading() {
        progressIndicator.setVisibility(View.VISIBLE);
        ((EventSettingsAdapter)recyclerView.getAdapter()).clearAll();
        ViewAnimations.slideDownAndHide(mergeButton);
        ViewAnimations.slideDownAndHide(colorButton);
        ViewAnimations.slideDownAndHide(iconButton);
        overflowOpen = ViewAnimations.rotateIcon(overflowButton, !overflowOpen);
        overflowButton.setVisibility(View.INVISIBLE);
        selectionCount = 0;
    }

    /**
     * The incoming list is sorted in place and then copied, so later in-place removals from events
     * do not touch the list that came from the query. The add button is shown again here because
     * showLoading or a selection may have hidden it.
     */
    private void showEvents(List events) {
        if (ascending) {
            Collections.sort(events, EventComparators.nameAscending);
        } else {
            Collections.sort(events, EventComparators.timestampDescending);
        }
        this.events = new ArrayList(events);
        if (recyclerView != null) {
            // If onCreateView hasn't been called yet recyclerView is null.
            ((EventSettingsAdapter) recyclerView.getAdapter()).setItems(this.events);
            if (!query.equals("")) {
                ((EventSettingsAdapter) recyclerView.getAdapter()).filterByText(query);
            }
        }
        progressIndicator.setVisibility(View.GONE);
        addEventButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onIconPicked(String selectedIcon) {

        // The ids are copied before showLoading clears the adapter, so the update still gets the
        // ids that were selected.
        final ArrayList<Integer> selectedTemp = new ArrayList<Integer>(((EventSettingsAdapter) recyclerView.getAdapter()).getSelectedIds());
        showLoading();

        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());

        final Disposable subscription = Observable.fromCallable(() -> updateIcons(moodDatabaseHelper, selectedIcon, selectedTemp))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onEventsChanged);
        disposables.add(subscription);
    }

    @Override
    public void onSelectionChanged(int selectionCount) {
        // Any selection change dismisses the keyboard, so a selection made while typing a search
        // does not leave the keyboard covering the buttons.
        hideKeyboard();

        // Only transitions matter. For example, moving from 0 to 1 selected hides the add button,
        // and moving back to 0 shows it again.
        if (this.selectionCount == 0 && selectionCount > 0){
            addEventButton.setVisibility(View.INVISIBLE);
        } else if (this.selectionCount > 0 && selectionCount == 0){
            addEventButton.setVisibility(View.VISIBLE);
        }
        // Batch actions need at least two selected events. Going from 1 to 2 shows the overflow
        // button; going from 3 to 1 collapses any open overflow buttons and then hides it.
        if (this.selectionCount < 2 && selectionCount >= 2){
            overflowButton.setVisibility(View.VISIBLE);
        } else if (this.selectionCount >= 2 && selectionCount < 2) {
            if (overflowOpen) {
                ViewAnimations.slideDownAndHide(mergeButton);
                ViewAnimations.slideDownAndHide(colorButton);
                ViewAnimations.slideDownAndHide(iconButton);
                overflowOpen = ViewAnimations.rotateIcon(overflowButton, !overflowOpen);
            }
            overflowButton.setVisibility(View.INVISIBLE);
        }
        this.selectionCount = selectionCount;
    }

    /**
     * Shows the spinner, queries on the io scheduler and delivers the list to showEvents on the
     * main thread.
     */
    public void reloadEvents() {
        progressIndicator.setVisibility(View.VISIBLE);
        final Disposable subscription = Observable.fromCallable(this::loadEvents)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showEvents);
        disposables.add(subscription);
    }

    @Override
    public void onConfirmDelete(EventItem eventItem) {
        // Linear search by id. The loop breaks right after remove, because continuing a for-each
        // loop over the list it just modified would throw ConcurrentModificationException.
        for (Object entry: events) {
            EventItem e = (EventItem) entry;
            if (e.getId() == eventItem.getId()) {
                deleteEventAndTimes(e.getId());
                events.remove(e);
                // An emptied list is handed to the adapter through clearAll instead of setItems.
                if (events.isEmpty()) {
                    ((EventSettingsAdapter)recyclerView.getAdapter()).clearAll();
                } else {
                    ((EventSettingsAdapter) recyclerView.getAdapter()).setItems(events);
                }
                break;
            }
        }
    }

    @Override
    public void onClearItem(EventItem eventItem) {
        // Same flow as onConfirmDelete, but it calls deleteEvent instead of deleteEventAndTimes.
        for (Object entry: events) {
            EventItem e = (EventItem) entry;
            if (e.getId() == eventItem.getId()) {
                deleteEvent(e.getId());
                events.remove(e);
                if (events.isEmpty()) {
                    ((EventSettingsAdapter)recyclerView.getAdapter()).clearAll();
                } else {
                    ((EventSettingsAdapter) recyclerView.getAdapter()).setItems(events);
                }
                break;
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Host check: the listener and the CompositeDisposable are set up only when the activity
        // implements the interface; otherwise attaching fails at once.
        if (context instanceof EventSettingsFragment.SettingsEventListener) {
            listener = (EventSettingsFragment.SettingsEventListener) context;
            disposables = new CompositeDisposable();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EventSettingsFragment.SettingsEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
        setHasOptionsMenu(true);
        // Starts empty so onCreateView can give the adapter a non-null list before the first load
        // finishes.
        events = new ArrayList<EventItem>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_event, menu);
        searchView = (SearchView) menu.findItem(R.id.search_event).getActionView();
        searchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(searchView);
        // The search field's maximum width is the screen width minus four sort-icon widths. For
        // example, 1080 px minus 4 × 96 px gives 696 px.
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Drawable drawable = getResources().getDrawable(R.drawable.ic_sort_name_ascending);
        int sortWidth = drawable.getIntrinsicWidth();
        searchView.setMaxWidth(width - 4*sortWidth);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                EventSettingsFragment.this.query = query;
                ((EventSettingsAdapter) recyclerView.getAdapter()).filterByText(query);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                EventSettingsFragment.this.query = query;
                ((EventSettingsAdapter) recyclerView.getAdapter()).filterByText(query);
                return false;
            }
        });
        // A query kept from an earlier menu is restored once the view is posted. Passing submit as
        // true runs onQueryTextSubmit, which filters the list again.
        if (!query.equals("")) {
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(query, true);
                }
            });

        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_additional_event, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_settings_events);
        // Decides linear versus grid by columnCount, so the layout depends on the fragment's
        // arguments.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        recyclerView.setAdapter(new EventSettingsAdapter(events, listener, this));
        // Returning false lets scrolling and row taps proceed after the keyboard is hidden.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        progressIndicator = (CircularProgressIndicator) view.findViewById(R.id.pi_settings_events);

        addEventButton = (FloatingActionButton) view.findViewById(R.id.fab_settings_events);
        addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SettingsAdditionalActivity) getActivity()).setActionBarTitle(getString(R.string.new_event));
                CreateEventFragment createEventFragment = new CreateEventFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                fragmentTransaction.replace(R.id.container_settings, createEventFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Kept hidden until showEvents finishes the first load.
        addEventButton.setVisibility(View.INVISIBLE);

        // Overflow menu
        mergeButton = (ExtendedFloatingActionButton) view.findViewById(R.id.fab_settings_events_overflow_merge);
        colorButton = (ExtendedFloatingActionButton) view.findViewById(R.id.fab_settings_events_overflow_color);
        iconButton = (ExtendedFloatingActionButton) view.findViewById(R.id.fab_settings_events_overflow_icon);
        // The three batch buttons start hidden and appear only when the overflow button opens
        // them.
        ViewAnimations.hideView(mergeButton);
        ViewAnimations.hideView(colorButton);
        ViewAnimations.hideView(iconButton);
        overflowButton = (FloatingActionButton) view.findViewById(R.id.fab_settings_events_overflow);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // rotateIcon returns the new open state, which then picks whether the batch
                // buttons slide in or out.
                overflowOpen = ViewAnimations.rotateIcon(view, !overflowOpen);
                if (overflowOpen) {
                    ViewAnimations.slideUpAndShow(mergeButton);
                    ViewAnimations.slideUpAndShow(colorButton);
                    ViewAnimations.slideUpAndShow(iconButton);
                } else {
                    ViewAnimations.slideDownAndHide(mergeButton);
                    ViewAnimations.slideDownAndHide(colorButton);
                    ViewAnimations.slideDownAndHide(iconButton);
                }
            }
        });

        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the names of the selected events and sorts them ignoring case. For
                // example, "walk", "Run" and "gym" become gym, Run, walk.
                final ArrayList<Integer> selectedIds = ((EventSettingsAdapter) recyclerView.getAdapter()).getSelectedIds();
                final ArrayList<String> names = new ArrayList<String>();
                for (Object entry: events) {
                    EventItem e = (EventItem) entry;
                    if (selectedIds.contains(e.getId())) {
                        names.add(e.getName());
                    }
                }
                Comparator comp = new Comparator<String>(){
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                };
                Collections.sort(names, comp);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(getString(R.string.select_master_event));
                // A one-element array so the inner listener can change the choice; it defaults to
                // index 0, so pressing OK without a tap picks the first name.
                final int[] selected = {0};
                alertDialog.setSingleChoiceItems(AppUtils.toStringArray(names), selected[0], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        selected[0] = item;
                    }
                });
                alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Only the name is passed on; findEventId turns it back into an id among
                        // the selected events.
                        mergeSelected(names.get(selected[0]), selectedIds);
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.cancel), null);
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reports the choice back through onColorPicked on this fragment.
                ChooseColorDialog dialog = new ChooseColorDialog(EventSettingsFragment.this);
                //noinspection ConstantConditions
                dialog.show(getChildFragmentManager(), "DialogChooseIconColor");
            }
        });

        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon choices come from the R.array.ica_events string array.
                ChooseIconDialog dialog = new ChooseIconDialog(EventSettingsFragment.this,
                        getResources().getStringArray(R.array.ica_events));
                dialog.show(getChildFragmentManager(), "DialogChooseIcon");
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops pending subscriptions from calling showEvents or onEventsChanged after
        // the fragment is destroyed.
        if ((disposables != null) && (!disposables.isDisposed())) {
            disposables.dispose();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the detached activity.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.settings_event_sort) {
            toggleSortOrder(item);
        }

        // The superclass result is returned even when the sort item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load starts only after onCreateView has bound recyclerView, progressIndicator
        // and the buttons that showEvents uses.
        reloadEvents();
    }

    @Override
    public void onColorPicked(int color) {

        final ArrayList<Integer> selectedTemp = new ArrayList<Integer>(((EventSettingsAdapter) recyclerView.getAdapter()).getSelectedIds());
        showLoading();

        // The mask drops the alpha byte, and %06X pads with zeros. For example, 0xFF3366CC gives
        // "#3366CC", and 0xFF0000FF gives "#0000FF".
        String selectedColor = String.format("#%06X", 0xFFFFFF & color);
        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());

        final Disposable subscription = Observable.fromCallable(() -> colorEvents(moodDatabaseHelper, selectedColor, selectedTemp))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onEventsChanged);
        disposables.add(subscription);
    }
}
