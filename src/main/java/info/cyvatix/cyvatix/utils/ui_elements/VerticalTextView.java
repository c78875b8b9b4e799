/*
 * A text view that draws its text along a straight path to show it rotated. direction 0 and 1 lay
 * the text out vertically, and 2 and 3 lay it out horizontally. onMeasure fills the shared
 * textBounds rectangle from the current text and sizes the view from it, passing the specs to
 * swapped helpers for vertical directions. onDraw reuses the same rectangle to build a path
 * centred in the view, so drawing depends on a prior measure pass with the current text.
 */
package info.cyvatix.cyvatix.utils.ui_elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util2.StyleableAttributes;

public class VerticalTextView extends androidx.appcompat.widget.AppCompatTextView{
    /**
     * Written in onMeasure and read by both measure helpers and by onDraw.
     */
    Rect textBounds = new Rect();

    private int direction;


    /**
     * This constructor leaves direction at the field default of 0, while the XML constructor
     * defaults to 1.
     */
    public VerticalTextView(Context context) {
        super(context);
    }

    public VerticalTextView(final Context context, final AttributeSet attrs){
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.verticalTextView);
        // Reads attribute index 0 of verticalTextView and falls back to 1 when it is absent.
        direction = a.getInt(0, 1);
        a.recycle();

        requestLayout();
        invalidate();
    }

    /**
     * For vertical directions this is called with the height spec, so the text width must fit
     * along the view's height. For example, with AT_MOST 200, a text width of 150 and padding of
     * 10 on each side, the result is 170.
     */
    private int measureWidth( int pWidthMeasureSpec) {
        int result = 0;
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                // We were told how big to be
                result = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                // The child can be as large as it wants up to the specified size.
                result = Math.min(textBounds.width() + getPaddingLeft() + getPaddingRight(), widthSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                // The parent has not imposed any constraint on the child.

                result = textBounds.width() + getPaddingLeft() + getPaddingRight();
                break;
        }
        return result;
    }

    private int measureHeight( int pHeightMeasureSpec) {
        int result = 0;
        int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                // We were told how big to be
                result = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                // The child can be as large as it wants up to the specified size.
                result = Math.min(textBounds.height() + getPaddingTop() + getPaddingBottom(), heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                // The parent has not imposed any constraint on the child.


                result = textBounds.height() + getPaddingTop() + getPaddingBottom();
                break;
        }
        return result;
    }


    @Override
    protected void onDraw(final Canvas canvas){
        canvas.save();

        Path path = new Path();

        if (direction == 0){
            // The shift binds more loosely than + and -, so this is half of (width minus text
            // height). With a width of 100, a height of 300 and text bounds of 200 by 20, x is 40
            // and the path runs down from y1=50 to y2=250. The glyphs extend to the right of a
            // downward path, so x marks the left edge of the centred band.
            int x1 = getWidth()-textBounds.height()>>1;
            int y1 = getHeight()-textBounds.width()>>1;
            int x2 = getWidth()-textBounds.height()>>1;
            int y2 = getHeight()+textBounds.width()>>1;
            path.moveTo(x1,y1);
            path.lineTo(x2, y2);


        } else if (direction == 1){
            // The path runs upward from the bottom, so the text reads bottom to top. The glyphs
            // extend to the left of an upward path, so x marks the right edge of the centred band.
            int x1 = getWidth()+textBounds.height()>>1;
            int y1 = getHeight()+textBounds.width()>>1;
            int x2 = getWidth()+textBounds.height()>>1;
            int y2 = getHeight()-textBounds.width()>>1;
            path.moveTo(x1,y1);
            path.lineTo(x2,y2);

        } else if (direction == 2){
            // Left-to-right at the bottom of a vertically centred band, because the glyphs rise
            // above the baseline.
            int x1 = getWidth()-textBounds.width()>>1;
            int y1 = getHeight()+textBounds.height()>>1;
            int x2 = getWidth()+textBounds.width()>>1;
            int y2 = getHeight()+textBounds.height()>>1;
            path.moveTo(x1,y1);
            path.lineTo(x2,y2);

        } else if (direction == 3) {

            // Right-to-left along the top edge of the centred band, which draws the text upside
            // down.
            int x1 = getWidth()+textBounds.width()>>1;
            int y1 = getHeight()-textBounds.height()>>1;
            int x2 = getWidth()-textBounds.width()>>1;
            int y2 = getHeight()-textBounds.height()>>1;
            path.moveTo(x1,y1);
            path.lineTo(x2,y2);
        }

        // drawTextOnPath uses the paint directly, so the current text colour is copied into it on
        // every draw.
        getPaint().setColor(this.getCurrentTextColor());
        canvas.drawTextOnPath(getText().toString(), path, 0, 0, getPaint());

        canvas.restore();
    }

    @Override
    protected void onMeasure( final int widthMeasureSpec,  int heightMeasureSpec) {

        // The bounds are recomputed on every measure, so changes to text or paint take effect
        // after the next layout.
        this.getPaint().getTextBounds(getText().toString(), 0, getText().length(), textBounds);

        if (direction == 2 || direction == 3) {
            //layout Horizontal
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));

        } else if (direction == 0 || direction == 1) {
            //layout Vertical
            //flip measures
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }


    /**
     * Switching between horizontal and vertical changes the measured size, so a new layout is
     * requested as well as a redraw.
     */
    public void setDirection(int direction) {
        this.direction = direction;

        requestLayout();
        invalidate();
    }

}
