/*
 * Single-choice dialog that lists the sort types, with the current type pre-checked. Picking an
 * entry only updates selectedType; the positive button passes it to the listener, and the negative
 * button does nothing. Pausing dismisses the dialog. The listener, the starting type and whether
 * the smart type is offered all come from the three-argument constructor.
 */
package info.cyvatix.cyvatix.Items.Period;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;

/**
 * Dialog window for setting a sort type
 */
public class SortDialogFragment extends DialogFragment {

    // region CLASS VARIABLES

    private SortType selectedType;

    /**
     * Types in the order shown, so a list position maps straight to a type.
     */
    private SortType[] sortTypes;

    /**
     * Sort values in the same order as sortTypes, used to find the row of the starting type.
     */
    private ArrayList sortValues;

    private ArrayList labels;

    /**
     * Allow a call to a SortTypeListener interface
     */
    SortTypeListener listener;

    /**
     * Whether the sort order selection contains the "smart" sort type
     */
    private boolean includeSmart;

    // endregion CLASS VARIABLES

    // region CONSTRUCTORS

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes)
     */
    public SortDialogFragment() {
    }

    // endregion CONSTRUCTORS

    // region OVERRIDE METHODS

    /**
     * Create a dialog window
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set list of sorting types
        sortTypes = includeSmart ? SortType.values() : SortType.getValuesWithoutSmart();

        // Set list of labels
        labels = new ArrayList();
        sortValues = new ArrayList();
        // Labels and values are filled in one pass, so position i means the same type in both
        // lists and in sortTypes.
        for (SortType sort : sortTypes) {
            labels.add(sort.toString(getActivity()));
            sortValues.add(sort.getSortType());
        }

        // Convert the ArrayList to a String array in order to pass it to the setSingleChoiceItems method
        String[] labelStr = new String[labels.size()];
        // toArray fills the presized array. The starting row is the position of the current type's
        // value in sortValues; indexOf gives -1 when that value isn't listed, and then no row is
        // checked.
        labelStr = (String[]) labels.toArray(labelStr);



        // Create an alert dialog builder to build the dialog window
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Specify the method of display and the list of elements
        builder.setTitle(R.string.set_sorting_type).setSingleChoiceItems(labelStr, sortValues.indexOf(selectedType.getSortType()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only stores the clicked type; nothing is reported until the positive button.
                selectedType = sortTypes[which];
            }
            // Set the "OK" button
        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the type clicked last, or the starting type if no row was
                        // clicked.
                        listener.onSortTypeChanged(selectedType);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Closes the dialog without a callback.
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    /**
     * Called when the fragment is detached from an activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so that a detached dialog holds no reference to it.
        listener = null;
    }

    /**
     * Dismiss the dialog when the fragment is paused
     */
    @Override
    public void onPause() {
        super.onPause();

        // Dismiss the Dialog
        try {
            // Any exception thrown by dismiss is printed and otherwise ignored.
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion OVERRIDE METHODS

    // region CONSTRUCTORS

    /**
     * Create a new SortDialogFragment with the given parameters
     */
    public SortDialogFragment(SortType selectedType, SortTypeListener listener,boolean includeSmart) {
        super();
        // These fields are set only here; the empty constructor leaves them unset.
        this.selectedType = selectedType;
        this.listener = listener;
        this.includeSmart = includeSmart;
    }

    // endregion CONSTRUCTORS

    // region INTERFACES

    public interface SortTypeListener {
        /**
         * Receives the type confirmed with the positive button.
         */
        void onSortTypeChanged(SortType selectedType);
    }

    // endregion INTERFACES
}
