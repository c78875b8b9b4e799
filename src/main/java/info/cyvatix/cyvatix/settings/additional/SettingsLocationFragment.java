/*
 * Shows the saved locations in a searchable, sortable list and lets the user add, delete, merge,
 * recolour or re-icon them. Each database change runs off the main thread through RxJava or a
 * plain thread, and completion ends in refreshList, which reloads every location and rebuilds the
 * adapter. The fields locations, searchQuery, sortAscending, selectedCount and overflowExpanded
 * are shared by the click handlers, the adapter callbacks and the reload path. Bulk actions first
 * call resetListState, which empties the adapter and collapses the floating buttons, so the copy
 * of the selection must be taken before that call.
 */
package info.cyvatix.cyvatix.settings.additional;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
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

import app.database.MoodDatabaseHelper;
import dialog.ChooseColorDialog;
import dialog.ChooseIconDialog;
import info.cyvatix.cyvatix.R;
import app.location.CreateLocationFragment;
import app.location.LocationComparators;
import app.location.LocationItem;
import app.range.CountedItems;
import app.util.AppUtils;
import app.util.ViewAnimations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

public class SettingsLocationFragment extends Fragment
        implements LocationSettingsAdapter.LocationListener,
        ChooseColorDialog.ColorPickListener, ChooseIconDialog.IconPickListener {

    /**
     * Set in onAttach from the host activity and cleared in onDetach. It is handed to each new
     * adapter.
     */
    private OnLocationListListener listener;
    /**
     * Created in onAttach and disposed in onDestroy, so any pending load or update is dropped once
     * the fragment is destroyed.
     */
    private CompositeDisposable disposables;

    private SearchView searchView;
    /**
     * Read from the "column-count" argument. A value of 1 or less gives a linear list, and
     * anything larger gives a grid with that many columns.
     */
    private int columnCount = 1;
    private boolean sortAscending = true;
    /**
     * Selection size from the previous onSelectionChanged call. It is kept so that method can act
     * only when the count crosses 0 or 2.
     */
    private int selectedCount = 0;
    /**
     * Whether the merge, colour and icon buttons are slid out. The value comes back from
     * ViewAnimations.rotateIcon.
     */
    private boolean overflowExpanded = false;
    /**
     * Last search text. It outlives menu rebuilds and list reloads so the filter can be applied
     * again.
     */
    private String searchQuery = "";

    RecyclerView recyclerView;
    /**
     * Raw list of LocationItem. It is sorted in place and swapped for a new list on every reload.
     */
    List locations;
    FloatingActionButton addFab;
    FloatingActionButton overflowFab;
    ExtendedFloatingActionButton mergeFab;
    ExtendedFloatingActionButton colorFab;
    ExtendedFloatingActionButton iconFab;
    CircularProgressIndicator progressIndicator;

    public SettingsLocationFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnLocationListListener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnLocationListListener) {
            this.listener = (OnLocationListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLocationListListener");
        }
        this.disposables = new CompositeDisposable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
        // Needed so onCreateOptionsMenu adds the search and sort items to the action bar.
        setHasOptionsMenu(true);
        locations = new ArrayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_additional_location, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.rv_settings_locations);
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        // The adapter is built around the current list object. Later reloads pass new lists
        // through setItems rather than creating a new adapter.
        recyclerView.setAdapter(new LocationSettingsAdapter(locations, listener, this));

        // Any touch on the list drops the keyboard and search focus. Returning false leaves the
        // touch for scrolling and item clicks.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });

        progressIndicator = view.findViewById(R.id.pi_settings_locations);
        addFab = view.findViewById(R.id.fab_settings_locations);
        // Swaps this fragment for CreateLocationFragment inside container_settings. The back-stack
        // entry lets Back return to this list.
        addFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((SettingsAdditionalActivity) getActivity()).setActionBarTitle(getString(R.string.new_location));
                CreateLocationFragment fragment = new CreateLocationFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                transaction.replace(R.id.container_settings, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Stays hidden until showLocations finishes the first load.
        addFab.setVisibility(View.INVISIBLE);

        mergeFab = view.findViewById(R.id.fab_settings_locations_overflow_merge);
        colorFab = view.findViewById(R.id.fab_settings_locations_overflow_color);
        iconFab = view.findViewById(R.id.fab_settings_locations_overflow_icon);

        ViewAnimations.hideView(mergeFab);
        ViewAnimations.hideView(colorFab);
        ViewAnimations.hideView(iconFab);

        overflowFab = view.findViewById(R.id.fab_settings_locations_overflow);
        overflowFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the expanded state and slides the three action buttons in or out to match.
                overflowExpanded = ViewAnimations.rotateIcon(view, !overflowExpanded);
                if (overflowExpanded) {
                    ViewAnimations.slideUpAndShow(mergeFab);
                    ViewAnimations.slideUpAndShow(colorFab);
                    ViewAnimations.slideUpAndShow(iconFab);
                } else {
                    ViewAnimations.slideDownAndHide(mergeFab);
                    ViewAnimations.slideDownAndHide(colorFab);
                    ViewAnimations.slideDownAndHide(iconFab);
                }
            }
        });

        mergeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the names of the selected locations and sorts them case-insensitively,
                // so the dialog lists them alphabetically. For example, Park, home and Office show
                // as home, Office, Park.
                final ArrayList selectedIds = ((LocationSettingsAdapter) recyclerView.getAdapter()).getSelectedIds();

                final ArrayList names = new ArrayList();
                Iterator i = locations.iterator();
                while (i.hasNext()) {
                    LocationItem location = (LocationItem) i.next();
                    if (selectedIds.contains(location.getId())) {
                        names.add(location.getName());
                    }
                }

                Collections.sort(names, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                });

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.select_master_location));
                // Single-element array so the inner listener can write the choice. It defaults to
                // index 0, the first sorted name, if the user taps OK without choosing.
                final int[] selected = {0};
                builder.setSingleChoiceItems(AppUtils.toStringArray(names), selected[0],
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                selected[0] = i;
                            }
                        });
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The chosen index is looked up in the sorted names, so index 2 in
                                // the example above merges into Park.
                                mergeLocations((String) names.get(selected[0]), selectedIds);
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        colorFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The child fragment manager ties the dialog to this fragment. onColorPicked
                // receives the result.
                new ChooseColorDialog(SettingsLocationFragment.this).show(getChildFragmentManager(), "DialogChooseIconColor");
            }
        });

        iconFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ChooseIconDialog(SettingsLocationFragment.this,
                        getResources().getStringArray(R.array.ica_locations)).show(getChildFragmentManager(), "DialogChooseIcon");
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has built all views, because refreshList and showLocations need
        // the progress indicator and the add button.
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_location, menu);

        MenuItem searchItem = menu.findItem(R.id.search_location);
        // Shows the search field expanded rather than as an icon.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(searchView);

        // The search field gets the screen width minus four icon widths, leaving room for the
        // other action items. For example, 1080 px minus 4 × 72 px gives 792 px.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        int iconSize = getResources().getDrawable(R.drawable.ic_sort_ascending).getIntrinsicWidth();
        searchView.setMaxWidth(width - iconSize * 4);

        // Both submit and every keystroke store the text and filter the adapter. Returning false
        // keeps the SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                searchQuery = text;
                ((LocationSettingsAdapter) recyclerView.getAdapter()).filterByText(text);
                Log.d("SettingsLocationFrag", "search query = " + text);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                searchQuery = text;
                ((LocationSettingsAdapter) recyclerView.getAdapter()).filterByText(text);
                return false;
            }
        });

        // After a menu rebuild the saved query is written back once the view is laid out.
        // Submitting it runs the filter again.
        if (!searchQuery.equals("")) {
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(searchQuery, true);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.settings_location_sort) {
            toggleSortOrder(item);
        }
        // The sort item is handled here, but the result of super is still returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Deletes the matching location in the database in the background and removes it from the
     * local list. Removing while iterating is only acceptable because the loop breaks straight
     * after.
     */
    @Override
    public void onClearItem(LocationItem location) {
        Iterator i = locations.iterator();
        while (i.hasNext()) {
            LocationItem item = (LocationItem) i.next();
            if (item.getId() != location.getId()) {
                continue;
            }
            deleteLocationAsync(item.getId());
            locations.remove(item);
            // An empty list clears the adapter; otherwise the shortened list is pushed back in.
            if (locations.isEmpty()) {
                ((LocationSettingsAdapter) recyclerView.getAdapter()).clearAll();
            } else {
                ((LocationSettingsAdapter) recyclerView.getAdapter()).setItems(locations);
            }
            break;
        }
    }

    @Override
    public void onSelectionChanged(int size) {
        hideKeyboard();
        // Acts only when the count crosses a threshold. The add button hides when the selection
        // goes from 0 to any size and returns when it drops back to 0.
        if (selectedCount == 0 && size > 0) {
            addFab.setVisibility(View.INVISIBLE);
        } else if (selectedCount > 0 && size == 0) {
            addFab.setVisibility(View.VISIBLE);
        }
        // The overflow button shows once two or more are selected, for example going from 1 to 2.
        // Dropping from 2 to 1 collapses any open action buttons first and then hides it.
        if (selectedCount < 2 && size >= 2) {
            overflowFab.setVisibility(View.VISIBLE);
        } else if (selectedCount >= 2 && size < 2) {
            if (overflowExpanded) {
                ViewAnimations.slideDownAndHide(mergeFab);
                ViewAnimations.slideDownAndHide(colorFab);
                ViewAnimations.slideDownAndHide(iconFab);
                overflowExpanded = ViewAnimations.rotateIcon(overflowFab, !overflowExpanded);
            }
            overflowFab.setVisibility(View.INVISIBLE);
        }
        selectedCount = size;
    }

    @Override
    public void onIconPicked(final String icon) {
        // Copies the selected ids before resetListState clears the adapter. The icon update then
        // runs on the io scheduler and the list reloads on the main thread.
        final ArrayList selectedIds = new ArrayList((((LocationSettingsAdapter) recyclerView.getAdapter()).getSelectedIds()));
        resetListState();
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        Disposable disposable = Observable.fromCallable(() -> updateIcon(db, icon, selectedIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> onUpdateFinished(success));
        disposables.add(disposable);
    }

    @Override
    public void onColorPicked(final int newColor) {
        final ArrayList selectedIds = new ArrayList((((LocationSettingsAdapter) recyclerView.getAdapter()).getSelectedIds()));
        resetListState();
        // Keeps only the RGB bits and formats them as six upper-case hex digits, so alpha is
        // dropped. For example, 0xFF336699 becomes "#336699".
        String hexColor = String.format("#%06X", (0xFFFFFF & newColor));

        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        Disposable disposable = Observable.fromCallable(() -> updateColor(db, hexColor, selectedIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> onUpdateFinished(success));
        disposables.add(disposable);
    }

    private void toggleSortOrder(MenuItem menuItem) {
        // Flips the order, swaps the menu icon and sorts the local list in place. The active query
        // is then applied again so the list keeps honouring the search text.
        sortAscending = !sortAscending;

        if (sortAscending) {
            menuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_ascending, null));
            Collections.sort(locations, LocationComparators.ALPHABETICAL);
        } else {
            menuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_descending, null));
            Collections.sort(locations, LocationComparators.REVERSE_ALPHABETICAL);
        }
        ((LocationSettingsAdapter) recyclerView.getAdapter()).setItems(locations);
        if (!searchQuery.equals("")) {
            ((LocationSettingsAdapter) recyclerView.getAdapter()).filterByText(searchQuery);
        }
    }


    /**
     * Must be implemented by the host activity. onAttach enforces this.
     */
    public interface OnLocationListListener {
        void onLocationChosen(LocationItem item);
    }

    private void hideKeyboard() {
        // Exceptions are printed and ignored, for example when searchView is still null because
        // the options menu has not been built yet.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a plain thread that the disposables do not track, so the delete still runs after the
     * fragment is destroyed and nothing reloads the list when it ends.
     */
    private void deleteLocationAsync(final int locationId) {
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                db.deleteLocation(locationId, 0);
            }
        }).start();
    }

    private void mergeLocations(final String newName, final ArrayList ids) {
        // Copies the ids and the list before resetListState so the background steps see the
        // selection as it was. The master is found on the computation scheduler, the merge runs on
        // io and the reload happens on the main thread.
        final ArrayList idsCopy = new ArrayList(ids);
        final List locationsCopy = new ArrayList(locations);
        resetListState();
        Disposable disposable = Observable.fromCallable(() -> findSelection(newName, idsCopy, locationsCopy))
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .map(countedItems -> applyMerge(countedItems))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> onUpdateFinished(success));
        disposables.add(disposable);
    }

    /**
     * Shows the spinner, loads every location on io, then hands the list to showLocations on the
     * main thread.
     */
    private void refreshList() {
        progressIndicator.setVisibility(View.VISIBLE);
        Disposable disposable = Observable.fromCallable(() -> loadAllLocations())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(locations -> showLocations(locations));
        disposables.add(disposable);
    }

    /**
     * Sorts the fresh list in the current order and makes it the new locations. The saved search
     * is applied again, and the add button becomes visible once loading is done.
     */
    private void showLocations(List locationItems) {
        if (sortAscending) {
            Collections.sort(locationItems, LocationComparators.ALPHABETICAL);
        } else {
            Collections.sort(locationItems, LocationComparators.REVERSE_ALPHABETICAL);
        }
        locations = locationItems;
        if (recyclerView != null) {
            ((LocationSettingsAdapter) recyclerView.getAdapter()).setItems(locations);

            if (!searchQuery.equals("")) {
                ((LocationSettingsAdapter) recyclerView.getAdapter()).filterByText(searchQuery);
            }
        }
        progressIndicator.setVisibility(View.GONE);
        addFab.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the spinner, empties the adapter, slides the action buttons away, hides the overflow
     * button and resets selectedCount. The list then stays empty until the pending update ends in
     * refreshList.
     */
    private void resetListState() {
        progressIndicator.setVisibility(View.VISIBLE);
        ((LocationSettingsAdapter) recyclerView.getAdapter()).clearAll();
        ViewAnimations.slideDownAndHide(mergeFab);
        ViewAnimations.slideDownAndHide(colorFab);
        ViewAnimations.slideDownAndHide(iconFab);
        overflowExpanded = ViewAnimations.rotateIcon(overflowFab, !overflowExpanded);
        overflowFab.setVisibility(View.INVISIBLE);
        selectedCount = 0;
    }

    private boolean applyMerge(CountedItems selection) {
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        return db.mergeLocations(selection, 0);
    }

    /**
     * The success flag is not read. Every update reloads the list from the database either way.
     */
    private void onUpdateFinished(boolean success) {
        refreshList();
    }

    private List loadAllLocations() {
        return loadLocations();
    }

    /**
     * Same search as findSelection, but over the live locations list rather than a copy.
     */
    private CountedItems buildSelection(final String titleName, final ArrayList ids) {
        return findSelection(titleName, ids, locations);
    }

    /**
     * This updates the icon of every location in ids to the given value.
     */
    private static Boolean updateIcon(final MoodDatabaseHelper db, final String icon, final ArrayList ids) {
        return db.updateLocationIcon(icon, ids, 0);
    }

    /**
     * Writes the given hex colour to each id in one database call and returns the helper's result.
     */
    private static Boolean updateColor(final MoodDatabaseHelper db, final String newColor, final ArrayList ids) {
        return db.updateLocationColor(newColor, ids, 0);
    }

    /**
     * The first location in itemIds whose name equals titleName exactly becomes the master. If two
     * such locations share that name, the earlier one in items wins. If none matches, masterId stays 0.
     */
    private CountedItems findSelection(final String titleName, final ArrayList itemIds, final List items) {
        Iterator i = items.iterator();
        int masterId = 0;
        while (i.hasNext()) {
            LocationItem location = (LocationItem) i.next();
            if (!titleName.equals(location.getName()) || !itemIds.contains(location.getId())) {
                continue;
            }
            masterId = location.getId();
            break;
        }
        // The full id list is kept alongside the master. A masterId of 0 means no selected
        // location had that exact name.
        return new CountedItems(masterId, itemIds);
    }

    /**
     * Opens a new database helper on each call and returns the helper's list of locations.
     */
    private List loadLocations() {
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        return db.loadLocations(0);
    }
}
