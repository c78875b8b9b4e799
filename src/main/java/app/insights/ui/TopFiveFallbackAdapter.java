/*
 * Binds the same ranked row layout as the usage top-five list from WeeklyBreakdown items, with a
 * placeholder row for items whose id is -1. The share shown comes from getDeltaValue and is
 * compared against getBaselineValue to give the change. onCreateViewHolder caches theme colors,
 * the icon typeface and the none text in fields, and bindItem reads them, so a holder must be
 * created before any bind.
 */
package app.insights.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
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

import app.util.TypefaceLoader;

import app.insights.model.WeeklyBreakdown;

public class TopFiveFallbackAdapter extends RecyclerView.Adapter {

    public class TopFiveFallbackViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView rankView;
        public TextView iconView;
        public TextView nameView;
        public TextView percentView;
        public TextView deltaView;
        public WeeklyBreakdown item;

        public TopFiveFallbackViewHolder(View view) {
            super(view);
            rootView = view;
            rankView = (TextView) view.findViewById(R.id.tv_ihwr_top5_rank);
            iconView = (TextView) view.findViewById(R.id.tv_ihwr_top5_icon);
            nameView = (TextView) view.findViewById(R.id.tv_ihwr_top5_name);
            percentView = (TextView) view.findViewById(R.id.tv_ihwr_top5_per);
            deltaView = (TextView) view.findViewById(R.id.tv_ihwr_top5_delta);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }

    /**
     * Label shown in place of a name for the placeholder row; set in onCreateViewHolder.
     */
    private String noneText;
    private Typeface iconTypeface;
    private int secondaryColor;
    private int primaryColor;
    private int highColor;
    private int lowColor;

    private ArrayList items;

    public TopFiveFallbackAdapter(ArrayList items) {
        this.items = new ArrayList(items);
    }

    public void bindItem(TopFiveFallbackViewHolder holder, int position) {

        holder.item = (WeeklyBreakdown) items.get(position);

        // The rank is one-based, so position 4 shows "5.".
        holder.rankView.setText(String.format(Locale.getDefault(), "%d.", position + 1));

        // An id of -1 shows noneText and clears the icon.
        if (holder.item.getId() != -1) {
            holder.iconView.setTypeface(iconTypeface);
            holder.iconView.setText(holder.item.getIcon());
            // A color string that Color.parseColor rejects is printed and skipped, leaving the
            // icon's earlier text color.
            try {
                holder.iconView.setTextColor(Color.parseColor(holder.item.getColor()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            holder.nameView.setText(holder.item.getName());
        } else {
            // Only the text is cleared; the typeface and color left on a recycled view don't show
            // with empty text.
            holder.iconView.setText("");
            holder.nameView.setText(noneText);
        }

        // getDeltaValue supplies the share shown and serves as the current side of the delta.
        Double currentValue = holder.item.getDeltaValue();
        Double baseValue = holder.item.getBaselineValue();

        // A fraction of 0.42 shows as "42.0"; null shows an en dash.
        holder.percentView.setText(currentValue != null ?
                String.format(Locale.getDefault(), "%.1f", 100.0 * currentValue) : "\u2013");

        // The delta is in percentage points: 0.30 against 0.35 gives about -5.0, shown as "-5" in
        // the low color. A change between -1 and 0, such as -0.3, keeps one decimal. Exactly zero
        // counts as a rise and shows "+0.0" in the high color. A null value or a null or zero
        // baseline gives a dash in the secondary color.
        if (currentValue != null && baseValue != null && baseValue != 0) {
            double change = 100.0 * (currentValue - baseValue);
            if (change >= 0) {
                holder.deltaView.setTextColor(highColor);
                holder.deltaView.setText(String.format(Locale.getDefault(),
                        change < 1 ? "+%.1f" : "+%.0f", change));
            } else {
                holder.deltaView.setTextColor(lowColor);
                holder.deltaView.setText(String.format(Locale.getDefault(),
                        change > -1 ? "%.1f" : "%.0f", change));
            }
        } else {
            holder.deltaView.setTextColor(secondaryColor);
            holder.deltaView.setText("\u2013");
        }
    }

    @Override
    public TopFiveFallbackViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.listitem_insights_history_weekly_report_top5, parent, false);
        Context context = parent.getContext();
        TypedValue value = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Each theme attribute gives a resource id that getColor turns into a color; this is
        // redone for every new holder.
        theme.resolveAttribute(android.R.attr.textColorSecondary, value, true);
        secondaryColor = context.getColor(value.resourceId);
        TypedValue value1 = new TypedValue();
        theme.resolveAttribute(android.R.attr.textColorPrimary, value1, true);
        primaryColor = context.getColor(value1.resourceId);
        highColor = ContextCompat.getColor(context, R.color.const_color_high);
        lowColor = ContextCompat.getColor(context, R.color.const_color_low);
        iconTypeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        // Loaded here so bindItem can show it for placeholder rows.
        noneText = context.getString(R.string.none);
        return new TopFiveFallbackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TopFiveFallbackViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
