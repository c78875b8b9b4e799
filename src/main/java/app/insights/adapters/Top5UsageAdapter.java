/*
 * Shows a numbered list of UsageRecord rows, each with an icon, a name, a share with its change
 * and a duration with its change. The constructor keeps the caller's list itself rather than a
 * copy. onCreateViewHolder stores the parent's context and the delta colors in fields. bindItem
 * formats durations through DateUtils using that stored context. onDetachedFromRecyclerView sets
 * the context back to null, so it holds a value only from the time a holder is created until the
 * adapter is detached.
 */
package app.insights.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Locale;

import app.insights.model.UsageRecord;
import app.util.DateUtils;

public class Top5UsageAdapter extends RecyclerView.Adapter {

    /**
     * data instances
     */
    private ArrayList items;
    /**
     * context reference
     */
    private Context context;
    /**
     * style instances
     */
    private int secondaryColor;
    private int positiveColor;
    private int negativeColor;

    /**
     * constructor
     * @param items list data model
     */
    public Top5UsageAdapter(ArrayList<UsageRecord> items) {
        // Stores the caller's list directly, so any change to it is seen by getItemCount and
        // bindItem the next time RecyclerView calls them.
        this.items = items;
    }

    /**
     * bind data elements
     * @param holder view holder
     * @param position list item position
     */
    public void bindItem(final Top5UsageViewHolder holder, int position) {
        // get item
        holder.item = (UsageRecord) items.get(position);
        // get rank
        holder.rank.setText(String.format(Locale.getDefault(), "%d.", position+1));
        // set item title and icon
        holder.icon.setImageDrawable(holder.item.getIcon());
        // The drawable comes straight from the item, and each bind replaces the previous row's
        // icon.
        holder.name.setText(holder.item.getName());
        // get & format data
        Double period = holder.item.getPercentValue();
        Double lastPeriod = holder.item.getBaselinePercent();
        // Shares are fractions shown as percentage numbers: 0.415 shows as 41.5.
        holder.percent.setText(
                period != null
                        ? String.format(Locale.getDefault(), "%.1f", period*100.0)
                        : "–"
        );
        // get & format delta
        if (period != null && lastPeriod != null && lastPeriod != 0d) {
            // set color by difference
            Double change = (period - lastPeriod) * 100d;
            // The percent delta is in points and is cleared below when no baseline exists.
            if(change >= 0) {
                // Example: 0.40 against a baseline of 0.35 gives 5.0 points, shown as +5; 0.358
                // against 0.35 gives 0.8, shown as +0.8.
                holder.percentDelta.setTextColor(positiveColor);
                holder.percentDelta.setText(String.format(Locale.getDefault(),change < 1 ? "+%.1f" : "+%.0f", change));
            } else {
                holder.percentDelta.setTextColor(negativeColor);
                holder.percentDelta.setText(String.format(Locale.getDefault(), change > -1 ? "%.1f" : "%.0f", change));
            }
        } else {
            // A missing or zero baseline leaves this field empty rather than showing an en dash.
            holder.percentDelta.setText("");
        }
        // get & format data
        Long period2 = holder.item.getBaselineDurationMillis();
        // getBaselineDurationMillis gives the duration that is shown, and getDurationMillis is the
        // value it is compared against.
        Long lastPeriod2 = holder.item.getDurationMillis();
        // Milliseconds are divided by 60000 to give minutes for formatDuration: 5400000 ms becomes
        // 90.0 minutes.
        holder.value.setText(
                period2 != null
                        ? DateUtils.formatDuration(context, ((double)period2) / 60000d)
                        : "–"
        );
        // get & format delta
        if (period2 != null && lastPeriod2 != null && lastPeriod2 != 0d) {
            // set color by difference
            Double change = (double) (period2 - lastPeriod2);
            // The difference is taken in long milliseconds before it becomes a double. For
            // example, 3600000 minus 1800000 gives 1800000, which is passed on as 30 minutes.
            if(change >= 0) {
                holder.valueDelta.setTextColor(positiveColor);
                holder.valueDelta.setText(String.format(Locale.getDefault(),"+%s", DateUtils.formatDuration(context, change / 60000d)));
            } else {
                holder.valueDelta.setTextColor(negativeColor);
                // formatDuration is given the absolute value and the minus sign is added here, so
                // it only ever receives zero or positive minutes.
                holder.valueDelta.setText(String.format(Locale.getDefault(), "-%s", DateUtils.formatDuration(context, Math.abs(change / 60000d))));
            }
        } else {
            // As with the share, a missing or zero comparison value leaves the field empty.
            holder.valueDelta.setText("");
        }
    }

    @NonNull
    @Override
    public Top5UsageAdapter.Top5UsageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // get view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_insights_history_weekly_report_top5_usage, parent, false);
        // get context reference
        context = parent.getContext();
        // get theme color
        TypedValue textColorSecondary = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, textColorSecondary, true);
        secondaryColor = context.getColor(textColorSecondary.resourceId);
        // get positive color
        positiveColor = ContextCompat.getColor(context, R.color.const_color_high);
        // get negative color
        negativeColor = ContextCompat.getColor(context, R.color.const_color_low);
        // create new view holder
        return new Top5UsageAdapter.Top5UsageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((Top5UsageAdapter.Top5UsageViewHolder)holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // detach context;
        super.onDetachedFromRecyclerView(recyclerView);
        // Drops the stored context once the adapter leaves its RecyclerView; it is set again the
        // next time a holder is created.
        context = null;
    }

    /**
     * Provide a reference to the views for each data item
     */
    public class Top5UsageViewHolder extends RecyclerView.ViewHolder{
        public View rootView;
        public UsageRecord item;
        public TextView rank;
        public ImageView icon;
        public TextView name;
        public TextView value;
        public TextView valueDelta;
        public TextView percent;
        public TextView percentDelta;

        public Top5UsageViewHolder(View v) {
            super(v);
            rootView = v;
            rank = v.findViewById(R.id.tv_ihwr_top5_usage_rank);
            icon = v.findViewById(R.id.iv_ihwr_top5_usage_icon);
            name = v.findViewById(R.id.tv_ihwr_top5_usage_name);
            value = v.findViewById(R.id.tv_ihwr_top5_usage_val);
            valueDelta = v.findViewById(R.id.tv_ihwr_top5_usage_val_delta);
            percent = v.findViewById(R.id.tv_ihwr_top5_usage_per);
            percentDelta = v.findViewById(R.id.tv_ihwr_top5_usage_per_delta);
        }

        @NonNull
        @Override
        public String toString() {
            // Includes the name text so holders can be told apart in logs.
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
