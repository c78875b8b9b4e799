/*
 * Lets the user pick persons from a filterable list and hands the chosen ids back to the host
 * activity. Persons are loaded from the database in a background task. Each is flagged by whether
 * its sort key is among the ids passed in, and the results fill a list shared with the
 * CategoryFilterAdapter. Each selection change the adapter reports through the
 * CategorySelectionListener callbacks adds a new id snapshot to selectionHistory; undo pops that
 * history and OK reads it. Search text and the category filters chosen in PersonFilterDialog
 * narrow the adapter. applyFilters and clearFilters use searchView, filterIcon and recyclerView,
 * so the options menu and the view must already exist.
 */
package info.cyvatix.cyvatix.Insights.Feel;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.MoodDatabaseHelper;
import filter.FilterTarget;
import app.insights.FlaggedSetting;
import app.insights.SelectTarget;
import app.model.BusinessRelation;
import app.model.FamilyRelation;
import app.model.Gender;
import app.model.IntimateRelation;
import app.model.MiscRelation;
import app.model.Person;
import app.model.PersonComparators;
import app.model.PersonFilterDialog;
import app.util.AppUtils;
import app.util.TypefaceLoader;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The hosting activity must implement PersonSelectListener, or onAttach throws. The fragment
 * passes itself to the adapter as its selection listener.
 */
public class PersonSelectFragment extends Fragment implements CategoryFilterAdapter.CategorySelectionListener {

    /**
     * Stays 1 in the shown code, so onCreateView picks a LinearLayoutManager; a value above 1
     * would give a grid with that many columns.
     */
    private int columnCount = 1;
    RecyclerView recyclerView;
    /**
     * Holds FlaggedSetting wrappers, not bare Person objects. The same list is handed to the
     * adapter in onCreateView and filled by LoadPersonsTask.
     */
    List persons;
    /**
     * Each filter list holds enum ordinals for its category; for example, sexFilter [1] stands for
     * Gender.values()[1]. An empty list means nothing is chosen there. The lists start empty in
     * onCreate and are replaced whole by applyFilters or clearFilters.
     */
    private ArrayList sexFilter;
    private ArrayList familyFilter;
    private ArrayList intimateFilter;
    private ArrayList businessFilter;
    private ArrayList miscFilter;
    /**
     * Holds zero, one or two codes. A single code of 0 or 1 switches applyFilters to criteria
     * filtering, and two codes count as no filtering.
     */
    private ArrayList specificFilter;
    // snapshots of the selected ids; the last entry is the current selection, older ones serve undo
    private List selectionHistory;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private PersonSelectListener listener;
    private SearchView searchView;
    /**
     * Icon of the filter menu item; it is tinted with the accent colour while a filter is active.
     */
    private Drawable filterIcon;
    /**
     * Read from the arguments and passed back unchanged in onConfirm.
     */
    private SelectTarget target;

    /**
     * onConfirm receives the newest snapshot. onCancel runs on Cancel, and on OK when no change
     * has been recorded.
     */
    public interface PersonSelectListener {
        void onConfirm(ArrayList selectedIds, SelectTarget target);
        void onCancel();
    }

    @Override
    public void onItemToggled(Integer code, boolean isSelected) {
        // Copies the newest snapshot before changing it, so earlier snapshots stay as they were
        // for undo.
        ArrayList selection = new ArrayList((Collection)selectionHistory.get(selectionHistory.size() - 1));
        if (isSelected) {
            selection.add(code);
        } else {
            selection.remove((Object)code);
        }
        selectionHistory.add(selection);
    }

    public PersonSelectFragment() {
    }

    /**
     * Opens PersonFilterDialog preset with the current filter lists, so it shows what is already
     * active.
     */
    private void showFilterDialog() {
        PersonFilterDialog filterDialog = new PersonFilterDialog();
        Bundle bundle = new Bundle();

        bundle.putInt("person_filter_target", FilterTarget.INSIGHTS_FEEL.getFilterEnvir());
        bundle.putIntegerArrayList("person_filter_specific", specificFilter);
        bundle.putIntegerArrayList("person_filter_sex", sexFilter);
        bundle.putIntegerArrayList("person_filter_family", familyFilter);
        bundle.putIntegerArrayList("person_filter_intimate", intimateFilter);
        bundle.putIntegerArrayList("person_filter_business", businessFilter);
        bundle.putIntegerArrayList("person_filter_misc", miscFilter);

        filterDialog.setArguments(bundle);
        filterDialog.show(getFragmentManager(), "TAG_SettingsPersonFilterDialog");
    }

    /**
     * Maps stored ordinals back to enum constants in list order; for example, [2, 0] gives
     * {values()[2], values()[0]}. An empty list gives an empty array, and an ordinal outside the
     * enum's range throws ArrayIndexOutOfBoundsException. The four methods below do the same for
     * their own enums.
     */
    private BusinessRelation[] getBusinessFilters() {
        ArrayList alist = new ArrayList();
        for(int i = 0; i < businessFilter.size(); i++)
            alist.add(BusinessRelation.values()[(int)businessFilter.get(i)]);
        return (BusinessRelation[])alist.toArray(new BusinessRelation[alist.size()]);
    }

    private FamilyRelation[] getFamilyFilters() {
        ArrayList alist = new ArrayList();
        for(int i = 0; i < familyFilter.size(); i++)
            alist.add(FamilyRelation.values()[(int)familyFilter.get(i)]);
        return (FamilyRelation[])alist.toArray(new FamilyRelation[alist.size()]);
    }

    private IntimateRelation[] getIntimateFilters() {
        ArrayList alist = new ArrayList();
        for(int i = 0; i < intimateFilter.size(); i++)
            alist.add(IntimateRelation.values()[(int)intimateFilter.get(i)]);
        return (IntimateRelation[])alist.toArray(new IntimateRelation[alist.size()]);
    }

    private MiscRelation[] getMiscFilters() {
        ArrayList alist = new ArrayList();
        for(int i = 0; i < miscFilter.size(); i++)
            alist.add(MiscRelation.values()[(int)miscFilter.get(i)]);
        return (MiscRelation[])alist.toArray(new MiscRelation[alist.size()]);
    }

    private Gender[] getSexFilters() {
        ArrayList alist = new ArrayList();
        for(int i = 0; i < sexFilter.size(); i++)
            alist.add(Gender.values()[(int)sexFilter.get(i)]);
        return (Gender[])alist.toArray(new Gender[alist.size()]);
     }

    /**
     * Stores the ids and the target as arguments so onCreate can read them, including when the
     * system recreates the fragment.
     */
    public static PersonSelectFragment newInstance(ArrayList selectedIds, SelectTarget target) {
        PersonSelectFragment fragment = new PersonSelectFragment();
        Bundle args = new Bundle();

        args.putIntegerArrayList("ids", selectedIds);
        args.putSerializable("target", target);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * recyclerView is null before onCreateView has run. A load that finishes earlier then only
     * fills persons, and the adapter gets that list when onCreateView builds it.
     */
    private void refreshAdapter() {
        if (recyclerView != null)
            ((CategoryFilterAdapter)recyclerView.getAdapter()).setItems(persons);
    }

    private void loadPersons(Context context) {
        new LoadPersonsTask(context).execute();
    }

    /**
     * An inner class so it can read selectionHistory from the background thread. Only entry 0 is
     * read, and that entry is never edited in place because every callback copies the newest
     * snapshot before changing it.
     */
    public class LoadPersonsTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private List loaded = new ArrayList();

        public LoadPersonsTask(Context context) {
            this.context = context;
        }

        protected Void doInBackground(Void... noParams) {
            // Runs off the main thread and fills its own list; onPostExecute adds it to persons on
            // the main thread, and the adapter sees the result when refreshAdapter runs.
            MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(context);
            List recentPersons;
            // The sorted result sets the display order, by name.
            recentPersons = dbHelper.getRecentPersons(0);
            Collections.sort(recentPersons, PersonComparators.byName);
            // The history always holds the opening ids, so every person is added.
            if ((recentPersons != null) && (recentPersons.size() > 0)) {
                if (selectionHistory.size() > 0)
                    for(Person person : (List<Person>)recentPersons)
                        loaded.add(new FlaggedSetting(person, ((ArrayList)selectionHistory.get(0))
                                .contains(person.getSortKey())));
            }
            return null;
        }

        /**
         * Runs on the main thread, so persons is only changed there.
         */
        protected void onPostExecute(Void v) {
            persons.addAll(loaded);
            refreshAdapter();
        }
    }

    /**
     * Only the adapter is called from these buttons; history entries are added in this fragment's
     * listener callbacks.
     */
    private void setupSelectButtons(View view) {
        Button selectAllButton = (Button) view.findViewById(R.id.btn_insights_feel_select_checkall);
        Button selectInverseButton = (Button) view.findViewById(R.id.btn_insights_feel_select_checkinvert);
        Button deselectAllButton = (Button) view.findViewById(R.id.btn_insights_feel_select_uncheckall);
        Button undoButton = (Button) view.findViewById(R.id.btn_insights_feel_select_undo);

        List<Button> buttons = new ArrayList<>();
        buttons.add(selectAllButton);
        buttons.add(selectInverseButton);
        buttons.add(deselectAllButton);
        buttons.add(undoButton);

        // Each button gets the icon font, so its text is drawn with glyphs from that font.
        for (Button button : buttons)
            button.setTypeface(TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CategoryFilterAdapter)recyclerView.getAdapter()).selectAll();
            }
        });

        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CategoryFilterAdapter)recyclerView.getAdapter()).deselectAll();
            }
        });

        selectInverseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CategoryFilterAdapter)recyclerView.getAdapter()).toggleSelection();
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the first snapshot, so undo stops at the opening selection. Example:
                // history [[3], [3, 5]] becomes [[3]], and the adapter then shows only id 3 as
                // selected.
                if (selectionHistory.size() > 1) {
                    selectionHistory.remove(selectionHistory.size() - 1);
                    ((CategoryFilterAdapter)recyclerView.getAdapter())
                            .applySelection((List)selectionHistory.get(selectionHistory.size() - 1));
                }
            }
        });
    }

    @Override
    public void onSelectAll(ArrayList selectedIds) {
        ArrayList selection = new ArrayList((Collection)selectionHistory.get(selectionHistory.size() - 1));
        selection.addAll(selectedIds);
        selectionHistory.add(selection);
    }

    @Override
    public void onToggleSelection(ArrayList selectedIds, ArrayList deselectedIds) {
        ArrayList selection = new ArrayList((Collection)selectionHistory.get(selectionHistory.size() - 1));
        selection.addAll(selectedIds);
        selection.removeAll(deselectedIds);
        selectionHistory.add(selection);
    }

    /**
     * Clears the search text so only the new filters decide what is shown. Needs
     * onCreateOptionsMenu and onCreateView to have run, since it uses searchView, filterIcon and
     * recyclerView.
     */
    public void applyFilters(ArrayList specificFilter,
                             ArrayList sexFilter,
                             ArrayList familyFilter,
                             ArrayList intimateFilter,
                             ArrayList businessFilter,
                             ArrayList miscFilter) {
        searchView.setQuery("", false);
        searchView.clearFocus();

        // any fully selected filter category counts as no filtering
        boolean reset = false;
        // A specificFilter of size 2 means both codes are chosen. One full category is enough to
        // reset: choosing every Gender value removes all filtering, even if other lists are
        // partial.
        if (specificFilter.size() == 2 ||
                sexFilter.size() == Gender.values().length ||
                familyFilter.size() == FamilyRelation.values().length ||
                intimateFilter.size() == IntimateRelation.values().length ||
                businessFilter.size() == BusinessRelation.values().length ||
                miscFilter.size() == MiscRelation.values().length)
            reset = true;

        // The lists are stored even on reset, so the dialog reopens with exactly what was picked.
        this.specificFilter = specificFilter;
        this.sexFilter = sexFilter;
        this.familyFilter = familyFilter;
        this.intimateFilter = intimateFilter;
        this.businessFilter = businessFilter;
        this.miscFilter = miscFilter;

        if (reset) {
            ((CategoryFilterAdapter) recyclerView.getAdapter()).resetFilter();
            // mutate keeps the tint change off other users of the same drawable.
            filterIcon.mutate();
            filterIcon.clearColorFilter();
        } else {
            // With no specific code, only the category lists filter. Otherwise the first code sets
            // the flag: true when it is 0, false when it is 1.
            if (specificFilter.size() == 0)
                ((CategoryFilterAdapter) recyclerView.getAdapter()).filterByCategories(getSexFilters(), getFamilyFilters(),
                        getIntimateFilters(), getBusinessFilters(), getMiscFilters());
            else
                ((CategoryFilterAdapter) recyclerView.getAdapter()).filterByCriteria((int) specificFilter.get(0) == 0,
                        getSexFilters(), getFamilyFilters(), getIntimateFilters(), getBusinessFilters(),
                        getMiscFilters());

            filterIcon.mutate();
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Empties every filter and shows all persons again; it needs the same views as applyFilters.
     */
    public void clearFilters() {
        searchView.setQuery("", false);
        searchView.clearFocus();

        specificFilter = new ArrayList<>();
        sexFilter = new ArrayList<>();
        familyFilter = new ArrayList<>();
        intimateFilter = new ArrayList<>();
        businessFilter = new ArrayList<>();
        miscFilter = new ArrayList<>();

        ((CategoryFilterAdapter)recyclerView.getAdapter()).resetFilter();

        filterIcon.mutate();
        filterIcon.clearColorFilter();
    }

    @Override
    public void onDeselectAll(ArrayList deselectedIds) {
        ArrayList selection = new ArrayList((Collection)selectionHistory.get(selectionHistory.size() - 1));
        selection.removeAll(deselectedIds);
        selectionHistory.add(selection);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PersonSelectListener) {
            listener = (PersonSelectListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PersonSelectListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty default for when there are no arguments, so the history still gets a first entry.
        ArrayList selectedIds = new ArrayList();
        if (getArguments() != null) {
            Bundle args = getArguments();
            // Can be null if the arguments have no "ids" key, and then reading the history
            // throws.
            selectedIds = args.getIntegerArrayList("ids");
            target = (SelectTarget)args.getSerializable("target");
        }

        // The history starts with the given ids, even when there are none.
        selectionHistory = new ArrayList();
        selectionHistory.add(selectedIds);

        // Required so that onCreateOptionsMenu runs, which creates searchView and filterIcon.
        this.setHasOptionsMenu(true);
        this.persons = new ArrayList();

        specificFilter = new ArrayList<>();
        sexFilter = new ArrayList<>();
        familyFilter = new ArrayList<>();
        intimateFilter = new ArrayList<>();
        businessFilter = new ArrayList<>();
        miscFilter = new ArrayList<>();
        // Loading starts once the history and the list exist, before any view does.
        // refreshAdapter skips the update if the RecyclerView is still null.
        loadPersons(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_feel_person, menu);
        MenuItem searchItem = menu.findItem(R.id.search_person);

        searchView = (SearchView)searchItem.getActionView();
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(searchView);

        // Max width example: a 1080 px wide display and a 72 px icon give 1080 - 4 * 72 = 792 px.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int maxWidth = point.x;
        int padding = ContextCompat.getDrawable(getActivity(), R.drawable.ic_search_black_24dp)
                .getIntrinsicWidth();
        searchView.setMaxWidth(maxWidth - (padding * 4));

        // Filters on every keystroke and on submit. Returning false leaves the default handling in
        // place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((CategoryFilterAdapter)recyclerView.getAdapter()).filterItems(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((CategoryFilterAdapter)recyclerView.getAdapter()).filterItems(newText);
                return false;
            }
        });

        filterIcon = menu.findItem(R.id.person_filter).getIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insights_feel_select, container, false);

        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_insights_feel_select);

        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        // The adapter receives the shared persons list, the avatar names and this fragment as its
        // selection listener.
        recyclerView.setAdapter(new CategoryFilterAdapter(persons,
                getActivity().getResources().getStringArray(R.array.avatars), this));

        setupSelectButtons(view);

        Button cancelButton = (Button) view.findViewById(R.id.btn_insights_feel_select_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });

        Button okButton = (Button) view.findViewById(R.id.btn_insights_feel_select_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // confirm only when the selection changed from the initial snapshot
                if (selectionHistory.size() > 1)
                    listener.onConfirm((ArrayList)selectionHistory.get(selectionHistory.size() - 1), target);
                else
                    listener.onCancel();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Returns false after opening the dialog; other items go to the default handling.
            case R.id.person_filter:
                showFilterDialog();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
