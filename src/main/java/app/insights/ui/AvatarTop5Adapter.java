/*
 * Fills a ranked list of period breakdown rows, each showing a position number, an avatar glyph, a
 * name, a percentage and a signed change. onCreateViewHolder loads theme colors, the avatar font,
 * the avatar string array and the "alone" label into adapter fields that every holder shares.
 * Binding therefore depends on at least one holder having been created first, which RecyclerView
 * does before any bind. bindItem then reads one PeriodBreakdown and writes text and colors into
 * that holder's views.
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

import app.insights.model.PeriodBreakdown;

public class AvatarTop5Adapter
        extends RecyclerView.Adapter {

    /**
     * Elements are cast to PeriodBreakdown only when bound, so a list holding any other type fails
     * at bind time with a ClassCastException.
     */
    private ArrayList items;
    private int primaryColor;
    private int secondaryColor;
    private int highColor;
    private int lowColor;
    private Typeface avatarFont;
    private String[] avatars;
    private String aloneText;

    public AvatarTop5Adapter(final ArrayList items) {
        // Copying the list means later additions or removals in the caller's list do not reach
        // this adapter.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        // The adapter is declared raw, so the holder arrives as the base type and is cast to the
        // holder type this adapter creates.
        bindItem((AvatarTop5ViewHolder) holder, i);
    }


    public void bindItem(final AvatarTop5ViewHolder holder, final int i) {
        holder.avatar = (PeriodBreakdown)items.get(i);

        // The rank label comes from the list position, not from the breakdown: position 0 shows
        // "1." and position 4 shows "5.".
        holder.rankView.setText(String.format(Locale.getDefault(), "%d.", i + 1));

        // Rank -1 rows have no avatar, so the icon view is cleared and the name becomes the
        // "alone" text.
        if (holder.avatar.getRank() != -1) {
            holder.iconView.setTypeface(avatarFont);
            // getCode indexes the avatar string array, so it must lie between 0 and the array
            // length minus one, or this throws ArrayIndexOutOfBoundsException.
            holder.iconView.setText(avatars[holder.avatar.getCode()]);
            try {
                // Color.parseColor throws IllegalArgumentException for an unrecognised color
                // string; the exception is only logged, and the view keeps its current text color.
                holder.iconView.setTextColor(Color.parseColor(holder.avatar.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.nameView.setText(holder.avatar.getName());
        } else {
            holder.iconView.setText("");
            holder.nameView.setText(aloneText);
        }

        Double peak = holder.avatar.getMinValue();
        Double mean = holder.avatar.getMaxValue();

        // The value is shown as a percentage with one decimal in the default locale: 0.234 becomes
        // "23.4", or "23,4" where the decimal separator is a comma. A null value shows a dash.
        holder.percentView.setText(peak != null ? String.format(Locale.getDefault(), "%.1f", peak * 100d) : "–");

        if (peak != null && mean != null && mean != 0d) {
            // Example: a getMinValue of 0.5 and a getMaxValue of 0.25 give a delta of 25.0.
            double delta = (peak - mean) * 100d;
            // Zero counts as a rise and gets a plus sign. Changes under one point keep a decimal,
            // and larger ones are rounded half up: 0.42 shows "+0.4", 25.0 shows "+25", -0.3 shows
            // "-0.3" and -2.7 shows "-3".
            if (delta >= 0) {
                holder.deltaView.setTextColor(highColor);
                holder.deltaView.setText(String.format(Locale.getDefault(), (delta < 1d ? "+%.1f" : "+%.0f"), delta));
            } else {
                holder.deltaView.setTextColor(lowColor);
                holder.deltaView.setText(String.format(Locale.getDefault(), (delta > -1d ? "%.1f" : "%.0f"), delta));
            }
        } else {
            // Missing values, or a getMaxValue of zero, give a neutral dash in the theme's
            // secondary text color.
            holder.deltaView.setTextColor(secondaryColor);
            holder.deltaView.setText("–");
        }
    }


    @Override
    public AvatarTop5ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_insights_history_weekly_report_top5, parent, false);

        Context ctx = parent.getContext();

        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
        // resolveAttribute with resolveRefs true fills resourceId with the color resource behind
        // the theme attribute, and getColor turns that id into a color int.
        secondaryColor = ctx.getColor(tv.resourceId);

        tv = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        primaryColor = ctx.getColor(tv.resourceId);

        highColor = ContextCompat.getColor(ctx, R.color.const_color_high);
        lowColor = ContextCompat.getColor(ctx, R.color.const_color_low);

        // These shared fields are reloaded each time a holder is created, so the values from the
        // most recent creation's context apply to every row.
        avatarFont = TypefaceLoader.loadTypeface(ctx, "fonts/avatar.ttf");
        avatars = ctx.getResources().getStringArray(R.array.avatars);
        aloneText = ctx.getString(R.string.alone);

        return new AvatarTop5ViewHolder(view);
    }


    /**
     * Item view holder.
     */
    public class AvatarTop5ViewHolder extends RecyclerView.ViewHolder {
        public PeriodBreakdown avatar;
        public View root;

        public TextView rankView;
        public TextView iconView;
        public TextView nameView;
        public TextView percentView;
        public TextView deltaView;

        public AvatarTop5ViewHolder(View view) {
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
            // Appends the currently displayed name to the default holder description.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }
}
