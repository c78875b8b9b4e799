/*
 * Static helpers that show, hide and rotate views with 200 ms property animations. Show and hide
 * slide the view by its own height along Y while fading its alpha.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public abstract class ViewAnimations {
    public static void hideView(View view){
        view.setVisibility(View.GONE);
        // The view is parked one height below and fully transparent, the same pose slideUpAndShow
        // starts from.
        view.setTranslationY(view.getHeight());
        view.setAlpha(0.0f);
    }

    /**
     * Rotates to the absolute angle 135 when rotate is true, or back to 0 otherwise. It returns
     * rotate, so the caller can keep the new toggle state.
     */
    public static boolean rotateIcon(View view, boolean rotate){
        int angle = 0;
        boolean retValue = false;
        if (rotate) {
            angle = 135;
            retValue = true;
        }
        view.animate().setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                })
                .rotation(angle);
        return retValue;
    }

    public static void slideUpAndShow(View view){
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);
        // getHeight is 0 before the view has been laid out; in that case the view only fades in
        // and does not slide.
        view.setTranslationY(view.getHeight());
        // Start the animation
        view.animate()
                .setDuration(200)
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                })
                .alpha(1.0f)
                .start();
    }

    public static void slideDownAndHide(View view){
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1.0f);
        view.setTranslationY(0);
        // Start the animation
        view.animate()
                .setDuration(200)
                .translationY(view.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only after the slide ends, so the view stays visible while
                        // it moves out.
                        view.setVisibility(View.GONE);
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(0.0f)
                .start();
    }


}
