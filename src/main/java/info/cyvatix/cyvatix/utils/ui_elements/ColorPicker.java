/*
 * A row of colour swatches built from an inflated layout. init walks the layout tree once and
 * collects every AppCompatButton it finds. When a listener is set, each button is wired to report
 * the default colour of its background tint, so the colours come entirely from how the buttons are
 * tinted in the layout.
 */
package info.cyvatix.cyvatix.utils.ui_elements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPicker extends LinearLayout {
    /**
     * A raw list that holds only AppCompatButton instances. It is filled once by init and cast
     * back to that type when the listeners are attached.
     */
    List buttons;

    public interface OnColorChangeListener {
        void onColorSelected(int newColor);
    }

    private Context context;
    private OnColorChangeListener colorListener;

    public ColorPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init();

    }

    private void init() {

        View.inflate(context, R.layout.color_picker, this);

        LinearLayout llColors = (LinearLayout) findViewById(R.id.ll_color_picker);
        buttons = new ArrayList();
        collectButtons(llColors);
    }

    void collectButtons(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);

            // Nested groups are searched depth-first, so buttons at any depth are collected in
            // layout order.
            if (child instanceof ViewGroup) {
                collectButtons((ViewGroup) child);
                continue;
            }

            if (child instanceof AppCompatButton) {
                AppCompatButton button = (AppCompatButton) child;
                buttons.add(button);
            }
        }
    }

    public void setOnColorChangeListener(final OnColorChangeListener listener) {
        colorListener = listener;

        // Calling this again replaces every button's handler. The handlers call the listener
        // passed here, not the stored field.
        for (final AppCompatButton button :
                (List<AppCompatButton>) buttons) {
            button.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The reported colour is the tint list's default colour, so any
                            // state-specific tint colours are ignored.
                            ColorStateList color = button.getBackgroundTintList();
                            int defaultColor = color.getDefaultColor();
                            listener.onColorSelected(defaultColor);
                        }
                    }
            );
        }

    }
}
