/*
 * Connects ItemTouchHelper gestures to an ItemTouchAdapter, passing moves and swipes on as adapter
 * positions. Rows that implement ItemTouchViewHolder are told when a gesture picks them up and
 * when it lets them go. Swiping and long-press dragging are fixed when the callback is built.
 */
package itemtouch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Moves rows up and down (and, if enabled, swipes them away) in an {@link ItemTouchAdapter}, and
 * tells an {@link ItemTouchViewHolder} row when it is picked up and let go.
 */
public class AffirmationTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;
    private final boolean swipeEnabled;
    private final boolean longPressDragEnabled;

    /**
     * Long-press dragging is off here, so a drag only starts when code calls startDrag on the
     * helper, for example from a drag handle.
     */
    public AffirmationTouchCallback(ItemTouchAdapter adapter, boolean swipeEnabled) {
        this(adapter, swipeEnabled, false);
    }

    public AffirmationTouchCallback(ItemTouchAdapter adapter, boolean swipeEnabled,
                                    boolean longPressDragEnabled) {
        this.adapter = adapter;
        this.swipeEnabled = swipeEnabled;
        this.longPressDragEnabled = longPressDragEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
        // Every row may be dragged up or down and swiped toward either side; the swipe flags take
        // effect only while isItemViewSwipeEnabled returns true.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        // Positions are read at the moment of the move, and true is returned whatever the adapter
        // answers, so the helper treats each move as done.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder with ACTION_STATE_IDLE when a gesture ends, so the
        // state is checked first; the let-go is reported from clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder) {
        // The base call resets the view first, after which the row can restore its own look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
