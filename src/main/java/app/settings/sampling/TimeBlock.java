/*
 * Describes one block of a day by a position, a start hour and minute, a FixedRandomOption
 * duration and a slot, and renders it two ways. getLabel turns the duration into localized text.
 * buildButtons lays the block out as colored MaterialButtons on a vertical day column scaled at 2
 * dp per 5 minutes, 576 dp for a full day. A block that runs past midnight is split into a piece
 * ending at the bottom of the column and a piece starting at its top.
 */
package app.settings.sampling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

public class TimeBlock {
    private int position;
    private int startHour;
    private int startMinute;
    private FixedRandomOption duration;
    private int slot;

    public TimeBlock(int position, int startHour, int startMinute, FixedRandomOption duration, int slot) {
        this.position = position;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.duration = duration;
        this.slot = slot;
    }

    public int getPosition() { return position; }

    public int getStartHour() {
        return startHour;
    }

    public int getSlot() {
        return slot;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public FixedRandomOption getDuration() {
        return duration;
    }

    public String getLabel(Context context) {
        String label;
        // FIXED_0 is labelled with a literal "0"; any option not listed gets an empty string.
        switch (duration) {
            case FIXED_15:
                // The count both picks the plural form and fills the format argument, e.g. 15
                // minutes.
                label = context.getResources().getQuantityString(R.plurals.count_minutes_long, 15, 15);
                break;
            case FIXED_30:
                label = context.getResources().getQuantityString(R.plurals.count_minutes_long, 30, 30);
                break;
            case FIXED_60:
                label = context.getResources().getQuantityString(R.plurals.count_hours_long, 1, 1);
                break;
            case FIXED_120:
                label = context.getResources().getQuantityString(R.plurals.count_hours_long, 2, 2);
                break;
            case FIXED_0:
                label = "0";
                break;
            default:
                label = "";
        }
        return label;
    }

    public ArrayList buildButtons(Context context, boolean isEnabled) {

        ArrayList<MaterialButton> buttons = new ArrayList<>();

        // End of the block; a duration of 0 is drawn as 15 minutes
        int duration = this.duration.get_random_minutes();
        if (duration == 0) duration = 15;
        // Whole-day minutes divided by 60, so this can reach 24 or more. Start 23:30 with 60
        // minutes gives (1410 + 60) / 60 = 24 and endMinute (30 + 60) % 60 = 30.
        int endHour = (startHour * 60 + startMinute + duration) / 60;
        int endMinute = (startMinute + duration) % 60;

        // Color
        int color = 0;
        // Each fixed duration maps to its own color resource; an option not listed leaves color at
        // 0.
        switch (this.duration) {
            case FIXED_0:
                color = ContextCompat.getColor(context, R.color.colorD0_1100);
                break;
            case FIXED_15:
                color = ContextCompat.getColor(context, R.color.colorD0_900);
                break;
            case FIXED_30:
                color = ContextCompat.getColor(context, R.color.colorD0_700);
                break;
            case FIXED_60:
                color = ContextCompat.getColor(context, R.color.colorD0_500);
                break;
            case FIXED_120:
                color = ContextCompat.getColor(context, R.color.colorD0_300);
                break;
        }

        MaterialButton button = new MaterialButton(context);
        button.setBackgroundTintList(ColorStateList.valueOf(color));
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setInsetBottom(0);
        button.setInsetTop(0);
        // Disabled blocks are drawn fainter.
        button.setAlpha(isEnabled ? 0.9f : 0.5f);

        // Side margin is 6 dp when enabled and 3 dp when disabled; the pixel value is also reused
        // as the elevation.
        int horizontalMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isEnabled ? 6f : 3f, context.getResources().getDisplayMetrics());

        // Minutes since midnight times 2/5 dp, e.g. 08:30 is 510 / 5 * 2 = 204 dp.
        float startTopDp = (startHour * 60 + startMinute) / 5f * 2f;
        int startY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startTopDp, context.getResources().getDisplayMetrics());

        float heightDp;
        if (endHour < 24) {
            heightDp = (endHour * 60 + endMinute) / 5f * 2f;
        } else {
            // blocks past midnight are cut at the end of the day
            heightDp = 24 * 60 / 5f * 2f;
        }
        // Bottom minus top: 08:30 plus 60 minutes ends at 570 / 5 * 2 = 228 dp, giving a 24 dp
        // tall button.
        float durationHeightDp = heightDp - startTopDp;
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, durationHeightDp, context.getResources().getDisplayMetrics());

        // RelativeLayout.LayoutParams extends MarginLayoutParams, which makes the cast below
        // valid.
        ViewGroup.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightPx
        );
        ((ViewGroup.MarginLayoutParams) p).setMargins(horizontalMarginPx, startY, horizontalMarginPx, 0);

        button.setLayoutParams(p);
        button.setElevation(isEnabled ? horizontalMarginPx : 0);
        button.setEnabled(isEnabled);
        button.setClickable(isEnabled);
        button.setFocusable(isEnabled);
        button.setLongClickable(isEnabled);

        buttons.add(button);

        // The overflow piece starts at the top with no top margin. For 23:30 plus 60 minutes, the
        // first piece spans 564 to 576 dp and this one is (0 * 60 + 30) / 5 * 2 = 12 dp.
        if (endHour >= 24) {
            button = new MaterialButton(context);
            button.setBackgroundTintList(ColorStateList.valueOf(color));
            button.setPadding(0, 0, 0, 0);
            button.setMinHeight(0);
            button.setMinWidth(0);
            button.setInsetBottom(0);
            button.setInsetTop(0);
            button.setAlpha(isEnabled ? 0.9f : 0.5f);

            heightDp = ((endHour - 24) * 60 + endMinute) / 5f * 2f;
            heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, context.getResources().getDisplayMetrics());

            p = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, heightPx
            );
            ((ViewGroup.MarginLayoutParams) p).setMargins(horizontalMarginPx, 0, horizontalMarginPx, 0);

            button.setLayoutParams(p);
            button.setElevation(isEnabled ? horizontalMarginPx : 0);
            button.setEnabled(isEnabled);
            button.setClickable(isEnabled);
            button.setFocusable(isEnabled);
            button.setLongClickable(isEnabled);

            buttons.add(button);
        }
        // One button normally, two for a block crossing midnight, both with the same color and
        // enabled state.
        return buttons;
    }
}
