/*
 * Binds the scale list to rows that show the label and a coloured icon, and applies drag moves and
 * removals to the list passed in, not to a copy. A touch-down on a row's icon asks the drag
 * listener to start a drag. The view holder dims its row while it is picked and restores it
 * afterwards. Because the list is shared, every change made here is what the owner of the list
 * later reads.
 */
package app.sorting;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import itemtouch.DragListener;
import itemtouch.ItemTouchAdapter;
import itemtouch.ItemTouchViewHolder;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Collections;

public class ScaleSortAdapter extends RecyclerView.Adapter<ScaleSortAdapter.ScaleViewHolder> implements ItemTouchAdapter {
    private final DragListener dragStarter;
    /**
     * The same list object the caller passed in, changed in place.
     */
    private ArrayList scales;
    private Typeface typeface;

    public ScaleSortAdapter(DragListener dragStarter, ArrayList scales, Typeface typeface) {
        this.dragStarter = dragStarter;
        this.scales = scales;
        this.typeface = typeface;
    }

    @Override
    public void onItemDismiss(int position) {
        // The removal happens in the shared list, so the caller's list loses that scale too.
        scales.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Collections.swap exchanges only the two positions. A move reported from 0 to 2 in one
        // step turns A,B,C into C,B,A, so it equals a plain move only when the positions are
        // adjacent.
        Collections.swap(scales, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return false;
    }

    @Override
    public void onBindViewHolder(ScaleViewHolder holder, int position) {
        holder.scale = (Scale) scales.get(position);
        holder.labelView.setText(holder.scale.getLabel());
        holder.iconView.setTypeface(typeface);
        // The colour string must be a form Color.parseColor accepts, such as "#FF8800", or the
        // call throws IllegalArgumentException.
        holder.iconView.setTextColor(Color.parseColor(holder.scale.getColor()));
        // A new listener is set on each bind so it refers to the holder now showing this position;
        // returning true consumes every touch on the icon.
        holder.iconView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragStarter.onStartDrag(holder);
                }
                return true;
            }
        });
    }

    @Override
    public ScaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_scale_sort, parent, false);
        return new ScaleViewHolder(view);
    }



    @Override
    public int getItemCount() {
        return scales.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public class ScaleViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public TextView labelView;
        public Scale scale;
        public View itemView;
        public TextView iconView;

        public ScaleViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            labelView = (TextView) itemView.findViewById(R.id.tv_scale_sort_label);
            iconView = (TextView) itemView.findViewById(R.id.tv_scale_sort_icon);
        }

        @Override
        public void onItemSelected() {
            // Half transparency marks the row being dragged; onItemClear restores full opacity.
            itemView.setAlpha(0.5f);
        }

        @Override
        public void onItemClear() {
            itemView.setAlpha(1.0f);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }

}
