/*
 * Runs, posted to the view's queue, when the first half of a flip ends. It hides the view that
 * just turned edge-on and shows the other. It then loads a new random image into the hidden view,
 * refreshes the caption and sound, and starts the second half from -90 to 0 degrees.
 */
package com.pritedex.locator.randomview;

import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * This class is responsible for swapping the views and start the second half of
 * the animation.
 */
public final class SwapViews implements Runnable {
	private boolean mIsFirstView;
	ImageView image1;
	ImageView image2;
	private RandomView owner;

	public SwapViews(boolean isFirstView, ImageView image1, ImageView image2,
			RandomView randomView) {
		mIsFirstView = isFirstView;
		this.image1 = image1;
		this.image2 = image2;

		owner = randomView;
	}

	public void run() {
		final float centerX = image1.getWidth() / 2.0f;
		final float centerY = image1.getHeight() / 2.0f;
		FlipAnimation rotation;

		if (mIsFirstView) {
			image1.setVisibility(View.GONE);
			image2.setVisibility(View.VISIBLE);
			image2.requestFocus();
			// The hidden view gets the next image so that the following flip reveals it. This call
			// also advances the shown index that updateLocationText reads.
			image1.setImageDrawable(owner.randomDrawable());

			rotation = new FlipAnimation(-90, 0, centerX, centerY);
		} else {
			image2.setVisibility(View.GONE);
			image1.setVisibility(View.VISIBLE);
			image1.requestFocus();
			image2.setImageDrawable(owner.randomDrawable());

			rotation = new FlipAnimation(-90, 0, centerX, centerY);
		}

		owner.updateLocationText();
		owner.playSoundEffect();

		rotation.setDuration(owner.duration);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new LinearInterpolator());
		// With the activity as listener, its onAnimationEnd decides whether to flip again or
		// finish.
		rotation.setAnimationListener(owner);

		if (mIsFirstView) {
			image2.startAnimation(rotation);

		} else {
			image1.startAnimation(rotation);

		}
	}
}
