/*
 * Static bitmap helpers that shrink images to size limits, encode them as JPEG bytes and decode
 * such bytes back into bitmaps.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class PhotoHelper {

    /**
     * Caps the longer side at maxSideLength while keeping the aspect ratio, then encodes the
     * result as JPEG at quality 70. For a 4000 x 3000 image with a limit of 1000, ar is 1.333 and
     * the output is 1000 x 750. A 3000 x 4000 image becomes 750 x 1000. Images already within the
     * limit keep their size.
     */
    public static byte[] compressBitmap(Bitmap original, int maxSideLength) {
        Log.e("Helper_photo","bitmap_compress");
        Bitmap shrunk;
        int width = original.getWidth();
        int height = original.getHeight();
        if(width > maxSideLength || height > maxSideLength) {
            float ar = (float) original.getWidth() / original.getHeight();
            if(ar >= 1) {
                width = maxSideLength;
                height = Math.round((float) width / ar);
            } else {
                height = maxSideLength;
                width = Math.round((float) height * ar);
            }
        }
        shrunk = Bitmap.createScaledBitmap(original, width, height, false);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        shrunk.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] imageBytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imageBytes;
    }

    /**
     * Returns the original when it fits inside maxWidth x maxHeight. Otherwise the side that
     * limits is set exactly to its bound and the other follows the aspect ratio. For example,
     * 2000 x 1000 into 800 x 800 gives ar 2; the box ratio of 1 is smaller, so the width limits
     * and the result is 800 x 400.
     */
    public static Bitmap shrinkBitmap(Bitmap original, int maxWidth, int maxHeight) {
        Log.e("Helper_photo","bitmap_shrink");
        Bitmap shrunk;
        int width = original.getWidth();
        int height = original.getHeight();
        if(width <= maxWidth && height <= maxHeight) {
            return original;
        }
        float ar = (float) original.getWidth() / original.getHeight();
        if((float) maxWidth / maxHeight < ar) {
            width = maxWidth;
            height = Math.round((float) width / ar);
        } else {
            height = maxHeight;
            width = Math.round((float) height * ar);
        }
        shrunk = Bitmap.createScaledBitmap(original, width, height, false);
        return shrunk;
    }

    /**
     * Returns null for null input, and also when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap decodeBitmap(byte[] bitmap) {
        Bitmap image = null;
        if(bitmap != null) {
            image = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
        }
        return image;
    }
}
