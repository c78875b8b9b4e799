/*
 * Shows a single-choice list of sort orders for factors and reports the confirmed choice to the
 * host activity. The starting choice comes from the fragment arguments, or from saved instance
 * state after re-creation. Each tap only updates selectedSort; OK passes it to SortFactorListener
 * and Cancel discards it. Whether the list uses SortType.values() or
 * SortType.getValuesWithoutSmart() depends on the CONST_ARG_SORT_SMART argument, which defaults to
 * true.
 */
package factors;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;

public class SortFactorDialog extends DialogFragment {

    /**
     * Pending choice. It is set from the arguments, overridden by saved state, changed by taps,
     * and sent only on OK.
     */
    private SortType selectedSort;
    private boolean smartSort;
    private SortType[] sortTypes;
    /**
     * labels and sortValues are built in the same order as sortTypes, so an index in one refers to
     * the same entry in the others.
     */
    private ArrayList labels;
    private ArrayList sortValues;

    //Interface
    public static interface SortFactorListener {
        void onSortFactorSelected(SortType sortType);
    }

    // Use this instance of the interface to deliver action events
    SortFactorListener listener;

    // Override the Fragment.onAttach() method to instantiate the SortFactorListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SortFactorListener so we can send events to the host
            listener = (SortFactorListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement SortFactorListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the dialog starts on SortType.DISTANCE with the full list.
        if(getArguments() != null){
            selectedSort = SortType.fromInteger(getArguments().getInt("CONST_ARG_FACTOR_SORT_CURRENT"));
            smartSort = getArguments().getBoolean("CONST_ARG_SORT_SMART", true);
        }else{
            selectedSort = SortType.DISTANCE;
            smartSort = true;
        }
        // Saved state takes precedence over the arguments, so a choice that was tapped but not
        // confirmed survives re-creation such as a rotation.
        if(savedInstanceState != null && savedInstanceState.containsKey("STATE_SELECTED_SORT")){
            selectedSort = (SortType) savedInstanceState.getSerializable("STATE_SELECTED_SORT");
        }


        sortTypes = smartSort ? SortType.values() : SortType.getValuesWithoutSmart();

        labels = new ArrayList();
        sortValues = new ArrayList();
        for(SortType e: sortTypes){
            labels.add(e.toString(getActivity()));
            sortValues.add(e.getSortType());
        }


        //labels of all possible sortTypes as array
        String[] labelsString = (String[]) labels.toArray(new String[labels.size()]);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The checked row is the position of the current sort's value in sortValues. If that value
        // is absent, indexOf gives -1 and AlertDialog checks no row.
        builder.setTitle(R.string.select_sort_type)
                .setSingleChoiceItems(labelsString, sortValues.indexOf(selectedSort.getSortType()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a row index; it is valid for sortTypes because the labels were
                        // built from sortTypes in order.
                        selectedSort = sortTypes[which];
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK delivers the pending choice. Tapping rows and then cancelling sends
                        // nothing.
                        listener.onSortFactorSelected(selectedSort);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //nothing happens
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending choice as a Serializable; onCreateDialog reads it back under the same
        // key.
        outState.putSerializable("STATE_SELECTED_SORT", selectedSort);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the host reference after detaching.
        listener = null;
    }
}
