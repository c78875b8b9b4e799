/*
 * Lets the user pick one sort mode from a single-choice list inside an alert dialog. The choice
 * lives in selectedType: the two-argument constructor seeds it, saved state restores it after
 * recreation, each tap on a row replaces it, and OK sends it to the listener. Tapping rows does
 * not notify the listener, and Cancel does nothing.
 */
package app.sorting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

/**
 * A dialog for choosing the sort type.
 */

public class SortTypeDialog extends DialogFragment {

    /**
     * Holds SortOrder.values() in declaration order; a tapped row's index maps back to its mode
     * through this array.
     */
    private SortOrder[] sortTypes;
    private SortOrder selectedType;
    SortListener listener;
    private ArrayList labels;
    /**
     * Codes parallel to labels, used only to find the row that starts checked.
     */
    private ArrayList sortValues;

    public interface SortListener {
        void onSortSelected(SortOrder type);
    }

    public SortTypeDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when the field is null, so a value already held by this instance wins over
        // the saved one.
        if (selectedType == null && savedInstanceState != null) {
            selectedType = (SortOrder) savedInstanceState.getSerializable("selectedType");
        }
        sortTypes = SortOrder.values();
        labels = new ArrayList();
        sortValues = new ArrayList();
        for (SortOrder sortType : sortTypes) {
            labels.add(sortType.toString(getActivity()));
            sortValues.add(sortType.getSortType());
        }
        String[] labelArray = (String[]) labels.toArray(new String[labels.size()]);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // selectedType comes from the two-argument constructor or the saved state; if neither
        // set it, no row is checked.
        builder.setTitle(R.string.set_sorting_type)
                .setSingleChoiceItems(labelArray, selectedType == null ? -1 : sortValues.indexOf(selectedType.getSortType()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows follow SortOrder.values() order, so the row index which maps
                        // straight into sortTypes.
                        selectedType = sortTypes[which];
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            // The listener receives null if no row was preselected or tapped.
                            listener.onSortSelected(selectedType);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a dialog recreated through the empty constructor keeps the current choice; the
        // listener is not saved and stays null after recreation.
        outState.putSerializable("selectedType", selectedType);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null; // <== cleaning up the listener
    }

    /**
     * The fragment is recreated through the empty constructor, so values set here survive only
     * through onSaveInstanceState.
     */
    public SortTypeDialog(SortOrder current, SortListener listener) {
        selectedType = current;
        this.listener = listener;
    }
}
