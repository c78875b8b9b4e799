/*
 * Renders a laid-out view into a multi-page PDF in the app's cache directory. The builder setters
 * store the context, view, page size, folder and file name. export computes one scale that fits
 * the view's width inside the margins, draws the whole view once per page shifted up by one slice,
 * and writes the document. The callback gets onStart first and onFinish last, with onProgress
 * after each page and then onSuccess or onError.
 */
package pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.pdf.PdfError;
import app.pdf.PdfResult;

/**
 * Draws a view into a PDF file (cache dir / path / name.pdf), scaled to the page width and split
 * over as many pages as its height needs, optionally with the page number at the foot.
 */
public class PdfExporter {

    public enum PageSize {
        A4(595, 842);

        final int width;
        final int height;

        PageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Blank border in PDF points on each side of the page; the drawn view is clipped to the area
     * inside it.
     */
    private static final int MARGIN = 24;

    private Context context;
    private View view;
    private PageSize pageSize = PageSize.A4;
    private String path = "";
    private String name = "pdf";
    private boolean headerFooter;

    public static PdfExporter getInstance() {
        return new PdfExporter();
    }

    public PdfExporter setContext(Context context) {
        this.context = context;
        return this;
    }

    public PdfExporter useViewSource() {
        return this;
    }

    public PdfExporter fromView(View view) {
        this.view = view;
        return this;
    }

    public PdfExporter setPageSize(PageSize pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public PdfExporter setPath(String path) {
        this.path = path;
        return this;
    }

    public PdfExporter setName(String name) {
        this.name = name;
        return this;
    }

    public PdfExporter setPrintHeaderFooter(boolean headerFooter) {
        this.headerFooter = headerFooter;
        return this;
    }

    public void export(PdfCallback callback) {
        callback.onStart();
        PdfDocument document = new PdfDocument();
        try {
            // A view that has not been laid out has zero size, so there is nothing to draw; the
            // finally block still closes the document and calls onFinish after this return.
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                callback.onError(new PdfError("view has no size"));
                return;
            }
            // For A4 the drawable area is 547 by 794 points. A view 1094 px wide gets scale 0.5,
            // so each page shows 794 / 0.5 = 1588 px of its height, and a view 4000 px high needs
            // (4000 + 1587) / 1588 = 3 pages, the ceiling of 4000 / 1588.
            float scale = (pageSize.width - 2f * MARGIN) / view.getWidth();
            // If the view is so narrow that scale passes 794, this truncates to 0, and the
            // division below throws ArithmeticException, which the catch reports through onError.
            int sliceHeight = (int) ((pageSize.height - 2f * MARGIN) / scale);
            int pageCount = (view.getHeight() + sliceHeight - 1) / sliceHeight;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(9);
            for (int i = 0; i < pageCount; i++) {
                PdfDocument.Page page = document.startPage(
                        new PdfDocument.PageInfo.Builder(pageSize.width, pageSize.height, i + 1).create());
                Canvas canvas = page.getCanvas();
                // Save and restore limit the translate, clip and scale to the view, so the page
                // number below is drawn in unscaled page points.
                canvas.save();
                canvas.translate(MARGIN, MARGIN);
                canvas.clipRect(0, 0, pageSize.width - 2f * MARGIN, pageSize.height - 2f * MARGIN);
                canvas.scale(scale, scale);
                // Moves the view up by the slices already printed, in view pixels because it comes
                // after the scale; page i shows rows i * sliceHeight up to (i + 1) * sliceHeight,
                // and the clip hides the rest.
                canvas.translate(0, -i * sliceHeight);
                view.draw(canvas);
                canvas.restore();
                if (headerFooter) {
                    // With Paint's default left alignment the label starts at the page's middle,
                    // half a margin above the bottom edge.
                    canvas.drawText((i + 1) + " / " + pageCount, pageSize.width / 2f,
                            pageSize.height - MARGIN / 2f, paint);
                }
                document.finishPage(page);
                callback.onProgress((i + 1) + " / " + pageCount);
            }
            // The path is relative to the cache directory; with the default empty path the file
            // goes straight into it as name.pdf.
            File dir = new File(context.getCacheDir(), path);
            dir.mkdirs();
            File file = new File(dir, name + ".pdf");
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
            callback.onSuccess(new PdfResult(document, file, pageCount - 1, pageCount));
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions from drawing, from a missing context or from the division are
            // reported the same way as write failures.
            callback.onError(new PdfError(e));
        } finally {
            // Runs on every path, including the early return, so the document is released and
            // onFinish always follows onStart.
            document.close();
            callback.onFinish();
        }
    }
}
