/*
 * A toggle view that shows an icon label beside a text label and flips a selected flag whenever
 * its inner layout is tapped. Icon and text come from two XML attributes when the view is
 * inflated, and the icon label gets its own typeface. Each tap toggles the flag, swaps the
 * background drawable to match, and then forwards the tap to the listener stored by
 * setOnClickListener. setCount and getCount expose the flag as 0 or 1.
 */
package info.cyvatix.cyvatix.utils.ui_elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import info.cyvatix.cyvatix.R;

import app.util.TypefaceLoader;

public class Button_PersonToggle extends LinearLayout implements View.OnClickListener {
    /**
     * These are positions in the attribute array built in init: 0 reads btn_pt_icon and 1 reads
     * btn_pt_text, matching the order of the int[] passed to obtainStyledAttributes.
     */
    int iconIndex = 0;
    int textIndex = 1;
    private boolean selected;


    View.OnClickListener clickListener;

    private TextView iconView;
    private TextView textView;
    private int defaultColor;

    public Button_PersonToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // The layout must be inflated before bindViews, because bindViews looks up the child views
        // by id.
        View.inflate(context, R.layout.button_persontoggle, this);

        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{R.attr.btn_pt_icon, R.attr.btn_pt_text});
        CharSequence icon = array.getText(iconIndex);
        CharSequence text = array.getText(textIndex);
        array.recycle();

        bindViews(context);

        setText(text);
        setIcon(icon);

        defaultColor = 0;
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            defaultColor = ((ColorDrawable) background).getColor();
        }
    }


    private void bindViews(Context context) {

        iconView = (TextView) findViewById(R.id.btn_pt_icon);
        textView = (TextView) findViewById(R.id.btn_pt_text);
        LinearLayout ll = (LinearLayout) findViewById(R.id.btn_pt_ll);

        Typeface typeface = TypefaceLoader.loadTypeface(context, "fonts/avatar.ttf");
        iconView.setTypeface(typeface);

        selected = false;

        // The tap handler is attached to the inner layout rather than to this view, so taps on the
        // child are what drive onClick.
        ll.setOnClickListener(this);
    }


    private void updateBackground() {

        if (selected) {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected_more_solid));
        } else {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
        }

    }

    public String getText() {
        return (String)textView.getText();
    }

    @Override
    public void onClick(View v) {
        // The state is flipped and the background redrawn before the listener runs, so the
        // listener already sees the new state through getCount.
        selected = !selected;
        updateBackground();
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returning true means this view consumes every touch event that reaches it.
        super.onTouchEvent(event);
        return true;
    }

    public void setColorIcon(int color) {
        iconView.setTextColor(color);
    }
    public void setColorText(int color) {
        textView.setTextColor(color);
    }

    public void setCount(int count) {
        // Any positive count selects the toggle, and zero or a negative count clears it. For
        // example, setCount(3) makes getCount return 1. The listener is not notified.
        selected = count > 0;
        updateBackground();
    }

    public void setIcon(CharSequence icon) {
        iconView.setText(icon);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public int getCount() {
        return selected ? 1 : 0;
    }

    /**
     * Stores the listener that is notified after the toggle state has changed.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Because super is not called, only onClick, reached through the inner layout, ever
        // invokes this listener.
        clickListener = listener;
    }
}
