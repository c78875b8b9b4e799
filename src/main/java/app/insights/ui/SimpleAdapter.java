/*
 * Binds a list of SimpleUsageItem rows into a RecyclerView, each row showing a name, two text
 * values and a coloured delta. The item list is copied at construction. The high and low colours
 * are read from resources whenever a holder is created, so bindItem relies on onCreateViewHolder
 * having run at least once. Each holder keeps its delta view's original text colours, which
 * bindItem restores when a row has no value.
 */
package app.insights.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

import app.insights.model.SimpleUsageItem;

public class SimpleAdapter extends RecyclerView.Adapter {

    private ArrayList items;
    /**
     * Resolved in onCreateViewHolder; both stay 0 until the first holder is created.
     */
    private int highColor, lowColor;

    public SimpleAdapter(ArrayList items) {
        // Shallow copy, so later changes to the caller's list do not change the rows shown.
        this.items = new ArrayList(items);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_simple, parent, false);
        Context context = parent.getContext();
        highColor = ContextCompat.getColor(context, R.color.const_color_high);
        lowColor = ContextCompat.getColor(context, R.color.const_color_low);
        return new SimpleViewHolder(view);
    }

    public void bindItem(SimpleViewHolder holder, int position) {
        holder.item = (SimpleUsageItem) items.get(position);
        holder.name.setText(holder.item.getName());
        // A null getDelta() marks a row with only a name: both text views are emptied so a
        // recycled holder shows no old values.
        if(holder.item.getDelta() != null) {
            holder.value.setText(holder.item.getDelta());
            holder.delta.setText(holder.item.getValue());
            // An en dash marks a missing value and gets the default colour, so a recycled holder
            // does not keep its last colour.
            if(!holder.item.getValue().equals("\u2013")) {
                // isImproved() picks the high colour, otherwise the low colour is used.
                holder.delta.setTextColor(holder.item.isImproved() ? highColor : lowColor);
            } else {
                holder.delta.setTextColor(holder.defaultDeltaColors);
            }
        } else {
            holder.value.setText("");
            holder.delta.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView hands over a plain ViewHolder; the cast holds because onCreateViewHolder
        // only creates SimpleViewHolder instances.
        bindItem((SimpleViewHolder)holder, position);
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public TextView name, value, delta;
        public SimpleUsageItem item;
        public ColorStateList defaultDeltaColors;

        public SimpleViewHolder(View view) {
            super(view);
            root = view;
            name = view.findViewById(R.id.tv_ihwr_simple_name);
            value = view.findViewById(R.id.tv_ihwr_simple_val);
            delta = view.findViewById(R.id.tv_ihwr_simple_delta);
            // Read before any bind changes the colour, so these are the layout's own text colours.
            defaultDeltaColors = delta.getTextColors();
        }

        @Override
        public String toString() {
            // Appends the current name text to the default holder description.
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
