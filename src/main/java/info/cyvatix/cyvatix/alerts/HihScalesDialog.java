package info.cyvatix.cyvatix.alerts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.range.ScaleSelection;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scale picker in which extra scales are shown but locked for non-Pro users. Tapping a locked item
 * offers the Pro purchase.
 */
public class HihScalesDialog extends DialogFragment implements ChoiceAdapter.ProItemListener {
    private final String tag = "DialogIHScale";

    public interface ScalesSelectionListener {
        void onScalesSelected(boolean[] selected);
    }

    private RecyclerView recyclerView;
    private ChoiceAdapter adapter;
    private ScalesSelectionListener listener;
    private ArrayList scales;
    private boolean[] selected;
    private boolean[] enabledFlags;
    private List extraScaleIds;

    public HihScalesDialog() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Rebuilds enabledFlags, one per scale. A scale is disabled only when the user is not Pro and
     * its key is in extraScaleIds. Needs extraScaleIds loaded and the host to be an
     * AlertsHowItHappenedActivity. Also needs scales to have at least selected.length entries.
     */
    private void updateEnabledStates() {
        // If not Pro, disable items for extra scales
        enabledFlags = new boolean[selected.length];
        boolean isPro = ((AlertsHowItHappenedActivity) getActivity()).isPro();
        for(int i = 0; i < selected.length; i++) {
            // If not pro and the scale is an extra scale, disable
            if ( !isPro && extraScaleIds.contains(((ScaleSelection)scales.get(i)).getKey() ) ) {
                enabledFlags[i] = false;
            } else {
                enabledFlags[i] = true;
            }
        }
    }

    /**
     * Recomputes the Pro state and replaces the adapter, so items unlock after a purchase. Valid
     * only after onCreateDialog has set recyclerView and extraScaleIds. The new adapter starts
     * from the stored selected flags.
     */
    public void reloadAdapter() {
        Log.e(tag, "refresh");
        updateEnabledStates();
        adapter = new ChoiceAdapter(scales, selected, enabledFlags, this);
        recyclerView.setAdapter(adapter);
        recyclerView.invalidate();
    }

    /**
     * Called by the adapter when a locked scale is tapped.
     */
    @Override
    public void onProItemClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.pro_scales_selected_summary)
                .setTitle(R.string.pro_scales_selected);

        builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Show pro version purchase dialog
                ((AlertsHowItHappenedActivity)getActivity()).showPurchaseDialog(0);
                // Store current selection
                selected = adapter.getChecked();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        // create the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Load extra Scales ids
        extraScaleIds = Arrays.asList(getContext().getResources().getStringArray(R.array.extra_scales_ids));
        // Scales and selected come from the constructor; if the fragment was recreated without
        // them, an empty list is shown instead.
        if (scales == null) {
            scales = new ArrayList();
            selected = new boolean[0];
        }
        // Build enabled flags
        updateEnabledStates();

        // Xml layout
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_alerts_hih_scales_selection, null);

        // Recycler view
        recyclerView = dialog.findViewById(R.id.rv_dialog_alerts_hih_scales_selection);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the current selection and enabled flags. The selection is only copied
        // back into selected on OK or Go Pro.
        adapter = new ChoiceAdapter(scales, selected, enabledFlags, this);
        recyclerView.setAdapter(adapter);

        // Alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialog);

        // Title
        builder.setTitle(getString(R.string.select_scales_to_collect))

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Update the selection
                        selected = adapter.getChecked();
                        if (listener != null) {
                            listener.onScalesSelected(selected);
                        }
                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });

        final Dialog create_dialog = builder.create();
        // Only the buttons or back can close the dialog, not a tap outside it.
        create_dialog.setCanceledOnTouchOutside(false);

        return create_dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener =  null;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            dismiss();
        }
        catch( Exception e) {e.printStackTrace();}
    }

    /**
     * Prepare for the new selection to be loaded into the ChoiceAdapter
     * @param listener implementation that will receive the selection result
     * @param scales list of the scales
     * @param selected flags of the scales that are currently selected
     */
    public HihScalesDialog(ScalesSelectionListener listener, ArrayList scales, boolean[] selected) {
        this.listener = listener;
        this.scales = scales;
        this.selected = selected;
    }
}
