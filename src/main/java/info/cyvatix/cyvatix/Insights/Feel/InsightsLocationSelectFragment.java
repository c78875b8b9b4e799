/*
 * Lets the user pick stored locations from a searchable checklist and returns the chosen location
 * ids to the hosting activity. On create a background task loads the locations sorted by name and
 * wraps each in a ToggleConfig whose state comes from the opening selection. The adapter created
 * in onCreateView shares that items list. SelectLocationAdapter reports selection edits through
 * four callbacks, each appending a new snapshot to selectionHistory. Undo pops the newest snapshot
 * and re-applies the one before it, and OK forwards the newest snapshot together with the target
 * from newInstance.
 */
package info.cyvatix.cyvatix.Insights.Feel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;
import app.database.MoodDatabaseHelper;
import app.insights.SelectTarget;
import app.insights.ToggleConfig;
import app.location.LocationComparators;
import app.location.LocationItem;
import app.util.AppUtils;
import app.util.TypefaceLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the adapter's SelectionListener. Locations are matched by LocationItem id rather than
 * list position.
 */
public class InsightsLocationSelectFragment extends Fragment implements SelectLocationAdapter.SelectionListener {

    /**
     * Shared by reference with SelectLocationAdapter and holds ToggleConfig wrappers once
     * LocationsLoadTask has run.
     */
    List items;
    RecyclerView recyclerView;
    // snapshots of the selected ids; the last entry is the current selection, earlier ones allow undo
    private List<ArrayList<Integer>> selectionHistory;
    /**
     * Comes from newInstance and is handed back unchanged on confirmation.
     */
    private SelectTarget target;
    private int columnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach; the cancel and OK buttons report through it.
     */
    private SelectLocationListener listener;

    /**
     * Created in onCreateOptionsMenu. Text search is the only way to narrow this list.
     */
    private SearchView searchView;

    /**
     * Packs the opening location ids and the target into the arguments read by onCreate.
     */
    public static InsightsLocationSelectFragment newInstance(ArrayList selectedPositions, SelectTarget target) {
        InsightsLocationSelectFragment fragment = new InsightsLocationSelectFragment();

        Bundle args = new Bundle();
        args.putIntegerArrayList("ids", selectedPositions);
        args.putSerializable("target", target);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Skipped while the view does not exist yet; onCreateView later builds the adapter from the
     * same, already filled list.
     */
    private void updateAdapter() {
        if(recyclerView != null) ((SelectLocationAdapter) recyclerView.getAdapter()).setItems(items);
    }

    private void loadLocations(Context context) {
        LocationsLoadTask task = new LocationsLoadTask(context);
        task.execute();
    }

    /**
     * Reads the locations on a background thread, and onPostExecute refreshes the adapter back on
     * the main thread.
     */
    public class LocationsLoadTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private List loaded = new ArrayList();

        public LocationsLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            MoodDatabaseHelper db = new MoodDatabaseHelper(context);
            List<LocationItem> locations = db.getLocations(0);
            Collections.sort(locations, LocationComparators.NAME_ORDER);

            // With no locations the loop is skipped and the list stays empty.
            if(locations == null || locations.size() < 1) return null;

            for(LocationItem item: locations) {
                // State comes only from the opening snapshot; with opening ids [4,9], the location
                // with id 9 starts on and id 5 starts off.
                loaded.add(new ToggleConfig(item, selectionHistory.get(0).contains(item.getId())));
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
     * Check all, uncheck all and invert work through the adapter; undo edits selectionHistory
     * here. All four buttons use the MaterialIcons font.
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
                ((SelectLocationAdapter) recyclerView.getAdapter()).selectAll();
            }
        });

        btnUnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SelectLocationAdapter) recyclerView.getAdapter()).deselectAll();
            }
        });

        btnCheckInv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SelectLocationAdapter) recyclerView.getAdapter()).toggleSelection();
            }
        });

        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the opening snapshot; e.g. history [[4],[4,7]] becomes [[4]], and
                // applySelection sets the adapter to [4].
                if(selectionHistory.size() > 1) {
                    selectionHistory.remove(selectionHistory.size() - 1);
                    ((SelectLocationAdapter) recyclerView.getAdapter()).applySelection(selectionHistory.get(selectionHistory.size() - 1));
                }
            }
        });
    }

    /**
     * Casting to Integer selects List.remove(Object), so the id value is removed rather than the
     * element at that index.
     */
    @Override
    public void onItemToggled(Integer id, boolean state) {
        ArrayList temp = new ArrayList<>(selectionHistory.get(selectionHistory.size() - 1));

        if(state) {
            temp.add(id);
        } else {
            temp.remove((Integer) id);
        }
        selectionHistory.add(temp);
    }

    /**
     * Example: newest snapshot [1] with ids [3,6] appends [1,3,6]; ids already present are added
     * again.
     */
    @Override
    public void onSelectAll(ArrayList ids) {
        ArrayList temp = new ArrayList<>(selectionHistory.get(selectionHistory.size() - 1));

        temp.addAll(ids);
        selectionHistory.add(temp);
    }

    /**
     * removeAll drops every occurrence of each id, and ids not present are ignored.
     */
    @Override
    public void onDeselectAll(ArrayList ids) {
        ArrayList temp = new ArrayList<>(selectionHistory.get(selectionHistory.size() - 1));

        temp.removeAll(ids);
        selectionHistory.add(temp);
    }

    /**
     * Adds before removing, so an id in both lists ends up unselected: newest [2] with selected
     * [3] and deselected [3] gives [2].
     */
    @Override
    public void onSelectionChanged(ArrayList selected, ArrayList deselected) {
        ArrayList temp = new ArrayList<>(selectionHistory.get(selectionHistory.size() - 1));

        temp.addAll(selected);
        temp.removeAll(deselected);
        selectionHistory.add(temp);
    }

    /**
     * Throws unless the host context implements SelectLocationListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectLocationListener) {
            listener = (SelectLocationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SelectLocationListener");
        }
    }

    /**
     * The opening id list, even an empty one, is the first history entry. setHasOptionsMenu lets
     * the search menu be added. The load starts once the history and the list exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<Integer> selectedIds = new ArrayList<>();
        if(getArguments() != null) {
            Bundle bundle = getArguments();
            selectedIds = bundle.getIntegerArrayList("ids");
            target = (SelectTarget) bundle.getSerializable("target");
        }
        selectionHistory = new ArrayList();
        selectionHistory.add(selectedIds);

        setHasOptionsMenu(true);

        items = new ArrayList();
        loadLocations(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_feel_location, menu);

        MenuItem item = menu.findItem(R.id.search);
        searchView = (SearchView) item.getActionView();
        searchView.setIconifiedByDefault(false);

        AppUtils.resetLayout(searchView);

        // Submit and every text change both filter through filterItems; returning false keeps
        // SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((SelectLocationAdapter) recyclerView.getAdapter()).filterItems(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((SelectLocationAdapter) recyclerView.getAdapter()).filterItems(newText);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_insights_feel_select, container, false);

        Context context = v.getContext();
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_insights_feel_select);
        // columnCount stays 1, so the linear layout is always chosen.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        recyclerView.setAdapter(new SelectLocationAdapter(items, this));

        setupSelectionButtons(v);

        Button btnCancel = (Button) v.findViewById(R.id.btn_insights_feel_select_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLocationCancelled();
            }
        });

        Button btnOk = (Button) v.findViewById(R.id.btn_insights_feel_select_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms only if an edit was recorded since opening; otherwise, including after
                // undoing back to the start, it reports a cancellation.
                if (selectionHistory.size() > 1) {
                    ArrayList selectedLocationIds = selectionHistory.get(selectionHistory.size() - 1);
                    listener.onLocationConfirmed(selectedLocationIds, target);
                } else {
                    listener.onLocationCancelled();
                }
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity after detaching.
        listener = null;
    }

    /**
     * The host activity implements this. It receives the newest location ids with the target from
     * newInstance, or a cancellation.
     */
    public interface SelectLocationListener {
        void onLocationConfirmed(ArrayList<Integer> selectedPositions, SelectTarget target);
        void onLocationCancelled();
    }
}
