/*
 * Encodes the bitmap once for each of two size arguments when constructed and keeps both results
 * as byte arrays, which the getters return.
 */
package app.image;

import android.graphics.Bitmap;

import app.util.PhotoHelper;

public class BitmapThumbnails {
    private byte[] largeImage;
    private byte[] smallImage;

    public BitmapThumbnails(Bitmap fullSizeBitmap) {
        largeImage = PhotoHelper.compressBitmap(fullSizeBitmap, 1280);
        smallImage = PhotoHelper.compressBitmap(fullSizeBitmap, 128);
    }

    /*
     * Getters
     */
    public byte[] getLargeImage() {
        return largeImage;
    }

    public byte[] getSmallImage() {
        return smallImage;
    }
}
