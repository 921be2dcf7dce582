package com.pritedex.locator.randomview;

import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * This class is responsible for swapping the views and start the second half of
 * the animation.
 */
public final class DisplayNextView implements Animation.AnimationListener {

	private boolean mIsFirstView;
	ImageView image1;
	ImageView image2;
	private RandomView owner;

	public DisplayNextView(boolean isFirstView, ImageView image1,
                           ImageView image2, RandomView randomView) {
		mIsFirstView = isFirstView;
		this.image1 = image1;
		this.image2 = image2;
		owner = randomView;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {

		image1.post(new SwapViews(mIsFirstView, image1, image2, owner));
	}

	public void onAnimationRepeat(Animation animation) {
	}

}
