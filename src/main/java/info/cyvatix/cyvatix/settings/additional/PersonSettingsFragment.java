/*
 * Lists the stored persons in a sortable, searchable and filterable list, and lets the user delete
 * one person or apply a merge, colour, avatar or type change to several selected persons.
 * onViewCreated starts loadPersonsAsync, and showPersons copies, sorts and hands the result to
 * PersonListAdapter, then re-applies the search text and the stored filter lists. The adapter
 * reports selection changes and clear requests back here, which drives the add and overflow
 * buttons. The overflow buttons open dialogs that call back with a choice. Each change copies the
 * selected ids, calls resetSelection, then runs a chain whose last step is refreshAfterChange,
 * which reloads the list.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import dialog.ChooseColorDialog;
import filter.FilterTarget;
import merge.PersonSelection;
import app.model.AvatarDialogFragment;
import app.model.BusinessRelation;
import app.model.CreatePersonFragment;
import app.model.FamilyRelation;
import app.model.Gender;
import app.model.IntimateRelation;
import app.model.MiscRelation;
import app.model.Person;
import app.model.PersonComparators;
import app.model.PersonFilterDialog;
import app.model.PersonTypeDialog;
import app.model.SurveyFilter;
import app.database.MoodDatabaseHelper;
import app.util.ViewAnimations;
import app.util.AppUtils;

import info.cyvatix.cyvatix.R;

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
 * Settings fragment to display and manage persons.
 */
public class PersonSettingsFragment extends Fragment
        implements PersonListAdapter.PersonActionListener,
                ChooseColorDialog.ColorPickListener,
                AvatarDialogFragment.AvatarListener,
                PersonTypeDialog.PersonTypeListener {

    /**
     * Listener for activity to implement.
     */
    public interface OnSettingsPersonListListener {
        /**
         * The host activity must implement this; onAttach enforces that, and onCreateView hands
         * the listener to PersonListAdapter.
         */
        void onPersonSelected(Person person);
    }

    // Data
    List persons;
    /**
     * Read from the "column-count" argument in onCreate; a value of 1 or less gives a linear list,
     * a larger one a grid with that many columns.
     */
    private int columnCount = 1;
    /**
     * Created in onAttach; every chain started by loadPersonsAsync, mergeInto and the three dialog
     * callbacks is added to it, so those must not run before attach.
     */
    private CompositeDisposable disposables;
    // UI
    private OnSettingsPersonListListener listener;
    RecyclerView recyclerView;
    CircularProgressIndicator progressIndicator;
    FloatingActionButton addFab;
    FloatingActionButton overflowFab;
    ExtendedFloatingActionButton mergeFab;
    ExtendedFloatingActionButton colorFab;
    ExtendedFloatingActionButton iconFab;
    ExtendedFloatingActionButton typeFab;
    private SearchView searchView;
    // UI status
    private boolean ascending = true; // sort button state
    /**
     * Holds the selection count from the previous onSelectionCountChanged call, not a scroll
     * position; resetSelection sets it back to 0.
     */
    private int lastSelectionCount = 0;
    /**
     * True while the four action buttons are slid up; it is always set from
     * ViewAnimations.rotateIcon's return value.
     */
    private boolean overflowOpen = false;
    /**
     * When not empty, showPersons re-applies it to the adapter and onCreateOptionsMenu puts it
     * back into the search view.
     */
    private String searchQuery = "";
    /**
     * The filter menu item's icon, taken in onCreateOptionsMenu; updateFilters and clearFilters
     * tint or clear it, so they need the menu to exist first.
     */
    private Drawable filterIcon;
    // Filters
    private ArrayList specificFilters;
    private ArrayList sexFilters;
    private ArrayList familyFilters;
    private ArrayList intimateFilters;
    private ArrayList businessFilters;
    private ArrayList miscFilters;

    /**
     * Opens the PersonFilterDialog.
     */
    private void showFilterDialog() {
        // The current filter lists go into the arguments, so the dialog opens with the present
        // choices; it is shown through this fragment's child fragment manager.
        PersonFilterDialog dialog = new PersonFilterDialog();
        Bundle args = new Bundle();
        args.putInt("person_filter_target",
                FilterTarget.SETTINGS.getFilterEnvir());
        args.putIntegerArrayList("person_filter_specific", specificFilters);
        args.putIntegerArrayList("person_filter_sex", sexFilters);
        args.putIntegerArrayList("person_filter_family", familyFilters);
        args.putIntegerArrayList("person_filter_intimate", intimateFilters);
        args.putIntegerArrayList("person_filter_business", businessFilters);
        args.putIntegerArrayList("person_filter_misc", miscFilters);
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "TAG_SettingsPersonFilterDialog");
    }

    private void toggleSort(MenuItem item) {
        // ascending starts true, so the first tap switches to timestamp order and its icon, and
        // the next tap goes back to name order; persons is sorted in place and handed to the
        // adapter again.
        ascending = !ascending;
        if (ascending) {
            item.setIcon(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_sort_down_white_24px, null));
            Collections.sort(persons, PersonComparators.byName);
        } else {
            item.setIcon(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_sort_timestamp_24px, null));
            Collections.sort(persons, PersonComparators.byTimestamp);
        }
        PersonListAdapter adapter = (PersonListAdapter) recyclerView.getAdapter();
        adapter.setPeople(persons);
        if (!searchQuery.equals("")) {
            adapter.filterByName(searchQuery);
        }
    }

    /**
     *  Hides onscreen keyboard.
     */
    private void hideKeyboard() {
        // Any exception, for example getActivity() returning null once detached or searchView
        // still null before the menu is built, is caught and printed.
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes person from Person database.
     */
    private void deletePerson(int id) {
        // The delete runs on a new thread that is started and never waited for;
        // onPersonClearRequested removes the person from the shown list without waiting for it.
        MoodDatabaseHelper repository = new MoodDatabaseHelper(getContext());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                repository.deletePerson(id, 0);
            }
        });
        thread.start();
    }

    /**
     * Each stored integer is an index into BusinessRelation.values(), e.g. a list [0, 2] gives the
     * first and third constants; an index at or beyond the constant count throws
     * ArrayIndexOutOfBoundsException. The four getters below map their lists the same way for
     * their own enums.
     */
    private BusinessRelation[] getBusinessFilters() {
        ArrayList businessRelations = new ArrayList();
        for (int i = 0; i < businessFilters.size(); i++) {
            businessRelations.add(BusinessRelation.values()[(int) businessFilters.get(i)]);
        }
        return (BusinessRelation[]) businessRelations.toArray(
                new BusinessRelation[businessRelations.size()]);
    }

    private FamilyRelation[] getFamilyFilters() {
        ArrayList familyRelations = new ArrayList();
        for (int i = 0; i < familyFilters.size(); i++) {
            familyRelations.add(FamilyRelation.values()[(int) familyFilters.get(i)]);
        }
        return (FamilyRelation[]) familyRelations.toArray(
                new FamilyRelation[familyRelations.size()]);
    }

    private IntimateRelation[] getIntimateFilters() {
        ArrayList intimateRelations = new ArrayList();
        for (int i = 0; i < intimateFilters.size(); i++) {
            intimateRelations.add(IntimateRelation.values()[(int) intimateFilters.get(i)]);
        }
        return (IntimateRelation[]) intimateRelations.toArray(
                new IntimateRelation[intimateRelations.size()]);
    }

    private MiscRelation[] getMiscFilters() {
        ArrayList miscRelations = new ArrayList();
        for (int i = 0; i < miscFilters.size(); i++) {
            miscRelations.add(MiscRelation.values()[(int) miscFilters.get(i)]);
        }
        return (MiscRelation[]) miscRelations.toArray(new MiscRelation[miscRelations.size()]);
    }

    /**
     * An empty sexFilters list gives an empty Gender array.
     */
    private Gender[] getSexFilters() {
        ArrayList sexes = new ArrayList();
        for (int i = 0; i < sexFilters.size(); i++) {
            sexes.add(Gender.values()[(int) sexFilters.get(i)]);
        }
        return (Gender[]) sexes.toArray(new Gender[sexes.size()]);
    }

    /**
     * Resolves against the persons field as it is when the chain runs, not as it was when the
     * merge dialog opened.
     */
    private PersonSelection selectMergeTarget(String targetName,
                                              ArrayList mergeIds) {
        return findMergeTarget(targetName, mergeIds, persons);
    }

    /**
     * Returns the repository's list as is; showPersons copies and sorts it.
     */
    private static List loadPersons(MoodDatabaseHelper repository) {
        return repository.getRecentPersons(0);
    }

    /**
     * position is the avatar index chosen in AvatarDialogFragment; the returned Boolean does not
     * matter, since refreshAfterChange reloads whatever value it gets.
     */
    private static Boolean applyAvatar(MoodDatabaseHelper repository,
                                       int position,
                                       ArrayList selectedIds) {
        return repository.updatePersonAvatar(position, selectedIds, 0);
    }

    private static Boolean applyColor(MoodDatabaseHelper repository,
                                      String colorHex,
                                      ArrayList selectedIds) {
        return repository.updatePersonColor(colorHex, selectedIds, 0);
    }

    private static Boolean applyType(MoodDatabaseHelper repository,
                                     SurveyFilter filter,
                                     ArrayList selectedIds) {
        return repository.updatePersonAttributes(filter, selectedIds, 0);
    }

    private void mergeInto(String targetName,
                           ArrayList selectedIds) {
        // The ids are copied before resetSelection clears the adapter, so the chain works on its
        // own snapshot and not on a list the adapter may change.
        ArrayList mergeIds = new ArrayList<>(selectedIds);
        List people = new ArrayList<>(persons);
        resetSelection();
        // The chain is built from findMergeTarget, applyMerge and refreshAfterChange in that
        // order, and its disposable is kept in disposables.
        Disposable disposable = Observable.fromCallable(() -> findMergeTarget(targetName, mergeIds, people))
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .map(this::applyMerge)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshAfterChange);
        disposables.add(disposable);
    }

    private boolean applyMerge(PersonSelection selection) {
        // Builds its own repository from getContext(), so it relies on the fragment still being
        // attached when it runs.
        MoodDatabaseHelper repository = new MoodDatabaseHelper(getContext());
        return repository.mergePersons(selection, 0);
    }

    private PersonSelection findMergeTarget(String targetName,
                                            ArrayList selectedIds,
                                            List people) {
        // The first selected person whose name equals targetName exactly gives the key, so with duplicate
        // names the earliest in list order wins, and with no match the key stays 0. E.g. names
        // [Ann, Bob] where Bob has key 7 and target "Bob" give PersonSelection(7, ids).
        int targetKey = 0;
        for (Person person : (List<Person>) people) {
            if (!targetName.equals(person.getName())
                    || !selectedIds.contains(person.getSortKey())) {
                continue;
            }
            targetKey = person.getSortKey();
            break;
        }
        return new PersonSelection(targetKey, selectedIds);
    }

    /**
     * The boolean is ignored, so the list is reloaded even when the repository call reports false.
     */
    private void refreshAfterChange(boolean ignored) {
        loadPersonsAsync();
    }

    private void loadPersonsAsync() {
        // The indicator shown here stays up until showPersons hides it once the list arrives.
        progressIndicator.setVisibility(View.VISIBLE);
        MoodDatabaseHelper repository = new MoodDatabaseHelper(getContext());
        Disposable disposable = Observable.fromCallable(() -> loadPersons(repository))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPersons);
        disposables.add(disposable);
    }

    private void resetSelection() {
        // Every caller follows this with a chain that ends in a reload, so the indicator shown
        // here is hidden again by showPersons. lastSelectionCount goes back to 0 so the next
        // onSelectionCountChanged compares against an empty selection.
        progressIndicator.setVisibility(View.VISIBLE);
        PersonListAdapter adapter = (PersonListAdapter) recyclerView.getAdapter();
        adapter.clear();
        ViewAnimations.slideDownAndHide(mergeFab);
        ViewAnimations.slideDownAndHide(colorFab);
        ViewAnimations.slideDownAndHide(iconFab);
        ViewAnimations.slideDownAndHide(typeFab);
        overflowOpen = ViewAnimations.rotateIcon(overflowFab, !overflowOpen);
        overflowFab.setVisibility(View.INVISIBLE);
        lastSelectionCount = 0;
    }

    private void showPersons(List people) {
        // The copy means that sorting here and removals in onPersonClearRequested change only this
        // fragment's list, not the one the repository returned.
        persons = new ArrayList<>(people);
        // Uses the current sort toggle, so a reload keeps the order the user chose.
        Collections.sort(persons, ascending ? PersonComparators.byName : PersonComparators.byTimestamp);
        // Adapter updates are skipped while recyclerView is null; the indicator and add button
        // below are still updated.
        if (recyclerView != null) {
            PersonListAdapter adapter = (PersonListAdapter) recyclerView.getAdapter();
            adapter.setPeople(persons);
            // setPeople replaces the adapter's content, so the search text is applied again, and
            // after it the stored filters.
            if (!searchQuery.equals("")) {
                adapter.filterByName(searchQuery);
            }
            updateFilters(specificFilters,
                    sexFilters,
                    familyFilters,
                    intimateFilters,
                    businessFilters,
                    miscFilters);
        }
        progressIndicator.setVisibility(View.GONE);
        // The add button stays invisible from onCreateView until the first list is shown here.
        addFab.setVisibility(View.VISIBLE);
    }

    /**
     * Handles avatar selection from the AvatarDialogFragment through AvatarListener interface.
     *
     * @param position avatar ID
     */
    @Override
    public void onAvatarSelected(int position) {
        // The selected ids are copied before resetSelection clears the adapter, so the avatar
        // update works on the selection as it was.
        ArrayList selectedIds = new ArrayList<>(
                ((PersonListAdapter) recyclerView.getAdapter()).getSelectedIds()
        );
        resetSelection();
        MoodDatabaseHelper repository = new MoodDatabaseHelper(getContext());
        Disposable disposable = Observable.fromCallable(() ->
                applyAvatar(repository, position, selectedIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshAfterChange);
        disposables.add(disposable);
    }

    /**
     * Stores the given filters, tints the filter icon when a filter is active
     * and applies the filters to the adapter.
     */
    public void updateFilters(ArrayList specific,
                              ArrayList sex,
                              ArrayList family,
                              ArrayList intimate,
                              ArrayList business,
                              ArrayList misc) {
        boolean reset;
        // The icon is tinted and a filter applied only when each of the six sizes differs from its
        // full count (2 for specific, the number of constants for each enum) and at least one list
        // is not empty. Otherwise the icon is cleared and the adapter filter is reset.
        if (specific.size() != 2
                && sex.size() != Gender.values().length
                && family.size() != FamilyRelation.values().length
                && intimate.size() != IntimateRelation.values().length
                && business.size() != BusinessRelation.values().length
                && misc.size() != MiscRelation.values().length
                && specific.size() + sex.size() + family.size() + intimate.size()
                + business.size() + misc.size() != 0) {
            // mutate() comes before the colour filter so the tint changes this drawable instance
            // and not the state it shares with other drawables from the same resource.
            filterIcon.mutate();
            filterIcon.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.colorAccent),
                    PorterDuff.Mode.SRC_ATOP);
            reset = false;
        } else {
            filterIcon.mutate();
            filterIcon.clearColorFilter();
            reset = true;
        }
        // The fields must hold the new lists before the getters below run, since those getters
        // read the fields and not the parameters.
        specificFilters = specific;
        sexFilters = sex;
        familyFilters = family;
        intimateFilters = intimate;
        businessFilters = business;
        miscFilters = misc;
        PersonListAdapter adapter = (PersonListAdapter) recyclerView.getAdapter();
        if (reset) {
            adapter.resetFilter();
        } else if (specific.size() == 0) {
            adapter.filterByExclusions(getSexFilters(), getFamilyFilters(), getIntimateFilters(),
                    getBusinessFilters(), getMiscFilters());
        } else {
            adapter.filterByAttributes((int) specificFilters.get(0) == 0,
                    getSexFilters(), getFamilyFilters(), getIntimateFilters(),
                    getBusinessFilters(), getMiscFilters());
        }
    }

    @Override
    public void onSelectionCountChanged(int selectedCount) {
        hideKeyboard();
        // Each branch compares lastSelectionCount with the new count. E.g. 0 → 1
        // hides the add button, 1 → 2 shows the overflow button, 2 → 1 closes and hides it, and 1
        // → 0 shows the add button again.
        if (lastSelectionCount == 0 && selectedCount > 0) {
            addFab.setVisibility(View.INVISIBLE);
        } else if (lastSelectionCount > 0 && selectedCount == 0) {
            addFab.setVisibility(View.VISIBLE);
        }
        if (lastSelectionCount < 2 && selectedCount >= 2) {
            overflowFab.setVisibility(View.VISIBLE);
        } else if (lastSelectionCount >= 2 && selectedCount < 2) {
            // The buttons are slid down and the icon rotated back only when the overflow is open,
            // so already hidden buttons are not animated.
            if (overflowOpen) {
                ViewAnimations.slideDownAndHide(mergeFab);
                ViewAnimations.slideDownAndHide(colorFab);
                ViewAnimations.slideDownAndHide(iconFab);
                ViewAnimations.slideDownAndHide(typeFab);
                overflowOpen = ViewAnimations.rotateIcon(overflowFab, !overflowOpen);
            }
            overflowFab.setVisibility(View.INVISIBLE);
        }
        // Kept for the next call's comparison.
        lastSelectionCount = selectedCount;
    }

    @Override
    public void onTypeChosen(SurveyFilter filter) {
        // An empty filter returns without touching the selection or the list.
        if (!filter.isEmpty()) {
            ArrayList selectedIds = new ArrayList<>(
                    ((PersonListAdapter) recyclerView.getAdapter()).getSelectedIds()
            );
            resetSelection();
            MoodDatabaseHelper repository = new MoodDatabaseHelper(getContext());
            Disposable disposable = Observable.fromCallable(() ->
                    applyType(repository, filter, selectedIds))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::refreshAfterChange);
            disposables.add(disposable);
        }
    }

    /**
     * Clears filters and refreshes adapter.
     */
    public void clearFilters() {
        // Fresh lists are assigned instead of clearing the old ones, so lists handed in earlier
        // through updateFilters are left unchanged.
        filterIcon.mutate();
        filterIcon.clearColorFilter();

        specificFilters = new ArrayList();
        sexFilters = new ArrayList();
        familyFilters = new ArrayList();
        intimateFilters = new ArrayList();
        businessFilters = new ArrayList();
        miscFilters = new ArrayList();

        // Reset filters.
        ((PersonListAdapter) recyclerView.getAdapter()).resetFilter();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener gets a RuntimeException here.
        if (context instanceof OnSettingsPersonListListener) {
            listener = (OnSettingsPersonListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSettingsPersonListListener");
        }
        // A new holder is made on each attach, before onCreateView and onViewCreated start any
        // chain.
        disposables = new CompositeDisposable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments columnCount stays 1. With arguments but no "column-count" key, getInt
        // gives 0, which still makes a linear list because 0 <= 1.
        if (getArguments() != null) {
            Log.d("TAG_SettingsPersonFrag", "onCreate");
            columnCount = getArguments().getInt("column-count");
        }
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        // persons must exist here, because onCreateView passes it to the adapter before any load
        // has finished.
        persons = new ArrayList<>();
        specificFilters = new ArrayList();
        sexFilters = new ArrayList();
        familyFilters = new ArrayList();
        intimateFilters = new ArrayList();
        businessFilters = new ArrayList();
        miscFilters = new ArrayList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_person, menu);

        MenuItem searchItem = menu.findItem(R.id.search_person);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(false); // restore visible search bar
        AppUtils.resetLayout(searchView);

        // calculate action bar width
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // The search view's maximum width is the screen width minus six sort-icon widths, e.g. a
        // 1080 px screen and a 72 px icon give 648 px.
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Drawable sortIcon = ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_sort_timestamp_24px, null);
        int iconWidth = sortIcon.getIntrinsicWidth();
        searchView.setMaxWidth(width - iconWidth*6);
        // Both a submit and each text change filter the adapter by name; returning false lets the
        // SearchView also do its own default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((PersonListAdapter) recyclerView.getAdapter()).filterByName(query);
                Log.d("TAG_SettingsPersonFrag", "search query = " + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                ((PersonListAdapter) recyclerView.getAdapter()).filterByName(newText);
                return false;
            }
        });
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden whenever the search field loses focus.
                if (!hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        if (!searchQuery.equals("")) {
            // setQuery is posted to run after the current work on the view, and its true flag
            // submits the query, so onQueryTextSubmit filters the list again.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(searchQuery, true);
                }
            });
        }

        if (specificFilters == null) {
            specificFilters = new ArrayList();
            sexFilters = new ArrayList();
            familyFilters = new ArrayList();
            intimateFilters = new ArrayList();
            businessFilters = new ArrayList();
            miscFilters = new ArrayList();
        }
        filterIcon = menu.findItem(R.id.settings_person_filter).getIcon();
        if (specificFilters != null
                && (!specificFilters.isEmpty()
                || !sexFilters.isEmpty()
                || !familyFilters.isEmpty()
                || !intimateFilters.isEmpty()
                || !businessFilters.isEmpty()
                || !miscFilters.isEmpty())) {
            filterIcon.mutate();
            filterIcon.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.colorAccent),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_additional_person,
                container, false);
        final Context context = view.getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_settings_persons);
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        // The adapter gets the persons list, the avatar names array, the activity's listener and
        // this fragment as the action listener, so selection and clear callbacks come back here.
        recyclerView.setAdapter(new PersonListAdapter(persons,
                getActivity().getResources().getStringArray(R.array.avatars),
                listener, this));
        // The keyboard is hidden on any touch of the list, and returning false lets the touch go
        // on to scrolling and item clicks.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        progressIndicator = (CircularProgressIndicator) view.findViewById(R.id.pi_settings_persons);

        addFab = (FloatingActionButton) view.findViewById(R.id.fab_settings_persons);
        // Hides the action bar and marks a child screen as shown, then replaces container_settings
        // with CreatePersonFragment on the back stack; onResume shows the bar again and clears the
        // mark when this fragment comes back.
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                ((SettingsAdditionalActivity) getActivity()).setChildScreenShown(true);
                Fragment fragmentToReceiveTheResult = new CreatePersonFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.left_in, R.anim.left_out,
                        R.anim.right_in, R.anim.right_out);
                ft.replace(R.id.container_settings, fragmentToReceiveTheResult, "TAG_CreatePersonFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        // Stays invisible until showPersons runs.
        addFab.setVisibility(View.INVISIBLE);

        mergeFab = (ExtendedFloatingActionButton)
                view.findViewById(R.id.fab_settings_persons_overflow_merge);
        colorFab = (ExtendedFloatingActionButton)
                view.findViewById(R.id.fab_settings_persons_overflow_color);
        iconFab = (ExtendedFloatingActionButton)
                view.findViewById(R.id.fab_settings_persons_overflow_icon);
        typeFab = (ExtendedFloatingActionButton)
                view.findViewById(R.id.fab_settings_persons_overflow_type);
        // The four action buttons start hidden; only the overflow button and resetSelection move
        // them.
        ViewAnimations.hideView(mergeFab);
        ViewAnimations.hideView(colorFab);
        ViewAnimations.hideView(iconFab);
        ViewAnimations.hideView(typeFab);

        overflowFab = (FloatingActionButton) view.findViewById(R.id.fab_settings_persons_overflow);
        overflowFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // rotateIcon's return value becomes the new state, and the four buttons are slid
                // up or down to match it.
                overflowOpen = ViewAnimations.rotateIcon(view, !overflowOpen);
                if (overflowOpen) {
                    ViewAnimations.slideUpAndShow(mergeFab);
                    ViewAnimations.slideUpAndShow(colorFab);
                    ViewAnimations.slideUpAndShow(iconFab);
                    ViewAnimations.slideUpAndShow(typeFab);
                } else {
                    ViewAnimations.slideDownAndHide(mergeFab);
                    ViewAnimations.slideDownAndHide(colorFab);
                    ViewAnimations.slideDownAndHide(iconFab);
                    ViewAnimations.slideDownAndHide(typeFab);
                }
            }
        });
        mergeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names are collected by matching each person's sort key against the selected ids,
                // then sorted ignoring case, e.g. [bob, Ann] becomes [Ann, bob].
                ArrayList selectedIds = ((PersonListAdapter) recyclerView.getAdapter()).getSelectedIds();
                final ArrayList mergeNames = new ArrayList();
                for (Person person : (List<Person>) persons) {
                    if (selectedIds.contains(person.getSortKey())) {
                        mergeNames.add(person.getName());
                    }
                }
                Collections.sort(mergeNames, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        String first = (String) o1;
                        String second = (String) o2;
                        return first.compareToIgnoreCase(second);
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.select_master_person));
                final int[] value = {0}; // need a final wrapper to access in DialogInterface
                // The choice starts at index 0, so pressing OK without tapping merges into the
                // first name in that order.
                builder.setSingleChoiceItems(AppUtils.toStringArray(mergeNames), value[0],
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        value[0] = which;
                    }
                });
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // mergeInto receives the adapter's own id list and copies it
                                // before resetting the selection.
                                mergeInto((String) mergeNames.get(value[0]),
                                        selectedIds);
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.create().show();
            }
        });

        typeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each dialog gets this fragment as its listener, and the choice comes back
                // through onTypeChosen, onColorChosen or onAvatarSelected.
                PersonTypeDialog dialog = new PersonTypeDialog(PersonSettingsFragment.this);
                dialog.show(getChildFragmentManager(), "DialogChoosePersonType");
            }
        });
        colorFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseColorDialog dialog = new ChooseColorDialog(PersonSettingsFragment.this);
                dialog.show(getChildFragmentManager(), "DialogChooseIconColor");
            }
        });
        iconFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvatarDialogFragment dialog = new AvatarDialogFragment(PersonSettingsFragment.this);
                dialog.show(getChildFragmentManager(), "DialogChooseAvatar");
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not kept through this reference.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings_person_filter:
                showFilterDialog();
                break;
            case R.id.settings_person_sort:
                toggleSort(item);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returns false even after handling the filter or sort item.
        return false;
    }

    @Override
    public void onPause() {
        // onPause turns the action bar title back on; onResume turns it off, shows the bar and
        // clears the child-screen mark.
        super.onPause();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SettingsAdditionalActivity) getActivity()).setChildScreenShown(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists, since showPersons works on the adapter and
        // indicator made in onCreateView.
        loadPersonsAsync();
    }

    @Override
    public void onPersonClearRequested(final Person person) {
        // The entry is found by sort key, not by object identity, so an equal copy of the person
        // also matches.
        for(Person p: (List<Person>) persons) {
            if (p.getSortKey() != person.getSortKey()) {
                continue;
            }
            deletePerson(p.getSortKey());
            // The break right after the removal means the loop never steps the iterator after the
            // list changed.
            persons.remove(p);
            // An empty list clears the adapter instead of passing it to setPeople.
            if(persons.isEmpty()) {
                PersonListAdapter adapter = (PersonListAdapter) recyclerView.getAdapter();
                adapter.clear();
            } else {
                PersonListAdapter adapter = (PersonListAdapter) recyclerView.getAdapter();
                adapter.setPeople(persons);
            }
            break;
        }
    }

    @Override
    public void onColorPicked(int color) {
        ArrayList selectedIds = new ArrayList<>(
                ((PersonListAdapter) recyclerView.getAdapter()).getSelectedIds()
        );
        resetSelection();
        // The mask drops the alpha byte and %06X pads to six hex digits, e.g. 0xFF3366CC gives
        // "#3366CC" and 0xFF0000FF gives "#0000FF".
        String colorHex = String.format("#%06X", 0xFFFFFF & color);
        // The ids were copied before resetSelection cleared the adapter, so the colour change
        // applies to the selection as it was when the colour was chosen.
        MoodDatabaseHelper repository = new MoodDatabaseHelper(getContext());
        Disposable disposable = Observable.fromCallable(() ->
                applyColor(repository, colorHex, selectedIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshAfterChange);
        disposables.add(disposable);
    }
}
