/*
 * Builds a Typeface from a font file whose path is relative to the app's assets folder.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

public abstract class TypefaceLoader {
    public static Typeface loadTypeface(Context appContext, String path){
        return Typeface.createFromAsset(appContext.getAssets(), path);
    }
}
