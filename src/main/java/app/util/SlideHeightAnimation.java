/*
 * Animates the height of a LinearLayout child between zero and a caller-given targetHeight.
 * Direction 0 grows the view, and any other direction shrinks it and then hides it with GONE.
 * Unlike a wrap-content expand, a grown view ends at this fixed pixel height.
 */
package app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class SlideHeightAnimation extends Animation {

    private View target;
    private LinearLayout.LayoutParams layoutParams;
    private int targetHeight;
    private int direction;

    public SlideHeightAnimation(View target, int duration, int direction, int targetHeight){
        setDuration(duration);
        this.target = target;
        this.targetHeight = targetHeight;
        // The cast throws ClassCastException unless the view's params are
        // LinearLayout.LayoutParams, so the target must sit in a LinearLayout.
        layoutParams = (LinearLayout.LayoutParams)target.getLayoutParams();
        this.direction = direction;
        if (direction == 0) layoutParams.height = 0;
        else layoutParams.height = this.targetHeight;
        target.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if(interpolatedTime < 1){
            if (direction == 0){
                layoutParams.height = (int) (targetHeight * interpolatedTime);
            }
            else {
                layoutParams.height = (int)(targetHeight * (1.0f-interpolatedTime));
            }
            target.requestLayout();
        }
        else {
            if (direction == 0) {
                // Setting the exact height on the final frame removes the loss from the int cast;
                // for example, 300 * 0.99 truncates to 297.
                layoutParams.height = targetHeight;
                target.requestLayout();
            }
            else {
                target.setVisibility(View.GONE);
            }
        }
    }
}
