/*
 * Animates a view's height by rewriting its layout height on each frame, interpolating linearly
 * from a start value to an end value in pixels.
 */
package com.dranonia.tongpro.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation
{
    int startHeight;
    int endHeight;
    View view;

    public HeightAnimation(View view,
                    int startHeight, int endHeight)
	{
		this.view = view;
		this.startHeight = startHeight;
		this.endHeight = endHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
        if (this.view.getHeight() != this.endHeight) {

            // With start 0, end 200 and interpolatedTime 0.25 this sets 50. The update is skipped
            // once the view already reports the end height.
            int newHeight = (int) (this.startHeight + (this.endHeight - this.startHeight) * interpolatedTime);
            this.view.getLayoutParams().height = newHeight;
            this.view.requestLayout();
        }
    }
	
    @Override
    public void initialize(int width, int height,
                    int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds()
            {
        return true;
    }
}
