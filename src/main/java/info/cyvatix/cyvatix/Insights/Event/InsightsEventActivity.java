/*
 * Hosts the event insights screen inside the shared base layout: onCreate inflates its own layout,
 * checks the Events entry in the navigation drawer and puts the event list into a single
 * container. A click reported by the list swaps that container to the per-event fragment on the
 * back stack, and data-change notifications are forwarded to whichever of the two fragments can be
 * found by its tag. The tag strings used when adding fragments must match those looked up in
 * onDataChanged.
 */
package info.cyvatix.cyvatix.Insights.Event;

import app.event.EventItem;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import insights.InsightsEventFragment;

/**
 * This activity manages the insights about the events.  It first shows the list of all events;
 * a click on an event replaces the list with the fragment for that event:
 *
 *                                   InsightsEventActivity
 *                                             |
 *                                             |
 *                 EventListFragment  -->  InsightsEventFragment
 */
public class InsightsEventActivity extends BaseActivity implements
                                            EventListFragment.OnEventClickListener {


    /**
     * Both fragments are looked up by tag and may be absent, so each is updated only if found; the
     * list reloads from the database while the event fragment rebuilds its pager.
     */
    @Override
    public void onDataChanged() {
        super.onDataChanged();

        // Reload the event list, if active
        EventListFragment eventListFragment =
                (EventListFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_EVENT_LIST_FRAGMENT");
        if (eventListFragment != null) {
            eventListFragment.refresh();
        }

        // Update the event nexus fragment, if active
        InsightsEventFragment eventNexusFragment =
                (InsightsEventFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_EVENT_NEXUS_FRAGMENT");
        if (eventNexusFragment != null) {
            eventNexusFragment.setupPager();
        }
    }


    /**
     * Lets hosted fragments set the screen title through the activity's support action bar.
     */
    @Override
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Find the frame layout that contains the content frame of the activity
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);

        // Inflate the XML layout file of the current activity into that frame layout
        getLayoutInflater().inflate(R.layout.activity_insights_event, frameLayout);

        // Mark related item in navigation drawer, if there is any
        NavigationView navigationView = findViewById(R.id.navigation_view);
        Menu m = navigationView.getMenu();
        // -1 means no match yet; subIx stays -1 when Events is a top-level item, which selects the
        // top-level branch below.
        int itemIx = -1;
        int subIx = -1;

        // Scans every top-level item and its submenu, comparing titles with the Events string; the
        // last match found wins.
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            // Look for the events item in the sub menu
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                for (int j = 0; j < subMenu.size(); j++) {
                    if (m.getItem(i).getSubMenu().getItem(j).getTitle().toString().equals(getString(R.string.events))) {
                        itemIx = i;
                        subIx = j;
                    }
                }
            }

            // ... and among the top level items
            if (m.getItem(i).getTitle().toString().equals(getString(R.string.events))) {
                itemIx = i;
            }
        }

        if (subIx == -1) {
            navigationView.getMenu().getItem(itemIx).setChecked(true);
        } else {
            navigationView.getMenu().getItem(itemIx).getSubMenu().getItem(subIx).setChecked(true);
        }

        // On recreation the fragment manager restores the container and its back stack
        if (savedInstanceState != null) {
            return;
        }

        //Create the fragment ...
        EventListFragment eventListFragment = new EventListFragment();

        //Start the transaction to modify the fragments ...
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //Add the fragment to the container in the activity and commit
        fragmentTransaction.replace(R.id.container_insights_event, eventListFragment, "CONST_TAG_INSIGHTS_EVENT_LIST_FRAGMENT");
        // The list is committed without a back stack entry, so it is the root state of the
        // container; its tag lets onDataChanged find it.
        fragmentTransaction.commit();
    }


    /**
     * Replaces the list with a fragment built from the clicked event's id, name and colour;
     * addToBackStack lets Back restore the list.
     */
    @Override
    public void onEventClick(EventItem item) {
        // Create a new fragment for the selected event
        InsightsEventFragment eventNexusFragment =
                InsightsEventFragment.newInstance(item.getId(), item.getName(), item.getColor());

        // ... and add the fragment to the container in the activity
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.container_insights_event, eventNexusFragment,
                "CONST_TAG_INSIGHTS_EVENT_NEXUS_FRAGMENT");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
