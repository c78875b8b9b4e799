/*
 * Describes one bar of a schedule view that spans positions start to end, with an inset value that
 * picks its colour, and builds a MaterialButton for it. createButton converts positions to pixels
 * at 2dp per unit and places the button in a RelativeLayout with a top margin of start and the
 * height of the span. Its extra argument styles the button as active or inactive.
 */
package app.settings.sampling;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import info.cyvatix.cyvatix.R;

public class SequenceSegment {

    private int start;
    private int end;
    private int inset;
    private int extra;

    public int getInset() {
        return inset;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    /**
     * Create new SequenceSegment
     *
     * @param start start position
     * @param end   end position
     * @param inset inset value, determines the colour
     * @param extra extra value
     */
    public SequenceSegment(int start, int end, int inset, int extra) {
        this.start = start;
        this.end = end;
        this.inset = inset;
        this.extra = extra;
    }

    /**
     * Create button acccording to segment specs
     *
     * @param context Current context
     * @param extra   Whether the button is active
     * @return Button in proper format acccording to specifications
     */
    public Button createButton(Context context, boolean extra) {
        MaterialButton btn = new MaterialButton(context);
        int color;
        // Only the five inset values listed here get a colour; any other value gives colour 0,
        // which is fully transparent.
        switch (getInset()) {
            case 60:    color = ContextCompat.getColor(context, R.color.colorT_900); break;
            case 120:   color = ContextCompat.getColor(context, R.color.colorT_700); break;
            case 240:   color = ContextCompat.getColor(context, R.color.colorT_500); break;
            case 360:   color = ContextCompat.getColor(context, R.color.colorT_300); break;
            case 540:   color = ContextCompat.getColor(context, R.color.colorT_100); break;
            default:    color = 0; break;
        }
        btn.setBackgroundColor(color);
        btn.setPadding(0,0,0,0);
        btn.setMinHeight(0);
        btn.setMinWidth(0);
        btn.setCornerRadius(4);
        btn.setAlpha(extra ? 0.9F : 0.5F);

        Resources r = context.getResources();
        // Active buttons get 6dp side margins and 6dp of elevation, inactive ones 3dp margins and
        // none.
        int shift = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (extra ? 6 : 3), r.getDisplayMetrics());
        // Each position unit is 2dp, e.g. start 30 and end 45 give a 60dp top offset and a 30dp
        // height.
        int posY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getStart()*2, r.getDisplayMetrics());
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (getEnd()-getStart())*2, r.getDisplayMetrics());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.setMargins(shift, posY, shift, 0);
        btn.setLayoutParams(layoutParams);
        btn.setElevation(extra ? shift : 0);

        // Set clickability
        btn.setEnabled(extra);
        // An inactive button is disabled and ignores clicks, focus and long clicks.
        btn.setClickable(extra);
        btn.setFocusable(extra);
        btn.setLongClickable(extra);

        return btn;
    }

    /**
     * @return  the custom string representation of a Sequence of segments
     */
    @Override
    public String toString() {
        // For example, start 30, end 45 and inset 60 give "30 to 45 with 60".
        return Integer.toString(start) + " to " + Integer.toString(end) + " with " + Integer.toString(inset);
    }
}
