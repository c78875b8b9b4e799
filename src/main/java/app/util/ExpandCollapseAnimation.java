/*
 * Animates the height of a LinearLayout child between zero and a start height. Direction 0 grows
 * the view and then hands its sizing back to WRAP_CONTENT. Any other direction shrinks the view
 * and then hides it with GONE.
 */
package app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandCollapseAnimation extends Animation {

    private View target;
    private LinearLayout.LayoutParams layoutParams;
    private int startHeight;
    private int direction;

    public ExpandCollapseAnimation(View target, int duration, int direction){
        setDuration(duration);
        this.target = target;
        // The height is read before the constructor rewrites the layout height. A view that has
        // not been laid out reports 0 here, so setStartHeight must supply a height before the
        // animation runs.
        startHeight = target.getHeight();
        layoutParams = (LinearLayout.LayoutParams)target.getLayoutParams();
        this.direction = direction;
        if (direction == 0 ) layoutParams.height = 0;
        else layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        target.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if(interpolatedTime < 1){
            if (direction == 0){
                // Example: with startHeight 200 and interpolatedTime 0.25, this gives 50 while
                // expanding, or 150 on the collapse branch below.
                layoutParams.height = (int) (startHeight * interpolatedTime);
            }
            else {
                layoutParams.height = (int)(startHeight * (1.0f-interpolatedTime));
            }
            target.requestLayout();
        }
        else {
            if (direction == 0) {
                // Ending on WRAP_CONTENT lets the view resize to its content afterwards instead of
                // staying fixed at the animated pixel height.
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                target.requestLayout();
            }
            else {
                target.setVisibility(View.GONE);
            }
        }
    }

    public void setStartHeight(int startHeight) {
        this.startHeight = startHeight;
    }
}
