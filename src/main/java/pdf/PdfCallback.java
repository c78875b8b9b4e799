package pdf;

import app.pdf.PdfError;
import app.pdf.PdfResult;

/**
 * Told by {@link PdfExporter} how an export goes.
 */
public abstract class PdfCallback {
    public abstract void onStart();

    public abstract void onFinish();

    public void onError(PdfError error) {
    }

    public void onSuccess(PdfResult result) {
    }

    public void onProgress(String progress) {
    }
}
