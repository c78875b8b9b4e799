/*
 * Binds the same unusual-entry row layout from WeeklyBreakdown items, where the item id decides
 * how much of the row is filled. Unlike UnusualAdapter, the frequency comes from getDeltaValue and
 * the odds from getCurrentValue. onCreateViewHolder loads the icon typeface, the avatars string
 * array and the none text into fields, and binding reads them.
 */
package app.insights.ui;

import android.content.Context;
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

import app.insights.model.WeeklyBreakdown;

public class UnusualAvatarAdapter extends RecyclerView.Adapter {

    public class UnusualAvatarViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView iconView;
        public TextView nameView;
        public TextView percentView;
        public TextView orView;
        public WeeklyBreakdown item;

        public UnusualAvatarViewHolder(View view) {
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

    private ArrayList items;
    private Typeface iconTypeface;
    /**
     * Filled from the avatars string array each time a holder is created.
     */
    private String[] avatarNames;
    private String noneText;

    public UnusualAvatarAdapter(ArrayList items) {
        this.items = new ArrayList(items);
    }

    public void bindItem(UnusualAvatarViewHolder holder, int position) {

        holder.item = (WeeklyBreakdown) items.get(position);

        // Ids split three ways: above 0 gets icon and name, 0 gets the name with a blank icon, and
        // below 0, such as -1, gets a blank icon and the none text.
        if (holder.item.getId() > 0) {
            holder.iconView.setTypeface(iconTypeface);
            holder.iconView.setText(holder.item.getIcon());
            try {
                // An unparseable color string is printed and skipped, so the icon keeps its
                // earlier text color.
                holder.iconView.setTextColor(Color.parseColor(holder.item.getColor()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            holder.iconView.setText("");
        }

        if (holder.item.getId() > -1) {
            holder.nameView.setText(holder.item.getName());
        } else {
            holder.nameView.setText(noneText);
        }

        Double frequency = holder.item.getDeltaValue();
        Double odds = holder.item.getCurrentValue();

        // A fraction of 0.07 shows as "7.0%"; a null frequency leaves the field empty.
        holder.percentView.setText(frequency != null ?
                String.format(Locale.getDefault(), "%.1f%%", 100 * frequency) : "");

        // Null odds shows an empty string. Odds above 99.9 show ">100", while 3.14 shows "3.1".
        if (odds != null) {
            // Only null odds blank the field; zero odds show "0.0".
            holder.orView.setText(odds <= 99.9 ?
                    String.format(Locale.getDefault(), "%.1f", odds) : ">100" );
        } else {
            holder.orView.setText("");
        }
    }

    @Override
    public UnusualAvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.listitem_insights_history_weekly_report_unusual, parent, false);

        Context context = parent.getContext();

        iconTypeface =
                TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        avatarNames = context.getResources().getStringArray(R.array.avatars);
        // Shown as the name for rows whose id is below -1 or equal to it.
        noneText = context.getString(R.string.none);
        return new UnusualAvatarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((UnusualAvatarViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
