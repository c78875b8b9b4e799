/*
 * A compound button that shows an icon glyph next to a label, both read from XML attributes, with
 * a compact or regular layout chosen when it is inflated. Clicks land on the inner layout, which
 * passes them through onClick to the one listener stored by setOnClickListener.
 */
package info.cyvatix.cyvatix.utils.ui_elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.cyvatix.cyvatix.R;

import app.util2.StyleableAttributes;

import app.util.TypefaceLoader;

public class Button_IconText extends LinearLayout implements View.OnClickListener{

    private TextView iconView;
    private TextView textView;

    //listener
    OnClickListener clickListener;

    public Button_IconText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        // Values are read by their position in StyleableAttributes.buttonIconText: the icon is at
        // 0, the small flag at 1 and the text at 2. The small flag defaults to false when it is
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.buttonIconText);

        CharSequence btnIcon = a.getText(0);
        CharSequence btnText = a.getText(2);

        boolean small = a.getBoolean(1, false);

        a.recycle();

        //inflate view
        int layout = small ? R.layout.button_icontext_small : R.layout.button_icontext;
        // The attributes must be read before inflating because the small flag picks the layout.
        // Inflate attaches the chosen layout to this view, so bindViews can then find its
        // children.
        inflate(context, layout, this);
        bindViews(context);

        //set values
        setText(btnText);
        setIcon(btnIcon);
    }

    private void bindViews(Context context) {
        iconView = findViewById(R.id.btnit_icon);
        textView = findViewById(R.id.btnit_text);
        LinearLayout ll = findViewById(R.id.btnit_ll);

        Typeface typeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        iconView.setTypeface(typeface);

        ll.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener receives the inner layout view, not this button.
        if(clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }

    public void setColor(int color){
        iconView.setTextColor(color);
        textView.setTextColor(color);
    }

    public void setIcon(CharSequence iconCode){
        iconView.setText(iconCode);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }
}
