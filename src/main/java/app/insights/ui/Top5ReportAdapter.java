/*
 * Fills a ranked list of daily breakdown rows, each with a position number, an icon glyph drawn in
 * a Material Icons font, a name, a percentage and a signed change. onCreateViewHolder loads theme
 * colors, the fixed high and low colors and the icon font into adapter fields shared by every
 * holder. bindItem uses these fields for each row. The change is the difference between
 * getPeakValue and getAverageValue, expressed in percentage points.
 */
package app.insights.ui;

import android.content.Context;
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

import app.insights.model.DailyBreakdown;

public class Top5ReportAdapter
        extends RecyclerView.Adapter {

    private ArrayList items;
    private int primaryColor;
    private int secondaryColor;
    private int highColor;
    private int lowColor;
    private Typeface iconFont;

    public Top5ReportAdapter(final ArrayList items) {
        // Copying the list means later changes to the caller's list do not reach this adapter;
        // elements are cast to DailyBreakdown when bound.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        // The raw adapter type requires a cast to the holder created in onCreateViewHolder.
        bindItem((Top5ViewHolder) holder, i);
    }


    public void bindItem(final Top5ViewHolder holder, final int i) {
        holder.insight = (DailyBreakdown)items.get(i);

        // The rank label comes from the list index, so index 2 shows "3.".
        holder.rankView.setText(String.format(Locale.getDefault(), "%d.", i + 1));

        holder.iconView.setTypeface(iconFont);
        // The text from getIcon is drawn with the icon font, so it is expected to name a glyph in
        // that font.
        holder.iconView.setText(holder.insight.getIcon());
        try {
            // An unparseable color string is only logged, and the view keeps its current text
            // color.
            holder.iconView.setTextColor(Color.parseColor(holder.insight.getColor()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.nameView.setText(holder.insight.getName());

        Double peak = holder.insight.getPeakValue();
        Double mean = holder.insight.getAverageValue();

        // Example: 0.234 shows "23.4" in the default locale, and a null value shows a dash.
        holder.percentView.setText(peak != null ? String.format(Locale.getDefault(), "%.1f", peak * 100d) : "–");

        // An average of zero is treated like a missing one, so only a dash appears.
        if (peak != null && mean != null && mean != 0d) {
            // Example: a peak of 0.5 against an average of 0.25 gives 25.0, shown as "+25" in the
            // high color, while a change of 0.004 becomes 0.4 and shows "+0.4".
            double delta = (peak - mean) * 100d;
            if (delta >= 0) {
                holder.deltaView.setTextColor(highColor);
                holder.deltaView.setText(String.format(Locale.getDefault(), (delta < 1d ? "+%.1f" : "+%.0f"), delta));
            } else {
                // Falls keep a decimal only above -1: -0.3 shows "-0.3" and -2.7 shows "-3".
                holder.deltaView.setTextColor(lowColor);
                holder.deltaView.setText(String.format(Locale.getDefault(), (delta > -1d ? "%.1f" : "%.0f"), delta));
            }
        } else {
            holder.deltaView.setTextColor(secondaryColor);
            holder.deltaView.setText("–");
        }
    }


    @Override
    public Top5ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_top5, parent, false);

        Context ctx = parent.getContext();

        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
        secondaryColor = ctx.getColor(tv.resourceId);

        tv = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        primaryColor = ctx.getColor(tv.resourceId);

        highColor = ContextCompat.getColor(ctx, R.color.const_color_high);
        lowColor = ContextCompat.getColor(ctx, R.color.const_color_low);

        // The colors and the font are reloaded at each holder creation and shared by every holder.
        iconFont = TypefaceLoader.loadTypeface(ctx, "fonts/MaterialIcons.ttf");

        return new Top5ViewHolder(view);
    }


    /**
     * Item view holder.
     */
    public class Top5ViewHolder extends RecyclerView.ViewHolder {
        public DailyBreakdown insight;
        public View root;

        public TextView rankView;
        public TextView iconView;
        public TextView nameView;
        public TextView percentView;
        public TextView deltaView;

        public Top5ViewHolder(View view) {
            super(view);

            root = view;

            rankView = view.findViewById(R.id.tv_ihwr_top5_rank);

            iconView = view.findViewById(R.id.tv_ihwr_top5_icon);
            nameView = view.findViewById(R.id.tv_ihwr_top5_name);
            percentView = view.findViewById(R.id.tv_ihwr_top5_per);
            deltaView = view.findViewById(R.id.tv_ihwr_top5_delta);
        }

        @Override
        public String toString() {
            // Appends the displayed name to the default holder description.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }
}
