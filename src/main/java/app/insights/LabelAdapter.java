/*
 * Binds a list of LabelItem objects into a RecyclerView, one inflated general list-item row per
 * item. onCreateViewHolder inflates the row and LabelViewHolder caches its two text views;
 * onBindViewHolder casts the holder and hands off to bindItem, which copies the label, subtitle,
 * typeface and subtitle color from the item at that position. The adapter keeps and changes the
 * very list it was given, and updateItems replaces that list's contents in place before asking for
 * a full rebind.
 */
package app.insights;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

public class LabelAdapter extends RecyclerView.Adapter {
    private final List items;
    private Typeface typeface;

    public class LabelViewHolder extends RecyclerView.ViewHolder {
        public LabelItem item;
        public final View rootView;
        public TextView subtitleView;
        public TextView labelView;

        public LabelViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            subtitleView = rootView.findViewById(R.id.tv_listitem_icon);
            labelView = rootView.findViewById(R.id.tv_listitem_label);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }

    public LabelAdapter(List items, Typeface typeface) {
        this.items = items;
        this.typeface = typeface;
    }

    public void bindItem(LabelViewHolder holder, int position) {
        // Each element of the list must be a LabelItem, or this cast throws.
        holder.item = (LabelItem) this.items.get(position);
        holder.labelView.setText(holder.item.getLabel());
        holder.subtitleView.setText(holder.item.getSubtitle());
        holder.subtitleView.setTypeface(typeface);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
        // item's color must be a form such as "#FF5722".
        holder.subtitleView.setTextColor(Color.parseColor(holder.item.getColor()));
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_general, parent, false);
        return new LabelViewHolder(view);
    }

    public void updateItems(List items) {
        // A null or empty list is ignored, so the shown rows stay as they are and the list cannot
        // be emptied through this method.
        if (items != null && items.size() != 0) {
            // Copying first matters when a caller passes the adapter's own list back in: clear
            // would empty both, while the copy lets its three items, say, be added back.
            List newItems = new ArrayList(items);
            if (this.items != null && this.items.size() > 0) {
                this.items.clear();
            }
            this.items.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((LabelViewHolder) holder, position);
    }
}
