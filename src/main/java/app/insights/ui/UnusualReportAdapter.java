/*
 * Fills a list of unusual daily breakdown rows, each with an icon glyph, a name, a percentage and
 * a second figure read from getTotalValue. onCreateViewHolder loads the Material Icons font into a
 * field shared by every holder. bindItem formats one DailyBreakdown per row and leaves a field
 * empty wherever its value is null.
 */
package app.insights.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Locale;

import app.util.TypefaceLoader;

import app.insights.model.DailyBreakdown;

public class UnusualReportAdapter
            extends RecyclerView.Adapter {

    private ArrayList items;
    private Typeface iconFont;

    public UnusualReportAdapter(final ArrayList items) {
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
        bindItem((UnusualViewHolder) holder, i);
    }


    public void bindItem(final UnusualViewHolder holder, final int i) {
        holder.insight = (DailyBreakdown)items.get(i);

            // With no icon the icon view is cleared.
            if (holder.insight.getIcon() != null) {
                holder.iconView.setTypeface(iconFont);
                // The text from getIcon is drawn with the icon font, so it is expected to name a
                // glyph in that font.
                holder.iconView.setText(holder.insight.getIcon());
                try {
                    // An unparseable color string is only logged, and the view keeps its current
                    // text color.
                    holder.iconView.setTextColor(Color.parseColor(holder.insight.getColor()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.iconView.setText("");
            }

        holder.nameView.setText(holder.insight.getName());

        Double peak = holder.insight.getPeakValue();
        Double or = holder.insight.getTotalValue();
        // Example: 0.05 shows "5.0%", and a null value leaves the view empty rather than showing a
        // dash.
        holder.percentView.setText(peak != null ? String.format(Locale.getDefault(), "%.1f%%", peak * 100d) : "");

        // A null value leaves the field empty.
        if (or != null) {
            // Values up to 99.9 keep one decimal, so 12.34 shows "12.3", while 150 shows ">100".
            holder.orView.setText(or <= 99.9d ? String.format(Locale.getDefault(), "%.1f", or) : ">100");
        } else {
            holder.orView.setText("");
        }
    }


    @Override
    public UnusualViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_unusual, parent, false);

        // The font is reloaded at each holder creation, and bindItem relies on it having been set
        // at least once.
        iconFont = TypefaceLoader.loadTypeface(parent.getContext(), "fonts/MaterialIcons.ttf");

        return new UnusualViewHolder(view);
    }


    /**
     * Item view holder.
     */
    public class UnusualViewHolder extends RecyclerView.ViewHolder {
        public DailyBreakdown insight;
        public View root;

        public TextView iconView;
        public TextView nameView;
        public TextView percentView;
        public TextView orView;

        public UnusualViewHolder(View view) {
            super(view);

            root = view;

            iconView = view.findViewById(R.id.tv_ihwr_unusual_icon);
            nameView = view.findViewById(R.id.tv_ihwr_unusual_name);
            percentView = view.findViewById(R.id.tv_ihwr_unusual_per);
            orView = view.findViewById(R.id.tv_ihwr_unusual_or);
        }

        @Override
        public String toString() {
            // Appends the displayed name to the default holder description.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }
}
