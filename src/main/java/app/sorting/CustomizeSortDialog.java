/*
 * Shows the scales in a drag-to-reorder list inside an alert dialog. The two-argument constructor
 * copies the caller's list, and the adapter and drag helper both work on that copy. This class
 * starts a drag whenever the adapter reports a touch on a row's icon. On OK, each scale's count is
 * set to its new position, the order is written to the database on a background thread, and the
 * listener receives the reordered list. Cancel leaves the counts and the database untouched.
 */
package app.sorting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.MoodDatabaseHelper;
import app.util.TypefaceLoader;
import itemtouch.AffirmationTouchCallback;
import itemtouch.DragListener;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

/**
 * A dialog for reordering the scales by dragging them.
 */

public class CustomizeSortDialog extends DialogFragment  implements DragListener {

    /**
     * Set by the two-argument constructor and cleared in onDetach, so it is null once the fragment
     * has detached.
     */
    CustomizeListener listener;
    /**
     * The dialog's own copy of the list; the adapter reorders it in place while the user drags.
     */
    private ArrayList scales;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView recyclerView;

    public interface CustomizeListener {
        void onOrderChanged(ArrayList scales);
    }

    public CustomizeSortDialog() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Stores each list index as the count. For example, after the third scale is dragged to the
     * top it gets count 0 and the former first gets 1, matching byCount order.
     */
    private void persistOrder() {
        for (int i = 0; i < scales.size(); i++) {
            Scale current = (Scale) scales.get(i);
            current.setCount(i);
        }
        // The database update runs on a new thread, so the OK click does not wait on it; counts
        // are already set when that thread reads the list.
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                db.updateScalesOrder(scales, 0);
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter on a touch-down over a row's icon; itemTouchHelper exists only
        // after onCreateDialog, so drags can start only after that.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflated with a null parent because the AlertDialog attaches the view through setView.
        View view = inflater.inflate(R.layout.dialog_sort_scales, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_sort_scales);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Passed to the adapter, which applies it to every row's icon view.
        final Typeface typeface = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
        // If the fragment was recreated without the constructor's scales, an empty list is shown.
        if (scales == null) {
            scales = new ArrayList();
        }
        ScaleSortAdapter adapter = new ScaleSortAdapter(this, scales, typeface);
        recyclerView.setAdapter(adapter);

        ItemTouchHelper.Callback callback = new AffirmationTouchCallback(adapter, false);
        itemTouchHelper = new ItemTouchHelper(callback);
        // Attaching the helper to the list is what lets drags begun in onStartDrag move rows.
        itemTouchHelper.attachToRecyclerView(recyclerView);


        builder.setView(view);
        builder.setTitle(R.string.customize_scale_sort)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Counts are set before the listener runs, so it sees scales already
                        // numbered by position.
                        persistOrder();
                        if (listener != null) {
                            listener.onOrderChanged(scales);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null; // <== cleaning up the listener
    }

    public CustomizeSortDialog(CustomizeListener listener, ArrayList scales) {
        this.listener = listener;
        // This is a shallow copy. Reordering changes only the dialog's list, but the Scale
        // objects, and therefore the counts set on OK, are shared with the caller.
        this.scales = new ArrayList(scales);;
    }
}
