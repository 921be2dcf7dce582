package com.pritedex.locator.randomview;

import android.view.animation.Animation;

// Shell so the suggestions screen compiles; issue 6 fills it in.
public class FlipAnimation extends Animation {

	public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
	}
}
