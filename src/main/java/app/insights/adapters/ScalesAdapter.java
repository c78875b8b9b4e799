/*
 * Shows one row per WeeklySummary with three figures (mean, spread and dynamic), each next to its
 * change from a baseline value. onCreateViewHolder reads theme and resource colors into fields,
 * and bindItem uses them to color each delta. A rise or no change uses the positive color, a fall
 * uses the negative color, and the neutral color is used when either side of the pair is null. The
 * three deltas follow identical steps and thresholds, each working on its own pair of values.
 */
package app.insights.adapters;

import android.content.Context;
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

import app.insights.model.WeeklySummary;

public class ScalesAdapter extends RecyclerView.Adapter {

    /**
     * instances
     */
    private ArrayList items;
    private int neutralColor;
    private int primaryColor;
    private int positiveColor;
    private int negativeColor;

    /**
     * constructor
     * @param items list entries
     */
    public ScalesAdapter(ArrayList<WeeklySummary> items) {
        // Copies the entries into a new list, so later changes to the caller's list do not alter
        // what is shown; the entries themselves are shared.
        this.items = new ArrayList<>(items);
    }

    /**
     * bind item
     * @param holder view holder
     * @param position list position
     */
    public void bindItem(final ScalesViewHolder holder, int position) {
        // get item
        holder.item = (WeeklySummary) items.get(position);
        // set item title
        holder.name.setText(holder.item.getLabel());
        // get & format data
        Double period = holder.item.getMean();
        // Each value is paired with its baseline: mean, spread and dynamic.
        Double foundTime = holder.item.getSpread();
        Double foundDyn = holder.item.getDynamic();
        Double period2 = holder.item.getBaselineMean();
        Double foundTime2 = holder.item.getBaselineSpread();
        Double foundDyn2 = holder.item.getBaselineDynamic();
        // get & format values
        holder.value.setText(
                period != null
                        ? String.format(Locale.getDefault(), "%.1f", period)
                        : "–"
        );
        // As with the mean, a null spread or dynamic shows an en dash instead of an empty field.
        holder.spread.setText(
                foundTime != null
                        ? String.format(Locale.getDefault(), "%.1f", foundTime)
                        : "–"
        );
        holder.dynamic.setText(
                foundDyn != null
                        ? String.format(Locale.getDefault(), "%.1f", foundDyn)
                        : "–"
        );
        // get & format deltas
        if (period != null && period2 != null) {
            // set color by difference
            Double change = period - period2;
            // Example: a mean of 3.4 against a baseline of 2.9 gives 0.5, shown as +0.5. A mean of
            // 4.0 against 1.2 gives 2.8, shown as +3, because changes of 1 or more drop the
            // decimal and round. A change of exactly zero counts as a rise and shows +0.0 in the
            // positive color.
            if(change >= 0) {
                holder.valueDelta.setTextColor(positiveColor);
                holder.valueDelta.setText(String.format(Locale.getDefault(),change < 1 ? "+%.1f" : "+%.0f", change));
            } else {
                holder.valueDelta.setTextColor(negativeColor);
                // Falls carry their own minus sign from the number, so no prefix is added: -0.4
                // shows as -0.4 and -2.6 shows as -3.
                holder.valueDelta.setText(String.format(Locale.getDefault(), change > -1 ? "%.1f" : "%.0f", change));
            }
        } else {
            // Setting the neutral color here as well stops a recycled holder from keeping the
            // previous row's delta color.
            holder.valueDelta.setTextColor(neutralColor);
            holder.valueDelta.setText("–");
        }
        // get & format deltas
        if (foundTime != null && foundTime2 != null) {
            // set color by difference
            Double change = foundTime - foundTime2;
            // Spread uses the same thresholds as the mean: a change whose magnitude is 1 or more
            // is rounded to a whole number.
            if(change >= 0) {
                holder.spreadDelta.setTextColor(positiveColor);
                holder.spreadDelta.setText(String.format(Locale.getDefault(),change < 1 ? "+%.1f" : "+%.0f", change));
            } else {
                holder.spreadDelta.setTextColor(negativeColor);
                holder.spreadDelta.setText(String.format(Locale.getDefault(), change > -1 ? "%.1f" : "%.0f", change));
            }
        } else {
            holder.spreadDelta.setTextColor(neutralColor);
            holder.spreadDelta.setText("–");
        }
        // get & format deltas
        if (foundDyn != null && foundDyn2 != null) {
            // set color by difference
            Double change = foundDyn - foundDyn2;
            // Dynamic follows the same rules again, with its own baseline value.
            if(change >= 0) {
                holder.dynamicDelta.setTextColor(positiveColor);
                holder.dynamicDelta.setText(String.format(Locale.getDefault(),change < 1 ? "+%.1f" : "+%.0f", change));
            } else {
                holder.dynamicDelta.setTextColor(negativeColor);
                holder.dynamicDelta.setText(String.format(Locale.getDefault(), change > -1 ? "%.1f" : "%.0f", change));
            }
        } else {
            holder.dynamicDelta.setTextColor(neutralColor);
            holder.dynamicDelta.setText("–");
        }
    }

    @NonNull
    @Override
    public ScalesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // get view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_insights_history_weekly_report_scales, parent, false);
        // get context
        Context context = parent.getContext();
        // get theme color
        TypedValue textColorSecondary = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, textColorSecondary, true);
        // resolveAttribute with resolveRefs set to true fills resourceId, which getColor then
        // reads. This expects the theme attribute to refer to a color resource.
        neutralColor = context.getColor(textColorSecondary.resourceId);
        // get theme color
        TypedValue textColorPrimary = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, textColorPrimary, true);
        primaryColor = context.getColor(textColorPrimary.resourceId);
        // get positive color
        positiveColor = ContextCompat.getColor(context, R.color.const_color_high);
        // get negative color
        negativeColor = ContextCompat.getColor(context, R.color.const_color_low);
        // create new view holder
        return new ScalesViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ScalesViewHolder)holder, position);
    }

    /**
     * Provide a reference to the views for each data item
     */
    public class ScalesViewHolder extends RecyclerView.ViewHolder{
        public View rootView;
        public WeeklySummary item;
        public TextView name;
        public TextView value;
        public TextView spread;
        public TextView dynamic;
        public TextView valueDelta;
        public TextView spreadDelta;
        public TextView dynamicDelta;

        public ScalesViewHolder(View v) {
            super(v);
            rootView = v;
            name = v.findViewById(R.id.tv_ihwr_name);
            value = v.findViewById(R.id.tv_ihwr_val);
            spread = v.findViewById(R.id.tv_ihwr_spr);
            dynamic = v.findViewById(R.id.tv_ihwr_dyn);
            valueDelta = v.findViewById(R.id.tv_ihwr_val_delta);
            spreadDelta = v.findViewById(R.id.tv_ihwr_spr_delta);
            dynamicDelta = v.findViewById(R.id.tv_ihwr_dyn_delta);
        }

        @NonNull
        @Override
        public String toString() {
            // Includes the name text so holders can be told apart in logs.
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
