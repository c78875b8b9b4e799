/*
 * Shows the same kind of single-choice sort list as SortFactorDialog. It takes its starting sort,
 * listener and smart flag through the three-argument constructor rather than through arguments or
 * the host activity. Taps change currentSort, OK sends it to the listener, and the dialog
 * dismisses itself whenever it pauses.
 */
package factors;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;

public class SortTypeDialog extends DialogFragment {

    /**
     * Must be set by the three-argument constructor before the dialog is built, since
     * onCreateDialog calls getSortType on it.
     */
    private SortType currentSort;
    private boolean smartSort;
    private SortType[] sortTypes;
    private ArrayList labels;
    private ArrayList sortValues;

    public interface SortTypeListener{
        void onSortTypeSelected(SortType sortType);
    }

    SortTypeListener listener;

    /**
     * Leaves currentSort and listener null and smartSort false.
     */
    public SortTypeDialog() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
        builder.setTitle(R.string.set_sorting_type)
                .setSingleChoiceItems(labelsString, sortValues.indexOf(currentSort.getSortType()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        currentSort = sortTypes[which];
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends the pending choice to the listener that was passed to the
                        // constructor.
                        listener.onSortTypeSelected(currentSort);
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
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Dismisses on every pause, so the dialog closes instead of staying open across a pause. Any
     * exception from dismiss is printed and swallowed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the listener directly instead of casting the host, so any object implementing
     * SortTypeListener can receive the result.
     */
    public SortTypeDialog(SortType current, SortTypeListener listener, boolean smartSort){
        this.currentSort = current;
        this.listener = listener;
        this.smartSort = smartSort;
    }
}
