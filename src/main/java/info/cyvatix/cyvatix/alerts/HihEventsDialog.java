package info.cyvatix.cyvatix.alerts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

import insights2.EventSelectAdapter;

/**
 * Dialog that lets the user tick events from a list and hands the ticked flags to an
 * EventsSelectionListener when OK is pressed.
 */
public class HihEventsDialog extends DialogFragment {
    private final String tag = "DialogIHEvent";
    public interface EventsSelectionListener {
        void onEventsSelected(boolean[] selected);
    }

    private RecyclerView recyclerView;
    private EventSelectAdapter adapter;
    private EventsSelectionListener listener;
    private ArrayList events;
    private boolean[] selected;

    public HihEventsDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Get xml layout
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_alerts_hih_events_selection, null);

        // Set up Recycler view
        recyclerView = dialog.findViewById(R.id.rv_dialog_alerts_hih_events_selection);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The events and selected flags are expected to line up by index, one flag per event.
        // They come from the constructor; if the fragment was recreated without them, an empty
        // list is shown instead.
        if (events == null) {
            events = new ArrayList();
            selected = new boolean[0];
        }
        adapter = new EventSelectAdapter(events, selected);
        recyclerView.setAdapter(adapter);

        // Set up the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialog);

        // Set title
        builder.setTitle(getString(R.string.select_events))

                // Add OK button
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The selection is read back from the adapter only on OK. Cancel and back
                        // leave the passed-in array as the current selection.
                        selected = adapter.getCheckedStates();
                        if (listener != null) {
                            listener.onEventsSelected(selected);
                        }
                    }
                })
                // Add Cancel button
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });

        final Dialog create_dialog = builder.create();
        // Touching outside does not close the dialog, so a stray tap cannot discard the choices.
        create_dialog.setCanceledOnTouchOutside(false);

            return create_dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference once the fragment is detached from its host.
        listener = null;
    }

    /**
     * Prepare for the new selection to be loaded into the EventSelectAdapter
     * @param listener implementation that will receive the selection result
     * @param events list of the events
     * @param selected flags of the events that are currently selected
     */
    public HihEventsDialog(EventsSelectionListener listener, ArrayList events, boolean[] selected) {
        this.listener = listener;
        this.events = events;
        this.selected = selected;
    }
}
