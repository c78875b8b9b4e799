// Stand-in for MPAndroidChart's ChartAnimator: the phase (0..1) of a chart's build-up animation.
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;

public class ChartAnimator {
    private final ValueAnimator.AnimatorUpdateListener listener;
    private float phaseX = 1f;
    private float phaseY = 1f;

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        this.listener = listener;
    }

    /** Runs phase X from 0 to 1 over durationMillis, redrawing the chart on each step. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> phaseX = (float) a.getAnimatedValue());
        animator.addUpdateListener(listener);
        phaseX = 0f;
        animator.start();
    }

    public float getPhaseX() {
        return phaseX;
    }

    public float getPhaseY() {
        return phaseY;
    }
}
