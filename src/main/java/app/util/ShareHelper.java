/*
 * Turns an on-screen view into a shareable file and opens the system share sheet for it, either as
 * a JPEG image or as a PDF. captureView renders the view into a bitmap, saveBitmapForSharing
 * writes that bitmap to the app cache and exposes it through the FileProvider authority, and
 * shareView chains the two before sending an ACTION_SEND intent. sharePdf hands the view to
 * PdfExporter and does its copying and sharing later, inside the export callback.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.core.content.FileProvider;

import info.cyvatix.cyvatix.R;

import pdf.PdfCallback;
import pdf.PdfExporter;
import app.pdf.PdfError;
import app.pdf.PdfResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ShareHelper {

    /**
     * Log tag used for all log output in this class.
     */
    private static String TAG = "Helper_export";

    /**
     * Writes the bitmap into the images folder of the cache directory, replacing the previous
     * shared image each time, and returns a content URI so that other apps can read it. It returns
     * null if writing fails, and the IOException is only logged.
     */
    private static Uri saveBitmapForSharing(Bitmap bitmap, Context context) {
        File cachePath = new File(context.getCacheDir(), "images");
        Uri contentUri = null;

        try {
            cachePath.mkdirs();
            File imageFile = new File(cachePath, "shared_image.png");
            try (FileOutputStream fOut = new FileOutputStream(imageFile)) {
                // The bitmap is encoded as JPEG at full quality, which matches the image/jpeg type
                // that shareView sets on the intent.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            }

            contentUri = FileProvider.getUriForFile(context, "info.cyvatix.cyvatix.fileprovider", imageFile);
        } catch (IOException e) {
            Log.e(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }

        return contentUri;
    }

    /**
     * Shares a bitmap of a view. Returns {@code true} if user could be prompted and {@code false}
     * if there was nothing to be shared or the image could not be stored.
     * @param view the view to share
     * @param context context
     * @return {@code true} if the user can be presented with a prompt, otherwise {@code false}
     */
    public static boolean shareView(View view, Context context) {
        Bitmap bitmap = captureView(view, context);
        if(bitmap != null) {
            Uri bmpUri = saveBitmapForSharing(bitmap, context);
            if (bmpUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                // Without this flag the receiving app could not open the content URI.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(shareIntent);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Starts an asynchronous PDF export of the view. Once the exporter reports success, it copies
     * the result to insights_share/<fileName>.pdf in the cache and shares that copy. The method
     * always returns false, because the outcome is only known later in the callback.
     */
    public static boolean sharePdf(Context context, View view, final String fileName) {
        PdfCallback callback = new PdfCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(PdfError error) {
                super.onError(error);

            }

            @Override
            public void onSuccess(PdfResult file) {
                super.onSuccess(file);
                File saveDir = new File(context.getCacheDir(),"insights_share");
                try{
                    saveDir.mkdirs();
                } catch (Exception e){
                    e.printStackTrace();
                }

                // An earlier file with the same name is overwritten by this copy.
                File newPdf = new File(saveDir, fileName+".pdf");

                try (InputStream in = new FileInputStream(file.getFile());
                    OutputStream out = new FileOutputStream(newPdf);) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until read reports the end of the stream.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    // Saved PDF to newPdf
                    Uri contentUri;
                    contentUri = FileProvider.getUriForFile(context, "info.cyvatix.cyvatix.fileprovider", newPdf);
                    if(contentUri!=null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(shareIntent);

                        // The exporter's temporary file is deleted only after the share intent has
                        // been started. If the copy fails, the temporary file is kept.
                        file.getFile().delete();
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(String progress) {
                super.onProgress(progress);
            }
        };

        // Exports to a temp path with the name pdf, using A4 pages and a header and footer. The
        // resulting file reaches onSuccess.
        PdfExporter
                .getInstance()
                .setContext(context)
                .useViewSource()
                .fromView(view)
                .setPageSize(PdfExporter.PageSize.A4)
                .setPath("temp")
                .setName("pdf")
                .setPrintHeaderFooter(true)
                .export(callback);

        return false;
    }

    /**
     * Render a view to Bitmap. Creates a background following {@code R.attr.colorSurface} if there
     * is none.
     * @param view the rootview to capture
     * @param context context
     * @return the bitmap, or {@code null} if the view has no size
     */
    public static Bitmap captureView(View view, Context context) {
        // The surface colour is resolved first so it can fill the bitmap when the view has no
        // background drawable.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorSurface, typedValue, true);
        @ColorInt int color = context.getColor(typedValue.resourceId);

        float originalHeight = view.getHeight();
        float originalWidth = view.getWidth();
        // A view that has not been laid out yet has zero size and no bitmap could be created for
        // it, so null is returned.
        if (originalHeight <= 0 || originalWidth <= 0) {
            return null;
        }
        /*
         * The height is limited to 10000 pixels, the width is scaled along
         */
        int strictLimit = Math.min(10000, (int) originalHeight);

        // For a 1080 x 25000 view, strictLimit is 10000 and scale is 0.4, which gives a 432 x
        // 10000 bitmap. A view up to 10000 pixels high keeps a scale of 1.
        float scale =  (float) strictLimit / originalHeight;

        Bitmap bitmap = Bitmap.createBitmap((int) (originalWidth * scale), (int) (originalHeight * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The background is painted first so that the view's content is drawn on top of it.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(color);
        // save and restore confine the scale to the drawing of the view itself.
        canvas.save();
        canvas.scale(scale, scale);
        view.draw(canvas);
        canvas.restore();

        return bitmap;
    }
}
