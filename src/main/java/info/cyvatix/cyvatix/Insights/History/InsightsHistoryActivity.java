/*
 * Hosts the history insights screen inside BaseActivity's content frame. It reads an optional
 * starting tab from the launching intent, marks the History entry in the navigation drawer,
 * inflates its own layout, and connects a three-page ViewPager2 to a TabLayout. The nested adapter
 * creates page fragments on demand. Tab labels come from a string array indexed by page position,
 * so that array needs at least three entries. When the pro status changes, the activity reaches
 * the first two pages through the tags f0 and f1, which FragmentStateAdapter derives from the item
 * id (by default equal to the position), and asks them to refresh.
 */
package info.cyvatix.cyvatix.Insights.History;

import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;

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

import insights2.InsightsHistoryFragment;
import insights2.InsightHistoryNumbersFragment;
import insights2.WeeklyReportsFragment;

/******************************************************************************
 * Nexus for all of the different views which display historical data.      *
 ******************************************************************************/
public class InsightsHistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to the first page, and the intent extra is read only on a fresh start, not when
        // savedInstanceState is present. For example, InsightsHistoryWeeklyReportActivity passes 2
        // here to open the weekly reports page.
        int page_to_load = 0;
        // Check if activity was created from intent
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                //The key argument here must match that used in the other activity
                page_to_load = extras.getInt("CONST_ARG_TAB", 0 /*default to first page*/);
            }
        }

        // Scans the drawer menu for the History entry, either as a top-level item or one level
        // down inside a submenu. main_index records the top-level position; sub_index records the
        // nested position and stays -1 when the match is top-level.
        NavigationView nv = findViewById(R.id.navigation_view);
        Menu nv_menu = nv.getMenu();
        int sub_index = -1;
        int main_index = -1;
        for (int k = 0; k < nv_menu.size(); k++) {
            if(nv_menu.getItem(k).getSubMenu() != null) {
                for(int j=0; j<nv_menu.getItem(k).getSubMenu().size(); j++) {
                    if (nv_menu.getItem(k).getSubMenu().getItem(j).getTitle().toString().equals(getString(R.string.history))){
                        main_index = k;
                        sub_index = j;
                    }
                }
            }
            if(nv_menu.getItem(k).getTitle().toString().equals(getString(R.string.history))) {
                main_index = k;
            }
        }
        // With sub_index still -1 the match was a top-level item, so that item is checked;
        // otherwise the nested item inside main_index's submenu is checked.
        if (sub_index == -1) {
            nv.getMenu().getItem(main_index).setChecked(true);
        } else {
            nv.getMenu().getItem(main_index).getSubMenu().getItem(sub_index).setChecked(true);
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.history_insights));

        // content_frame must already exist after super.onCreate. The history layout is inflated
        // into it before the pager and tabs are looked up, because those views live only in the
        // inflated layout.
        FrameLayout fl = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_insights_history, fl);

        ViewPager2 viewPager = findViewById(R.id.vp_insights_history);
        viewPager.setAdapter(new HistoryPagerAdapter(InsightsHistoryActivity.this));

        // Navigate to the appropriate tab based on caller
        viewPager.setCurrentItem(page_to_load);

        // The mediator calls setTabTitle once per page position; the pager's adapter is already
        // set, so the tab count follows getItemCount.
        TabLayout tabLayout = findViewById(R.id.tl_insights_history);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(tab, position)).attach();

    }

    /**
     * Maps position 0 to InsightsHistoryFragment, 1 to InsightHistoryNumbersFragment and 2 to
     * WeeklyReportsFragment. The count of 3 must stay in step with this switch, with the tab title
     * array and with the tab index 2 used by the weekly report screen.
     */
    private static class HistoryPagerAdapter extends FragmentStateAdapter {

        public HistoryPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;

            switch (position) {
                case 0: {
                    fragment = new InsightsHistoryFragment();
                    break;
                }
                case 1:{
                    fragment = new InsightHistoryNumbersFragment();
                    break;
                }
                case 2: {
                    fragment = new WeeklyReportsFragment();
                    break;
                }
                default:
                    return null;
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * Looks the title up by position on every call. For example, position 2 takes the third string
     * of page_titles_insights_history.
     */
    private void setTabTitle(TabLayout.Tab tab, int position){
        tab.setText(getResources().getStringArray(R.array.page_titles_insights_history)[position]);
    }

    /**
     * FragmentStateAdapter creates pages lazily, so either fragment may not exist yet, which is
     * why both lookups are null-checked. The weekly reports page (tag f2) is not notified.
     */
    @Override
    public void onProStatusChanged() {
        super.onProStatusChanged();
        InsightsHistoryFragment historyFragment = (InsightsHistoryFragment) getSupportFragmentManager().findFragmentByTag("f0");
        if (historyFragment != null){
            historyFragment.refreshScales();
        }
        InsightHistoryNumbersFragment numbersFragment = (InsightHistoryNumbersFragment) getSupportFragmentManager().findFragmentByTag("f1");
        if (numbersFragment != null) {
            numbersFragment.reset();
        }

    }
}
