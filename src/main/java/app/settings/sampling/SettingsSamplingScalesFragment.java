/*
 * Lets the user choose which scales are collected, in three groups (standard, extra and custom),
 * and edit scale colors and custom scale texts. onAttach loads each group from MoodDatabaseHelper,
 * builds the adapter and computes the starting 0/1 selection arrays and counts; onCreateView then
 * binds that adapter. The adapter reports toggles through onColorsChanged, while color and
 * custom-scale edits return through dialog callbacks that update both the ScaleItem in
 * itemsByGroup and the adapter's copy. Saving refuses an empty selection, shows a pro-only prompt
 * to non-pro users when extraSelected is set, then writes the arrays on a background thread and
 * pops the fragment.
 */
package app.settings.sampling;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.settings.sampling.ScalesNotSavedDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsSamplingScalesFragment extends Fragment implements ScaleListAdapter.ScaleListCallback, CustomScaleDialog.CustomScaleListener, ColorScaleDialog.ColorSelectedListener {

    /**
     * Set by onColorsChanged and never cleared; it decides whether back press asks before leaving.
     */
    private boolean changed = false;
    /**
     * Set by loadSelectionState and recomputed by countSelections before each save.
     */
    private int standardCount;
    private int extraCount;
    /**
     * Once onColorsChanged sets this it stays true, even if the extra item is later unchecked.
     */
    private boolean extraSelected = false;

    /**
     * Keys are group titles, values 0/1 arrays per item; HashMap iteration order is not defined,
     * and countSelections does not depend on it.
     */
    private HashMap selectedValues;
    private Button cancelButton;
    private Button okButton;
    ExpandableListView listView;
    List groupTitles;
    /**
     * Maps each group title to its ArrayList of ScaleItem; dialog callbacks edit these items in
     * place.
     */
    HashMap itemsByGroup;
    private ScaleListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_settings_sampling_scales,
                container, false);

        //Expandable list view containing list of scales and checkboxes
        listView = root.findViewById(R.id.xlistview_settings_sampling_scales);
        // Adapter comes from onAttach, which runs before this method.
        listView.setAdapter(adapter);

        //expanded the first group by default
        listView.expandGroup(0);

        // Listeners for buttons
        cancelButton = root.findViewById(R.id.btn_settings_sampling_scales_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        okButton = root.findViewById(R.id.btn_settings_sampling_scales_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSave();
            }
        });

        return root;
    }

    // Callback function passed from the settings adapter when selection is changed
    @Override
    public void onColorsChanged(HashMap sels) {
        // Handles checkbox changes despite its name: every group's array is rebuilt from the
        // adapter's map.
        changed = true;
        HashMap tempSels = sels;

        // Iterate over each group
        for (int i = 0; i < groupTitles.size(); i++) {
            int[] boolTemp = new int[((ArrayList) tempSels.get(groupTitles.get(i))).size()];
            int itemIndex = 0;
            // How many are selected
            for (Object o : (ArrayList) tempSels.get(groupTitles.get(i))) {
                boolTemp[itemIndex] = ((ScaleItem) o).getChecked() ? 1 : 0;
                // i >= 1 covers both the extra and the custom group.
                if (i >= 1 && boolTemp[itemIndex] != 0) {
                    extraSelected = true;
                }
                itemIndex++;
            }
            selectedValues.put(groupTitles.get(i), boolTemp);
        }
    }

    // Handles back press if data has changed
    public void handleBackPressed() {
        // Leaves at once when nothing changed since attach.
        if (!changed) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            ScalesNotSavedDialog dialog = new ScalesNotSavedDialog();
            dialog.show(this.getChildFragmentManager(), "dialog_not_saved");
        }
    }

    // Popup dialog when back button is pressed and selections have not been saved
    // Options presented to the user are 'discard' or 'keep'
    public void onConfirmDialogResult(int val) {
        // 0 discards and 1 saves; other values leave the fragment open.
        switch(val) {
            case 0: // Discard
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case 1: // Keep
                confirmSave();
                break;
        }
    }

    // Final confirmation before database record is updated
    // Shows paywall dialog for non-pro users
    private void confirmSave() {

        // Counts come from the current arrays, so edits made since attach are included.
        countSelections();

        // Example: with no item checked in any group the sum is 0, a toast is shown and nothing is
        // saved.
        if((standardCount + extraCount) == 0) {
            String warning = getString(R.string.oneScale);
            Toast.makeText(getActivity(), warning, Toast.LENGTH_LONG).show();
        } else {
            // For non-pro users OK still saves, cancel keeps the screen, and the neutral button
            // opens the purchase dialog without saving.
            if (!((BaseActivity) getActivity()).isProUser() && extraSelected) {
                // Show warning popup
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.pro_scales_selected_summary)
                        .setTitle(R.string.pro_scales_selected);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        persistSelections();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //pass
                    }
                });
                builder.setNeutralButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((BaseActivity) (getActivity())).showPurchaseDialog(0);
                    }
                });

                builder.create().show();
            } else {
                persistSelections();
            }
        }
    }

    //persist settings to DB
    private void persistSelections() {
        //if there is a save then record the change
        ((BaseActivity) getActivity()).recordChange();

        //save to database
        final MoodDatabaseHelper dbh = new MoodDatabaseHelper(getContext());

        // The write runs on its own thread; the pop below does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbh.updateSelectedScales(selectedValues, 0);
            }
        }).start();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    // Builds selection state from the checked value of the scale
    private void loadSelectionState() {
        // Same 0/1 conversion as onColorsChanged, but from the items loaded in onAttach.
        for (int i = 0; i < groupTitles.size(); i++) {

            int[] boolTemp = new int[((ArrayList) itemsByGroup.get(groupTitles.get(i))).size()];
            int itemIndex = 0;
            extraSelected = false;
            for (Object o : (ArrayList) itemsByGroup.get(groupTitles.get(i))) {
                boolTemp[itemIndex] = ((ScaleItem) o).getChecked() ? 1 : 0;
                if (i == 1 && boolTemp[itemIndex] != 0) {
                    extraSelected = true;
                }
                itemIndex++;
            }
            // Only groups 0 and 1 set counts here; the custom group is added to extraCount later
            // by countSelections.
            if (i == 0) {
                standardCount = AppUtils.sum(boolTemp);
            }
            if (i == 1) {
                extraCount = AppUtils.sum(boolTemp);
            }
            selectedValues.put(groupTitles.get(i), boolTemp);
        }

    }

    // Callback from adapter
    // Handles cases when child view is an editable color selector or when child is editable custom scale
    @Override
    public void onColorClicked(int parentId, int childId) {
        // parentId indexes groupTitles and childId indexes that group's list.
        ScaleItem si = (ScaleItem) ((ArrayList) itemsByGroup.get(groupTitles.get(parentId))).get(childId);
        ColorScaleDialog pd = new ColorScaleDialog(parentId, childId, si.getColor(), this);
        pd.show(getChildFragmentManager(), "color_scale");
    }

    @Override
    public void onCustomEdit(int position) {
        // Custom edits always refer to group index 2, the custom group.
        ScaleItem si = (ScaleItem) ((ArrayList) itemsByGroup.get(groupTitles.get(2))).get(position);
        CustomScaleDialog cd = new CustomScaleDialog(si.getTitle(), si.getSubtitle(), si.getColor(), position, this);
        cd.show(getChildFragmentManager(), "custom_scale");
    }

    // Resets custom scale values to original placeholder text
    @Override
    public void onCustomReset(final int position) {
        // A final copy is needed for use inside the inner classes below.
        final int pos = position;
        // Show warning popup
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.reset_custom_scale));
        builder.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                //push update
                final MoodDatabaseHelper dbh = new MoodDatabaseHelper(getContext());

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Database reset runs in the background while the item and adapter below
                        // are reset at once.
                        dbh.resetCustomScales(pos, 0);
                    }
                }).start();

                // Reset view
                ((ScaleItem) ((ArrayList) itemsByGroup.get(groupTitles.get(2))).get(position))
                        .setTitle(getString(R.string.custom_start));
                ((ScaleItem) ((ArrayList) itemsByGroup.get(groupTitles.get(2))).get(position))
                        .setSubtitle(getString(R.string.custom_end));
                ((ScaleItem) ((ArrayList) itemsByGroup.get(groupTitles.get(2))).get(position))
                        .setColor(getString(R.string.custom_color));
                ((ScaleListAdapter) listView.getExpandableListAdapter())
                        .updateCustomItem(position, getString(R.string.custom_start),
                                getString(R.string.custom_end),
                                getString(R.string.custom_color));
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });
        // Shows the platform's standard alert icon beside the title.
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.show();
    }

    // Callbacks for dialog interfaces of color and custom picker in child and dialog result
    @Override
    public void onColorSelected(int parentId, int childId, String color) {
        ((ScaleItem) ((ArrayList) itemsByGroup.get(groupTitles.get(parentId))).get(childId))
                .setColor(color);
        ((ScaleListAdapter) listView.getExpandableListAdapter())
                .setItemColor(parentId, childId, color);
    }

    // Updates the custom scale item and color in the adapter
    @Override
    public void onCustomScaleSaved(int position, String title, String end, String color) {
        ((ScaleItem) ((ArrayList) itemsByGroup.get(groupTitles.get(2))).get(position))
                .setTitle(title);
        ((ScaleItem) ((ArrayList) itemsByGroup.get(groupTitles.get(2))).get(position))
                .setSubtitle(end);
        ((ScaleItem) ((ArrayList) itemsByGroup.get(groupTitles.get(2))).get(position))
                .setColor(color);

        ((ScaleListAdapter) listView.getExpandableListAdapter())
                .updateCustomItem(position, title, end, color);
    }

    // Counts the number of selected scales in each group using the selected values
    private void countSelections() {

        // extraCount restarts at 0 and sums every non-standard group; standardCount is replaced
        // when the standard key is present. Example: standard [1,0,1], extra [0,1], custom [1]
        // gives 2 and 2.
        extraCount=0;
        for(Object o : selectedValues.keySet()) {
            String key = (String) o;
            if (key.equals(getString(R.string.scales_standard))) {
                standardCount = AppUtils.sum((int[]) selectedValues.get(key));
            } else {
                extraCount = extraCount + AppUtils.sum((int[]) selectedValues.get(key));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // All list state is built here, before onCreateView binds the adapter.
        selectedValues = new HashMap();
        groupTitles = new ArrayList<String>();
        groupTitles.add(getString(R.string.scales_standard));
        groupTitles.add(getString(R.string.scales_extra));
        groupTitles.add(getString(R.string.scales_custom));

        MoodDatabaseHelper dbh = new MoodDatabaseHelper(context);

        itemsByGroup = new HashMap();
        // Each group comes from its own database query, with 0 passed as the same argument to
        // each.
        ArrayList<ScaleItem> standardItems = dbh.getStandardScales(0);
        ArrayList<ScaleItem> extraItems = dbh.getExtraScales(0);
        ArrayList<ScaleItem> customItems = dbh.getEditableScales(0);

        itemsByGroup.put(groupTitles.get(0), standardItems);
        itemsByGroup.put(groupTitles.get(1), extraItems);
        itemsByGroup.put(groupTitles.get(2), customItems);
        // The adapter receives this fragment for its selection, color and custom-scale callbacks.
        adapter = new ScaleListAdapter(getContext(), groupTitles, itemsByGroup, this);

        // Gives a starting selection and counts so a save without edits still has data.
        loadSelectionState();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the title is restored when the user returns to this screen.
        super.onResume();

        // Replace the toolbar title
        ((BaseActivity) getActivity())
                .setActionBarTitle(getString(R.string.select_scales_to_collect));
    }

}
