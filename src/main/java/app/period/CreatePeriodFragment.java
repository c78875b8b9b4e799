/*
 * Hosts a two-page pager for creating a period, with tabs titled from a string array, plus Cancel
 * and OK buttons. OK runs trySave, which reads the name, color and type from the general page and
 * the episodes from the episodes page. It rejects an empty or already used name with a toast, then
 * either saves at once or first asks to merge overlapping episodes. Saving inserts the period on a
 * new thread and pops this fragment off the activity's back stack. The captured values sit in
 * fields so the dialog callback and the background insert can reach them after trySave returns.
 */
package app.period;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

import app.database.MoodDatabaseHelper;

/**
 * Fragment to create new periods
 */
public class CreatePeriodFragment extends Fragment {


    private ViewPager2 pager;
    private CreatePeriodPagerAdapter pagerAdapter;

    private Button cancelButton;

    private Button okButton;

    private String periodName;

    private String colorHex;

    private String periodType;

    private ArrayList<PeriodEpisode> episodes;

    /**
     * The position indexes the title array directly, so the array needs at least one entry per
     * pager page.
     */
    private void configureTab(TabLayout.Tab tab, int position)
    {
        tab.setText(getResources().getStringArray(R.array.page_titles_create_period)[position]);
    }

    /**
     * Returns true only when saving started at once; false covers both a rejection and waiting on
     * the merge dialog. FragmentStateAdapter tags each page fragment "f" plus its item id, which
     * defaults to the position, so "f0" is the general page and "f1" the episodes page.
     */
    private boolean trySave() {

        //Try to get the general settings fragment
        CreatePeriodGeneralFragment generalFragment = (CreatePeriodGeneralFragment) getChildFragmentManager().findFragmentByTag("f0");

        if(generalFragment == null)
        {
            // The general page has not been created yet, so nothing is saved and no message is
            // shown.
            return false;
        }

        //1. If the name is empty, show alert, return early
        this.periodName = generalFragment.getPeriodName();
        if (this.periodName.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.enterPeriodNameFirst), Toast.LENGTH_LONG).show();
            return false;
        }

        // Get a repository instance
        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper((getActivity()));

        // Check if another Period shares the name, if so, let the user know, and return early
        if (moodDatabaseHelper.periodExists(this.periodName, 0)) {
            Toast.makeText(getActivity(), getString(R.string.namePeriodTaken, this.periodName), Toast.LENGTH_LONG).show();
            return false;
        }

        this.colorHex = generalFragment.getColorHex();
        this.periodType = generalFragment.getSelectedPeriod();

        // Try to get the Episodes Fragment, for access to the episodes
        this.episodes = new ArrayList<>();

        // If this page was never created, the empty list set just above is saved, giving a period
        // with no episodes.
        CreatePeriodEpisodesFragment episodesFragment = (CreatePeriodEpisodesFragment) getChildFragmentManager().findFragmentByTag("f1");

        if(episodesFragment != null) {

            this.episodes = episodesFragment.getEpisodes();

            // Overlapping episodes are not saved as they stand. The user either merges them
            // through mergeAndSave or cancels and stays here to edit.
            if(!episodes.isEmpty() && PeriodEpisode.hasOverlap(episodes))
            {
                //Create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.auto_merge_overlaps)
                        .setTitle(R.string.overlapping_episodes);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CreatePeriodFragment.this.mergeAndSave();
                    }
                });

                // Cancel only closes the dialog; nothing is saved and the screen stays open.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                // Create the AlertDialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Any saving now happens from the dialog's OK button.
                return false;
            }
        }
        this.saveAndClose();
        return true;
    }




    /**
     * Replaces the field with the merged list, so the insert in saveAndClose stores the merged
     * episodes.
     */
    private void mergeAndSave()
    {
        //Merge overlapping episodes, then save and close
        episodes = PeriodEpisode.mergeOverlaps(episodes);

        this.saveAndClose();
    }

    private void saveAndClose()
    {
        // Get a repository instance
        MoodDatabaseHelper mHelper = new MoodDatabaseHelper(getContext());

        // The insert runs off the main thread and reads the fields only when it runs; this method
        // goes back without waiting for it.
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                mHelper.insertPeriod(periodName, periodType, colorHex, episodes, 0);
            }
        });
        thread.start();

        ((BaseActivity)getActivity()).recordChange();

        //Return to previous screen
        getActivity().getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the base layout
        final View rootView = inflater.inflate(R.layout.fragment_create_period_nexus, container, false);

        //Wireup the cancel button
        cancelButton = rootView.findViewById(R.id.btn_period_create_cancel);

        // Leaves without saving; entered values are dropped along with the fragment.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            //go back to previous view without saving
            public void onClick(View v) {
                //Go back to list activity/fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        okButton = rootView.findViewById(R.id.btn_period_create_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Attempt to save
                CreatePeriodFragment.this.trySave();
            }
        });
        //Hook up the view pager
        pager = rootView.findViewById(R.id.vp_period_create);

        // The adapter builds pages on demand, so the tag lookups in trySave find only pages that
        // already exist.
        pagerAdapter = new CreatePeriodPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);


        TabLayout tabLayout = rootView.findViewById(R.id.tl_period_create);

        new TabLayoutMediator(tabLayout, pager, (tab, position) -> configureTab(tab, position)).attach();
        //return the base layout
        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }





    /**
     * Position 0 is the general settings page and 1 is the episodes page; trySave relies on this
     * order through the tags.
     */
    private class CreatePeriodPagerAdapter extends FragmentStateAdapter {
        public CreatePeriodPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new CreatePeriodGeneralFragment();
                    break;
                case 1:
                    fragment = new CreatePeriodEpisodesFragment();
                    break;
                // Not reached while getItemCount returns 2.
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
