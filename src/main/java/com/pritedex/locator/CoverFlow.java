package com.pritedex.locator;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * The theme picker's gallery: the item in the middle faces the viewer, the others turn away and
 * move back with their distance from the middle, up to maxRotation degrees.
 */
public class CoverFlow extends Gallery {

	private final Camera camera = new Camera();
	private int maxRotation = 60;
	private int maxZoom = -120;
	private int center;

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int angle = 0;
		if (child.getWidth() > 0 && childCenter != center) {
			angle = (int) ((float) (center - childCenter) / child.getWidth() * maxRotation);
			angle = Math.max(-maxRotation, Math.min(maxRotation, angle));
		}
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		tilt(t.getMatrix(), child.getWidth(), child.getHeight(), angle);
		return true;
	}

	private void tilt(Matrix matrix, int width, int height, int angle) {
		camera.save();
		// The middle item is closest; each degree of turn moves an item back.
		camera.translate(0f, 0f, 100f + maxZoom + Math.abs(angle) * 1.5f);
		camera.rotateY(angle);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-width / 2f, -height / 2f);
		matrix.postTranslate(width / 2f, height / 2f);
	}
}
