/*
 * Hosts a two-page tabbed affirmation settings screen inside the base activity's content frame. On
 * a fresh start, onCreate reads a starting tab from the launching intent, checks the matching
 * navigation drawer entry, inflates the pager layout, and links a ViewPager2 to a TabLayout whose
 * titles come from a string array indexed by page. When the pro status changes, the page at
 * position 0 is found by its pager tag and asked to redisplay its on/off status.
 */
package info.cyvatix.cyvatix.affirmations;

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

import affirmation.ui.AffirmationSettingsOverviewFragment;
import affirmation.ui.AffirmationTextsFragment;

public class AffirmationSettingsActivity extends BaseActivity {

    /**
     * Position indexes the title array directly, so the array needs at least as many entries as
     * getItemCount returns, which is two.
     */
    private void setTabTitle(TabLayout.Tab tab, int position) {
        tab.setText(getResources().getStringArray(R.array.page_titles_affirmation_settings)[position]);
    }

    @Override
    public void onProStatusChanged() {
        super.onProStatusChanged();

        // ViewPager2 tags its fragments with "f" followed by the item id
        AffirmationSettingsOverviewFragment fragment = (AffirmationSettingsOverviewFragment) getSupportFragmentManager()
                .findFragmentByTag("f0");

        // The lookup returns null when page 0 has not been created. In that case there is nothing
        // to update and the call is skipped.
        if (fragment != null) {
            fragment.showOnOffStatus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read only when savedInstanceState is null, so on recreation position stays at
        // its default of 0.
        int position = 0;

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                position = extras.getInt("CONST_ARG_TAB", 0);
            }
        }

        NavigationView navView = findViewById(R.id.navigation_view);
        Menu menu = navView.getMenu();
        int selectedItem = -1;

        // Entries are matched by their displayed title. If several titles match, the loop keeps
        // overwriting, so the last match wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(getString(R.string.affirmations))) {
                selectedItem = i;
            }
        }

        MenuItem item = navView.getMenu().getItem(selectedItem);
        item.setChecked(true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.affirmations));

        FrameLayout container = findViewById(R.id.content_frame);
        // The pager and tab views are inside this layout, so it must be inflated before the
        // findViewById calls below.
        getLayoutInflater().inflate(R.layout.activity_affirmation_settings, container);

        ViewPager2 pager = findViewById(R.id.vp_affirmation_settings);
        FragmentStateAdapter pagerAdapter = new SettingsPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        // For example, extras with CONST_ARG_TAB set to 1 open the texts page instead of the
        // overview.
        pager.setCurrentItem(position);
        TabLayout tabLayout = findViewById(R.id.tl_affirmation_settings);

        // The mediator calls setTabTitle once per page, so it is attached after the adapter is
        // set.
        new TabLayoutMediator(tabLayout, pager, this::setTabTitle).attach();
    }

    /**
     * Position 0 creates the overview page and position 1 creates the texts page. The overview is
     * the fragment tagged "f0" that onProStatusChanged looks up.
     */
    private static class SettingsPagerAdapter extends FragmentStateAdapter {
        public SettingsPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return AffirmationSettingsOverviewFragment.newInstance();
                case 1:
                    return AffirmationTextsFragment.newInstance();
            }

            return null;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
