/*
 * An ImageView that keeps a public reference to a LocatorTabHost and listens for animations; at
 * animation end it calls the view's own onAnimationEnd, while start and repeat do nothing.
 */
package com.pritedex.locator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

public class TabOpen extends ImageView implements Animation.AnimationListener {
	public LocatorTabHost parent;
	
	public TabOpen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TabOpen(Context context) {
		super(context);
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		super.onAnimationEnd();
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}


	@Override
	public void onAnimationStart(Animation arg0) {
	}
	
	
}
