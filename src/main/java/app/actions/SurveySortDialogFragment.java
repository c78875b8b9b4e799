/*
 * Shows a single-choice list of sort types and passes the type confirmed with OK to a
 * SortTypeListener. Unlike the argument-based dialogs, it gets its initial selection, listener and
 * smart flag from the three-argument constructor and keeps them only in fields. Tapping a row
 * updates selected, and only OK reports it. The dialog dismisses itself whenever the fragment
 * pauses.
 */
package app.actions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;

public class SurveySortDialogFragment extends DialogFragment {

    /**
     * Chooses between SortType.values() and SortType.getValuesWithoutSmart() as the listed
     * options. The no-argument constructor leaves it false.
     */
    private boolean smart;
    /**
     * Holds the integer code of each listed type, at the same position as its label.
     */
    private ArrayList sortValues;
    private ArrayList labels;
    private SortType[] sortTypes;
    private SortType selected;

    // listener
    SortTypeListener listener;

    // methods

    // lifecycle
    public SurveySortDialogFragment() {
    }

    /**
     * Reads only fields set by the constructor. No arguments or saved state are consulted.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create data
        sortTypes =  smart
                ? SortType.values()
                : SortType.getValuesWithoutSmart();
        labels = new ArrayList<String>();
        sortValues = new ArrayList<Integer>();

        for (SortType current : sortTypes) {
            labels.add(current.toString(getActivity()));
            sortValues.add(current.getSortType());
        }
        String[] labelArray = (String[]) labels.toArray(new String[labels.size()]);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The checked row is the position of the selected type's code. If that type is not listed,
        // indexOf gives -1 and no row starts checked.
        builder.setTitle(R.string.set_sorting_type)
                .setSingleChoiceItems(labelArray, sortValues.indexOf(selected.getSortType()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // keep selection in memory until OK is pressed
                        selected = sortTypes[i];
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reports the last tapped type, or the initial one if no row was tapped.
                        listener.onSortTypeSelected(selected);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // just close dialog
                    }
                });

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so this fragment no longer holds the listener from the constructor.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Dismissing on every pause means the dialog never stays across backgrounding. Any
            // exception from dismiss is only printed, so pausing goes on.
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // custom SurveySortDialogFragment constructor
    public SurveySortDialogFragment(SortType selected, SortTypeListener listener, boolean smart) {
        // Stores the values that onCreateDialog reads: the type to pre-check, the receiver of the
        // result, and whether the smart options are listed.
        super();
        this.selected = selected;
        this.listener = listener;
        this.smart = smart;
    }

    // result listener
    public interface SortTypeListener {
        /**
         * Called once, when OK is pressed, with the type that was chosen.
         */
        void onSortTypeSelected(SortType selected);
    }
}
