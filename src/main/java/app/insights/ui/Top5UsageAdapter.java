/*
 * Shows a ranked list of UsageRecord rows in a RecyclerView: rank, icon, name, a percent share and
 * a duration, each with a signed, coloured change against a baseline. The context and colours are
 * taken in onCreateViewHolder, and the context is dropped again in onDetachedFromRecyclerView.
 * bindItem formats durations with that context, so it works only between those two calls. The
 * adapter keeps the caller's list object itself, so changes to that list appear on the next bind.
 */
package app.insights.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Locale;

import app.insights.model.UsageRecord;
import app.util.DateUtils;

public class Top5UsageAdapter extends RecyclerView.Adapter {

    private ArrayList items;
    private Context context;
    /**
     * Resolved each time a holder is created; the secondary text colour comes from the theme
     * attribute's resource id.
     */
    private int secondaryColor, highColor, lowColor;

    public Top5UsageAdapter(ArrayList items) {
        this.items = items;
    }

    @Override
    public Top5ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_top5_usage, parent, false);
        // Kept for bindItem, which passes it to DateUtils.formatDuration.
        context = parent.getContext();

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        secondaryColor = context.getColor(typedValue.resourceId);
        highColor = ContextCompat.getColor(context, R.color.const_color_high);
        lowColor = ContextCompat.getColor(context, R.color.const_color_low);
        return new Top5ViewHolder(view);
    }

    public void bindItem(Top5ViewHolder holder, int position) {
        holder.item = (UsageRecord) items.get(position);
        // Rank is the one-based position followed by a dot, e.g. position 0 shows "1.", using the
        // default locale's digits.
        holder.rank.setText(String.format(Locale.getDefault(), "%d.", position + 1));
        holder.icon.setImageDrawable(holder.item.getIcon());
        holder.name.setText(holder.item.getName());
        // Percent values are fractions of 1; the baseline duration is taken from
        // getDurationMillis().
        Double percent = holder.item.getPercentValue(), percentBaseline = holder.item.getBaselinePercent();
        Long value = holder.item.getValueMillis(), baseline = holder.item.getDurationMillis();

        // A fraction of 0.253 shows as "25.3"; a null percent shows an en dash.
        holder.percent.setText(percent != null ? String.format(Locale.getDefault(), "%.1f",
                percent * 100) : "\u2013");
        // The delta is shown only with a non-zero baseline. Otherwise the delta view is
        // cleared.
        if(percent != null && percentBaseline != null && percentBaseline != 0) {
            // The change is in percentage points, e.g. 0.25 against 0.20 gives 5.0, shown as "+5";
            // a change of 0.4 shows "+0.4", -0.3 shows "-0.3" and -2.6 shows "-3". Values between
            // -1 and 1 keep one decimal so that small changes do not round to zero.
            double percentDev = (percent - percentBaseline) * 100;
            if (percentDev >= 0) {
                holder.percentDelta.setTextColor(highColor);
                holder.percentDelta.setText(String.format(Locale.getDefault(),
                        percentDev < 1 ? "+%.1f" : "+%.0f", percentDev));
            } else {
                holder.percentDelta.setTextColor(lowColor);
                holder.percentDelta.setText(String.format(Locale.getDefault(),
                        percentDev > -1 ? "%.1f" : "%.0f", percentDev));
            }
        } else {
            holder.percentDelta.setText("");
        }

        // Milliseconds are turned into minutes for formatDuration, e.g. 5,400,000 ms becomes 90.0.
        holder.value.setText(value != null ? DateUtils.formatDuration(context,
                value / 60000.0) : "\u2013");
        if(value != null && baseline != null && baseline != 0) {
            // E.g. 5,400,000 ms against a baseline of 3,600,000 ms gives 1,800,000 ms, passed as
            // 30 minutes and shown with a leading "+"; a negative change is formatted by its
            // absolute value behind a "-".
            double durDev = value - baseline;
            if (durDev >= 0) {
                holder.valueDelta.setTextColor(highColor);
                holder.valueDelta.setText(String.format(Locale.getDefault(), "+%s",
                        DateUtils.formatDuration(context, durDev / 60000F)));
            } else {
                holder.valueDelta.setTextColor(lowColor);
                holder.valueDelta.setText(String.format(Locale.getDefault(), "-%s",
                        DateUtils.formatDuration(context, Math.abs(durDev / 60000F))));
            }
        } else {
            holder.valueDelta.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates Top5ViewHolder instances.
        bindItem((Top5ViewHolder)holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases the context once the adapter leaves its RecyclerView; the next
        // onCreateViewHolder sets it again.
        context = null;
    }

    public class Top5ViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public TextView rank, name, value, valueDelta, percent, percentDelta;
        public ImageView icon;
        public UsageRecord item;

        public Top5ViewHolder(View view) {
            super(view);
            root = view;
            rank = view.findViewById(R.id.tv_ihwr_top5_usage_rank);
            icon = view.findViewById(R.id.iv_ihwr_top5_usage_icon);
            name = view.findViewById(R.id.tv_ihwr_top5_usage_name);
            value = view.findViewById(R.id.tv_ihwr_top5_usage_val);
            valueDelta = view.findViewById(R.id.tv_ihwr_top5_usage_val_delta);
            percent = view.findViewById(R.id.tv_ihwr_top5_usage_per);
            percentDelta = view.findViewById(R.id.tv_ihwr_top5_usage_per_delta);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
