/*
 * A Material button whose text is drawn with the MaterialIcons font, so the text given in XML or
 * code is rendered as icon glyphs.
 */
package info.cyvatix.cyvatix.utils.ui_elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

import app.util.TypefaceLoader;

public class Button_MaterialIcons extends MaterialButton {
    public Button_MaterialIcons(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    private void setFont(Context context) {
        Typeface typeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        setTypeface(typeface);
    }
}
