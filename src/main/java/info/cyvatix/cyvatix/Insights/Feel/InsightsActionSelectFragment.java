/*
 * Shows the recorded actions as a checkable, searchable list and returns the chosen action
 * positions to the hosting activity. Creating starts a background load that wraps each action
 * with a checked flag taken from the opening selection. The adapter built in onCreateView reads
 * that same items list. Each selection edit the adapter reports comes back through the
 * SelectionListener callbacks, which push a new snapshot onto selectionHistory. Undo pops a
 * snapshot and re-applies the previous one, and OK hands the newest snapshot to the
 * SelectActionListener, while the category filter dialog and the search field only change what the
 * adapter shows.
 */
package info.cyvatix.cyvatix.Insights.Feel;

import android.content.Context;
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

import info.cyvatix.cyvatix.R;
import app.actions.Action;
import app.actions.ActionComparator;
import app.actions.ActionFilterDialogFragment;
import app.actions.ActionFilterTarget;
import app.actions.ActionType;
import app.database.MoodDatabaseHelper;
import app.insights.SelectablePerson;
import app.insights.SelectTarget;
import app.util.AppUtils;
import app.util.TypefaceLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered with SelectableItemAdapter as its SelectionListener, so every edit the adapter reports
 * becomes one appended snapshot here.
 */
public class InsightsActionSelectFragment extends Fragment implements SelectableItemAdapter.SelectionListener {

    /**
     * The same list object is given to SelectableItemAdapter in onCreateView and filled with
     * SelectablePerson wrappers by LoadActionsTask.
     */
    List items;
    RecyclerView recyclerView;
    // snapshots of the selected ids; the last entry is the current selection, earlier ones allow undo
    private List<ArrayList<Integer>> selectionHistory;

    private boolean primaryAction;
    private SelectTarget target;

    private int columnCount = 1;
    private SelectActionListener listener;

    private SearchView searchView;
    /**
     * ActionType ordinals chosen in the filter dialog, kept as Integers so they can travel in a
     * Bundle under action_filter_selection.
     */
    private ArrayList selectedFilters;

    /**
     * Filled in onCreateOptionsMenu; applyFilter and clearFilter need the menu to exist before
     * they run.
     */
    private Drawable filterIcon;

    /**
     * Passes the filter context and the current ordinal list to the dialog through its arguments
     * before showing it.
     */
    private void showActionFilterDialog() {
        ActionFilterDialogFragment dialog = new ActionFilterDialogFragment();

        Bundle args = new Bundle();
        args.putInt("action_filter_target", ActionFilterTarget.INSIGHTS_FEEL.getFilterEnvir());
        args.putIntegerArrayList("action_filter_selection", selectedFilters);

        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "TAG_ActionFilterDialog");
    }

    /**
     * Maps each stored integer to an ActionType by ordinal, e.g. selectedFilters [0, 2] gives
     * values()[0] and values()[2]; an integer outside 0 to values().length - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private ActionType[] getSelectedFilters() {
        ArrayList<ActionType> selected = new ArrayList();
        for(int i = 0; i < selectedFilters.size(); i++) {
            int integerFilter = (int) selectedFilters.get(i);
            ActionType actionType = ActionType.values()[integerFilter];
            selected.add(actionType);
        }
        return selected.toArray(new ActionType[selected.size()]);
    }

    /**
     * Packs the opening selection, the primary-action flag and the target into the arguments that
     * onCreate unpacks; primAct and target come back unchanged with a confirmed selection.
     */
    public static InsightsActionSelectFragment newInstance(ArrayList selectedPositions, boolean primAct, SelectTarget target) {
        InsightsActionSelectFragment fragment = new InsightsActionSelectFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("ids", selectedPositions);
        args.putBoolean("primAct", primAct);
        args.putSerializable("target", target);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The null check covers a load that finishes before onCreateView has built the list; the
     * adapter is then created later from the already filled items list.
     */
    private void updateAdapter() {
        if(recyclerView != null) ((SelectableItemAdapter) recyclerView.getAdapter()).setItems(items);
    }

    private void loadItems(Context context) {
        LoadActionsTask task = new LoadActionsTask(context);
        task.execute();
    }

    /**
     * Reads and sorts the actions on a background thread; onPostExecute runs on the main thread,
     * where touching the adapter is allowed.
     */
    public class LoadActionsTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private List loaded = new ArrayList();

        public LoadActionsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MoodDatabaseHelper db = new MoodDatabaseHelper(context);
            List<Action> actions = db.getRecentActions(0);
            Collections.sort(actions, ActionComparator.NAME_ORDER);

            // With no actions the loop is skipped, items stays empty and the list shows nothing.
            if(actions == null || actions.size() < 1) return null;

            for(Action action: actions) {
                // An action starts checked only if its position is in the first snapshot, the
                // selection passed to newInstance.
                loaded.add(new SelectablePerson(action, selectionHistory.get(0).contains(action.getPosition())));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            items.addAll(loaded);
            updateAdapter();
        }
    }

    /**
     * The four bulk buttons are drawn with the MaterialIcons font. Check all, uncheck all and
     * invert act through the adapter, while undo works directly on selectionHistory.
     */
    private void setupSelectionButtons(View view) {
        Button btnCheckAll = (Button) view.findViewById(R.id.btn_insights_feel_select_checkall);
        Button btnCheckInv = (Button) view.findViewById(R.id.btn_insights_feel_select_checkinvert);
        Button btnUnCheckAll = (Button) view.findViewById(R.id.btn_insights_feel_select_uncheckall);
        Button btnUndo = (Button) view.findViewById(R.id.btn_insights_feel_select_undo);

        List<Button> buttons = new ArrayList<>();
        buttons.add(btnCheckAll);
        buttons.add(btnCheckInv);
        buttons.add(btnUnCheckAll);
        buttons.add(btnUndo);

        for (Button btn : buttons) {
            btn.setTypeface(TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));
        }

        btnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SelectableItemAdapter) recyclerView.getAdapter()).selectAll();
            }
        });

        btnUnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SelectableItemAdapter) recyclerView.getAdapter()).deselectAll();
            }
        });

        btnCheckInv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SelectableItemAdapter) recyclerView.getAdapter()).toggleSelection();
            }
        });

        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opening snapshot is never popped, so undo stops at the starting selection;
                // e.g. history [[3],[3,5],[5]] becomes [[3],[3,5]] and the adapter is set to
                // [3,5].
                if(selectionHistory.size() > 1) {
                    selectionHistory.remove(selectionHistory.size() - 1);
                    ((SelectableItemAdapter) recyclerView.getAdapter()).applySelectedIds(selectionHistory.get(selectionHistory.size() - 1));
                }
            }
        });
    }

    /**
     * Copies the newest snapshot, adds the selected ids and then removes the deselected ones. For
     * example, latest [1,4] with selected [6] and deselected [1] gives [4,6]. addAll keeps
     * duplicates, while removeAll drops every copy.
     */
    @Override
    public void onSelectionChanged(ArrayList selectedIds, ArrayList deselectedIds) {
        ArrayList temp = new ArrayList<>(selectionHistory.get(selectionHistory.size()-1));

        temp.addAll(selectedIds);
        temp.removeAll(deselectedIds);
        selectionHistory.add(temp);
    }

    /**
     * Needs searchView, recyclerView and filterIcon to exist. If ActionType had four values, a
     * list of four ordinals restores every item, while a list of two filters by those two
     * categories and tints the icon.
     */
    public void applyFilter(ArrayList selectedFilters) {
        // setQuery with an empty string fires onQueryTextChange, so filterByText runs with an
        // empty query before the category filter is applied.
        searchView.setQuery("", false);
        searchView.clearFocus();

        boolean selectAll = false;
        if(selectedFilters.size() == ActionType.values().length) {
            selectAll = true;
        }

        this.selectedFilters = selectedFilters;

        if(selectAll) {
            ((SelectableItemAdapter) recyclerView.getAdapter()).resetItems();
            filterIcon.mutate();
            filterIcon.clearColorFilter();
        } else {
            ((SelectableItemAdapter) recyclerView.getAdapter()).filterByCategories(getSelectedFilters());
            // mutate gives this drawable its own state, so the tint is not shared with other
            // drawables loaded from the same resource.
            filterIcon.mutate();
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Empties the ordinal list, so the next dialog receives no preselected categories, then
     * restores every item and removes the tint.
     */
    public void clearFilter() {
        searchView.setQuery("", false);
        searchView.clearFocus();
        selectedFilters = new ArrayList<>();
        ((SelectableItemAdapter) recyclerView.getAdapter()).resetItems();
        filterIcon.mutate();
        filterIcon.clearColorFilter();
    }

    /**
     * The Integer cast selects List.remove(Object), so the value is removed rather than the
     * element at that index, and only its first occurrence.
     */
    @Override
    public void onItemToggled(Integer position, boolean isChecked) {
        ArrayList temp = new ArrayList<>(selectionHistory.get(selectionHistory.size() - 1));

        if(isChecked) {
            temp.add(position);
        } else {
            temp.remove((Integer) position);
        }
        selectionHistory.add(temp);

    }

    /**
     * Ids absent from the newest snapshot are ignored. An empty list still appends an unchanged
     * snapshot, which the OK button then counts as an edit.
     */
    @Override
    public void onItemsDeselected(ArrayList deselectedIds) {
        ArrayList temp = new ArrayList<>(selectionHistory.get(selectionHistory.size() - 1));

        temp.removeAll(deselectedIds);
        selectionHistory.add(temp);
    }

    /**
     * Example: newest snapshot [2] with selected ids [5,8] appends [2,5,8].
     */
    @Override
    public void onItemsSelected(ArrayList selectedIds) {
        ArrayList temp = new ArrayList<>(selectionHistory.get(selectionHistory.size()-1));

        temp.addAll(selectedIds);
        selectionHistory.add(temp);
    }

    /**
     * Throws unless the host context implements SelectActionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectActionListener) {
            listener = (SelectActionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SelectActionListener");
        }
    }

    /**
     * primAct falls back to true when missing. The opening selection, even an empty one, is the
     * first history entry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<Integer> selectedPositions = new ArrayList<>();
        if(getArguments() != null) {
            Bundle args = getArguments();
            selectedPositions = args.getIntegerArrayList("ids");
            primaryAction = args.getBoolean("primAct", true);
            target = (SelectTarget) args.getSerializable("target");
        }
        selectionHistory = new ArrayList();
        selectionHistory.add(selectedPositions);

        // Without this call onCreateOptionsMenu is not invoked, and the search field and filter
        // icon are never set.
        setHasOptionsMenu(true);

        items = new ArrayList();
        selectedFilters = new ArrayList();
        // The load starts once the history and the list exist.
        loadItems(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_feel_action, menu);

        MenuItem item = menu.findItem(R.id.search);
        searchView = (SearchView) item.getActionView();
        searchView.setIconifiedByDefault(false);

        AppUtils.resetLayout(searchView);

        // leave room for four icon widths next to the search field
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        android.graphics.Point outSize = new android.graphics.Point();
        display.getSize(outSize);
        int width = outSize.x;
        // Example: a 1080 px wide screen and a 72 px search icon give a maximum width of 1080 - 4
        // × 72 = 792 px.
        searchView.setMaxWidth(width - (ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_search_api_mtrl_alpha).getIntrinsicWidth() * 4));

        // Filtering on both submit and every text change makes the list follow typing; returning
        // false leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((SelectableItemAdapter) recyclerView.getAdapter()).filterByText(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((SelectableItemAdapter) recyclerView.getAdapter()).filterByText(newText);
                return false;
            }
        });

        MenuItem filter = menu.findItem(R.id.action_filter);
        filterIcon = filter.getIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_insights_feel_select, container, false);

        Context context = v.getContext();
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_insights_feel_select);
        // columnCount is never changed in this class, so a LinearLayoutManager is always used.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        recyclerView.setAdapter(new SelectableItemAdapter(items, this));

        setupSelectionButtons(v);

        Button btnCancel = (Button) v.findViewById(R.id.btn_insights_feel_select_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelectionCancelled();
            }
        });

        Button btnOk = (Button) v.findViewById(R.id.btn_insights_feel_select_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A size above one means at least one edit since opening. With no edits, or after
                // undoing back to the start, OK reports a cancellation instead. The list sent is
                // the history's own newest entry, not a copy.
                if (selectionHistory.size() > 1) {
                    ArrayList selectedPositions = selectionHistory.get(selectionHistory.size() - 1);
                    listener.onSelectionConfirmed(selectedPositions, primaryAction, target);
                } else {
                    listener.onSelectionCancelled();
                }
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host activity once it is detached.
        listener = null;
    }

    /**
     * The filter item opens the dialog and returns false; every other item gets the default
     * Fragment handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_filter:
                showActionFilterDialog();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The host activity implements this. It receives either the newest selected positions together
     * with the primaryAction flag and target from newInstance, or a cancellation.
     */
    public interface SelectActionListener {
        void onSelectionConfirmed(ArrayList<Integer> selectedPosition, boolean primaryAction, SelectTarget target);
        void onSelectionCancelled();
    }
}
