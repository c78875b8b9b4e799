/*
 * A toggle button showing an icon glyph and a label. Its background turns grey when selected and
 * otherwise goes back to the background color it was created with. Construction reads the icon,
 * text and icon style from XML, binds the views and records the starting background color. Each
 * click on the inner layout flips the selected state, repaints, then calls the stored listener.
 * The selected flag is kept in this class and is reported by isSelected in place of the View's own
 * state.
 */
package info.cyvatix.cyvatix.utils.ui_elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import info.cyvatix.cyvatix.R;

import app.util2.StyleableAttributes;

import app.util.TypefaceLoader;

public class Button_IconToggle extends ConstraintLayout implements View.OnClickListener {

    private TextView iconView;
    private TextView textView;

    //listener
    OnClickListener clickListener;
    private boolean selected;
    private IconStyle iconType;
    private int defaultColor;

    public Button_IconToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.button_icontoggle, this);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.buttonIconToggle);

        CharSequence btnIcon = a.getText(0);
        CharSequence btnText = a.getText(1);
        // The icon style must be read before bindViews, because bindViews passes it to
        // setIconFont. An absent attribute is read as 0 before IconStyle.fromInt.
        iconType = IconStyle.fromInt(a.getInt(2, 0));

        a.recycle();

        bindViews(context);

        setText(btnText);
        setIcon(btnIcon);

        defaultColor = Color.TRANSPARENT;
        // The View constructor has already applied any XML background. Only a plain color is kept:
        // a drawable background leaves defaultColor transparent, so deselecting then clears that
        // background.
        Drawable background = this.getBackground();
        if (background instanceof ColorDrawable) {
            defaultColor = ((ColorDrawable) background).getColor();
        }
    }

    private void bindViews(Context context) {
        iconView = findViewById(R.id.tv_listitem_icon);
        textView = findViewById(R.id.tv_listitem_label);
        ConstraintLayout ll = findViewById(R.id.cl_listitem_selectable);

        setIconFont(context, iconType);

        selected = false;
        ll.setOnClickListener(this);
    }

    private void updateBackground(){
        if(selected)
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_400));
        else
            setBackgroundColor(defaultColor);
    }

    public void setIconFont(Context context, IconStyle type){
        Typeface typeface = null;
        // Only material and avatar load a font. Any other style leaves typeface null, and it is
        // passed on as is.
        switch (type){
            case material:
                typeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
                break;
            case avatar:
                typeface = TypefaceLoader.loadTypeface(context, "fonts/avatar.ttf");
                break;
        }
        iconView.setTypeface(typeface);
    }

    public String getText(){
        return (String) textView.getText();
    }

    @Override
    public void onClick(View v) {
        // The state flips before the listener runs, so isSelected inside the callback already
        // returns the new value.
        selected = !selected;
        updateBackground();
        if(clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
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
        updateBackground();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }
}
