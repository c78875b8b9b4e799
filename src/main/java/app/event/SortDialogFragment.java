/*
 * Shows a single-choice alert dialog listing every SortType. Tapping a row only stores it in
 * selectedType, and OK passes that to report, which subclasses can override to send it elsewhere.
 * selectedType is written to the instance state and read back in onCreateDialog, so a re-created
 * dialog keeps a choice the user has not confirmed yet.
 */
package app.event;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;

/**
 * Lets the user pick how events are sorted; OK reports the choice, cancel does nothing.
 */
public class SortDialogFragment extends DialogFragment {

    public interface SortSelectionListener {
        void onSortTypeChanged(SortType sortType);
    }

    private static final String KEY_SELECTED_TYPE = "selected_type";

    private SortType selectedType;
    private SortSelectionListener listener;

    public SortDialogFragment() {
    }

    public SortDialogFragment(SortType current, SortSelectionListener listener) {
        this.selectedType = current;
        this.listener = listener;
    }

    /**
     * Sets no listener, for subclasses that override report and supply their own.
     */
    protected SortDialogFragment(SortType current) {
        this.selectedType = current;
    }

    /**
     * Called with the type confirmed by OK.
     */
    protected void report(SortType sortType) {
        if (listener != null) listener.onSortTypeChanged(sortType);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_SELECTED_TYPE, selectedType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A saved value replaces whatever the constructor set, because the saved one reflects the
        // user's latest tap.
        if (savedInstanceState != null) {
            selectedType = (SortType) savedInstanceState.getSerializable(KEY_SELECTED_TYPE);
        }
        // The parent fragment is checked before the activity, so a nested host wins when both
        // implement the interface.
        if (listener == null) {
            if (getParentFragment() instanceof SortSelectionListener) {
                listener = (SortSelectionListener) getParentFragment();
            } else if (getActivity() instanceof SortSelectionListener) {
                listener = (SortSelectionListener) getActivity();
            }
        }
        final SortType[] types = SortType.values();
        String[] labels = new String[types.length];
        // Stays -1 when selectedType is null or matches no value, so the dialog opens with no row
        // checked.
        int checked = -1;
        for (int i = 0; i < types.length; i++) {
            labels[i] = types[i].toString(requireContext());
            if (types[i] == selectedType) checked = i;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.set_sorting_type)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> selectedType = types[which])
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // If no row was checked at open and none was tapped, OK reports nothing.
                    if (selectedType != null) report(selectedType);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
