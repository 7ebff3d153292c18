/*
 * Adapts a View's layout width to the getter and setter that ObjectAnimator finds by the property
 * name "width".
 */
package com.alvitra.patient.utility.animator;

import android.view.View;

/**
 * Gives a view a "width" property in pixels that an ObjectAnimator can drive.
 */
public class ViewWrapper {
	private final View mTarget;

	public ViewWrapper(View target) {
		mTarget = target;
	}

	/** The laid-out width, so an animation starts from what is shown. */
	public int getWidth() {
		return mTarget.getWidth();
	}

	public void setWidth(int width) {
		mTarget.getLayoutParams().width = width;
		// Changing the params alone does not re-measure the view, so requestLayout is needed for
		// the new width to show; the view must already have layout params.
		mTarget.requestLayout();
	}
}
