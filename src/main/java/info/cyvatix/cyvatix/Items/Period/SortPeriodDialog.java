/*
 * Shows a single-choice list of sort types in an AlertDialog and passes the confirmed choice back
 * to the hosting context. The starting selection comes from fragment arguments, or is DISTANCE
 * when there are none, and a selection saved across recreation overrides both. Rows are built from
 * either every SortType value or the set without the smart option. A tapped row's index maps
 * straight back into that same array, and only the positive button delivers the result to the
 * listener bound in onAttach.
 */
package info.cyvatix.cyvatix.Items.Period;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;

public class SortPeriodDialog extends DialogFragment {

    /**
     * Labels and sort keys are filled in the same order as sortValues, so index i in each list
     * describes the same row.
     */
    private ArrayList sortLabels;
    private ArrayList sortTypes;
    /**
     * Working choice: taps change it, it is saved on recreation, and it is reported only when OK
     * is pressed.
     */
    private SortType selectedSort;
    private SortType[] sortValues;
    private boolean includeSmart;

    SortPeriodSelectionListener listener;

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, and the message names the
            // offending context.
            listener = (SortPeriodSelectionListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement SortPeriodSelectionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            selectedSort = SortType.fromInteger(getArguments().getInt("CONST_ARG_PERIOD_SORT_CURRENT"));
            // A missing flag defaults to true, so the smart option is listed unless the caller
            // turns it off.
            includeSmart = getArguments().getBoolean("CONST_ARG_SORT_SMART", true);
        } else {
            selectedSort = SortType.DISTANCE;
            includeSmart = true;
        }
        // Restoring after the arguments keeps a tap the user had not yet confirmed when the dialog
        // is recreated, e.g. on rotation.
        if (savedInstanceState != null && savedInstanceState.containsKey("STATE_SELECTED_SORT")) {
            selectedSort = (SortType) savedInstanceState.getSerializable("STATE_SELECTED_SORT");
        }

        sortValues = includeSmart ? SortType.values() : SortType.getValuesWithoutSmart();

        sortLabels = new ArrayList<>();
        sortTypes = new ArrayList<>();

        for (SortType type : sortValues) {
            sortLabels.add(type.toString(getActivity()));
            sortTypes.add(type.getSortType());
        }

        // The raw ArrayList needs this cast to give setSingleChoiceItems a String[].
        final String[] labelArray = (String[]) sortLabels.toArray(new String[sortLabels.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.select_sort_type)
                .setSingleChoiceItems(labelArray, sortTypes.indexOf(selectedSort.getSortType()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the local field changes; nothing is reported until OK.
                        selectedSort = sortValues[which];
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the user never tapped a row, this reports the initial or restored
                        // selection.
                        listener.onPeriodSortSelected(selectedSort);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Just close dialog
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("STATE_SELECTED_SORT", selectedSort);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the dialog from holding the detached host.
        listener = null;
    }

    /**
     * Handles listening to a selection of a sort type.
     */
    public interface SortPeriodSelectionListener {

        /**
         * Handles the selected sort type.
         *
         * @param sortType Type of sort.
         */
        void onPeriodSortSelected(SortType sortType);
    }
}
