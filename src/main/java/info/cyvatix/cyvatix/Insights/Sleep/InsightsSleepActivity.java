/*
 * Presents four sleep insight pages in a swipeable, tabbed pager inside the frame supplied by
 * BaseActivity, and marks the sleep entry of the navigation drawer as checked. Two pieces of state
 * track what is on screen: currentPage, updated by a page-change listener, and the adapter's
 * currentFragment, updated when the pager sets its primary item. The share action in the app bar
 * reads both and forwards to the share method of the page fragment that is showing.
 */
package info.cyvatix.cyvatix.Insights.Sleep;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import app.insights2.SleepAfterFragment;
import app.insights2.SleepBeforeFragment;
import app.insights2.SleepHistoryFragment;
import app.insights2.SleepWeekdaysFragment;

public class InsightsSleepActivity extends BaseActivity{

    /**
     * Index of the selected page, 0 to 3, kept in step by the listener set up in onCreate; it
     * starts at 0 for the first page.
     */
    private int currentPage = 0;
    private ViewPager viewPager;
    private SleepPagerAdapter pagerAdapter;

    /**
     * Acts only when the adapter's current fragment has the type expected for currentPage, e.g.
     * page 1 must hold a SleepWeekdaysFragment; on a mismatch, a null fragment or an index outside
     * 0 to 3 it does nothing.
     */
    private void shareCurrentPage() {
        if(viewPager!=null && pagerAdapter!=null) {
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if(fragment!=null) {
                switch (currentPage) {
                    case 0: if(fragment instanceof SleepHistoryFragment) ((SleepHistoryFragment)fragment).share();
                        break;
                    case 1: if(fragment instanceof SleepWeekdaysFragment) {
                                ((SleepWeekdaysFragment)fragment).share();
                            }
                        break;
                    case 2: if(fragment instanceof SleepBeforeFragment) ((SleepBeforeFragment)fragment).share();
                        break;
                    case 3: if(fragment instanceof SleepAfterFragment) ((SleepAfterFragment)fragment).share();
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: content_frame and navigation_view are looked up right after and have to
        // be present by then.
        super.onCreate(savedInstanceState);

        // get the framelayout from the Activity's view
        FrameLayout frameLayout = findViewById(R.id.content_frame);

        // inflate this activity's layout into the FrameLayout from above
        getLayoutInflater().inflate(R.layout.activity_insights_sleep, frameLayout);

        // Get the current menu and find out which of its items corresponds to the sleep entry
        // and which index it has within the nested submenu.
        NavigationView navigationView = findViewById(R.id.navigation_view);
        Menu rootMenu = navigationView.getMenu();
        // Both stay -1 until a title equal to the sleep string is found; when several items match,
        // the last one scanned wins.
        int rootIndex = -1;
        int childIndex = -1;
        for (int i = 0; i < rootMenu.size(); i++) {
            if (rootMenu.getItem(i).getSubMenu() != null) {
                for(int j = 0; j < rootMenu.getItem(i).getSubMenu().size(); j++) {
                    if(rootMenu.getItem(i).getSubMenu().getItem(j).getTitle().toString().equals(this.getString(R.string.sleep))) {
                        rootIndex = i;
                        childIndex = j;
                    }
                }
            }
            // A top-level match updates rootIndex only, leaving childIndex as any earlier submenu
            // match set it.
            if(rootMenu.getItem(i).getTitle().toString().equals(this.getString(R.string.sleep))) {
                rootIndex = i;
            }
        }

        // Set the corresponding menu item to "checked".
        if(childIndex==-1) {
            // With no submenu match the top-level item is checked; this expects some item titled
            // with the sleep string, since rootIndex is otherwise -1.
            navigationView.getMenu().getItem(rootIndex).setChecked(true);
        } else {
            navigationView.getMenu().getItem(rootIndex).getSubMenu().getItem(childIndex).setChecked(true);
        }

        //setup ViewPager and adapter
        pagerAdapter = new SleepPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container_sleep_activity);
        viewPager.setAdapter(pagerAdapter);
        // Keeps currentPage in step with swipes and tab taps, which shareCurrentPage relies on to
        // pick the right share call.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });

        //setup TabLayout
        TabLayout tabLayout = findViewById(R.id.tl_sleep);
        // Tabs take their labels from getPageTitle and stay synced with the pager in both
        // directions.
        tabLayout.setupWithViewPager(viewPager);

        // Set the title of the AppBar
        getSupportActionBar().setTitle(this.getString(R.string.sleep_insights));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_insights_sleep, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Have the AppBar react on selected items.
        switch (item.getItemId()) {
            case R.id.share:
                shareCurrentPage();
                // Returns false after sharing, so the item is not reported as handled here.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-static so getPageTitle can read the enclosing activity's resources.
     */
    public class SleepPagerAdapter extends FragmentPagerAdapter {

        private Fragment currentFragment;

        public SleepPagerAdapter(FragmentManager fm) {
            // With this behaviour only the page on screen is resumed; neighbouring pages the pager
            // keeps are held at a lower lifecycle state.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new SleepHistoryFragment();
                case 1: return new SleepWeekdaysFragment();
                case 2: return new SleepBeforeFragment();
                case 3: return new SleepAfterFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The string array must hold at least four titles, in the same order as the pages in
            // getItem.
            return InsightsSleepActivity.this.getResources().getStringArray(R.array.page_titles_insights_sleep)[position];
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this with the object of the page it treats as current; caching it
            // lets shareCurrentPage reach that fragment without a lookup.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
