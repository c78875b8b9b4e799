/*
 * Shows a numbered list of PeriodBreakdown rows, each with a position number, an avatar glyph and
 * name, a percentage and its change. onCreateViewHolder loads the theme and delta colors, the
 * avatar typeface, the avatars array and the alone text into fields, and bindItem reads those
 * fields for every row. The number shown comes from the row's position in the list, not from the
 * item, so it follows the order of the list passed to the constructor.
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

import app.insights.model.PeriodBreakdown;
import app.util.TypefaceLoader;

public class Top5Adapter extends RecyclerView.Adapter {

    /**
     * instances
     */
    private ArrayList items;
    private Typeface iconTypeface;
    private String[] avatars;
    private String aloneText;
    private int neutralColor;
    private int primaryColor;
    private int positiveColor;
    private int negativeColor;

    /**
     * constructor
     * @param items list entries
     */
    public Top5Adapter(ArrayList<PeriodBreakdown> items) {
        // Copies the entries into a new list, so later changes to the caller's list do not alter
        // what is shown or its numbering.
        this.items = new ArrayList<>(items);
    }

    /**
     * bind item
     * @param holder view holder
     * @param position list position
     */
    public void bindItem(final Top5ViewHolder holder, int position) {
        // get item
        holder.item = (PeriodBreakdown) items.get(position);
        // get rank
        holder.rank.setText(String.format(Locale.getDefault(), "%d.", position+1));
        // set item title & icon
        if(holder.item.getRank() != -1) {
            // A subject id of -1 marks the row with no subject, which shows the alone text and no
            // avatar; its icon text is cleared so a recycled holder shows no old glyph.
            holder.icon.setTypeface(iconTypeface);
            // getCode indexes the avatars array and has to lie within its bounds.
            holder.icon.setText(avatars[holder.item.getCode()]);
            try{
                // A color string that fails to parse throws; the exception is caught and printed,
                // and the icon keeps its previous text color.
                holder.icon.setTextColor(Color.parseColor(holder.item.getColor()));
            }catch (Exception e){
                e.printStackTrace();
            }
            // Any rank other than -1, including 0, gets a glyph and the item's name.
            holder.name.setText(holder.item.getName());
        } else {
            holder.icon.setText("");
            holder.name.setText(aloneText);
        }
        // get & format data
        Double period = holder.item.getMinValue();
        // getMinValue is used as the current share, and getMaxValue is the value it is compared
        // against.
        Double lastPeriod = holder.item.getMaxValue();
        // Shown as a plain number with no percent sign: 0.237 shows as 23.7, and a null value
        // shows an en dash.
        holder.percent.setText(
                period != null
                        ? String.format(Locale.getDefault(), "%.1f", period*100.0)
                        : "–"
        );
        // A zero earlier value is treated like a missing one and gives the neutral en dash instead
        // of a delta.
        if (period != null && lastPeriod != null && lastPeriod != 0d) {
            // set color by difference
            Double change = (period - lastPeriod) * 100d;
            if(change >= 0) {
                holder.delta.setTextColor(positiveColor);
                holder.delta.setText(String.format(Locale.getDefault(),change < 1 ? "+%.1f" : "+%.0f", change));
            } else {
                holder.delta.setTextColor(negativeColor);
                // A negative change carries its own minus sign: -0.6 shows as -0.6 and -4.4 shows
                // as -4.
                holder.delta.setText(String.format(Locale.getDefault(), change > -1 ? "%.1f" : "%.0f", change));
            }
        } else {
            holder.delta.setTextColor(neutralColor);
            holder.delta.setText("–");
        }
    }

    @NonNull
    @Override
    public Top5ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // get view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_insights_history_weekly_report_top5, parent, false);
        // get context
        Context context = parent.getContext();
        // get theme color
        TypedValue textColorSecondary = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, textColorSecondary, true);
        // The theme attribute is resolved to a resource id first, so it has to refer to a color
        // resource.
        neutralColor = context.getColor(textColorSecondary.resourceId);
        // get theme color
        TypedValue textColorPrimary = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, textColorPrimary, true);
        primaryColor = context.getColor(textColorPrimary.resourceId);
        // get positive color
        positiveColor = ContextCompat.getColor(context, R.color.const_color_high);
        // get negative color
        negativeColor = ContextCompat.getColor(context, R.color.const_color_low);
        // get typeface
        iconTypeface = TypefaceLoader.loadTypeface(context, "fonts/avatar.ttf");
        // get avatars array
        avatars = context.getResources().getStringArray(R.array.avatars);
        // get alone text
        aloneText = context.getString(R.string.alone);
        // create new view holder
        return new Top5ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // bind view to data item
        bindItem((Top5ViewHolder)holder, position);
    }

    /**
     * Provide a reference to the views for each data item
     */
    public class Top5ViewHolder extends RecyclerView.ViewHolder{
        public View rootView;
        public PeriodBreakdown item;
        public TextView rank;
        public TextView icon;
        public TextView name;
        public TextView percent;
        public TextView delta;

        public Top5ViewHolder(View v) {
            super(v);
            rootView = v;
            rank = v.findViewById(R.id.tv_ihwr_top5_rank);
            icon = v.findViewById(R.id.tv_ihwr_top5_icon);
            name = v.findViewById(R.id.tv_ihwr_top5_name);
            percent = v.findViewById(R.id.tv_ihwr_top5_per);
            delta = v.findViewById(R.id.tv_ihwr_top5_delta);
        }

        @NonNull
        @Override
        public String toString() {
            // Includes the name text so holders can be told apart in logs.
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
