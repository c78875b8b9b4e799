/*
 * Binds a list of insight items into rows that show a label, a colored icon glyph, a percentage
 * and a count pair. onCreateViewHolder inflates a row, and the holder looks up its four text views
 * once. onBindViewHolder passes each row to bindItem, which reads the item at that position and
 * fills the views. The typeface given to the constructor is shared by every row's icon and is
 * released when the adapter is detached.
 */
package insights;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Locale;

public class BaAdditionalAdapter extends RecyclerView.Adapter<BaAdditionalAdapter.BaAdditionalViewHolder> {

    private Typeface typeface;

    /**
     * Raw list whose elements are cast to InsightsFragment.InsightItem on every bind, so any other
     * element type throws ClassCastException there.
     */
    private ArrayList items;

    public class BaAdditionalViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView iconView;
        public final TextView labelView;
        public final TextView countTotalView;
        public final TextView percentView;

        public BaAdditionalViewHolder(final View view) {
            super(view);
            itemView = view;
            iconView = (TextView) view.findViewById(R.id.tv_icon);
            labelView = (TextView) view.findViewById(R.id.tv_label);
            // The percentage is written into the view with id tv_or.
            percentView = (TextView) view.findViewById(R.id.tv_or);
            countTotalView = (TextView) view.findViewById(R.id.tv_count_total);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }

    }

    public BaAdditionalAdapter(ArrayList items, Typeface typeface) {
        this.items = items;
        this.typeface = typeface;
    }

    public void bindItem(BaAdditionalViewHolder holder, int position) {
        holder.labelView.setText(((InsightsFragment.InsightItem) items.get(position)).getDescription());
        double percent = ((InsightsFragment.InsightItem) items.get(position)).getScore();
        // Rows with a score of 1 or less keep their label and have the other views cleared, so a
        // recycled holder does not show a previous row's values.
        if (percent > 1) {
            holder.iconView.setText(((InsightsFragment.InsightItem) items.get(position)).getId());
            try {
                // The item's title is parsed as a color string. Any exception from parsing is
                // caught, and a fixed fallback color is used instead.
                holder.iconView.setTextColor(Color.parseColor(((InsightsFragment.InsightItem) items.get(position)).getTitle()));
            } catch (Exception e) {
                e.printStackTrace();
                holder.iconView.setTextColor(Color.parseColor("#607D8B"));
            }
            holder.iconView.setTypeface(typeface);

            // Values above 99.9 are capped on screen: 99.95 shows ">100", while 45.26 shows "45.3"
            // with the default locale's decimal separator.
            if (percent > 99.9) {
                holder.percentView.setText(">100");
            } else {
                holder.percentView.setText(String.format(Locale.getDefault(), "%.1f", percent));
            }
            // The count and position are written as "count/position", so 3 and 12 give "3/12". The
            // %d pattern needs integer values.
            holder.countTotalView.setText(String.format(Locale.getDefault(), "%d/%d", ((InsightsFragment.InsightItem) items.get(position)).getCount(), ((InsightsFragment.InsightItem) items.get(position)).getPosition()));
        } else {
            holder.iconView.setText("");
            holder.percentView.setText("");
            holder.countTotalView.setText("");
        }
    }

    @Override
    public BaAdditionalViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.listitem_event_ba_additional, viewGroup, false);
        return new BaAdditionalViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BaAdditionalViewHolder holder, int pos) {
        bindItem(holder, pos);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Drops the reference to the shared typeface once the adapter leaves its RecyclerView.
        typeface = null;
    }

}
