/*
 * A list-row toggle like the plain checkbox row, with a choice of icon font and backgrounds that
 * depend on whether the item was selected at start. updateState picks one of four drawables from
 * the pair selectedAtStart and selected, and syncs the checkbox. A row click, a checkbox tap and
 * setSelected all pass through it, and only the first two call the listener. selectedAtStart is
 * false until setSelectedAtStart is called.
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

public class Button_ListItemToggleWithInitialSelection extends ConstraintLayout implements View.OnClickListener {

    int iconIndex = 0;
    int textIndex = 1;
    int typefaceIndex = 2;

    private TextView iconView;
    private TextView textView;
    private MaterialCheckBox checkBox;
    private boolean selectedAtStart;

    //listener
    OnClickListener clickListener;
    private boolean selected;
    private IconStyle iconType;

    public Button_ListItemToggleWithInitialSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.button_toggle, this);

        // iconIndex, textIndex and typefaceIndex follow the order of this array. An absent
        // typeface attribute is read as 0 before IconStyle.fromInt.
        int[] attributesList = new int[] {R.attr.btn_toggle_icon, R.attr.btn_toggle_text, R.attr.btn_toggle_typeface };
        TypedArray a = context.obtainStyledAttributes(attrs, attributesList);

        CharSequence btnIcon = a.getText(iconIndex);
        CharSequence btnText = a.getText(textIndex);
        iconType = IconStyle.fromInt(a.getInt(typefaceIndex, 0));

        a.recycle();

        // bindViews needs iconType, so the attributes are read first.
        bindViews(context);

        setText(btnText);
        setIcon(btnIcon);
    }

    private void bindViews(Context context) {
        iconView = findViewById(R.id.btn_toggle_icon);
        textView = findViewById(R.id.btn_toggle_text);
        ConstraintLayout cl = findViewById(R.id.btn_toggle_cl);

        Typeface typeface = null;
        // Only material and avatar load a font; any other style leaves typeface null.
        switch (iconType){
            case material:
                typeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
                break;
            case avatar:
                typeface = TypefaceLoader.loadTypeface(context, "fonts/avatar.ttf");
                break;
        }
        iconView.setTypeface(typeface);

        checkBox = findViewById(R.id.cb_toggle);
        selected = false;
        checkBox.setChecked(selected);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a direct checkbox tap gets past this check. The other paths set selected before
            // updateState changes the checkbox, so the listener sees matching values and does not
            // call back a second time.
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

        // There are four cases. Selected at start and now cleared gives the unselected drawable.
        // Not selected at start and now chosen gives the highlight drawable. The remaining two
        // give the plain selected and selectable drawables.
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

    public String getText(){
        return (String) textView.getText();
    }

    @Override
    public void onClick(View v) {
        // The flag flips before the listener runs, so getSelected in the callback returns the new
        // value.
        selected = !selected;
        updateState();
        if(clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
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

    /**
     * This replaces the font chosen from the XML style.
     */
    public void set_typeface(Typeface typeface){
        iconView.setTypeface(typeface);
    }

    public boolean getSelected(){
        return selected;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    /**
     * This only stores the flag and does not repaint. Call it before setSelected so the background
     * uses it; for example, setSelectedAtStart(true) then setSelected(false) shows the unselected
     * drawable.
     */
    public void setSelectedAtStart(boolean selectedAtStart){
        this.selectedAtStart = selectedAtStart;
    }
}
