/*
 * Builds a single-choice dialog of sort types for locations from three fragment arguments: the
 * environment, the current type and whether the smart type is offered. Tapping a row only stores
 * it, and OK sends the type and the environment to the host, which onAttach requires to implement
 * SortSelectionListener. The tapped type is saved in the instance state and overrides the argument
 * value when the dialog is rebuilt.
 */
package app.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import sorting.LogSortEnvir;

/**
 * Lets the user pick how locations are sorted; OK reports the choice to the host activity.
 */
public class LocationSortDialogFragment extends DialogFragment {

    private SortType[] sortTypes;
    private SortType currentSortType;
    private LogSortEnvir environment;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    SortSelectionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a message naming
        // it, not later at OK.
        try {
            listener = (SortSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SortSelectionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Smart stays offered unless the arguments say otherwise.
        boolean smart = true;
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so a missing argument still reaches
            // fromInteger.
            environment = LogSortEnvir.fromInteger(getArguments().getInt("CONST_ARG_LOCATION_SORT_ENVIR"));
            currentSortType = SortType.fromInteger(getArguments().getInt("CONST_ARG_LOCATION_SORT_CURRENT"));
            smart = getArguments().getBoolean("CONST_ARG_SORT_SMART", true);
        } else {
            // Without arguments, the survey environment and alphabetical order are used.
            environment = LogSortEnvir.SURVEY;
            currentSortType = SortType.ALPHA;
        }
        // containsKey keeps a bundle without this entry from overwriting the argument value.
        if (savedInstanceState != null && savedInstanceState.containsKey("STATE_SELECTED_SORT")) {
            currentSortType = (SortType) savedInstanceState.getSerializable("STATE_SELECTED_SORT");
        }

        // When smart is false, the list leaves out the smart type, so a current type of smart gets
        // no checked row.
        sortTypes = smart ? SortType.values() : SortType.getValuesWithoutSmart();
        String[] labels = new String[sortTypes.length];
        int checked = -1;
        for (int i = 0; i < sortTypes.length; i++) {
            labels[i] = sortTypes[i].toString(getActivity());
            if (sortTypes[i] == currentSortType) checked = i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_sort_type)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the stored choice changes; nothing is reported until OK.
                        currentSortType = sortTypes[i];
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The environment is passed back unchanged so the host knows which list
                        // the choice belongs to.
                        listener.onSortSelected(currentSortType, environment);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("STATE_SELECTED_SORT", currentSortType);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment does not hold the activity.
        listener = null;
    }

    public interface SortSelectionListener {
        void onSortSelected(SortType selected, LogSortEnvir environment);
    }
}
