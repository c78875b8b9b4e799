/*
 * Binds UsageRecord rows to a RecyclerView, showing a share of use as a percentage and a duration
 * in minutes, each with a coloured change against its baseline. onCreateViewHolder inflates the
 * row, stores the parent's context and resolves the status colours. bindItem needs that context
 * for the placeholder test and for duration formatting, so it works only after a holder has been
 * created and before onDetachedFromRecyclerView clears the context. A row whose name matches the
 * nothing_noticeable string is a placeholder that hides every number.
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

public class UnusualUsageAdapter extends RecyclerView.Adapter
{
    /**
     * Set in onCreateViewHolder and cleared on detach; bindItem reads it with no null check.
     */
    private Context context;
    private ArrayList items;
    private int secondaryColor;
    private int highColor;
    private int lowColor;

    public UnusualUsageAdapter(ArrayList items)
    {
        // Keeps the caller's list itself, so changes made to it later show up on the next bind.
        this.items = items;
    }

    public class UnusualUsageViewHolder extends RecyclerView.ViewHolder
    {
        public View view;
        public ImageView icon;
        public TextView nameText, valueText, deltaValueText, percentText, percentDeltaText;
        public UsageRecord usage;

        public UnusualUsageViewHolder(View view)
        {
            super(view);
            this.view = view;
            this.icon = (ImageView) view.findViewById(R.id.iv_ihwr_unusual_usage_icon);
            this.nameText = (TextView) view.findViewById(R.id.tv_ihwr_unusual_usage_name);
            this.valueText = (TextView) view.findViewById(R.id.tv_ihwr_unusual_usage_val);
            this.deltaValueText = (TextView) view.findViewById(R.id.tv_ihwr_unusual_usage_val_delta);
            this.percentText = (TextView) view.findViewById(R.id.tv_ihwr_unusual_usage_per);
            this.percentDeltaText = (TextView) view.findViewById(R.id.tv_ihwr_unusual_usage_per_delta);
        }

        @NonNull
        @Override
        public String toString()
        {
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }

    /**
     * The placeholder row does not set the icon, so a recycled row can keep an earlier icon there.
     */
    public void bindItem(UnusualUsageViewHolder holder, int position)
    {
        holder.usage = (UsageRecord) items.get(position);
        String usageName = holder.usage.getName();
        holder.nameText.setText(usageName);

        // Compares the name with the resource text as resolved through the stored context.
        if (usageName.equals(context.getString(R.string.nothing_noticeable)))
        {
            holder.valueText.setVisibility(View.GONE);
            holder.percentText.setVisibility(View.GONE);
            holder.deltaValueText.setVisibility(View.GONE);
            holder.percentDeltaText.setVisibility(View.GONE);
        }
        else
        {
            holder.icon.setImageDrawable(holder.usage.getIcon());
            holder.valueText.setVisibility(View.VISIBLE);
            holder.percentText.setVisibility(View.VISIBLE);
            holder.deltaValueText.setVisibility(View.VISIBLE);
            holder.percentDeltaText.setVisibility(View.VISIBLE);
            Double usagePercent = holder.usage.getValue();
            Double baselineUsagePercent = holder.usage.getBaselinePercent();
            String dash = "\u2013";

            // The share is a fraction scaled to percent with one decimal, e.g. 0.123 gives 12.3; a
            // null share shows the dash.
            holder.percentText.setText(usagePercent != null ? String.format(Locale.getDefault(), "%.1f", usagePercent*100) : dash);
            // A null or zero baseline leaves the delta text empty.
            holder.percentDeltaText.setText("");
            if (usagePercent != null && baselineUsagePercent != null && baselineUsagePercent != 0)
            {
                // Difference in percentage points, e.g. a share of 0.15 against a baseline of 0.10
                // gives 5.0.
                double deltaPercent = (usagePercent - baselineUsagePercent)*100;
                if (deltaPercent >= 0)
                {
                    holder.percentDeltaText.setTextColor(highColor);
                    // Changes under one point keep a decimal and larger ones are rounded to whole
                    // points: 0.4 shows +0.4 and 5.0 shows +5. An unchanged share counts as growth
                    // and shows +0.0 in the high colour.
                    holder.percentDeltaText.setText(String.format(Locale.getDefault(), deltaPercent < 1 ? "+%.1f" : "+%.0f", deltaPercent));
                }
                else
                {
                    holder.percentDeltaText.setTextColor(lowColor);
                    // The same rule applies below zero, with the minus coming from the number
                    // itself: -0.3 shows -0.3 and -2.6 shows -3.
                    holder.percentDeltaText.setText(String.format(Locale.getDefault(), deltaPercent > -1 ? "%.1f" : "%.0f", deltaPercent));
                }
            }

            Long usageDuration = holder.usage.getCurrentDuration();
            Long baselineDuration = holder.usage.getDurationMillis();

            // durations are milliseconds, shown as minutes
            holder.valueText.setText(usageDuration != null ? DateUtils.formatDuration(context, usageDuration/60000.0) : dash);
            holder.deltaValueText.setText("");
            // As with the percentage, a null duration or a null or zero baseline leaves the change
            // text empty.
            if (usageDuration != null && baselineDuration != null && baselineDuration != 0)
            {
                // Difference in milliseconds, e.g. 120000 current against 300000 baseline gives
                // -180000.
                double deltaDuration = usageDuration - baselineDuration;
                if (deltaDuration >= 0)
                {
                    holder.deltaValueText.setTextColor(highColor);
                    holder.deltaValueText.setText(String.format(Locale.getDefault(), "+%s", DateUtils.formatDuration(context, deltaDuration/60000.0)));
                }
                else
                {
                    holder.deltaValueText.setTextColor(lowColor);
                    // The format writes the sign and formatDuration gets the magnitude, so -180000
                    // ms is shown as a minus before 3.0 minutes.
                    holder.deltaValueText.setText(String.format(Locale.getDefault(), "-%s", DateUtils.formatDuration(context, Math.abs(deltaDuration/60000.0))));
                }
            }
        }
    }

    @NonNull
    @Override
    public UnusualUsageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_insights_history_weekly_report_unusual_usage, parent, false);
        // Each new holder refreshes this, so it holds the context of the most recent parent.
        context = parent.getContext();
        TypedValue secondaryText = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, secondaryText, true);
        secondaryColor = context.getColor(secondaryText.resourceId);
        highColor = ContextCompat.getColor(context, R.color.const_color_high);
        lowColor = ContextCompat.getColor(context, R.color.const_color_low);
        return new UnusualUsageViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        bindItem((UnusualUsageViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        // After detach, only a later onCreateViewHolder sets the context again.
        context = null;
    }
}
