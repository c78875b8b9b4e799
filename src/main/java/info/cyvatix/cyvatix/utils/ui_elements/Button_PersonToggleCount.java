/*
 * A compound view that holds a level from 0 to 3, shown by four buttons and a background. Tapping
 * the outer layout steps the level forward and wraps it from 3 back to 0, while tapping button i
 * sets the level to i directly. Both paths call updateButtons to recolour the buttons and swap the
 * background, then notify the stored listener. setCount goes through advance so that the same wrap
 * rule applies.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import info.cyvatix.cyvatix.R;

import app.util.TypefaceLoader;

public class Button_PersonToggleCount extends RelativeLayout implements View.OnClickListener {
    int iconIndex = 0;
    int textIndex = 1;
    /**
     * Current level. Taps only ever produce values 0 to 3, but setCount can store a negative
     * value, because advance only wraps values above 3.
     */
    private int count;

    private int defaultTextColor;
    private int unselectedColor;
    private int selectedColor;
    View.OnClickListener clickListener;

    private TextView iconView;
    private TextView textView;
    private int defaultColor;
    private Button[] buttons;

    public Button_PersonToggleCount(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        inflate(context, R.layout.button_persontoggle_count, this);

        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{R.attr.btn_pt_icon, R.attr.btn_pt_text});
        count = 0;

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

        iconView = (TextView) findViewById(R.id.btn_ptc_icon);
        textView = (TextView) findViewById(R.id.btn_ptc_text);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.btn_ptc_rl);

        Typeface typeface = TypefaceLoader.loadTypeface(context, "fonts/avatar.ttf");
        iconView.setTypeface(typeface);

        // This is read from the text label before any colours change, and it is applied to button
        // 0 whenever the level is 0.
        defaultTextColor = textView.getCurrentTextColor();
        unselectedColor = ContextCompat.getColor(getContext(), R.color.grey_600);
        selectedColor = ContextCompat.getColor(getContext(), R.color.colorAccent);

        rl.setOnClickListener(this);

        buttons = new Button[4];
        buttons[0] = (Button) findViewById(R.id.btn_ptc_btn0);
        buttons[1] = (Button) findViewById(R.id.btn_ptc_btn1);
        buttons[2] = (Button) findViewById(R.id.btn_ptc_btn2);
        buttons[3] = (Button) findViewById(R.id.btn_ptc_btn3);


        for (int i = 0; i < buttons.length; i++) {
            // A per-iteration copy of i, so each anonymous handler captures its own button index.
            final int index = i;
            buttons[i].setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Direct selection skips advance, so no wrapping happens here. The
                            // listener receives the tapped button as v, not this view.
                            count = index;
                            updateButtons();
                            if (clickListener != null) {
                                clickListener.onClick(v);
                            }
                        }
                    }
            );
        }

        // Applies the starting state, level 0, so the buttons are coloured before any input
        // arrives.
        updateButtons();

    }

    private void advance() {

        // Steps forward with wrap-around, for example 3 becomes 4, which is reset to 0.
        count++;
        if (count > 3){
            count = 0;
        }

        updateButtons();
    }

    private void updateButtons() {

        // At level 0 the background is neutral, button 0 keeps the label's original text colour,
        // and buttons 1 to 3 are greyed.
        if (count == 0)  {
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                buttons[0].setTextColor(defaultTextColor);

                for (int i = 1; i <= 3; i++) {
                    buttons[i].setTextColor(unselectedColor);
                }

            } else {
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected_more_solid));

                // Only the button whose index equals the level gets the accent colour. A level
                // outside 0 to 3 leaves every button grey.
                for (int i = 0; i <= 3; i++) {
                    if (i == count) {
                        buttons[i].setTextColor(selectedColor);
                    } else {
                        buttons[i].setTextColor(unselectedColor);
                    }
                }

            }

    }

    @Override
    public void onClick(View v) {
        // The listener receives the inner layout that was tapped, after the level has already
        // advanced.
        advance();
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
        // Stores one less so that advance lands on the requested value and refreshes the buttons.
        // setCount(2) stores 1 and advances to 2. setCount(4) stores 3, advances to 4, and wraps
        // to 0. setCount(-1) stores -2 and ends at -1. The listener is not called.
        this.count = count - 1;
        advance();
    }

    public void setIcon(CharSequence icon) {
        iconView.setText(icon);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public int getCount() {
        return count;
    }

    /**
     * Stores the listener that is notified after the count has changed.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }
}
