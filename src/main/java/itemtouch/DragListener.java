package itemtouch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when a row's drag handle is touched, so the holder's ItemTouchHelper can start the drag.
 */
public interface DragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
