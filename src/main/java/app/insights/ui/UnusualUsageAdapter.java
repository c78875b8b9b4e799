/*
 * Lists UsageRecord rows in a RecyclerView, each showing an icon, a name, a percent share and a
 * duration, plus coloured changes against a baseline. A row whose name equals the localized
 * nothing_noticeable string is shown as a message only, with all four value views hidden. The
 * context and colours are taken in onCreateViewHolder and the context is dropped in
 * onDetachedFromRecyclerView, while bindItem needs the context both for that name check and for
 * formatting durations. The adapter keeps the caller's list object rather than a copy.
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

public class UnusualUsageAdapter extends RecyclerView.Adapter {

    private ArrayList items;
    private Context context;
    /**
     * Resolved each time a holder is created; the secondary text colour comes from the theme
     * attribute's resource id.
     */
    private int secondaryColor, highColor, lowColor;

    public UnusualUsageAdapter(ArrayList items) {
        this.items = items;
    }

    @Override
    public UnusualUsageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_unusual_usage, parent, false);
        // Kept for bindItem, which uses it for the string comparison and for
        // DateUtils.formatDuration.
        context = parent.getContext();

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        secondaryColor = context.getColor(typedValue.resourceId);
        highColor = ContextCompat.getColor(context, R.color.const_color_high);
        lowColor = ContextCompat.getColor(context, R.color.const_color_low);
        return new UnusualUsageViewHolder(view);
    }

    public void bindItem(UnusualUsageViewHolder holder, int position) {
        holder.item = (UsageRecord) items.get(position);
        String name = holder.item.getName();
        holder.name.setText(name);
        // The message row is recognised only by its text, so a record with exactly that name also
        // loses its values; a null context, set before the first holder is created or after
        // detaching, makes this call throw a NullPointerException.
        if(name.equals(context.getString(R.string.nothing_noticeable))) {
            // Values are hidden here and made visible again in the other branch.
            holder.value.setVisibility(View.GONE);
            holder.valueDelta.setVisibility(View.GONE);
            holder.percent.setVisibility(View.GONE);
            holder.percentDelta.setVisibility(View.GONE);
        } else {
            // Only rows that show values set the icon from the record.
            holder.icon.setImageDrawable(holder.item.getIcon());
            holder.value.setVisibility(View.VISIBLE);
            holder.valueDelta.setVisibility(View.VISIBLE);
            holder.percent.setVisibility(View.VISIBLE);
            holder.percentDelta.setVisibility(View.VISIBLE);
            Double percent = holder.item.getPercentValue(), percentBaseline = holder.item.getBaselinePercent();
            Long value = holder.item.getValueMillis(), baseline = holder.item.getDurationMillis();

            // A fraction of 0.12 shows as "12.0"; a null percent shows an en dash.
            holder.percent.setText(percent != null ? String.format(Locale.getDefault(), "%.1f",
                    percent * 100) : "\u2013");
            // Only with a non-zero baseline; otherwise the delta text stays empty.
            holder.percentDelta.setText("");
            if (percent != null && percentBaseline != null && percentBaseline != 0) {
                // The change is in percentage points, e.g. 0.30 against 0.22 gives 8.0, shown as
                // "+8"; 0.5 shows "+0.5", and -1.4 shows "-1". Values between -1 and 1 keep one
                // decimal so that small changes do not round to zero.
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
            }

            // Milliseconds are turned into minutes for formatDuration, e.g. 1,200,000 ms becomes
            // 20.0.
            holder.value.setText(value != null ? DateUtils.formatDuration(context,
                    value / 60000.0) : "\u2013");
            // Cleared first so that a recycled holder shows no old change when the checks below
            // fail.
            holder.valueDelta.setText("");
            if (value != null && baseline != null && baseline != 0) {
                // E.g. 600,000 ms against a baseline of 1,500,000 ms gives -900,000 ms, passed to
                // formatDuration as 15 minutes by its absolute value and shown behind a "-".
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
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates UnusualUsageViewHolder instances.
        bindItem((UnusualUsageViewHolder)holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases the context once the adapter leaves its RecyclerView; the next
        // onCreateViewHolder sets it again.
        context = null;
    }

    public class UnusualUsageViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public TextView name, value, valueDelta, percent, percentDelta;
        public ImageView icon;
        public UsageRecord item;

        public UnusualUsageViewHolder(View view) {
            super(view);
            root = view;
            icon = view.findViewById(R.id.iv_ihwr_unusual_usage_icon);
            name = view.findViewById(R.id.tv_ihwr_unusual_usage_name);
            value = view.findViewById(R.id.tv_ihwr_unusual_usage_val);
            valueDelta = view.findViewById(R.id.tv_ihwr_unusual_usage_val_delta);
            percent = view.findViewById(R.id.tv_ihwr_unusual_usage_per);
            percentDelta = view.findViewById(R.id.tv_ihwr_unusual_usage_per_delta);
        }

        @Override
        public String toString() {
            // Appends the current name text to the default holder description.
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
