/*
 * Shows the log screen as four swipeable tabs inside the drawer layout supplied by BaseActivity,
 * opening the tab index passed in the "CONST_ARG_OPEN_TAB" intent extra. TabLayoutMediator links
 * the pager to the tab strip and takes titles from a string array. A sleep change swaps in a fresh
 * adapter and returns to the sleep tab. A general data change restarts the whole activity with no
 * transition.
 */
package info.cyvatix.cyvatix.Log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import app.log.LogUsageFragment;
import app.log.LogNotesFragment;
import app.log.SleepLogFragment;
import app.log.LogFragment;

import app.util.AppUtils;

public class LogActivity extends BaseActivity implements DialogLogSleep.SleepChangeListener {

    private LogPagerAdapter pagerAdapter;
    private ViewPager2 viewPager;

    private long sessionStart;

    private SharedPreferences preferences;

    private void configureTab(TabLayout.Tab tab, int position) {
        // Titles are read by pager position, so this array needs at least as many entries as
        // getItemCount returns.
        String[] tabTitles = getResources().getStringArray(R.array.page_titles_log_nexus);
        tab.setText(tabTitles[position]);
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();

        // restart the activity so that changed data shows up
        finish();
        // Zero animations on both finish and restart make the reload look like an in-place
        // refresh.
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    @Override
    public void onSleepChanged() {
        // A new adapter discards the cached fragments, so every tab is rebuilt and reloads its
        // data.
        pagerAdapter = new LogPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Index 1 is SleepLogFragment in createFragment, so the user stays on the sleep tab.
        viewPager.setCurrentItem(1);

        recordChange();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int posts = 0;
        // Only a fresh launch reads the extra; on recreation posts stays 0. Bundle.getInt also
        // gives 0 when the key is absent.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                posts = extras.getInt("CONST_ARG_OPEN_TAB"); // tab requested by the caller
            }
        }
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        sessionStart = AppUtils.nowAsDateTime();

        // setting up the framework for navigation drawer
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_log, frameLayout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        Menu menu = navigationView.getMenu();
        int indexSelected = -1;
        // The loop does not stop at a match, so if several items share the "logs" title, the last
        // one is checked.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(getString(R.string.logs))) {
                indexSelected = i;
            }
        }
        navigationView.getMenu().getItem(indexSelected).setChecked(true);

        viewPager = findViewById(R.id.vp_log);
        pagerAdapter = new LogPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(posts); // open the tab requested by the intent

        TabLayout tabLayout = findViewById(R.id.tl_log);
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> configureTab(tab, position)
        ).attach();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class LogPagerAdapter extends FragmentStateAdapter {


        public LogPagerAdapter(FragmentActivity fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // The case order fixes each tab's position, and must stay in step with the title array
            // and onSleepChanged.
            switch (position) {
                case 0:
                    return new LogFragment();
                case 1:
                    return new SleepLogFragment();
                case 2:
                    return new LogNotesFragment();
                case 3:
                    return new LogUsageFragment();
                default:
                    return null;
            }

        }

        @Override
        public int getItemCount() {
            // With a count of 4, positions run from 0 to 3, so the default branch is never
            // reached.
            return 4;
        }
    }

}
