/*
 * Hosts a two-tab alert screen, with current alerts at position 0 and archived alerts at position
 * 1, inside the base activity's content frame. onCreate inflates the layout, checks the drawer
 * entry titled as alerts, and attaches the pager and tabs. Data-change and pro-status callbacks,
 * and addArchivedAlert and addAlertToList, reach the pages through the fragment manager by the
 * ViewPager2 tags "f0" and "f1". Any page not yet created is skipped. Data changes make both pages
 * reload their alerts, while pro-status changes only refresh their lists.
 */
package info.cyvatix.cyvatix.alerts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

public class AlertActivity extends BaseActivity {
    /**
     * Set once in onCreate; the remaining methods reach the pages through fragment tags rather
     * than through this pager or adapter.
     */
    private ViewPager2 pager;
    private AlertPagerAdapter adapter;

    private void setTabTitle(TabLayout.Tab tab, int position) {
        tab.setText(getResources().getStringArray(R.array.page_titles_alert_nexus)[position]);
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();

        // ViewPager2 tags its fragments with "f" followed by the item id
        CurrentAlertsFragment currentFragment = (CurrentAlertsFragment) getSupportFragmentManager()
                .findFragmentByTag("f0");

        if (currentFragment != null) {
            currentFragment.reloadAlerts();
        }

        // The archived page is looked up separately. If it has not been created, its reload is
        // skipped rather than deferred.
        ArchivedAlertsFragment archivedFragment = (ArchivedAlertsFragment) getSupportFragmentManager()
                .findFragmentByTag("f1");

        if (archivedFragment != null) {
            archivedFragment.reloadAlerts();
        }
    }

    @Override
    public void onProStatusChanged() {
        super.onProStatusChanged();

        // Same tag lookup as onDataChanged, but it calls refreshList instead of reloadAlerts on
        // each page that exists.
        CurrentAlertsFragment currentFragment = (CurrentAlertsFragment) getSupportFragmentManager()
                .findFragmentByTag("f0");

        if (currentFragment != null) {
            currentFragment.refreshList();
        }

        ArchivedAlertsFragment archivedFragment = (ArchivedAlertsFragment) getSupportFragmentManager()
                .findFragmentByTag("f1");

        if (archivedFragment != null) {
            archivedFragment.refreshList();
        }
    }

    /**
     * The newItem flag is passed unchanged to the archived page. Nothing happens if that page is
     * absent.
     */
    public void addArchivedAlert(Alert alert, boolean newItem) {
        ArchivedAlertsFragment fragment = (ArchivedAlertsFragment) getSupportFragmentManager()
                .findFragmentByTag("f1");

        if (fragment != null) {
            fragment.addAlert(alert, newItem);
        }
    }

    /**
     * Adds the alert only to an existing current-alerts page. If the page is not there, the alert
     * is not added to the list at this point.
     */
    public void addAlertToList(Alert alert) {
        CurrentAlertsFragment fragment = (CurrentAlertsFragment) getSupportFragmentManager()
                .findFragmentByTag("f0");

        if (fragment != null) {
            fragment.addAlert(alert);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = findViewById(R.id.content_frame);
        // Inflates into the base activity's content frame, so the pager and tab views below can be
        // found.
        getLayoutInflater().inflate(R.layout.activity_alert, container);

        NavigationView navView = (NavigationView) findViewById(R.id.navigation_view);
        Menu menu = navView.getMenu();
        int tabPosition = -1;

        // Entries are matched by title, and the last matching entry wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(getString(R.string.alerts))) {
                tabPosition = i;
            }
        }

        MenuItem item = navView.getMenu().getItem(tabPosition);
        item.setChecked(true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.alerts));

        pager = findViewById(R.id.vp_alert);
        adapter = new AlertPagerAdapter(this);
        pager.setAdapter(adapter);
        // Always opens on the current-alerts tab and takes no starting tab from the intent.
        pager.setCurrentItem(0);
        TabLayout tabLayout = findViewById(R.id.tl_alert);

        // The mediator calls setTabTitle for each of the two pages, indexing the title array by
        // position.
        new TabLayoutMediator(tabLayout, pager, this::setTabTitle).attach();
    }

    /**
     * Positions map to the tags used above: 0 becomes "f0" for current alerts and 1 becomes "f1"
     * for archived alerts. The casts in the lookups depend on this order.
     */
    private class AlertPagerAdapter extends FragmentStateAdapter {
        public AlertPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new CurrentAlertsFragment();
                case 1:
                    return new ArchivedAlertsFragment();
            }

            return null;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
