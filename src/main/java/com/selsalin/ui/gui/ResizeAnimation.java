/*
 * Animation that sets a view's height, or its width in landscape, between a minimum and maximum
 * size on each frame.
 */
package com.selsalin.ui.gui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation
{
    View view;
    boolean down;
    int maxSize;
    int minSize;
    boolean isLandscape;

    public ResizeAnimation(View view, int minSize, int maxSize, boolean down, boolean isLandscape)
    {
        this.view = view;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.down = down;
        this.isLandscape = isLandscape;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newSize;
        // With down set the size grows from min to max, otherwise it shrinks from max to min. For
        // example, min 100 and max 300 at time 0.25 give 150 growing, or 250 shrinking.
        if (down) {
            newSize = minSize + (int)((maxSize - minSize) * interpolatedTime);
        }else{
            newSize = minSize + (int)((maxSize - minSize) * (1-interpolatedTime));
        }

        if (isLandscape)
            view.getLayoutParams().width = newSize;
        else
            view.getLayoutParams().height = newSize;
        // Changing the layout params alone has no visible effect until a layout pass is requested.
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
