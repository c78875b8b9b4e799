/*
 * Binds rows of unusual usage entries: an optional icon glyph, a name, a frequency as a percentage
 * and an odds figure. For each UsageBreakdown, the frequency comes from getCurrentValue and the
 * odds from getDeltaValue. onCreateViewHolder loads the icon typeface into a field that bindItem
 * reads.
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

import app.insights.model.UsageBreakdown;

public class UnusualAdapter extends RecyclerView.Adapter {

    public class UnusualViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView iconView;
        public TextView nameView;
        public TextView percentView;
        public TextView orView;
        public UsageBreakdown item;

        public UnusualViewHolder(View view) {
            super(view);
            rootView = view;
            iconView = (TextView) view.findViewById(R.id.tv_ihwr_unusual_icon);
            nameView = (TextView) view.findViewById(R.id.tv_ihwr_unusual_name);
            percentView = (TextView) view.findViewById(R.id.tv_ihwr_unusual_per);
            orView = (TextView) view.findViewById(R.id.tv_ihwr_unusual_or);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }

    /**
     * Copy of the constructor's list, isolated from later changes by the caller.
     */
    private ArrayList items;
    private Typeface iconTypeface;

    public UnusualAdapter(ArrayList items) {
        this.items = new ArrayList(items);
    }

    public void bindItem(UnusualViewHolder holder, int position) {

        holder.item = (UsageBreakdown) items.get(position);

        // The icon, typeface and color are set only when an icon exists; otherwise the icon is
        // cleared.
        if (holder.item.getIcon() != null) {
            holder.iconView.setTypeface(iconTypeface);
            holder.iconView.setText(holder.item.getIcon());
            // An unparseable color string is printed and ignored, leaving the icon's earlier text
            // color.
            try {
                holder.iconView.setTextColor(Color.parseColor(holder.item.getColor()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            holder.iconView.setText("");
        }

        holder.nameView.setText(holder.item.getName());

        // UnusualAvatarAdapter reads these two values the other way round.
        Double frequency = holder.item.getCurrentValue();
        Double odds = holder.item.getDeltaValue();

        // The %% yields a literal percent sign, so 0.125 shows "12.5%"; a null frequency leaves
        // the field empty.
        holder.percentView.setText(frequency != null ?
                String.format(Locale.getDefault(), "%.1f%%", 100 * frequency) : "");

        // Null odds shows an empty string. Odds above 99.9 show ">100", while 3.14
        // shows "3.1".
        if (odds != null) {
            // The cut is inclusive, so exactly 99.9 still shows "99.9", while 99.95 shows ">100".
            holder.orView.setText(odds <= 99.9 ?
                    String.format(Locale.getDefault(), "%.1f", odds) : ">100" );
        } else {
            holder.orView.setText("");
        }
    }

    @Override
    public UnusualViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.listitem_insights_history_weekly_report_unusual, parent, false);

        // Reloaded for each new holder; bindItem applies whichever typeface was stored last.
        iconTypeface =
                TypefaceLoader.loadTypeface(parent.getContext(), "fonts/MaterialIcons.ttf");
        return new UnusualViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((UnusualViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
