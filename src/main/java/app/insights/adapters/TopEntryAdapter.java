/*
 * Fills RecyclerView rows for a ranked list of WeeklyBreakdown entries. Each row shows its rank, a
 * category icon and name, a percentage, and a signed change measured against a baseline.
 * onCreateViewHolder inflates each row and also reloads the theme colors, the icon typeface and
 * the none text into adapter fields that bindRow reads, so binding relies on at least one holder
 * having been created. The item list is copied once at construction and indexed by position.
 */
package app.insights.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Locale;

import app.util.TypefaceLoader;

import app.insights.model.WeeklyBreakdown;

public class TopEntryAdapter extends RecyclerView.Adapter {

    /**
     * Theme and resource values below are filled by onCreateViewHolder and shared by every row.
     */
    private int primaryColor;
    private int secondaryColor;
    private int highlightColor;
    private int lowColor;
    private Typeface iconTypeface;
    private String noneText;

    private ArrayList items;


    public class TopEntryViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView rank;
        public TextView icon;
        public TextView name;
        public TextView percent;
        public TextView delta;

        public WeeklyBreakdown entry;

        public TopEntryViewHolder(View view) {
            super(view);
            root = view;
            rank = view.findViewById(R.id.tv_ihwr_top5_rank);
            icon = view.findViewById(R.id.tv_ihwr_top5_icon);
            name = view.findViewById(R.id.tv_ihwr_top5_name);
            percent = view.findViewById(R.id.tv_ihwr_top5_per);
            delta = view.findViewById(R.id.tv_ihwr_top5_delta);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + name.getText() + "'";
        }
    }

    public TopEntryAdapter(ArrayList items) {
        this.items = new ArrayList(items);
    }


    public void bindRow(TopEntryViewHolder holder, int index) {
        // Items must be WeeklyBreakdown objects; the holder keeps the entry it currently shows.
        holder.entry = (WeeklyBreakdown) items.get(index);

        //Rank
        holder.rank.setText(String.format(Locale.getDefault(), "%d.", index + 1));

        //Category icon and name
        if (holder.entry.getId() != -1) {
            holder.icon.setTypeface(iconTypeface);
            holder.icon.setText(holder.entry.getIcon());
            try {
                // An unreadable color string is only logged, and the icon keeps its previous
                // color, which on a reused holder may belong to another row.
                holder.icon.setTextColor(Color.parseColor(holder.entry.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.name.setText(holder.entry.getName());
        } else {
            // Id -1 marks the row with no category: the icon is cleared and the none string
            // replaces the name.
            holder.icon.setText("");
            holder.name.setText(noneText);
        }

        //Percentage
        Double current = holder.entry.getDeltaValue();
        Double baseline = holder.entry.getBaselineValue();
        // The shown percentage is the delta value times 100 with one decimal, so 0.253 gives
        // "25.3"; a null value shows a dash.
        holder.percent.setText(current != null ? String.format(Locale.getDefault(), "%.1f", current * 100) : "–");

        //Set delta
        if (current == null || baseline == null || baseline == 0) {
            //No data
            holder.delta.setTextColor(secondaryColor);
            // A missing value or a zero baseline counts as no data and shows a dash in the
            // secondary color.
            holder.delta.setText("–");
        } else {
            // The change is in percentage points: a current value of 0.25 and a baseline of 0.20
            // give 5.0.
            double delta = (current - baseline) * 100;

            //Set value
            if (delta >= 0) {
                holder.delta.setTextColor(highlightColor);
                // A rise below 1 point keeps one decimal (0.4 gives "+0.4", and exactly 0 gives
                // "+0.0"); a larger rise is rounded to whole points, so 5.0 gives "+5" and 1.6
                // gives "+2".
                holder.delta.setText(String.format(Locale.getDefault(), delta < 1 ? "+%.1f" : "+%.0f", delta));
            } else {
                holder.delta.setTextColor(lowColor);
                // A drop between 0 and -1 keeps one decimal (-0.4 gives "-0.4"); a larger drop is
                // rounded to whole points, so -3.2 gives "-3".
                holder.delta.setText(String.format(Locale.getDefault(), delta > -1 && delta < 0 ? "%.1f" : "%.0f", delta));
            }
        }
    }


    @NonNull
    @Override
    public TopEntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_top5, parent, false);

        //Theme
        Context context = parent.getContext();
        TypedValue typedValue = new TypedValue();

        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        // The theme attribute is resolved to a resource id, and the color is read from that
        // resource; this runs again for every holder created.
        secondaryColor = context.getColor(typedValue.resourceId);

        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        primaryColor = context.getColor(typedValue.resourceId);

        highlightColor = ContextCompat.getColor(context, R.color.const_color_high);
        lowColor = ContextCompat.getColor(context, R.color.const_color_low);

        //Icons
        iconTypeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        noneText = context.getString(R.string.none);

        //Return the viewHolder
        return new TopEntryViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders always come from onCreateViewHolder, so the cast to TopEntryViewHolder holds.
        bindRow((TopEntryViewHolder) holder, position);
    }
}
