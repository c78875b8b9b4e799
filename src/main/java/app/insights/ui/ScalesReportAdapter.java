/*
 * Fills a list of weekly summary rows, each with a label and three figures (mean, spread and
 * dynamic). Each figure also shows its change against its baseline counterpart. onCreateViewHolder
 * resolves the theme text colors and the fixed high and low colors into adapter fields shared by
 * all holders, and bindItem uses these fields to color each change. The three metrics go through
 * the same steps independently, so a missing value in one does not affect the other two.
 */
package app.insights.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Locale;

import app.insights.model.WeeklySummary;

public class ScalesReportAdapter
        extends RecyclerView.Adapter {

    /**
     * This is a shallow copy of the caller's list; elements are cast to WeeklySummary when bound.
     */
    private ArrayList items;
    private int primaryColor;
    private int secondaryColor;
    private int highColor;
    private int lowColor;

    public ScalesReportAdapter(final ArrayList items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        // The raw adapter type requires a cast to the holder created in onCreateViewHolder.
        bindItem((ScalesViewHolder) holder, i);
    }

    public void bindItem(final ScalesViewHolder holder, final int i) {
        holder.insight = (WeeklySummary)items.get(i);
        // holder.insight and summary refer to the same object.
        WeeklySummary summary = holder.insight;

        holder.nameView.setText(summary.getLabel());

        // Each value is compared against its baseline.
        Double val = holder.insight.getMean();
        Double spr = summary.getSpread();
        Double dyn = summary.getDynamic();

        Double oldVal = summary.getBaselineMean();
        Double oldSpr = summary.getBaselineSpread();
        Double oldDyn = summary.getBaselineDynamic();

        // Each figure is shown with one decimal in the default locale, or a dash when null. Unlike
        // the top-five percentages, these values are not multiplied by 100.
        holder.valueView.setText(val != null ? String.format(Locale.getDefault(), "%.1f", val) : "–");
        holder.spreadView.setText(spr != null ? String.format(Locale.getDefault(), "%.1f", spr) : "–");
        holder.dynamicView.setText(dyn != null ? String.format(Locale.getDefault(), "%.1f", dyn) : "–");

        // Example: a mean of 5.3 against a baseline of 4.9 gives a change near 0.4, shown as
        // "+0.4" in the high color. A mean of 7.0 against 3.5 gives 3.5, shown as "+4" because
        // %.0f rounds half up.
        if (val != null && oldVal != null) {
            // This is a plain difference in the metric's own units, so a baseline of zero still
            // produces a change.
            double delta = val - oldVal;
            if (delta >= 0) {
                holder.valueDeltaView.setTextColor(highColor);
                holder.valueDeltaView.setText(String.format(Locale.getDefault(), (delta < 1d ? "+%.1f" : "+%.0f"), delta));
            } else {
                holder.valueDeltaView.setTextColor(lowColor);
                holder.valueDeltaView.setText(String.format(Locale.getDefault(), (delta > -1d ? "%.1f" : "%.0f"), delta));
            }
        } else {
            holder.valueDeltaView.setTextColor(secondaryColor);
            holder.valueDeltaView.setText("–");
        }

        // The same rule applies to spread. Zero or more is colored high and gets a plus sign, and
        // changes under one unit keep a decimal: -0.3 shows "-0.3" and -2.7 shows "-3" in the low
        // color.
        if (spr != null && oldSpr != null) {
            double delta = spr - oldSpr;
            if (delta >= 0) {
                holder.spreadDeltaView.setTextColor(highColor);
                holder.spreadDeltaView.setText(String.format(Locale.getDefault(), (delta < 1d ? "+%.1f" : "+%.0f"), delta));
            } else {
                holder.spreadDeltaView.setTextColor(lowColor);
                holder.spreadDeltaView.setText(String.format(Locale.getDefault(), (delta > -1d ? "%.1f" : "%.0f"), delta));
            }
        } else {
            holder.spreadDeltaView.setTextColor(secondaryColor);
            holder.spreadDeltaView.setText("–");
        }

        // The same rule applies again to dynamic. A null current or baseline value gives a dash in
        // the secondary color.
        if (dyn != null && oldDyn != null) {
            double delta = dyn - oldDyn;
            if (delta >= 0) {
                holder.dynamicDeltaView.setTextColor(highColor);
                holder.dynamicDeltaView.setText(String.format(Locale.getDefault(), (delta < 1d ? "+%.1f" : "+%.0f"), delta));
            } else {
                holder.dynamicDeltaView.setTextColor(lowColor);
                holder.dynamicDeltaView.setText(String.format(Locale.getDefault(), (delta > -1d ? "%.1f" : "%.0f"), delta));
            }
        } else {
            holder.dynamicDeltaView.setTextColor(secondaryColor);
            holder.dynamicDeltaView.setText("–");
        }
    }


    @Override
    public ScalesViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_scales, parent, false);

        Context ctx = parent.getContext();

        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
        // resolveAttribute with resolveRefs true yields the color resource id behind the theme
        // attribute, and getColor turns that id into a color int.
        secondaryColor = ctx.getColor(tv.resourceId);

        tv = new TypedValue();

        ctx.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        primaryColor = ctx.getColor(tv.resourceId);

        // These fixed resource colors mark rises and falls whatever the theme.
        highColor = ContextCompat.getColor(ctx, R.color.const_color_high);
        lowColor = ContextCompat.getColor(ctx, R.color.const_color_low);

        // All color fields are reassigned at each holder creation and shared by every row.
        return new ScalesViewHolder(view);
    }


    /**
     * Item view holder.
     */
    public class ScalesViewHolder extends RecyclerView.ViewHolder {
        public WeeklySummary insight;
        public View root;

        public TextView nameView;
        public TextView valueView;
        public TextView spreadView;
        public TextView dynamicView;
        public TextView valueDeltaView;
        public TextView spreadDeltaView;
        public TextView dynamicDeltaView;

        public ScalesViewHolder(View view) {
            super(view);

            root = view;

            nameView = view.findViewById(R.id.tv_ihwr_name);
            valueView = view.findViewById(R.id.tv_ihwr_val);
            spreadView = view.findViewById(R.id.tv_ihwr_spr);
            dynamicView = view.findViewById(R.id.tv_ihwr_dyn);
            valueDeltaView = view.findViewById(R.id.tv_ihwr_val_delta);
            spreadDeltaView = view.findViewById(R.id.tv_ihwr_spr_delta);
            dynamicDeltaView = view.findViewById(R.id.tv_ihwr_dyn_delta);
        }

        @Override
        public String toString() {
            // Appends the displayed label to the default holder description.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }
}
