/*
 * Drives a TextProgressBar from a start value to an end value on each frame. When the run ends,
 * its listener passes back the isReverse flag given at construction, so one callback can tell a
 * forward run from a reverse one.
 */
package com.synonia.plustalker.listeners;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a TextProgressBar from one progress value to another, and tells its listener when it ends.
 */
public class ProgressBarAnimation extends Animation {

    public interface IProgressBarAnimation {
        void onAnimationEnd(boolean isReverse);
    }

    private final TextProgressBar progressBar;
    private final float from;
    private final float to;

    public ProgressBarAnimation(TextProgressBar progressBar, float from, float to, boolean isReverse, IProgressBarAnimation listener) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onAnimationEnd(isReverse);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Interpolates linearly and truncates: from 0 to 75 at a time of 0.5 gives 37.5, which is
        // set as 37.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
