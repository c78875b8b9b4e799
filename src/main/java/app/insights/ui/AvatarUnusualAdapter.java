/*
 * Fills a list of unusual period breakdown rows, each with an avatar glyph, a name, a percentage
 * and a second figure read from getMeanValue. onCreateViewHolder loads the avatar font, the avatar
 * string array and the "alone" label into adapter fields shared by all holders, and bindItem reads
 * them for each row. The rank decides what appears. A rank above zero shows both glyph and name, a
 * rank of zero shows only the name, and a rank below zero shows only the "alone" label.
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

import app.insights.model.PeriodBreakdown;

import app.util.TypefaceLoader;

public class AvatarUnusualAdapter
            extends RecyclerView.Adapter {

    private ArrayList items;
    private Typeface avatarFont;
    private String aloneText;
    private String[] avatars;

    public AvatarUnusualAdapter(final ArrayList items) {
        // The copy keeps later changes to the caller's list out of this adapter; elements are cast
        // to PeriodBreakdown when bound.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        // The raw adapter type means the holder must be cast to the type created in
        // onCreateViewHolder.
        bindItem((AvatarUnusualViewHolder) holder, i);
    }


    public void bindItem(final AvatarUnusualViewHolder holder, final int i) {
        holder.entry = (PeriodBreakdown)items.get(i);

        if (holder.entry.getRank() > 0) {
            holder.iconView.setTypeface(avatarFont);
            // getCode must be a valid index into the avatar array, otherwise this throws
            // ArrayIndexOutOfBoundsException.
            holder.iconView.setText(avatars[holder.entry.getCode()]);
            try {
                // An unparseable color string is only logged, and the view keeps its current text
                // color.
                holder.iconView.setTextColor(Color.parseColor(holder.entry.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.iconView.setText("");
        }

        // Example: a rank of 0 fails the glyph test above but passes this one, so the row shows an
        // empty icon next to the entry's name.
        if (holder.entry.getRank() > -1) {
            holder.nameView.setText(holder.entry.getName());
        } else {
            holder.nameView.setText(aloneText);
        }

        Double peak = holder.entry.getMinValue();
        Double or = holder.entry.getMeanValue();
        // Example: 0.05 shows "5.0%". A null value leaves the view empty rather than showing a
        // dash.
        holder.percentView.setText(peak != null ? String.format(Locale.getDefault(), "%.1f%%", peak * 100d) : "");

        // When the mean is null the field is left empty.
        if (or != null) {
            // Values up to 99.9 keep one decimal, so 12.34 shows "12.3", while 150 shows ">100".
            holder.orView.setText(or <= 99.9d ? String.format(Locale.getDefault(), "%.1f", or) : ">100");
        } else {
            holder.orView.setText("");
        }
    }


    @Override
    public AvatarUnusualViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_unusual, parent, false);

        Context ctx = parent.getContext();

        // These resources are reloaded on every holder creation and shared by all holders.
        avatarFont = TypefaceLoader.loadTypeface(ctx, "fonts/avatar.ttf");
        avatars = ctx.getResources().getStringArray(R.array.avatars);
        aloneText = ctx.getString(R.string.alone);

        return new AvatarUnusualViewHolder(view);
    }


    /**
     * Item view holder.
     */
    public class AvatarUnusualViewHolder extends RecyclerView.ViewHolder {
        public PeriodBreakdown entry;
        public View root;

        public TextView iconView;
        public TextView nameView;
        public TextView percentView;
        public TextView orView;

        public AvatarUnusualViewHolder(View view) {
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
