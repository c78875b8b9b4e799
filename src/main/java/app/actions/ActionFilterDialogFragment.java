/*
 * Shows a multiple-choice dialog with one checkbox per ActionType and reports the checked types to
 * the host activity, which onAttach requires to implement ActionFilterListener. onCreateDialog
 * reads the request target and the pre-checked indices from the arguments, falling back to
 * SETTINGS and an empty selection. Checkbox clicks edit selectedIndices in place. OK reports
 * either all types or the filtered types. The neutral button always reports all types, and cancel
 * reports nothing.
 */
package app.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

/**
 * custom dialog for multiple choice selection
 */

public class ActionFilterDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity. Pressing OK calls exactly one of the two methods,
     * depending on whether any box is checked.
     */
    public interface ActionFilterListener {
        /**
         * When some but not all action categories are selected
         *
         * @param types    filtered action types
         * @param target   request code, e.g. to differentiate between different calls
         * @param selected array containing the index of each selected entry
         */
        void onFilterApplied(ActionType[] types, ActionFilterTarget target, ArrayList selected);

        /**
         * When no specific action category is selected, as simplification
         */
        void onSelectAllTypes(ActionType[] types, ActionFilterTarget target);
    }

    // labels
    private ArrayList labels;

    // listener
    ActionFilterListener listener;

    // request code / id
    private ActionFilterTarget target;

    // selection
    public ArrayList selectedIndices;

    // methods
    private ActionType[] getSelectedTypes() {
        // Maps each stored index to the enum constant at that position in ActionType.values(); for
        // example [0, 2] gives values()[0] and values()[2]. The result keeps the order in which
        // the boxes were checked, not the enum order.
        ArrayList<ActionType> types = new ArrayList();
        for (int i = 0; i < selectedIndices.size(); i++) {
            types.add(ActionType.values()[(int) selectedIndices.get(i)]);
        }
        return types.toArray(new ActionType[types.size()]);
    }

    // lifecycle
    public ActionFilterDialogFragment() {
        // Stays empty until onCreateDialog appends one label per ActionType.
        labels = new ArrayList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented the callback interface.
        try {
            // The activity itself is the listener, so a host that does not implement the interface
            // fails here with a descriptive ClassCastException rather than later on OK.
            listener = (ActionFilterListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ActionFilterListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // init properties
        if (args != null) {
            // A missing key reads as getInt's default of 0 and is passed to fromInteger unchanged.
            target = ActionFilterTarget.fromInteger(getArguments().getInt("action_filter_target"));
            if (args.containsKey("action_filter_selection")) {
                // The list is used directly as the live selection, so checkbox clicks edit this
                // list.
                selectedIndices = args.getIntegerArrayList("action_filter_selection");
            } else {
                selectedIndices = new ArrayList<>();
            }
        } else { // set default values
            target = ActionFilterTarget.SETTINGS;
            selectedIndices = new ArrayList<>();
        }

        // Labels follow declaration order, so checkbox position i stands for
        // ActionType.values()[i]. getSelectedTypes relies on this match.
        for (int i = 0; i < ActionType.values().length; i++) {
            labels.add(ActionType.values()[i].toString(getActivity()));
        }

        return createDialog(labels, selectedIndices);
    }

    private Dialog createDialog(ArrayList labels, final ArrayList selected) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // add pre-selection
        boolean[] checkedItems = new boolean[labels.size()];
        // Each pre-selected index marks its checkbox. Every index must be below the number of
        // ActionType values, or the array write throws.
        for (int i : (ArrayList<Integer>) selected) {
            checkedItems[i] = true;
        }

        builder.setTitle(R.string.select_activity_types)
                .setMultiChoiceItems((String[]) labels.toArray(new String[labels.size()]),
                        checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Boxes that start checked are already in the list, so a check
                                // only adds an index that is absent.
                                if (isChecked) {
                                    selectedIndices.add(which);
                                } else if (selectedIndices.contains(which)) {
                                    // Boxing makes this remove the matching value, not the
                                    // position. With the list [5, 2] and which = 2, remove(2)
                                    // would address position 2 and throw, while
                                    // remove(Integer.valueOf(2)) drops the element 2.
                                    selectedIndices.remove(Integer.valueOf(which));
                                }
                            }
                        })
                        // Set the action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty selection counts as no filter, so the listener gets every type
                        // instead of an empty filter.
                        if (selectedIndices.isEmpty()) {
                            listener.onSelectAllTypes(ActionType.values(), target);
                        } else {
                            listener.onFilterApplied(getSelectedTypes(), target, selectedIndices);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // just close dialog
                    }
                })
                .setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Ignores the current checkboxes and reports every type.
                        listener.onSelectAllTypes(ActionType.values(), target);
                    }
                });
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the fragment holds no reference to the activity after detaching.
        listener = null;
    }
}
