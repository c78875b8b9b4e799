/*
 * Fills the area between a line data set and a second series taken from the data set's
 * ListFillFormatter, instead of filling down to a fixed level. drawLinearFill splits the visible
 * index range into chunks. For each chunk, generateFilledPath traces the outline forward along the
 * data set and back along the fill series. The path is then turned into pixels and painted with
 * the data set's drawable or, if it has none, its fill colour.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class FilledLineRenderer extends LineChartRenderer {

    public FilledLineRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    /** fills the area between the data set and the values of its ListFillFormatter
     */
    @Override
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, Transformer trans, XBounds bounds) {

        // Path buffer inherited from LineChartRenderer; generateFilledPath resets it before each
        // chunk.
        final Path filled = mGenerateFilledPathBuffer;

        // With bounds.min 0 and bounds.range 300 the chunks are 0-128, 128-256 and 256-300; the
        // next start, 384, exceeds 300 and ends the loop. Chunks share their boundary index, so
        // the fills join without a gap.
        int startingIndex = bounds.min;
        int endingIndex = startingIndex + bounds.range;

        int indexInterval = 128;
        int currentStartIndex = 0;
        int currentEndIndex = 0;
        int iterations = 0;

        // the fill is drawn in chunks of indexInterval entries
        do {
            currentStartIndex = startingIndex + (iterations * indexInterval);
            currentEndIndex = currentStartIndex + indexInterval;
            currentEndIndex = currentEndIndex > endingIndex ? endingIndex : currentEndIndex;

            if (currentStartIndex <= currentEndIndex) {
                generateFilledPath(dataSet, currentStartIndex, currentEndIndex, filled);

                trans.pathValueToPixel(filled);

                final Drawable drawable = dataSet.getFillDrawable();
                if (drawable != null) {

                    drawFilledPath(c, filled, drawable);

                } else {

                    drawFilledPath(c, filled, dataSet.getFillColor(), dataSet.getFillAlpha());

                }
            }

            iterations++;
        } while (currentStartIndex <= currentEndIndex);


    }

    private void generateFilledPath(final ILineDataSet dataSet, final int startIndex, final int endIndex, final Path outputPath) {
        // The cast means the data set must use a ListFillFormatter. Its list is read with the same
        // indices as the data set, so it needs at least endIndex + 1 entries.
        final List fillDataSet = ((ListFillFormatter) dataSet.getFillFormatter()).getValues();
        final float phaseY = mAnimator.getPhaseY();

        outputPath.reset();

        final Entry entry = dataSet.getEntryForIndex(startIndex);
        final Entry entryFill = (Entry) fillDataSet.get(0);

        // The outline opens at the first entry's x and the y of fill entry 0, whatever startIndex
        // is, and unlike the later points this y is not scaled by the animation phase.
        outputPath.moveTo(entry.getX(), entryFill.getY());

        outputPath.lineTo(entry.getX(), entry.getY() * phaseY);

        for (int x = startIndex + 1; x <= endIndex; x++) {

            final Entry currentEntry = dataSet.getEntryForIndex(x);

            outputPath.lineTo(currentEntry.getX(), currentEntry.getY() * phaseY);
        }

        // build up reverse path for fillData and connect them
        for (int x = endIndex; x > startIndex; x--) {
            // Walks the fill series back from endIndex to startIndex + 1; close() then draws the
            // last edge back to the opening point.
            final Entry removedEntry = (Entry) fillDataSet.get(x);

            outputPath.lineTo(removedEntry.getX(), removedEntry.getY() * phaseY);
        }


        // close up
        outputPath.close();
    }

}
