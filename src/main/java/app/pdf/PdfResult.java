/*
 * Carries the outcome of producing a PDF: the document, the output file with its absolute path,
 * and a page index and count. filePath is set only when a file is given and its absolute path is
 * non-empty; otherwise it stays null.
 */
package app.pdf;

import android.graphics.pdf.PdfDocument;
import android.text.TextUtils;

import java.io.File;

public class PdfResult {

    PdfDocument document;
    File file;
    String filePath;
    int pageCount;
    int pageIndex;

    public PdfResult(PdfDocument document, File file, int pageIndex, int pageCount) {
        this.document = document;
        this.file = file;
        if (file != null) {
            if (!TextUtils.isEmpty(file.getAbsolutePath())) {
                this.filePath = file.getAbsolutePath();
            }
        }
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
    }

    public File getFile() {
        return file;
    }
}
