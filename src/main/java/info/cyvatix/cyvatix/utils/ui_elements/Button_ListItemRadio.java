/*
 * A list-row radio item with an icon glyph, a label and a radio indicator. A row click only passes
 * the click to the stored listener and does not change the selection. The owner must call
 * setSelected, which swaps the background and syncs the radio button. The selected flag lives in
 * this class and is read back through getSelected.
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

import com.google.android.material.radiobutton.MaterialRadioButton;

import info.cyvatix.cyvatix.R;

import app.util.TypefaceLoader;

public class Button_ListItemRadio extends ConstraintLayout implements View.OnClickListener{

    int iconIndex = 0;
    int textIndex = 1;

    private TextView iconView;
    private TextView textView;
    private MaterialRadioButton radioButton;

    //listener
    OnClickListener clickListener;
    private boolean selected;

    public Button_ListItemRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.button_radio, this);

        // The attribute array is built here, so iconIndex and textIndex must match its order: the
        // icon is at 0 and the text at 1.
        int[] attributesList = new int[] {R.attr.btn_rb_icon, R.attr.btn_rb_text};
        TypedArray a = context.obtainStyledAttributes(attrs, attributesList);

        CharSequence btnIcon = a.getText(iconIndex);
        CharSequence btnText = a.getText(textIndex);

        a.recycle();

        bindViews(context);

        setText(btnText);
        setIcon(btnIcon);
    }

    private void bindViews(Context context) {
        iconView = findViewById(R.id.btn_rb_icon);
        textView = findViewById(R.id.btn_rb_text);
        ConstraintLayout cl = findViewById(R.id.btn_rb);

        Typeface typeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        iconView.setTypeface(typeface);

        radioButton = findViewById(R.id.btn_rb_rb);
        selected = false;
        radioButton.setChecked(selected);
        // The radio button cannot take clicks or focus, so taps on it fall through to the row. Its
        // checked state changes only through updateState.
        radioButton.setClickable(false);
        radioButton.setFocusable(false);

        cl.setOnClickListener(this);
    }

    private void updateState(){
        if(selected){
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_listitem_selected));
            if(!radioButton.isChecked())
                radioButton.setChecked(true);
        }
        else
        {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_selectable));
            if(radioButton.isChecked())
                radioButton.setChecked(false);
        }
    }

    public String getText(){
        return (String) textView.getText();
    }

    @Override
    public void onClick(View v) {
        // Selection is left unchanged here. The listener, which is given the inner row view,
        // decides whether to call setSelected.
        if(clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returning false reports touches that reach this outer view as unhandled, so later events
        // of that gesture are not delivered to it.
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
