/*
 * A CombinedChart that paints colored rectangles, given in chart values, beneath everything else
 * it draws. Zones are added one at a time and cleared with resetTargetZones. onDraw maps each
 * zone's corners to pixels through the left-axis transformer, fills the rectangle and then lets
 * the chart draw over it.
 */
package info.cyvatix.cyvatix.utils.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;

import java.util.ArrayList;
import java.util.List;

public class TargetZoneCombinedChart extends CombinedChart {
    protected Paint paint;
    /**
     * A raw List read back as TargetZone; it is created in init and replaced by resetTargetZones.
     */
    private List targetZones;

    public TargetZoneCombinedChart(final Context context, final AttributeSet attrs) { super(context, attrs); }

    public void addTargetZone(final TargetZone targetZone) { targetZones.add(targetZone); }

    public void resetTargetZones() { targetZones = new ArrayList<>(); }

    @Override
    protected void init() {
        super.init();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        targetZones = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw zones first, so that they are below all other elements
        for (final TargetZone zone : (List<TargetZone>) targetZones) {
            final float[] points = new float[] {zone.left, zone.top, zone.right, zone.bottom};
            // Converts the corners in place using the left-axis scale, so zones follow that axis
            // as it zooms and scrolls.
            mLeftAxisTransformer.pointValuesToPixel(points);
            paint.setColor(zone.color);
            canvas.drawRect(points[0], points[1], points[2], points[3], paint);
        }
        super.onDraw(canvas);
    }

    public List<TargetZone> getTargetZones() {

        return targetZones;
    }

    /**
     * Holds a fill color and a rectangle in chart values: left and right are x values, top and
     * bottom are y values.
     */
    public static class TargetZone {
        public final int color;
        public final float top;
        public final float bottom;
        public final float left;
        public final float right;

        public TargetZone(final int color, final float top, final float bottom, final float left, final float right) {
            this.color = color;
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }
    }
}
