/*
 * Fills RecyclerView rows for unusual UsageBreakdown entries, each with an optional category icon,
 * a name, a current share as a percentage, and an unusual factor. The icon typeface is loaded into
 * a field each time a holder is created and is reused by bindRow. The items are copied at
 * construction and read by position.
 */
package app.insights.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Locale;

import app.util.TypefaceLoader;

import app.insights.model.UsageBreakdown;

public class UnusualAdapter extends RecyclerView.Adapter {

    private Typeface iconTypeface;

    private ArrayList items;


    public class UnusualViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView icon;
        public TextView name;
        public TextView percent;
        public TextView altText;

        /**
         * The entry last bound to this holder.
         */
        public UsageBreakdown entry;

        public UnusualViewHolder(View view) {
            super(view);
            root = view;
            icon = view.findViewById(R.id.tv_ihwr_unusual_icon);
            name = view.findViewById(R.id.tv_ihwr_unusual_name);
            percent = view.findViewById(R.id.tv_ihwr_unusual_per);
            altText = view.findViewById(R.id.tv_ihwr_unusual_or);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + name.getText() + "'";
        }
    }

    public UnusualAdapter(ArrayList items) {
        this.items = new ArrayList(items);
    }


    public void bindRow(UnusualViewHolder holder, int index) {
        // Items must be UsageBreakdown objects.
        holder.entry = (UsageBreakdown) items.get(index);

        //Category icon and name
        if (holder.entry.getIcon() != null) {
            holder.icon.setTypeface(iconTypeface);
            // A null icon clears the icon text instead, and the name is still shown.
            holder.icon.setText(holder.entry.getIcon());
            try {
                // An unreadable color string is logged, and the icon keeps its earlier color.
                holder.icon.setTextColor(Color.parseColor(holder.entry.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.icon.setText("");
        }
        holder.name.setText(holder.entry.getName());

        //Percentage
        Double current = holder.entry.getCurrentValue();
        Double baseline = holder.entry.getDeltaValue();
        // The percentage includes a percent sign: 0.125 gives "12.5%"; a null value leaves the
        // text empty.
        holder.percent.setText(current != null ? String.format(Locale.getDefault(), "%.1f%%", current * 100) : "");

        //Set unusual factor
        if (baseline != null) holder.altText.setText(baseline <= 99.9 ? String.format(Locale.getDefault(), "%.1f", baseline) : ">100");
        else holder.altText.setText("");
    }


    @NonNull
    @Override
    public UnusualViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_unusual, parent, false);

        //Icons
        Context context = parent.getContext();
        // The typeface is loaded again for every holder created and is shared by all rows.
        iconTypeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");

        //Return the viewHolder
        return new UnusualViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder comes from onCreateViewHolder, so the cast to UnusualViewHolder holds.
        bindRow((UnusualViewHolder) holder, position);
    }
}
