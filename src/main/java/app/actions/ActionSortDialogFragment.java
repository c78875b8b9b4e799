/*
 * Shows a single-choice list of sort types and reports the one confirmed with OK, together with a
 * SortTarget, to the host activity, which onAttach requires to implement SortSelectionListener.
 * onCreateDialog takes the target, the current sort type and a flag from the arguments, with
 * defaults when there are none. A value saved in the instance state overrides the argument.
 * Tapping a row only updates currentSortType, which onSaveInstanceState stores so that an
 * unconfirmed choice survives recreation.
 */
package app.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;

public class ActionSortDialogFragment extends DialogFragment {

    /**
     * Chooses between SortType.values() and SortType.getValuesWithoutSmart() as the listed
     * options.
     */
    private boolean smart;
    /**
     * Holds each listed type's integer code at the same position as its label. It is used to find
     * the row to pre-check.
     */
    private ArrayList sortValues;
    private ArrayList labels;
    private SortType[] sortTypes;
    private SortType currentSortType;
    private SortTarget target;

    // listener
    SortSelectionListener listener;

    // methods

    // lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented the callback interface.
        try {
            listener = (SortSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SortSelectionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init properties
        if (getArguments() != null) {
            // SortTarget.fromInteger only knows the codes 2 and 3. Any other value, including the
            // 0 returned for a missing key, yields null.
            target = SortTarget.fromInteger(getArguments().getInt("action_sort_target"));
            currentSortType = SortType.fromInteger(getArguments().getInt("action_sort_current"));
            // Defaults to true when the key is absent, so the smart options are listed unless the
            // argument turns them off.
            smart = getArguments().getBoolean("CONST_ARG_SORT_SMART", true);
        } else { // set default values
            target = SortTarget.SURVEY_PRIM;
            currentSortType = SortType.DISTANCE;
            smart = true;
        }
        // Runs after the argument defaults so that a choice made before recreation wins over the
        // value passed in originally.
        if (savedInstanceState != null && savedInstanceState.containsKey("STATE_SELECTED_SORT")) {
            currentSortType = (SortType) savedInstanceState.getSerializable("STATE_SELECTED_SORT");
        }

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
        // The checked row is the list position of the current type's code. If that type is not
        // listed, for example because smart options are excluded, indexOf gives -1 and no row
        // starts checked.
        builder.setTitle(R.string.select_sort_type)
                .setSingleChoiceItems(labelArray, sortValues.indexOf(currentSortType.getSortType()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // keep selection in memory until OK is pressed
                        currentSortType = sortTypes[i];
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only OK reports a result. Dismissing or cancelling leaves the listener
                        // uncalled even if a row was tapped.
                        listener.onSortSelected(currentSortType, target);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateDialog under the same key.
        outState.putSerializable("STATE_SELECTED_SORT", currentSortType);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no reference to the activity outlives the attachment.
        listener = null;
    }

    // result listener
    public interface SortSelectionListener {
        void onSortSelected(SortType selected, SortTarget target);
    }
}
