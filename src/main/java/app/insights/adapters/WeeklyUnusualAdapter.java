/*
 * Shows a list of DailyBreakdown rows, each with an icon glyph, a name, a percentage and a second
 * value. The icon text comes from the item itself and is drawn in a Material icons font, which
 * onCreateViewHolder loads into a field. bindItem reads that field along with each item's values.
 * It uses the same layout and view ids as AvatarUnusualAdapter; only the data type and the way the
 * icon is chosen differ.
 */
package app.insights.adapters;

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

import app.insights.model.DailyBreakdown;
import app.util.TypefaceLoader;

public class WeeklyUnusualAdapter extends RecyclerView.Adapter {

    /**
     * instances
     */
    private ArrayList items;
    private Typeface typeface;

    /**
     * constructor
     * @param items list entries
     */
    public WeeklyUnusualAdapter(ArrayList<DailyBreakdown> items) {
        // Copies the entries into a new list, so later changes to the caller's list do not alter
        // what is shown.
        this.items = new ArrayList<>(items);
    }

    /**
     * bind item
     * @param holder view holder
     * @param position list position
     */
    public void bindItem(final UnusualViewHolder holder, int position) {
        // get item
        holder.item = (DailyBreakdown) items.get(position);
        // set item title & icon
        if(holder.item.getIcon() != null) {
            holder.icon.setTypeface(typeface);
            // The item's icon string is drawn directly with no array lookup, so there is no index
            // to keep within bounds.
            holder.icon.setText(holder.item.getIcon());
            try{
                // A color string that fails to parse throws; the exception is caught and printed,
                // and the icon keeps its previous color.
                holder.icon.setTextColor(Color.parseColor(holder.item.getColor()));
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // Clearing the text stops a recycled holder from showing an earlier row's glyph.
            holder.icon.setText("");
        }
        // The name is set for every item; this adapter has no alone-text case.
        holder.name.setText(holder.item.getName());
        // get & format data
        Double baseMax = holder.item.getPeakValue();
        // getPeakValue feeds the percentage and getTotalValue feeds the second value.
        Double foundMed = holder.item.getTotalValue();
        // scale to percent
        holder.percent.setText(
                baseMax != null
                        ? String.format(Locale.getDefault(), "%.1f%%", baseMax*100.0)
                        : ""
        );
        // The second value is shown unscaled: 7.24 shows as 7.2, anything above 99.9 shows as
        // >100, and null leaves the field empty.
        if(foundMed != null) {
            holder.orLabel.setText(
                    foundMed <= 99.9
                            ? String.format(Locale.getDefault(), "%.1f", foundMed)
                            : ">100"
            );
        } else {
            holder.orLabel.setText("");
        }
    }

    @NonNull
    @Override
    public UnusualViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // get view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_insights_history_weekly_report_unusual, parent, false);
        // create new view holder
        UnusualViewHolder viewHolder = new UnusualViewHolder(view);
        // get typeface
        typeface = TypefaceLoader.loadTypeface(parent.getContext(), "fonts/MaterialIcons.ttf");
        // The font is loaded again each time a holder is created and overwrites the field, so
        // every bind uses the most recently loaded font.
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((UnusualViewHolder)holder, position);
    }

    /**
     * Provide a reference to the views for each data item
     */
    public class UnusualViewHolder extends RecyclerView.ViewHolder{
        public View rootView;
        public DailyBreakdown item;
        public TextView icon;
        public TextView name;
        public TextView percent;
        public TextView orLabel;

        public UnusualViewHolder(View v) {
            super(v);
            rootView = v;
            icon = v.findViewById(R.id.tv_ihwr_unusual_icon);
            name = v.findViewById(R.id.tv_ihwr_unusual_name);
            percent = v.findViewById(R.id.tv_ihwr_unusual_per);
            orLabel = v.findViewById(R.id.tv_ihwr_unusual_or);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
