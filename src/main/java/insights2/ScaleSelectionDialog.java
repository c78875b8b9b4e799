package insights2;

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

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.range.ScaleSelection;

/**
 * Fragment showing a dialog for selecting the scales to collect.
 */
public class ScaleSelectionDialog extends DialogFragment implements ScaleSelectionAdapter.OnProRequiredListener {
    /**
     * Public interface for a scale selection listener
     */
    public interface OnScalesSelectedListener {
        void onScalesSelected(boolean[] selected);
    }

    private final String tag = "DialogIHScale";
    private ScaleSelectionAdapter adapter; // scale adapter
    private RecyclerView recyclerView; // recycler view

    private OnScalesSelectedListener listener; // listener for a callback

    private  ArrayList items; // list of scales
    /**
     * Scale ids that require pro; matched against each item's getId.
     */
    private List scaleIds; // ids of the extra (pro) scales
    private boolean[] selected, enabled;

    /**
     * Marks every scale enabled for pro users; for others, scales whose id is in scaleIds are
     * disabled. Example: 4 scales, second in scaleIds, non-pro gives {true,false,true,true}.
     */
    private void computeEnabled() {
        enabled = new boolean[selected.length];

        // Requires the host activity to be a BaseActivity.
        boolean isProUser = ((BaseActivity) getActivity()).isProUser();
        // Loops over selected's length, so items must be at least that long.
        for (int i = 0; i < selected.length; i++) {
            if (!isProUser && scaleIds.contains(((ScaleSelection) items.get(i)).getId())) {
                enabled[i] = false;
            }
            else {
                enabled[i] = true;
            }
        }

    }

    public void refresh() {
        Log.e(tag, "refresh");

        // Rebuilds a new adapter so pro status read now takes effect; relies on scaleIds and
        // recyclerView set in onCreateDialog.
        computeEnabled();
        adapter = new ScaleSelectionAdapter(items, selected, enabled, this);
        recyclerView.setAdapter(adapter);
        recyclerView.invalidate();
    }

    /**
     * On pro required, open a pro dialog, reset the box
     */
    @Override
    public void onProRequired() {

        // dialog offering the pro version
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.pro_scales_selected_summary)
                .setTitle(R.string.pro_scales_selected);

        builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((BaseActivity) getActivity()).showPurchaseDialog(0);
                // Keeps the ticks made so far before the purchase flow runs.
                selected = adapter.getChecked();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Setup the dialog
     *
     * @param savedInstanceState not used
     * @return the alert dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Loaded before computeEnabled, which reads it.
        scaleIds = Arrays.asList(getContext().getResources().getStringArray(R.array.extra_scales_ids));
        // Items and selected come from the constructor; if the fragment was recreated without
        // them, an empty list is shown instead.
        if (items == null) {
            items = new ArrayList();
            selected = new boolean[0];
        }
        computeEnabled();

        // inflate the layout
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_insights_history_scales_selection, null);

        // setup the recycler view
        recyclerView = view.findViewById(R.id.rv_dialog_insights_history_scales_selection);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter writes into the same selected array passed by the caller.
        adapter = new ScaleSelectionAdapter(items, selected, enabled, this);
        recyclerView.setAdapter(adapter);

        // build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);

        // set title and buttons
        builder.setTitle(getString(R.string.select_scales_to_collect))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = adapter.getChecked();
                        // Null after onDetach or recreation, so only notify when set.
                        if (listener != null) {
                            listener.onScalesSelected(selected);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    /**
     * Remove the listener to avoid memory leak
     */
    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Public default constructor
     */
    public ScaleSelectionDialog() {
    }

    /**
     * Public constructor
     *
     * @param listener the onScalesSelected listener
     * @param scales   the list of scales
     * @param selected the selection of scales
     */
    public ScaleSelectionDialog(OnScalesSelectedListener listener, ArrayList scales, boolean[] selected) {
        this.listener = listener;
        this.items = scales;
        this.selected = selected;
    }
}
