/*
 * A list-row toggle with an icon glyph, a label and a checkbox, kept in step with a selected flag
 * held here. The state can change in three ways: a row click flips it in onClick, a direct tap on
 * the checkbox reaches the checked-change listener, and setSelected sets it from code. Each path
 * goes through updateState, which swaps the background and syncs the checkbox. The listener is
 * called for the first two paths but not for setSelected.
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

import app.util.TypefaceLoader;

public class Button_ListItemToggle extends ConstraintLayout implements View.OnClickListener{

    int iconIndex = 0;
    int textIndex = 1;

    private TextView iconView;
    private TextView textView;
    private MaterialCheckBox checkBox;

    //listener
    OnClickListener clickListener;
    private boolean selected;

    public Button_ListItemToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.button_toggle, this);

        // iconIndex and textIndex follow the order of this array.
        int[] attributesList = new int[] {R.attr.btn_toggle_icon, R.attr.btn_toggle_text};
        TypedArray a = context.obtainStyledAttributes(attrs, attributesList);

        CharSequence btnIcon = a.getText(iconIndex);
        CharSequence btnText = a.getText(textIndex);

        a.recycle();

        bindViews(context);

        setText(btnText);
        setIcon(btnIcon);
    }

    private void bindViews(Context context) {
        iconView = findViewById(R.id.btn_toggle_icon);
        textView = findViewById(R.id.btn_toggle_text);
        ConstraintLayout cl = findViewById(R.id.btn_toggle_cl);

        Typeface typeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        iconView.setTypeface(typeface);

        checkBox = findViewById(R.id.cb_toggle);
        selected = false;
        // The checkbox is set before its listener is attached, so this first sync fires nothing.
        checkBox.setChecked(selected);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // This guard separates the cases. After onClick or setSelected the flag already
            // matches isChecked, so nothing happens. Only a tap on the checkbox itself finds them
            // different; it copies the new value and calls the listener with the row layout as the
            // view.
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

    private void updateState(){
        if(selected){
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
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

    public String getText(){
        return (String) textView.getText();
    }

    @Override
    public void onClick(View v) {
        // A row click flips the state first; updateState then syncs the checkbox, whose listener
        // finds the states matching and leaves the callback to this method.
        selected = !selected;
        updateState();
        if(clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returning false reports touches on the outer view as unhandled. Clicks are handled by
        // the inner row layout.
        return false;
    }

    public void setColorIcon(int color){
        iconView.setTextColor(color);
    }

    public void setColorText(int color){
        textView.setTextColor(color);
    }

    public void setIcon(CharSequence symbol){
        iconView.setText(symbol);
    }

    @Override
    public void setSelected(boolean select) {
        // Calling this with the current value still reapplies the background; for example,
        // setSelected(false) on a new row sets the selectable drawable.
        selected = select;
        updateState();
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

}
