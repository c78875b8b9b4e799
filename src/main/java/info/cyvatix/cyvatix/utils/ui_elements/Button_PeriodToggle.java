/*
 * A period row toggle with an icon glyph, a label, an optional subtitle that can show a start
 * date, and a checkbox kept in step with a selected flag. Selection works as in the other checkbox
 * rows: updateState chooses one of four backgrounds from selectedAtStart and selected. Row clicks
 * and checkbox taps call the listener, but setSelected does not. setSince turns a timestamp into
 * the subtitle, using a date pattern and a format string that bindViews loads from resources.
 */
package info.cyvatix.cyvatix.utils.ui_elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.checkbox.MaterialCheckBox;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.TypefaceLoader;

public class Button_PeriodToggle extends ConstraintLayout implements View.OnClickListener{

    int iconIndex = 0;
    int textIndex = 1;
    int subTextIndex = 2;

    private TextView iconView;
    private TextView textView;
    private TextView subTextView;
    private SimpleDateFormat dateFormat;
    private String sinceFormat;
    private MaterialCheckBox checkBox;
    private boolean selectedAtStart = false;

    //listener
    OnClickListener clickListener;
    private boolean selected;

    public Button_PeriodToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.button_period_toggle, this);

        // subTextIndex and the other indices follow the order of this array.
        int[] attributesList = new int[] {R.attr.btn_p_t_icon, R.attr.btn_p_t_text, R.attr.btn_p_t_subtext};
        TypedArray a = context.obtainStyledAttributes(attrs, attributesList);

        CharSequence btnIcon = a.getText(iconIndex);
        CharSequence btnText = a.getText(textIndex);
        CharSequence btnSubText = a.getText(subTextIndex);

        a.recycle();

        bindViews(context);

        setText(btnText);
        setIcon(btnIcon);
        // The subtitle is set from XML whatever its value. Its visibility is left to the layout
        // until setSubTextVisible or setSince is called.
        setSubText(btnSubText);
    }

    private void bindViews(Context context) {
        iconView = findViewById(R.id.btn_p_t_icon);
        textView = findViewById(R.id.btn_p_t_text);
        subTextView = findViewById(R.id.btn_p_t_subtext);
        ConstraintLayout cl = findViewById(R.id.btn_p_t_cl);

        Typeface typeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        iconView.setTypeface(typeface);

        checkBox = findViewById(R.id.cb_p_t);
        selected = false;

        // The date pattern comes from a string resource and uses the device's default locale. Both
        // formats are built once here and reused by every setSince call.
        dateFormat = new SimpleDateFormat(context.getString(R.string.date), Locale.getDefault());
        sinceFormat = context.getString(R.string.since_);

        checkBox.setChecked(selected);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // A direct checkbox tap is the only path that finds the flag and the checkbox
            // different. It copies the value, repaints and calls the listener with the row layout.
            if(selected != isChecked){
                selected = isChecked;
                updateState();

                //callback
                if(clickListener != null)
                    clickListener.onClick(cl);
            }
        });

        cl.setOnClickListener(this);
    }

    /**
     * This method is public, so callers can repaint after setSelectedAtStart. For example,
     * selectedAtStart false with selected true gives the highlight drawable.
     */
    public void updateState(){
        if(selectedAtStart){
            if(selected)
            {
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
                if(!checkBox.isChecked())
                    checkBox.setChecked(true);
            }
            else
            {
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_unselected));
                if(checkBox.isChecked())
                    checkBox.setChecked(false);
            }
        } else {
            if(selected)
            {
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected_highlight));
                if(!checkBox.isChecked())
                    checkBox.setChecked(true);
            }
            else
            {
                setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
                if(checkBox.isChecked())
                    checkBox.setChecked(false);
            }
        }
    }

    /**
     * GONE removes the subtitle from the layout, so the row takes no space for it; VISIBLE
     * restores it.
     */
    public void setSubTextVisible(boolean visible){
        if(visible)
            subTextView.setVisibility(VISIBLE);
        else
            subTextView.setVisibility(GONE);
    }

    public String getText(){
        return (String) textView.getText();
    }

    @Override
    public void onClick(View v) {
        // The state is flipped before the listener is called; the checkbox sync finds the states
        // matching and leaves the callback to this method.
        selected = !selected;
        updateState();
        if(clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returning false reports touches on the outer view as unhandled. Clicks are taken by the
        // inner row layout.
        return false;
    }

    public void setColorIcon(int color){
        iconView.setTextColor(color);
    }

    public void setColorSubText(int color){
        subTextView.setTextColor(color);
    }

    public void setColorText(int color){
        textView.setTextColor(color);
    }

    public void setIcon(CharSequence symbol){
        iconView.setText(symbol);
    }

    @Override
    public void setSelected(boolean select) {
        selected = select;
        updateState();
    }

    public void setSince(long since){
        // since is milliseconds since the epoch. It is formatted with the date pattern in the
        // default time zone and passed as the only argument to the since format string. The
        // subtitle is then made visible even if the layout or a caller had hidden it.
        setSubText(String.format(sinceFormat, dateFormat.format(new Date(since))));
        setSubTextVisible(true);
    }

    public void setSubText(CharSequence text) {
        this.subTextView.setText(text);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public boolean getSelected(){
        return selected;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    /**
     * This only stores the flag. Call updateState or setSelected afterwards for the background to
     * reflect it.
     */
    public void setSelectedAtStart(boolean selectedAtStart){
        this.selectedAtStart = selectedAtStart;
    }
}
