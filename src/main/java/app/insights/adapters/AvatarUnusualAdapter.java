/*
 * Shows a list of PeriodBreakdown rows, each with an avatar glyph, a name, a percentage and a
 * second value. The constructor copies the given list. onCreateViewHolder loads the glyph
 * typeface, the avatars string array and the alone text from the parent's context into fields, and
 * bindItem reads those fields for every row. RecyclerView creates a holder before it binds one, so
 * these fields are filled by the time bindItem runs. onBindViewHolder casts each holder to the
 * typed holder and passes it to bindItem, which fills the four views from the item at that
 * position.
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

import app.insights.model.PeriodBreakdown;
import app.util.TypefaceLoader;

public class AvatarUnusualAdapter extends RecyclerView.Adapter {

    /**
     * instances
     */
    private ArrayList items;
    private Typeface iconTypeface;
    private String[] avatars;
    private String aloneText;

    /**
     * constructor
     * @param items list entries
     */
    public AvatarUnusualAdapter(ArrayList<PeriodBreakdown> items) {
        // Copies the entries into a new list, so adding or removing entries in the caller's list
        // later does not change what this adapter shows; the entry objects themselves are shared.
        this.items = new ArrayList<>(items);
    }

    /**
     * bind item
     * @param holder view holder
     * @param position list position
     */
    public void bindItem(final AvatarUnusualViewHolder holder, int position) {
        // get item
        holder.item = (PeriodBreakdown) items.get(position);
        // set item title & icon
        if(holder.item.getRank() > 0) {
            // A rank above zero selects a glyph: getCode indexes the avatars array, so it has to
            // lie within that array's bounds or the lookup throws.
            holder.icon.setTypeface(iconTypeface);
            holder.icon.setText(avatars[holder.item.getCode()]);
            try{
                // A color string that fails to parse throws; the exception is caught and printed,
                // and the icon keeps whatever text color it already had, which on a recycled
                // holder may be an earlier row's.
                holder.icon.setTextColor(Color.parseColor(holder.item.getColor()));
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // Clearing the text stops a recycled holder from showing an earlier row's glyph; the
            // typeface is left as it was.
            holder.icon.setText("");
        }
        // The two checks differ: rank 0 shows the name with no glyph, and only a negative rank
        // shows the alone text.
        if(holder.item.getRank() > -1) {
            holder.name.setText(holder.item.getName());
        } else {
            holder.name.setText(aloneText);
        }
        // get & format data
        Double baseMax = holder.item.getMinValue();
        // The min value is scaled to a percentage: 0.125 shows as 12.5%, and null leaves the field
        // empty.
        Double foundMed = holder.item.getMeanValue();
        // scale to percent
        holder.percent.setText(
                baseMax != null
                        ? String.format(Locale.getDefault(), "%.1f%%", baseMax*100.0)
                        : ""
        );
        // When the mean is null the label is left empty.
        if(foundMed != null) {
            // The mean is shown unscaled: 42.37 shows as 42.4, and anything above 99.9 (for
            // example 99.95) shows as >100.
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
    public AvatarUnusualAdapter.AvatarUnusualViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // get view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_insights_history_weekly_report_unusual, parent, false);
        // get context
        Context context = parent.getContext();
        // get typeface
        iconTypeface = TypefaceLoader.loadTypeface(context, "fonts/avatar.ttf");
        // get avatars array
        avatars = context.getResources().getStringArray(R.array.avatars);
        // get alone text
        aloneText = context.getString(R.string.alone);
        // create new view holder
        return new AvatarUnusualViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((AvatarUnusualViewHolder)holder, position);
    }

    /**
     * Provide a reference to the views for each data item
     */
    public class AvatarUnusualViewHolder extends RecyclerView.ViewHolder{
        public View rootView;
        public PeriodBreakdown item;
        public TextView icon;
        public TextView name;
        public TextView percent;
        public TextView orLabel;

        public AvatarUnusualViewHolder(View v) {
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
            // Includes the name text so holders can be told apart in logs.
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
