/*
 * Hosts the period editor: two ViewPager2 tabs, a general page and an episodes page, plus OK and
 * Cancel buttons. The period arrives as an Episode JSON string whose episode number is the period
 * id and whose title is its name. On OK, validateAndSave reads both pages back by their pager tags
 * and checks the name. If episodes overlap, it asks before merging them. Then saveAndClose writes
 * everything on a background thread and pops the back stack.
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
import com.google.gson.Gson;

public class EditPeriodFragment extends Fragment {

    private ViewPager2 pager;
    private PeriodPagerAdapter pagerAdapter;
    /**
     * Static, so all instances share it and it holds the title of the most recently created one.
     * It lets a period keep its own name without failing the duplicate check.
     */
    private static String originalName;
    private Button cancelButton;
    private Button okButton;
    private int periodId;
    private String periodName;
    private String period;
    private String colorHex;
    private String jsonItem;
    /**
     * Raw list of PeriodEpisode objects that saveAndClose writes.
     */
    private ArrayList episodes;

    private void setTabTitle(TabLayout.Tab tab, int position) {
        String[] titles = getResources().getStringArray(R.array.page_titles_create_period);
        tab.setText(titles[position]);
    }

    public static EditPeriodFragment newInstance(String item) {
        EditPeriodFragment fragment = new EditPeriodFragment();
        Bundle args = new Bundle();
        args.putString("json_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when it saves right away. False covers a missing general page, an empty or
     * taken name, and the overlap dialog, whose OK button saves later through mergeAndSave.
     */
    private boolean validateAndSave() {
        // FragmentStateAdapter tags its pages "f" plus the item id, which here is the position. So
        // "f0" is the general page and "f1" the episodes page.
        EditPeriodGeneralFragment editPeriodGeneralFragment = (EditPeriodGeneralFragment) getChildFragmentManager().findFragmentByTag("f0");
        if (editPeriodGeneralFragment == null) {
            return false;
        } else {
            periodName = editPeriodGeneralFragment.getPeriodName();
            if (periodName.isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.enterPeriodNameFirst),
                        Toast.LENGTH_LONG).show();
                return false;
            }
            MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getActivity());
            // A changed name is rejected if another period already uses it. Keeping the original
            // name skips the lookup.
            if (!periodName.equals(originalName) && dbHelper.periodExists(periodName, 0)) {
                Toast.makeText(getActivity(), getString(R.string.namePeriodTaken, periodName),
                        Toast.LENGTH_LONG).show();
                return false;
            }
            colorHex = editPeriodGeneralFragment.getColorHex();
            period = editPeriodGeneralFragment.getSelectedPeriod();
            // If the episodes page was never created, the period keeps the episodes it has.
            episodes = dbHelper.getPeriodEpisodes(periodId, 0);
            EpisodesFragment editPeriodEpisodesFragment = (EpisodesFragment) getChildFragmentManager().findFragmentByTag("f1");
            if (editPeriodEpisodesFragment != null) {
                episodes = editPeriodEpisodesFragment.getEpisodes();
                if (!episodes.isEmpty()) {
                    // The check expects the list newest first, which is how the episodes page
                    // sorts it after each add.
                    if (PeriodEpisode.hasOverlap(episodes)) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getContext());
                        builder.setMessage(R.string.auto_merge_overlaps)
                                .setTitle(R.string.overlapping_episodes);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mergeAndSave();
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // False here does not mean invalid: saving waits for the dialog's OK.
                        return false;
                    }
                }
            }
            saveAndClose();
            return true;
        }
    }

    private void mergeAndSave() {
        // Merging changes start times on the same PeriodEpisode objects held by the episodes page
        // before the field is replaced.
        episodes = PeriodEpisode.mergeOverlaps(episodes);
        saveAndClose();
    }

    /**
     * Closes the editor without waiting for the write. The thread reads the name, icon, color and
     * episodes fields when it runs.
     */
    private void saveAndClose() {
        ((BaseActivity) getActivity()).recordChange();
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.updatePeriod(periodId, periodName, period, colorHex, episodes, 0);
            }
        }).start();
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            jsonItem = args.getString("json_item");
            Gson gson = new Gson();
            Episode episode = gson.fromJson(jsonItem, Episode.class);
            // The Episode fields carry period data: its number is the period id used for the
            // database calls and for the episodes page.
            periodId = episode.getEpisodeNumber();
            // String.valueOf turns a null title into the text "null".
            originalName = String.valueOf(episode.getTitle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_period_nexus, container, false);
        cancelButton = view.findViewById(R.id.btn_period_edit_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves without saving, so nothing entered on either page is kept.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        okButton = view.findViewById(R.id.btn_period_edit_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validateAndSave();
            }
        });
        pager = view.findViewById(R.id.vp_period_edit);
        pagerAdapter = new PeriodPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        TabLayout tabLayout = view.findViewById(R.id.tl_period_edit);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> setTabTitle(tab, position));
        tabLayoutMediator.attach();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Page 0 is built from the same JSON and page 1 from the period id. With an item count of 2,
     * the null branch is never reached.
     */
    private class PeriodPagerAdapter extends FragmentStateAdapter {
        public PeriodPagerAdapter(Fragment fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return EditPeriodGeneralFragment.newInstance(jsonItem);
                case 1:
                    return EpisodesFragment.newInstance(periodId);
                default:
                    return null;

            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

}
