package insights2;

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

/**
 * Fragment showing a dialog for selecting events.
 */
public class EventSelectionDialog extends DialogFragment {

    private final String tag = "DialogIHEvent";
    private EventSelectAdapter adapter; // event adapter
    private RecyclerView recyclerView; // recycler view

    /**
     * Public interface for an event listener
     */
    public interface OnEventsSelectedListener {
        /**
         * Receives the adapter's checked states when OK is pressed.
         */
        void onEventsSelected(boolean[] selected);
    }

    /**
     * Set only by the argument constructor; after recreation through the default constructor it,
     * events and selected are null.
     */
    private OnEventsSelectedListener listener; // listener for a callback
    private ArrayList events; // list of events
    private boolean[] selected;

    /**
     * Setup the dialog
     *
     * @param savedInstanceState not used
     * @return the alert dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The default dialog is discarded; only the AlertDialog built below is shown.
        super.onCreateDialog(savedInstanceState);

        // inflate the layout
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_insights_history_events_selection, null);

        // setup the recycler view
        recyclerView = view.findViewById(R.id.rv_dialog_insights_history_events_selection);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Events and selected come from the constructor; if the fragment was recreated
        // without them, an empty list is shown instead.
        if (events == null) {
            events = new ArrayList();
            selected = new boolean[0];
        }
        adapter = new EventSelectAdapter(events, selected);
        recyclerView.setAdapter(adapter);

        // build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);

        // set title and buttons
        builder.setTitle(getString(R.string.select_events))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read only on OK; cancelling leaves selected as it was passed in.
                        selected = adapter.getCheckedStates();
                        // Null after onDetach or recreation, so only notify when set.
                        if (listener != null) {
                            listener.onEventsSelected(selected);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });

        AlertDialog alertDialog = builder.create();
        // Outside taps don't dismiss, so the user must pick OK or Cancel.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    /**
     * Remove the event listener to avoid memory leak
     */
    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Public default constructor
     */
    public EventSelectionDialog() {
    }

    /**
     * Public constructor
     *
     * @param listener the onEventSelected listener
     * @param events the list of events
     * @param selected the selection of events
     */
    public EventSelectionDialog(OnEventsSelectedListener listener, ArrayList events, boolean[] selected) {
        this.listener = listener;
        this.events = events;
        this.selected = selected;
    }
}
