/*
 * Hosts a ViewPager of five insight tabs with a TabLayout whose titles come from a string array.
 * Its adapter records whichever fragment the pager makes primary, and getCurrentFragment reads
 * that record. resetAdapter swaps in a new adapter while keeping the current page; it needs
 * onCreateView to have run, because it uses viewPager directly.
 */
package app.insights;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import info.cyvatix.cyvatix.R;

public class FeelTabsFragment extends Fragment {

    private ViewPager viewPager;
    private FeelTabsAdapter adapter;

    public Fragment getCurrentFragment() {

        // Returns null before the view exists or before the pager has set a primary item.
        if (viewPager != null && viewPager.getAdapter() != null) {
            FeelTabsAdapter adapter = (FeelTabsAdapter)viewPager.getAdapter();
            return adapter.getPrimaryFragment();
        }
        return null;
    }

    public void resetAdapter() {
        int position = viewPager.getCurrentItem();
        // FragmentPagerAdapter looks up existing fragments in the child manager by tag, so the new
        // adapter may reuse them instead of calling getItem again.
        adapter = new FeelTabsAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_insights_feel_nexus_tab, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.vp_insights_feel_nexus);
        adapter = new FeelTabsAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Opens on the first tab, the filter comparison page.
        viewPager.setCurrentItem(0);

        TabLayout tabLayout = (TabLayout)rootView.findViewById(R.id.tl_insights_feel_nexus);
        // Creates one tab per page, using the titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    private class FeelTabsAdapter extends FragmentPagerAdapter {

        private Fragment primaryFragment;

        public Fragment getPrimaryFragment() {

            return primaryFragment;
        }

        public FeelTabsAdapter(FragmentManager manager) {
            // Only the visible page is resumed; the other pages stop at STARTED.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Must match the five cases in getItem and the length of the title array. Any other
            // position gives a null fragment or an out-of-bounds title.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment frag = null;

            switch (position) {

                case 0:
                    frag = new InsightFeelFilterCompareFragment();
                    break;
                case 1:
                    frag = new WeekdayInsightsFragment();
                    break;
                case 2:
                    frag = new InsightFeelTimeOfDayFragment();
                    break;
                case 3:
                    frag = new FeelRankFragment();
                    break;
                case 4:
                    frag = new InsightFeelCorFragment();
                    break;
            }
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            Resources res = getResources();
            // The title array is read again on each call and is indexed by position, so it needs
            // at least five entries.
            String[] tabTitles = res.getStringArray(R.array.page_titles_insights_feel);
            return tabTitles[position];
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            // setPrimaryItem is called repeatedly, but the field only changes when the page's
            // object changes.
            if (getPrimaryFragment() != object) {

                primaryFragment = (Fragment)object;
            }
            super.setPrimaryItem(container, position, object);
        }
    }
}
