/*
 * Shows SimpleUsageItem rows in a RecyclerView, each with a name and two texts whose colour marks
 * an improvement or a decline. onCreateViewHolder inflates the row and reads the two status
 * colours. onBindViewHolder then hands each row to bindItem, which fills it from the item at that
 * position. RecyclerView creates a holder before binding it, so the colours are set before
 * bindItem reads them.
 */
package app.insights.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

import app.insights.model.SimpleUsageItem;

public class SimpleReportAdapter extends RecyclerView.Adapter
{
    private ArrayList items;
    /**
     * Status colours stay zero until onCreateViewHolder resolves them from resources;
     * SimpleUsageItem.isImproved picks one of them per row.
     */
    private int highColor;
    private int lowColor;

    public SimpleReportAdapter(ArrayList items)
    {
        // Shallow copy of the caller's list, so later adds or removes on that list do not change
        // what the adapter shows.
        this.items = new ArrayList(items);
    }

    public class SimpleReportViewHolder extends RecyclerView.ViewHolder
    {
        public View view;
        public TextView nameText;
        public TextView valueText;
        public TextView deltaText;
        public SimpleUsageItem item;
        private final ColorStateList defaultDeltaColors;

        public SimpleReportViewHolder(View view)
        {
            super(view);
            this.view = view;
            this.nameText = (TextView) view.findViewById(R.id.tv_ihwr_simple_name);
            this.valueText = (TextView) view.findViewById(R.id.tv_ihwr_simple_val);
            this.deltaText = (TextView) view.findViewById(R.id.tv_ihwr_simple_delta);
            // The delta view's colours from the layout are captured before any setTextColor, so a
            // recycled row can be reset to them.
            this.defaultDeltaColors = this.deltaText.getTextColors();
        }

        @NonNull
        @Override
        public String toString()
        {
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }

    /**
     * Rows with a null delta set the name and clear the value and delta views.
     */
    public void bindItem(SimpleReportViewHolder holder, int position)
    {
        holder.item = (SimpleUsageItem) items.get(position);
        holder.nameText.setText(holder.item.getName());

        if (holder.item.getDelta() != null)
        {
            // The value view shows the item's delta string and the delta view shows its value
            // string; the dash test below reads getValue, the text shown in the delta view.
            holder.valueText.setText(holder.item.getDelta());
            holder.deltaText.setText(holder.item.getValue());

            // the placeholder dash keeps its default colour
            if (!holder.item.getValue().equals("\u2013"))
            {
                // Colour is set only for non-dash values; the dash gets the default colour.
                holder.deltaText.setTextColor(holder.item.isImproved() ? highColor : lowColor);
            }
            else
            {
                // Every branch sets a colour, because a recycled holder would otherwise keep the
                // high or low colour of the row it showed before.
                holder.deltaText.setTextColor(holder.defaultDeltaColors);
            }
        }
        else
        {
            // Both texts are cleared for the same reason: a reused holder still holds the previous
            // row's strings.
            holder.valueText.setText("");
            holder.deltaText.setText("");
            holder.deltaText.setTextColor(holder.defaultDeltaColors);
        }
    }

    @NonNull
    @Override
    public SimpleReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_insights_history_weekly_report_simple, parent, false);
        Context context = parent.getContext();
        highColor = ContextCompat.getColor(context, R.color.const_color_high);
        lowColor = ContextCompat.getColor(context, R.color.const_color_low);
        return new SimpleReportViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
    {
        bindItem((SimpleReportViewHolder) holder, position);
    }
}
