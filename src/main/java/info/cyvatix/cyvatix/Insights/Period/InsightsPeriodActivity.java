/*
 * Hosts the periods section inside BaseActivity's content frame and swaps fragments in a single
 * container. A list of periods is shown first; clicking a period replaces it with a detail
 * fragment, and the back stack returns to the list. The Periods entry in the navigation drawer is
 * marked using the same scan as the history screen. Clicking an episode leaves this activity for
 * InsightsPeriodEpisodeReportActivity, passing id, start, end and label as extras. When data
 * changes, whichever of the two tagged fragments can be found is told to reload.
 */
package info.cyvatix.cyvatix.Insights.Period;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import app.period.PeriodEpisode;
import app.period.Episode;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.Insights.Period.EpisodeReport.InsightsPeriodEpisodeReportActivity;
import info.cyvatix.cyvatix.R;

import insights3.InsightsPeriodFragment;

/******************************************************************************
 * Lists the periods and opens their episodes and nexus views.                *
 ******************************************************************************/
public class InsightsPeriodActivity extends BaseActivity implements InsightsPeriodListFragment.OnPeriodClickListener,
        PeriodEpisodesFragment.OnEpisodeClickListener {

    @Override
    public void onDataChanged() {
        super.onDataChanged();

        // These tag strings must match the ones given to the replace calls below. Either lookup
        // can return null, so each one is checked before use.
        InsightsPeriodListFragment listFragment = (InsightsPeriodListFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_PERIOD_LIST_FRAGMENT");
        if (listFragment != null) {
            listFragment.refresh();
        }

        InsightsPeriodFragment periodFragment = (InsightsPeriodFragment) getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_PERIOD_NEXUS_FRAGMENT");
        if (periodFragment != null) {
            periodFragment.setupPager();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout fl = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_insights_period, fl);

        // Finds the drawer item titled Periods, either top-level or nested one submenu deep, and
        // checks it. sub_index stays -1 when the match is top-level.
        NavigationView nv = findViewById(R.id.navigation_view);
        Menu nv_menu = nv.getMenu();
        int sub_index = -1;
        int main_index = -1;
        for (int k = 0; k < nv_menu.size(); k++) {
            if (nv_menu.getItem(k).getSubMenu() != null) {
                for (int j = 0; j < nv_menu.getItem(k).getSubMenu().size(); j++) {
                    if (nv_menu.getItem(k).getSubMenu().getItem(j).getTitle().toString().equals(getString(R.string.periods))) {
                        main_index = k;
                        sub_index = j;
                    }
                }
            }
            if (nv_menu.getItem(k).getTitle().toString().equals(getString(R.string.periods))) {
                main_index = k;
            }
        }
        if (sub_index == -1) {
            nv.getMenu().getItem(main_index).setChecked(true);
        } else {
            nv.getMenu().getItem(main_index).getSubMenu().getItem(sub_index).setChecked(true);
        }

        // Runs only on the first onCreate; on re-creation the fragment shown is restored into the
        // container.
        if (savedInstanceState == null) {
            InsightsPeriodListFragment fragment = new InsightsPeriodListFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_insights_period, fragment, "CONST_TAG_INSIGHTS_PERIOD_LIST_FRAGMENT");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onEpisodeClicked(PeriodEpisode episode, String label) {
        // InsightsPeriodEpisodeReportActivity must read these same CONST_ARG_ keys.
        Intent intent = new Intent(this, InsightsPeriodEpisodeReportActivity.class);
        intent.putExtra("CONST_ARG_ID", episode.getEpisodeId());
        intent.putExtra("CONST_ARG_START", episode.getStartTime());
        intent.putExtra("CONST_ARG_END", episode.getEndTime());
        intent.putExtra("CONST_ARG_LABEL", label);
        startActivity(intent);
    }

    @Override
    public void onPeriodClick(Episode period) {
        InsightsPeriodFragment fragment = InsightsPeriodFragment.newInstance(period.getEpisodeNumber(), period.getTitle(), period.getAirDate());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // addToBackStack means back pops this fragment and brings the list back instead of leaving
        // the activity. The tag lets onDataChanged find this fragment later.
        fragmentTransaction.replace(R.id.container_insights_period, fragment, "CONST_TAG_INSIGHTS_PERIOD_NEXUS_FRAGMENT");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void setActionBarTitle(String title) {
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);
    }
}
