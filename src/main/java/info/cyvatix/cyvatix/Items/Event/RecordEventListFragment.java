/*
 * Lists the user's recent events, newest first. It has a toolbar search that filters by name, a
 * menu item that switches between name and time order, and a button that opens CreateEventFragment
 * in the same container. Selection goes to the host activity through EventSelectionListener, which
 * the field named listener holds. Events are loaded in onAttach, before onCreateView hands the list
 * to EventListAdapter, and loaded again in onResume.
 */
package info.cyvatix.cyvatix.Items.Event;

import app.database.MoodDatabaseHelper;
import app.event.EventComparators;
import app.event.EventItem;
import app.util.AppUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import info.cyvatix.cyvatix.R;

import java.util.Collections;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link EventSelectionListener}
 * interface.
 */
public class RecordEventListFragment extends Fragment {

    private static final String ARG_TIMESTAMP = "timestamp";
    /**
     * Holds the host activity as the selection callback. It is passed to the list adapter in
     * onCreateView and cleared in onDetach.
     */
    private EventSelectionListener listener;
    RecyclerView recyclerView;
    FloatingActionButton addButton;
    private long timestamp;
    /**
     * List read from the database and sorted in place. The adapter built in onCreateView shows
     * this same list object.
     */
    List events;

    /**
     * false means time order; toggleSort flips it before sorting.
     */
    private boolean sortByName = false;

    /**
     * 1 gives a vertical list; larger values give a grid with that many columns.
     */
    private int columns = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle arguments
        if (getArguments() != null) {
            // Timestamp stored by newInstance; it stays 0 if the fragment was created without
            // arguments.
            timestamp = getArguments().getLong(ARG_TIMESTAMP);
        }
        // Needed so onCreateOptionsMenu runs and the search and sort items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_record_event, menu);

        // set up search function in toolbar
        MenuItem searchItem = menu.findItem(R.id.search_event);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search field is shown expanded instead of as an icon.
        searchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // refresh filtered data
                EventListAdapter adapter = (EventListAdapter) recyclerView.getAdapter();
                adapter.filter(query);
                // Returning false lets SearchView keep its default handling of the submit.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // update filtered data, which contains substring
                EventListAdapter adapter = (EventListAdapter) recyclerView.getAdapter();
                adapter.filter(newText);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_event_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_record_events);
        if (columns <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
        }
        recyclerView.setAdapter(new EventListAdapter(events, listener));

        addButton = (FloatingActionButton) view.findViewById(R.id.fab_record_event);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateEventFragment newFragment = new CreateEventFragment();

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Enter and exit animations for the replace, then the reverse pair used when the
                // back stack is popped.
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                transaction.replace(R.id.record_event_fragment_container, newFragment);
                // This back stack entry lets a back press, or CreateEventFragment's popBackStack,
                // bring the list back.
                transaction.addToBackStack(null);

                transaction.commit();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.record_event_sort) {
            toggleSort(item);
        }
        // The super result is returned even after toggling, so the sort item is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The title comes back when the list leaves the screen, so the create form can show its
        // own title.
        super.onPause();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the events again each time the list is shown. loadEvents assigns a new list to
        // events, while the adapter keeps showing the list it was given until setEvents passes the
        // new one.
        loadEvents(getContext());
        ((EventListAdapter) recyclerView.getAdapter()).setEvents(events);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface EventSelectionListener {
        void onEventSelected(EventItem item);
    }

    /**
     * The first call sorts by name ascending and shows the descending icon. The next call returns
     * to newest-first time order with the ascending icon, and so on alternately. The sorted list
     * is then handed to the adapter.
     */
    private void toggleSort(MenuItem item) {
        // toggle between name order and time order
        sortByName = !sortByName;
        if (sortByName) {
            item.setIcon(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.sort_descending_white, null));
            Collections.sort(events, EventComparators.nameAscending);
        } else {
            item.setIcon(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.sort_ascending_white, null));
            Collections.sort(events, EventComparators.timestampDescending);
        }
        ((EventListAdapter) recyclerView.getAdapter()).setEvents(events);
    }

    /**
     * Stores the timestamp in the arguments bundle, which Android keeps when it re-creates the
     * fragment.
     */
    public static RecordEventListFragment newInstance(long timestamp) {
        RecordEventListFragment fragment = new RecordEventListFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong(ARG_TIMESTAMP, timestamp);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void loadEvents(Context context){
        MoodDatabaseHelper db = new MoodDatabaseHelper(context);
        events = db.getRecentEvents(0);
        // Sorted in the order that sortByName currently selects.
        Collections.sort(events, sortByName ? EventComparators.nameAscending
                : EventComparators.timestampDescending);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventSelectionListener) {
            listener = (EventSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EventSelectionListener");
        }
        // Loading here makes events ready before onCreateView builds the adapter from it.
        loadEvents(context);
    }
}
