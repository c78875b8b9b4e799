/*
 * Shows a two-page ViewPager2 with tabs for one item, given by the id, label and color passed
 * through newInstance. The inner adapter creates a BeforeAfterFragment for page 0 and a
 * PeriodEpisodesFragment for page 1 from those values. A page-change callback keeps currentPage in
 * step with the pager, and shareCurrentPage and setupPager both read it. The options menu
 * supplies the help item that selectPage shows or hides.
 */
package insights3;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import info.cyvatix.cyvatix.Insights.Period.InsightsPeriodActivity;
import info.cyvatix.cyvatix.Insights.Period.PeriodEpisodesFragment;
import info.cyvatix.cyvatix.R;

public class InsightsPeriodFragment extends Fragment {
    /**
     * itemId, label and color are filled from the arguments in onCreate and keep their defaults
     * when no arguments were set.
     */
    private int itemId;
    /**
     * Last page the pager reported; it stays 0 until a different page is selected.
     */
    private int currentPage = 0;
    private String label;
    private String color;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private MenuItem helpMenuItem;
    private InsightsPagerAdapter pagerAdapter;
    private ViewPager2 viewPager;

    private void configureTab(TabLayout.Tab tab, int position) {
        // position indexes the page_titles_insights_period array, which must hold at least
        // getItemCount entries or this throws ArrayIndexOutOfBoundsException.
        tab.setText(this.getResources().getStringArray(R.array.page_titles_insights_period)[position]);
    }

    public static InsightsPeriodFragment newInstance(int id, String moodLabel, String moodColor) {
        InsightsPeriodFragment instance = new InsightsPeriodFragment();
        Bundle arguments = new Bundle();
        // These keys must match the ones read back in onCreate.
        arguments.putInt("id", id);
        arguments.putString("label", moodLabel);
        arguments.putString("color", moodColor);
        instance.setArguments(arguments);
        return instance;
    }

    private void selectPage(int page) {
        currentPage = page;
        if (currentPage == 99) {
            // helpMenuItem is null before the options menu is created, so the exception that
            // follows is caught and printed instead of escaping the page callback.
            try {
                helpMenuItem.setVisible(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            try {
                helpMenuItem.setVisible(false);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public void setupPager() {
        // Replaces the adapter, which rebuilds the pages, then restores currentPage; call it only
        // after onCreateView has set viewPager.
        pagerAdapter = new InsightsPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
    }

    public void shareCurrentPage() {
        if (viewPager != null && pagerAdapter != null) {
            // FragmentStateAdapter tags each page fragment with "f" plus its item id, which by
            // default is the position, so this finds the current page.
            Fragment fragment = getChildFragmentManager().findFragmentByTag("f" + currentPage);

            if (fragment != null) {
                // Page 0 and page 1 each share their view; any other value does nothing.
                if (currentPage == 0) {
                    if (fragment instanceof BeforeAfterFragment) {
                        ((BeforeAfterFragment) fragment).share();
                    }
                } else if (currentPage == 1) {
                    if (fragment instanceof PeriodEpisodesFragment) {
                        ((PeriodEpisodesFragment) fragment).share();
                    }
                }
            }
        }
    }

    public void onHelpSelected() {

    }
    private class InsightsPagerAdapter extends FragmentStateAdapter {
        public InsightsPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0: {
                    return BeforeAfterFragment.newInstance(itemId, label, color);
                }
                case 1: {
                    return PeriodEpisodesFragment.newInstance(itemId, label);
                }
            }

            return null;
        }

        @Override
        public int getItemCount() {
            // Fixed page count, which must match the cases in createFragment and the tab title
            // array.
            return 2;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            itemId = arguments.getInt("id");
            label = arguments.getString("label");
            color = arguments.getString("color");
        }

        // Without this, onCreateOptionsMenu is never called and helpMenuItem stays null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_insights_period, menu);

        helpMenuItem = menu.findItem(R.id.help);
        // Help starts hidden, and selectPage then sets its visibility as pages change.
        helpMenuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_insights_period_nexus, container, false);

        viewPager = rootView.findViewById(R.id.vp_insights_period);
        pagerAdapter = new InsightsPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // selectPage runs on every page selection, keeping currentPage and the help item in step.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                selectPage(position);
            }
        });
        viewPager.setCurrentItem(0);

        TabLayout tabLayout = rootView.findViewById(R.id.tl_insights_period);

        // The mediator needs the pager's adapter set before attach, and it builds one tab per page
        // through configureTab.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(tab, position)).attach();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.share: {
                shareCurrentPage();
                break;
            }
            case R.id.help: {
                onHelpSelected();
                break;
            }
            default: return super.onOptionsItemSelected(menuItem);
        }

        // Handled items return false, and other ids are passed to the superclass.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must be an InsightsPeriodActivity, or this cast throws ClassCastException.
        InsightsPeriodActivity activity = (InsightsPeriodActivity) getActivity();
        activity.setActionBarTitle(label);
    }
}
