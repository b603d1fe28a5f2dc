/*
 * Moves a view once around a circle of the given radius over the course of the animation.
 */
package com.jalsalor.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleTranslateAnimation extends Animation {

	private float mRadius = 0;
	public CircleTranslateAnimation(float radius)
	{
		super();
		mRadius = radius;
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle runs from 0 to -360 whole degrees. At t=0 the offset is (0, r), and at t=0.25
		// the angle is -90, which gives (-r, 0).
		int angle = (int)(-360*interpolatedTime);
		float cos = (float)Math.cos(angle*Math.PI/180);
		float sin = (float)Math.sin(angle*Math.PI/180);
		t.getMatrix().setTranslate(mRadius*sin,mRadius*cos);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);

	}

}
