/*
 * Keeps a heart image bouncing while this layout is visible and its window has focus. Visibility
 * and focus callbacks both call startAnimation or stopAnimation while holding this view's lock.
 * The last visibility is saved in status, so regaining focus restarts the animation only when the
 * view is visible.
 */
package com.alvitra.patient.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvitra.patient.R;

public class LoadingView extends RelativeLayout {
	ImageView mJumpingHeartView;
	private ValueAnimator mAnimator;
	private AnimatorSet mAnimatorSet;
	Context context;
	/**
	 * Last visibility seen by onVisibilityChanged. It starts at 0, which equals View.VISIBLE, so a
	 * focus gain before any visibility change starts the animation.
	 */
	int status;
	/**
	 * Set by startAnimation and cleared by stopAnimation, so repeated start calls don't stack
	 * extra animators.
	 */
	boolean isRunning = false;
	
	public LoadingView(Context context) {
		super(context);
		init(context);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	private void init(Context context) {
		this.context = context;
		// Inflating with a null parent drops the layout root's own layout_ attributes, and addView
		// then gives it default layout params.
		View rootView = LayoutInflater.from(context).inflate(
				R.layout.view_4_loading, null);
		addView(rootView);
		initViews(rootView);
	}
	private void initViews(View rootView) {
		mJumpingHeartView = (ImageView)rootView.findViewById(R.id.jumping_heart_img);
	}
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		status = visibility;
		synchronized(this){
			if(visibility == View.VISIBLE){
				startAnimation();
			}else{
				stopAnimation();
			}
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		synchronized (this) {
			if (hasWindowFocus && status == View.VISIBLE) {
				startAnimation();
			} else {
				stopAnimation();
			}
		}
	}
	public void startAnimation() {
		if(!isRunning){
			isRunning = true;
			// The set plays once per start, and a fresh one is loaded on each run because
			// stopAnimation discards the old one.
			mAnimatorSet = (AnimatorSet)AnimatorInflater.loadAnimator(context, R.animator.loading_heart);
            mAnimatorSet.setTarget(mJumpingHeartView);
            mAnimatorSet.start();
            
            // This animator acts only as a timer: its 0 to 1 values are never read, and each
            // repeat every 893 ms restarts the set above.
            mAnimator = new ValueAnimator();
            mAnimator.setDuration(893);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setIntValues(0, 1);
            mAnimator.start();
            mAnimator.addListener(new AnimatorListenerAdapter() {
            	@Override
            	public void onAnimationRepeat(Animator animation) {
            		super.onAnimationRepeat(animation);
            		if (mAnimatorSet != null) {
            			mAnimatorSet.start();
            		}
            	}
            });
		}
	}

	private void stopAnimation() {
		isRunning = false;
		// Cancel followed by end stops the animators, and nulling mAnimatorSet also stops the
		// repeat listener from restarting it.
		if (mAnimatorSet != null) {
			mAnimatorSet.cancel();
			mAnimatorSet.end();
			mAnimatorSet = null;
		}
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator.end();
			mAnimator = null;
		}
	}
}
