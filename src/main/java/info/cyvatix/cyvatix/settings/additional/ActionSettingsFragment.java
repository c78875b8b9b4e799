/*
 * Lists the stored actions in a settings screen where they can be sorted, searched, filtered,
 * deleted, merged and bulk-edited (type, colour, icon) in place. onViewCreated starts loadActions,
 * which reads the database on an io thread and hands the list to showActions on the main thread;
 * showActions sorts it, pushes it into the adapter and reapplies any active text or type filter.
 * Every bulk edit follows the same order: copy the adapter's selected ids, call resetSelection,
 * run the database update in the background, then reload through onUpdateFinished. All
 * subscriptions go into one CompositeDisposable, which onAttach creates and onDestroy disposes.
 */
package info.cyvatix.cyvatix.settings.additional;

import android.content.Context;
import android.content.DialogInterface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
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
import app.actions.Action;
import app.actions.ActionCatalog;
import app.actions.ActionComparator;
import app.actions.ActionFilterDialogFragment;
import app.actions.ActionFilterTarget;
import app.actions.ActionType;
import app.range.CountedItems;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.ViewAnimations;
import dialog.ChooseColorDialog;
import dialog.ChooseIconDialog;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the adapter's ActionListener and as the callback target for the colour and icon pickers,
 * so their results arrive through onSelectionChanged, onClearItem, onColorPicked and
 * onSearchQuery.
 */
public class ActionSettingsFragment extends Fragment implements ActionSettingsAdapter.ActionListener,
        ChooseColorDialog.ColorPickListener, ChooseIconDialog.IconPickListener {

    /**
     * Taken from the host context in onAttach, passed to the adapter in onCreateView, and cleared
     * in onDetach.
     */
    private ActionSettingsFragment.ActionPickListener listener;
    private SearchView searchView;
    private Drawable filterIcon;
    /**
     * Integer selection shown by the filter dialog; a non-empty list tints the filter icon and
     * lets showActions reapply selectedTypes.
     */
    private ArrayList selectedFilters;
    private ActionType[] selectedTypes;
    /**
     * Comes from the "column-count" argument; 1 or less gives a linear list, anything higher gives
     * a grid with that many columns.
     */
    private int mColumnCount = 1;
    /**
     * true orders by name and false by timestamp; both sortActions and showActions read it, so a
     * reload keeps the order the user chose.
     */
    private boolean sortAscending = true;
    /**
     * Holds the selection count from the previous onSelectionChanged call, not a scroll position,
     * so button visibility changes only when the count crosses 1 or 2.
     */
    private int lastSelectionCount = 0;
    /**
     * Mirrors the value ViewAnimations.rotateIcon returns for the overflow button, so it matches
     * whatever state that call reports.
     */
    private boolean overflowOpen = false;
    RecyclerView recyclerView;
    /**
     * Raw list of Action objects; showActions replaces it on every reload, and sortActions and
     * onClearItem change it in place.
     */
    List actions;
    CircularProgressIndicator progressIndicator;
    FloatingActionButton fabAdd, fabOverflow;
    ExtendedFloatingActionButton fabOverflowColor, fabOverflowIcon, fabOverflowMerge, fabOverflowType;
    private CompositeDisposable disposables;
    /**
     * Kept so showActions and onCreateOptionsMenu can reapply the search after a reload or after
     * the menu is recreated.
     */
    private String searchQuery = "";

    private void showActionFilterDialog() {
        ActionFilterDialogFragment filterDialog = new ActionFilterDialogFragment();

        Bundle args = new Bundle();
        // The target code tells the dialog it is filtering for the settings screen, and the
        // current selection is passed in so it opens pre-checked.
        args.putInt("action_filter_target", ActionFilterTarget.SETTINGS.getFilterEnvir());
        args.putIntegerArrayList("action_filter_selection", selectedFilters);
        filterDialog.setArguments(args);

        filterDialog.show(getParentFragmentManager(), "TAG_ActionFilterDialog");
    }

    private void sortActions(MenuItem item) {
        // Each press flips the order first, so starting from the default ascending state the first
        // press switches to timestamp order with the down icon.
        sortAscending = !sortAscending;

        if (sortAscending) {
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_up, null));
            Collections.sort(actions, ActionComparator.NAME_ORDER);
        } else {
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_down, null));
            Collections.sort(actions, ActionComparator.TIMESTAMP_ORDER);
        }

        ((ActionSettingsAdapter) recyclerView.getAdapter()).setItems(actions);
        if (!searchQuery.equals("")) ((ActionSettingsAdapter) recyclerView.getAdapter()).filterByText(searchQuery);
    }

    private void hideKeyboard() {
        // Any exception is printed and ignored; for example, searchView is still null if the list
        // is touched before the options menu has been inflated.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ActionPickListener {
        void onSettingsActionSelected(Action action);
    }

    /**
     * Deletes on a plain thread that nothing waits on, so the list is updated in memory in
     * onClearItem without waiting for the database.
     */
    private void deleteActionInBackground(int position) {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.deleteAction(position, 0);
            }
        }).start();
    }

    private List loadActionsFromDb() {
        return new MoodDatabaseHelper(getContext()).getRecentActions(0);
    }

    /**
     * Uses the current in-memory actions list to look up the position of the chosen master name.
     */
    private CountedItems buildSearchResult(String mergeName, ArrayList mergedActions) {
        return createMergeResult(mergeName, mergedActions, actions);
    }

    private List loadAllActions() {
        return loadActionsFromDb();
    }

    /**
     * Passes the given icon and selected ids to updateActionIcon; onIconPicked is the only
     * caller.
     */
    private static Boolean updateIcon(MoodDatabaseHelper dbHelper, String icon, ArrayList actions) {
        return dbHelper.updateActionIcon(icon, actions, 0);
    }

    private static Boolean updateColor(MoodDatabaseHelper dbHelper, String color, ArrayList actions) {
        return dbHelper.updateActionColor(color, actions, 0);
    }

    private static Boolean updateType(MoodDatabaseHelper dbHelper, ActionType type, ArrayList actions) {
        return dbHelper.updateActionType(type, actions, 0);
    }

    private void mergeActions(String mergeName, ArrayList mergedActions) {
        // Copied before resetSelection clears the adapter, because the caller's list is the
        // adapter's selection and could be emptied by clearAll.
        ArrayList positions = new ArrayList(mergedActions);
        List allActions = new ArrayList(actions);

        resetSelection();

        // The merge record is built on a computation thread, saved on an io thread, and the result
        // comes back to the main thread, where onUpdateFinished reloads the list.
        disposables.add(Observable.fromCallable(() -> createMergeResult(mergeName, positions, allActions))
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .map(mergeResult -> saveMergedAction(mergeResult))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUpdateFinished));
    }

    private boolean saveMergedAction(CountedItems actionTiming) {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        return dbHelper.mergeActions(actionTiming, 0);
    }

    private CountedItems createMergeResult(String mergeName, ArrayList mergedActions, List allActions) {
        // Stays 0 if no merged action has exactly the given name (the comparison is
        // case-sensitive); otherwise it takes the position of the first such action.
        int position = 0;

        for (Object entry: allActions) {
            Action item = (Action) entry;
            if (mergeName.equals(item.getName()) && mergedActions.contains(item.getPosition())) {
                position = item.getPosition();
                break;
            }
        }

        return new CountedItems(position, mergedActions);
    }

    /**
     * The success flag is ignored; the list is always reloaded from the database so the screen
     * reflects whatever was stored.
     */
    private void onUpdateFinished(boolean resultSuccess) {
        loadActions();
    }

    private void loadActions() {
        // The spinner stays visible until showActions hides it when the load completes.
        progressIndicator.setVisibility(View.VISIBLE);

        disposables.add(Observable.fromCallable(() -> loadAllActions())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showActions));
    }

    /**
     * Clears the adapter selection, closes the overflow buttons and hides the overflow button,
     * then sets lastSelectionCount to 0 so the next onSelectionChanged starts from an empty
     * selection.
     */
    private void resetSelection() {
        progressIndicator.setVisibility(View.VISIBLE);
        ((ActionSettingsAdapter) recyclerView.getAdapter()).clearAll();
        ViewAnimations.slideDownAndHide(fabOverflowMerge);
        ViewAnimations.slideDownAndHide(fabOverflowColor);
        ViewAnimations.slideDownAndHide(fabOverflowIcon);
        ViewAnimations.slideDownAndHide(fabOverflowType);
        // overflowOpen is replaced with whatever rotateIcon returns when passed the inverted
        // current state.
        overflowOpen = ViewAnimations.rotateIcon(fabOverflow, !overflowOpen);
        fabOverflow.setVisibility(View.INVISIBLE);
        lastSelectionCount = 0;
    }

    private void applyTypeToSelection(ActionType type) {
        // Ids are copied before resetSelection clears them; the type update then runs on an io
        // thread and triggers a reload.
        ArrayList positions = new ArrayList(((ActionSettingsAdapter) recyclerView.getAdapter()).getSelectedIds());

        resetSelection();

        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        disposables.add(Observable.fromCallable(() -> updateType(dbHelper, type, positions))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUpdateFinished));
    }

    private void showActions(List actionsDb) {
        // The same order rule as sortActions is applied, so a reload does not undo the user's last
        // sort choice.
        if (sortAscending) {
            Collections.sort(actionsDb, ActionComparator.NAME_ORDER);
        } else {
            Collections.sort(actionsDb, ActionComparator.TIMESTAMP_ORDER);
        }

        actions = actionsDb;

        // The view may already be gone when a background load completes, so the adapter is used
        // only if recyclerView is still set.
        if (recyclerView != null) {
            ((ActionSettingsAdapter) recyclerView.getAdapter()).setItems(actions);
            if (!searchQuery.equals("")) ((ActionSettingsAdapter) recyclerView.getAdapter()).filterByText(searchQuery);
            // Type filtering is reapplied only when the filter selection is non-empty and types
            // have been set; otherwise the full list stays visible.
            if (!selectedFilters.isEmpty() && selectedTypes != null) ((ActionSettingsAdapter) recyclerView.getAdapter()).filterByTypes(selectedTypes);
        }

        progressIndicator.setVisibility(View.GONE);
        fabAdd.setVisibility(View.VISIBLE);
    }

    @Override
    public void onIconPicked(String icon) {
        // Same pattern as the other bulk edits: copy the selection, reset the UI, then update the
        // database on io and reload.
        ArrayList positions = new ArrayList(((ActionSettingsAdapter) recyclerView.getAdapter()).getSelectedIds());

        resetSelection();

        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        disposables.add(Observable.fromCallable(() -> updateIcon(dbHelper, icon, positions))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUpdateFinished));
    }

    public void setSelectedFilters(ArrayList selection) {
        // A copy is stored so later changes to the caller's list do not change the stored filter
        // state.
        selectedFilters = new ArrayList(selection);
        if (selectedFilters.isEmpty()) {
            // mutate is called before the tint changes so drawables that share the same state
            // elsewhere are not tinted too.
            filterIcon.mutate();
            filterIcon.clearColorFilter();
        } else {
            filterIcon.mutate();
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setSelectedTypes(ActionType[] selection) {
        // Clones the array so the stored types cannot change when the caller edits its own array;
        // the adapter receives the original array.
        selectedTypes = selection.clone();
        ((ActionSettingsAdapter) recyclerView.getAdapter()).filterByTypes(selection);
    }

    @Override
    public void onSelectionChanged(int count) {
        // hide keyboard on selection
        hideKeyboard();

        // Compares the previous count with the new one; for example, 0 then 1 hides the add
        // button, and 1 then 0 shows it again.
        if (lastSelectionCount == 0) {
            if (count > 0) {
                fabAdd.setVisibility(View.INVISIBLE);
            }
        } else if (lastSelectionCount > 0) {
            if (count == 0) {
                fabAdd.setVisibility(View.VISIBLE);
            }
        }

        // Going from fewer than 2 to 2 or more shows the overflow button; going from 2 or more
        // down to 1 closes any open overflow buttons and then hides it.
        if (lastSelectionCount < 2) {
            if (count >= 2) {
                fabOverflow.setVisibility(View.VISIBLE);
            }
        } else {
            if (count < 2) {
                if (overflowOpen) {
                    // close overflow
                    ViewAnimations.slideDownAndHide(fabOverflowMerge);
                    ViewAnimations.slideDownAndHide(fabOverflowColor);
                    ViewAnimations.slideDownAndHide(fabOverflowIcon);
                    ViewAnimations.slideDownAndHide(fabOverflowType);
                    overflowOpen = ViewAnimations.rotateIcon(fabOverflow, !overflowOpen);
                }
                fabOverflow.setVisibility(View.INVISIBLE);
            }
        }

        // Stores the count for the next comparison.
        lastSelectionCount = count;
    }

    @Override
    public void onClearItem(Action item) {
        // Actions are matched by position rather than object identity, because the adapter may
        // hand back a different Action object for the same entry.
        for (Object entry: actions) {
            Action action = (Action) entry;
            if (action.getPosition() == item.getPosition()) {
                deleteActionInBackground(action.getPosition());
                // Removing during a for-each is allowed only because the break right after ends
                // the loop before the iterator advances again.
                actions.remove(action);
                // An empty list goes through clearAll instead of setItems with an empty list.
                if (actions.isEmpty()) {
                    ((ActionSettingsAdapter) recyclerView.getAdapter()).clearAll();
                } else {
                    ((ActionSettingsAdapter) recyclerView.getAdapter()).setItems(actions);
                }
                break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActionSettingsFragment.ActionPickListener) {
            listener = (ActionSettingsFragment.ActionPickListener) context;
        } else {
            // The host must implement ActionPickListener; attaching to any other context fails
            // immediately.
            throw new RuntimeException(context.toString() + " must implement ActionSettingsFragment.ActionPickListener");
        }
        // Created here because every background load and edit adds to it, and the first load runs
        // from onViewCreated.
        disposables = new CompositeDisposable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt("column-count");
        }
        setHasOptionsMenu(true);
        // Both lists are created before onCreateView, because the adapter receives actions and
        // showActions calls isEmpty on selectedFilters.
        actions = new ArrayList();
        selectedFilters = new ArrayList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_action, menu);
        MenuItem searchItem = menu.findItem(R.id.search_action);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        AppUtils.resetLayout(searchView);
        // Screen width in pixels is used to size the search field.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int iconWidth = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_down, null).getIntrinsicWidth();
        // Leaves room for six icons; for example, a 1080-pixel width with 72-pixel icons gives a
        // 648-pixel maximum.
        searchView.setMaxWidth(width - 6*iconWidth);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is saved on every change so reloads and menu recreation can restore
                // it.
                searchQuery = newText;
                ((ActionSettingsAdapter) recyclerView.getAdapter()).filterByText(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                ((ActionSettingsAdapter) recyclerView.getAdapter()).filterByText(query);
                Log.d("TAG_SettingsActionFrag", "search query = " + query);
                return false;
            }
        });
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // Posted to the view's queue so the saved query is restored after the SearchView has been
        // laid out; passing true also submits it.
        if (!searchQuery.equals("")) searchView.post(new Runnable() {
            @Override
            public void run() {
                searchView.setQuery(searchQuery, true);
            }
        });

        MenuItem filterItem = menu.findItem(R.id.settings_action_filter);
        // Kept in a field so setSelectedFilters can tint it later without looking up the menu
        // again.
        filterIcon = filterItem.getIcon();
        if (selectedFilters != null && !selectedFilters.isEmpty()) {
            filterIcon.mutate();
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_additional_action, container, false);
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.rv_settings_actions);
        // Zero or a missing argument also gives a single-column linear list.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The adapter wraps the same actions list; showActions replaces the contents through
        // setItems.
        recyclerView.setAdapter(new ActionSettingsAdapter(actions, listener, this));
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        progressIndicator = view.findViewById(R.id.pi_settings_actions);
        fabAdd = view.findViewById(R.id.fab_settings_actions);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // change fragment title
                ((SettingsAdditionalActivity) getActivity()).setActionBarTitle(getString(R.string.new_action));
                // launch ActionCatalog
                ActionCatalog actionCatalog = new ActionCatalog();
                FragmentTransaction fragmentTransaction = (getActivity()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                fragmentTransaction.replace(R.id.container_settings, actionCatalog);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Hidden until showActions finishes the first load.
        fabAdd.setVisibility(View.INVISIBLE);
        fabOverflowMerge = view.findViewById(R.id.fab_settings_actions_overflow_merge);
        fabOverflowColor = view.findViewById(R.id.fab_settings_actions_overflow_color);
        fabOverflowIcon = view.findViewById(R.id.fab_settings_actions_overflow_icon);
        fabOverflowType = view.findViewById(R.id.fab_settings_actions_overflow_type);
        ViewAnimations.hideView(fabOverflowMerge);
        ViewAnimations.hideView(fabOverflowColor);
        ViewAnimations.hideView(fabOverflowIcon);
        ViewAnimations.hideView(fabOverflowType);

        fabOverflow = view.findViewById(R.id.fab_settings_actions_overflow);
        fabOverflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // rotateIcon returns the new open state, which then decides whether the four
                // action buttons slide up or down.
                overflowOpen = ViewAnimations.rotateIcon(view, !overflowOpen);
                if (overflowOpen) {
                    ViewAnimations.slideUpAndShow(fabOverflowMerge);
                    ViewAnimations.slideUpAndShow(fabOverflowColor);
                    ViewAnimations.slideUpAndShow(fabOverflowIcon);
                    ViewAnimations.slideUpAndShow(fabOverflowType);
                } else {
                    ViewAnimations.slideDownAndHide(fabOverflowMerge);
                    ViewAnimations.slideDownAndHide(fabOverflowColor);
                    ViewAnimations.slideDownAndHide(fabOverflowIcon);
                    ViewAnimations.slideDownAndHide(fabOverflowType);
                }
            }
        });
        fabOverflowMerge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get selected activities from adapter
                ArrayList selectedActivities = ((ActionSettingsAdapter) recyclerView.getAdapter()).getSelectedIds();
                ArrayList activities = new ArrayList();
                for (Object entry: actions) {
                    Action action = (Action) entry;
                    if (selectedActivities.contains(action.getPosition())) {
                        activities.add(action.getName());
                    }
                }

                // sort by alphabetical order
                Collections.sort(activities, new Comparator<String>() {
                    public int compare(String s1, String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.select_master_activity));
                // default selection = 0
                final int[] pos = {0};
                builder.setSingleChoiceItems(AppUtils.toStringArray(activities), pos[0],
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int item) {
                                pos[0] = item;
                            }
                        });
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The chosen name becomes the merge master; createMergeResult looks up its
                        // position and pairs it with all the selected ids.
                        mergeActions((String) activities.get(pos[0]), selectedActivities);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        fabOverflowType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionType[] types = {ActionType.BASIC_NEEDS, ActionType.GROOMING_HYGIENE,
                        ActionType.PAID_WORK, ActionType.HOUSEHOLD_CHORES,
                        ActionType.UNPAID_WORK, ActionType.LEISURE,
                        ActionType.PHYSICAL_EXERCISE, ActionType.EDUCATION,
                        ActionType.ON_WAY, ActionType.OTHER, ActionType.NOTSELECTED};
                // display names of the types
                String[] strings = new String[types.length];
                for (int i = 0; i < types.length; i++) {
                    strings[i] = types[i].toString(getContext());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.select_type));
                // default selection = 10
                final int[] pos = {10};
                builder.setSingleChoiceItems(strings, pos[0],
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int item) {
                                pos[0] = item;
                            }
                        });
                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // pos holds the last tapped row and indexes the same types array the
                        // labels were built from.
                        applyTypeToSelection(types[pos[0]]);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        fabOverflowColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseColorDialog colorDialog = new ChooseColorDialog(ActionSettingsFragment.this);
                colorDialog.show(getChildFragmentManager(), "DialogChooseIconColor");
            }
        });
        fabOverflowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity icon labels are passed to the icon picker, whose result comes back
                // through the IconPickListener callback.
                String[] label = getResources().getStringArray(R.array.ica_activities);
                ChooseIconDialog iconDialog = new ChooseIconDialog(ActionSettingsFragment.this, label);
                iconDialog.show(getChildFragmentManager(), "DialogChooseIcon");
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels any pending load or edit, so no callback reaches views after the
        // fragment is destroyed.
        if (disposables != null && !disposables.isDisposed()) disposables.dispose();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings_action_filter:
                showActionFilterDialog();
                break;
            case R.id.settings_action_sort:
                sortActions(item);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returns false even after handling the filter or sort item.
        return false;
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
        // Starts the first load only after onCreateView has set the recycler view and progress
        // indicator that showActions uses.
        loadActions();
    }

    @Override
    public void onColorPicked(int color) {
        ArrayList positions = new ArrayList(((ActionSettingsAdapter) recyclerView.getAdapter()).getSelectedIds());

        resetSelection();

        // The alpha byte is masked off and six hex digits are kept; for example, 0xFF3366CC
        // becomes "#3366CC".
        String strColor = String.format("#%06X", 0xFFFFFF & color);
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        disposables.add(Observable.fromCallable(() -> updateColor(dbHelper, strColor, positions))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUpdateFinished));
    }
}
