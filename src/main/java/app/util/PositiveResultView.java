/*
 * Compound view that inflates the result_positive layout into itself and shows a message beside an
 * icon glyph drawn with the Material Icons font.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.cyvatix.cyvatix.R;

public class PositiveResultView extends LinearLayout {

    private Context context;
    private TextView iconView;
    private TextView textView;

    public PositiveResultView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Runs from the constructor, so textView is already found before any setText call. The icon
     * font makes the symbol text render as a glyph.
     */
    private void initViews() {
        inflate(context, R.layout.result_positive, this);

        iconView = findViewById(R.id.tv_symbol);
        textView = findViewById(R.id.tv_text);

        Typeface type = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        iconView.setTypeface(type);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
