/*
 * Fills RecyclerView rows for unusual WeeklyBreakdown entries, showing an icon, a name, a
 * percentage and an unusual factor. The entry id decides what appears: a positive id gets an icon
 * and a name, id 0 gets a name with no icon, and a negative id shows the none text instead.
 * onCreateViewHolder loads the typeface and strings into shared fields that bindRow reads.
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

import app.insights.model.WeeklyBreakdown;

public class UnusualEntryAdapter extends RecyclerView.Adapter {

    /**
     * Loaded in onCreateViewHolder and shared by every row.
     */
    private Typeface iconTypeface;
    private String[] avatars;
    private String noneText;

    private ArrayList items;


    public class UnusualEntryViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView icon;
        public TextView name;
        public TextView percent;
        public TextView altText;

        public WeeklyBreakdown entry;

        public UnusualEntryViewHolder(View view) {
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

    public UnusualEntryAdapter(ArrayList items) {
        this.items = new ArrayList(items);
    }


    public void bindRow(UnusualEntryViewHolder holder, int index) {
        // Items must be WeeklyBreakdown objects.
        holder.entry = (WeeklyBreakdown) items.get(index);

        //Category icon and name
        if (holder.entry.getId() > 0) {
            holder.icon.setTypeface(iconTypeface);
            // Only ids above 0 get an icon; id 0 and below clear the icon text.
            holder.icon.setText(holder.entry.getIcon());
            try {
                // An unreadable color is logged, and the previous icon color stays.
                holder.icon.setTextColor(Color.parseColor(holder.entry.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.icon.setText("");
        }
        // Ids of 0 or more show the entry name, so id 0 has a name but no icon; negative ids show
        // the none string.
        if (holder.entry.getId() > -1) holder.name.setText(holder.entry.getName());
        else holder.name.setText(noneText);

        //Percentage
        Double current = holder.entry.getDeltaValue();
        Double baseline = holder.entry.getCurrentValue();
        // The percentage is taken from the delta value, so 0.08 gives "8.0%"; a null value leaves
        // it empty.
        holder.percent.setText(current != null ? String.format(Locale.getDefault(), "%.1f%%", current * 100) : "");

        //Set unusual factor
        if (baseline != null) holder.altText.setText(baseline <= 99.9 ? String.format(Locale.getDefault(), "%.1f", baseline) : ">100");
        else holder.altText.setText("");
    }


    @NonNull
    @Override
    public UnusualEntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_unusual, parent, false);

        //Icons
        Context context = parent.getContext();
        // Typeface and strings are reloaded for each holder created.
        iconTypeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        avatars = context.getResources().getStringArray(R.array.avatars);
        noneText = context.getString(R.string.none);

        //Return the viewHolder
        return new UnusualEntryViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder was made by onCreateViewHolder, so the cast to UnusualEntryViewHolder holds.
        bindRow((UnusualEntryViewHolder) holder, position);
    }
}
