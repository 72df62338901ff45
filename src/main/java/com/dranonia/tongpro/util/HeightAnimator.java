/*
 * Runs a 400 ms accelerating HeightAnimation on a view. Start and end go through MiscUtils.dpToPx
 * first, so callers pass unconverted values.
 */
package com.dranonia.tongpro.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class HeightAnimator {

	public void animateHeight(final Context context, final View target, int start, int end ) {
		end = MiscUtils.dpToPx(context, end);
		start = MiscUtils.dpToPx(context, start);
		HeightAnimation heightAnimation = new HeightAnimation(target, start, end);
		heightAnimation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_interpolator));
		heightAnimation.setDuration(400);
		target.startAnimation(heightAnimation);
		target.invalidate();
	}
}
