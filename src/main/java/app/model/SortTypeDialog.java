/*
 * A dialog fragment for choosing a sort type, with the current type, listener and smart flag
 * passed straight into the constructor instead of arguments. onCreateDialog lists the allowed
 * types, checks the current one, updates the choice on each tap and sends it to the listener on
 * OK. The dialog dismisses itself whenever the fragment pauses.
 */
package app.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;

public class SortTypeDialog extends DialogFragment {

    private SortType selectedType;
    private boolean includeSmart;

    private SortType[] sortTypes;

    private ArrayList labels;
    private ArrayList sortValues;

    SortTypeListener listener;

    /**
     * With this constructor selectedType, listener and includeSmart stay unset, so the dialog only
     * works when built with the three-argument constructor.
     */
    public SortTypeDialog() {
        // Nothing to do
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The set of types listed depends on includeSmart, and the click handler indexes back into
        // this same array.
        sortTypes = includeSmart ? SortType.values() : SortType.getValuesWithoutSmart();

        labels = new ArrayList();
        sortValues = new ArrayList();

        for(SortType type : sortTypes) {
            labels.add(type.toString(getActivity()));
            sortValues.add(type.getSortType());
        }

        String[] sortLabels = (String[]) labels.toArray(new String[labels.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // If the current type is not among the listed ones, indexOf returns -1 and no item starts
        // checked.
        builder.setTitle(R.string.set_sorting_type).setSingleChoiceItems(sortLabels, sortValues.indexOf(selectedType.getSortType()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedType = sortTypes[which];
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener receives only the type; taps before OK just move
                        // selectedType.
                        listener.onSortTypeSelected(selectedType);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        return builder.create();
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Clearing the reference stops the dialog holding on to the listener after it leaves its
        // host.
        listener = null;
    }

    // Receives the sort type chosen in this dialog.
    public interface SortTypeListener {
        void onSortTypeSelected(SortType type);
    }

    public SortTypeDialog(SortType sortType, SortTypeListener l, boolean smart){
        selectedType = sortType;
        listener = l;
        includeSmart = smart;
    }


    @Override
    public void onPause(){
        super.onPause();
        try {
            // Dismissing on pause means the dialog never survives a background or rotation; any
            // exception from dismiss is printed and ignored so pausing still completes.
            this.dismiss();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
