/*
 * A dialog fragment that lets the user pick a person sort type from a single-choice list and
 * reports it to the hosting context. The host must implement PersonSortListener, checked in
 * onAttach. onCreateDialog reads the environment, current sort and smart flag from the arguments,
 * lets saved state override the current sort, then builds the list. Taps only update selectedSort;
 * OK hands it and the environment to the listener. The choice is saved on rotation, and the
 * listener is dropped on detach.
 */
package app.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;

import sorting.LogSortEnvir;

public class PersonSortDialog extends DialogFragment {

    private SortType selectedSort;
    private LogSortEnvir environment;
    private boolean includeSmart;

    private SortType[] sortTypes;

    private ArrayList labels;
    private ArrayList sortValues;

    PersonSortListener listener;

    public interface PersonSortListener {
        void onPersonSortSelected(SortType type, LogSortEnvir environment);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        try {
            // A host that does not implement the listener gets a ClassCastException with a clearer
            // message, so the dialog fails at attach rather than at OK.
            listener = (PersonSortListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement PersonSortListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Setup parameters
        if(getArguments() != null){
            environment = LogSortEnvir.fromInteger(getArguments().getInt("person_sort_environment"));
            selectedSort = SortType.fromInteger(getArguments().getInt("person_sort_current"));
            // A missing smart flag defaults to true, the same as the no-arguments branch.
            includeSmart = getArguments().getBoolean("CONST_ARG_SORT_SMART", true);
        } else {
            environment = LogSortEnvir.SURVEY;
            selectedSort = SortType.DISTANCE;
            includeSmart = true;
        }
        // Saved state wins over the arguments, so a selection made before recreation is kept
        // rather than reset to the caller's current sort.
        if(savedInstanceState != null && savedInstanceState.containsKey("STATE_SELECTED_SORT")){
            selectedSort = (SortType) savedInstanceState.getSerializable("STATE_SELECTED_SORT");
        }

        // Dropping smart changes both list order and length, so positions must be mapped back
        // through this same array in the click handler.
        sortTypes = includeSmart ? SortType.values() : SortType.getValuesWithoutSmart();

        labels = new ArrayList();
        sortValues = new ArrayList();

        for(SortType type : sortTypes) {
            labels.add(type.toString(getActivity()));
            sortValues.add(type.getSortType());
        }

        // labels and sortValues share positions with sortTypes, so index i means the same sort in
        // all three.
        String[] sortLabels = (String[]) labels.toArray(new String[labels.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // indexOf gives -1 when the current sort is not in the list, for example smart with smart
        // excluded, and the dialog then opens with nothing checked.
        builder.setTitle(R.string.select_sort_type).setSingleChoiceItems(sortLabels, sortValues.indexOf(selectedSort.getSortType()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedSort = sortTypes[which];
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK reports; Cancel and taps alone never call the listener.
                        listener.onPersonSortSelected(selectedSort, environment);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("STATE_SELECTED_SORT", selectedSort);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }
}
