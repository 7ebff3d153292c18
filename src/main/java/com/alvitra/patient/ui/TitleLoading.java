/*
 * Shows a loading animation in place of an activity's title. getInstance fetches or creates a
 * shared object in the application session map and, on every call, rebinds it to the current
 * activity's title views. startAnimation hides the title, shows the loading image and text, and
 * plays an inflated AnimatorSet. It also runs a repeating ValueAnimator, and each repeat restarts
 * the set until the ended flag is true. killAnimation restores the title, cancels and discards
 * both animators, marks the loading as ended and removes the object from the session.
 * stopAnimation does this only while the end-animation flag is true.
 */
package com.alvitra.patient.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.utility.ResUtil;

public class TitleLoading {

	private static final String LOADING_INSTANCE = "title_loading";
	
	/**
	 * These animators are static, so they outlive any one instance; killAnimation nulls them so
	 * the next start builds new ones.
	 */
	public static ValueAnimator mValueAnimator;
	public static AnimatorSet mAnimatorSet;
	
	TextView mTitleLoadingText;
	TextView mTitleView;
	Activity mActivity;
	View mTitleLoadingView;
	ImageView mLoadingImage;
    boolean mIsRunning = false;
    // 标识是否结束动画
	boolean mIsEndAnimation = true;
	// 标识是否已经停止
	boolean mIsEnded = false;

    private TitleLoading() {}
	
    public static TitleLoading getInstance(Activity activity) {
        TitleLoading mLoading = (TitleLoading) MyApplication.getInstance().session
        		.get(LOADING_INSTANCE);
        if (mLoading == null) {
        	mLoading = new TitleLoading();
            MyApplication.getInstance().session.put(LOADING_INSTANCE, mLoading);
        }
        // init also runs for a cached object, so its views always point at the latest activity;
        // any id missing from that activity leaves a null field.
        mLoading.init(activity);
        return mLoading;
    }
    
    private void init(Activity activity) {
       mActivity = activity;
       mLoadingImage = (ImageView) activity.findViewById(R.id.title_loading_img);
       mTitleView = (TextView) activity.findViewById(R.id.title);
       mTitleLoadingView = activity.findViewById(R.id.title_loading_ll);
       mTitleLoadingText = (TextView) activity.findViewById(R.id.title_loading_text);
    }

    public void startAnimation() {
        if (!getRunningState()) {
        	preStartAnimation();
        	// The set is inflated once and then reused until killAnimation clears it.
        	if (mAnimatorSet == null) {
        		mAnimatorSet = 
        	    		(AnimatorSet) AnimatorInflater.loadAnimator(mActivity , R.animator.loading_heart);
        	}
        	mAnimatorSet.setTarget(mLoadingImage);
          	mAnimatorSet.start();
	    	setRunningState(true);
	    	if (mValueAnimator == null) {
	    		mValueAnimator = new ValueAnimator();
	    	}
	    	// Each cycle lasts 893 ms and repeats without end; the 0-to-1 values give the animator
	    	// something to run, and its repeats restart the set once per cycle.
	    	mValueAnimator.setDuration(893);
	    	mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
	    	mValueAnimator.setIntValues(0,1);
			mValueAnimator.start();
			mValueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationRepeat(Animator animation) {
					super.onAnimationRepeat(animation);
					// 标识是否已停止
					if (!getEndState()) {
						if(mAnimatorSet != null) {
							mAnimatorSet.start();
						}
					}
				};
			});
        }
    }
    
    /**
     * 开始动画时的处理
     */
	private void preStartAnimation() {
		// Only the container is checked; the title, image and text views are assumed to exist
		// whenever it does.
		if (mTitleLoadingView != null) {
			mTitleView.setVisibility(View.GONE);
			mLoadingImage.setVisibility(View.VISIBLE);
			mTitleLoadingView.setVisibility(View.VISIBLE);
			mTitleLoadingText.setText(R.string.receiving);
		}
	}
    
    /**
     * 移除动画
     */
    public void killAnimation() {
    	preStopAnimation();
		if (mAnimatorSet != null) {
			// Each animator is cancelled, ended and then dropped, so a later start creates it
			// anew.
			mAnimatorSet.cancel();
	    	mAnimatorSet.end();
	    	mAnimatorSet = null;
		}
		if (mValueAnimator != null) {
			mValueAnimator.cancel();
			mValueAnimator.end();
			mValueAnimator = null;
		}
		setEndState(true);
		setRunningState(false);
		// 将对象移除session
	    MyApplication.getInstance().session.remove(LOADING_INSTANCE);
    }
    
    /**
     * 停止动画，供外部调用
     */
    public void stopAnimation() {
    	if (getEndAnimationState()) {
    		killAnimation();
    	}
    }
    
    /**
     * 停止动画前的处理
     */
    private void preStopAnimation() {
    	if (mTitleLoadingView != null) {
    		mTitleLoadingView.setVisibility(View.GONE);    		
    	}
    	if (mLoadingImage != null) {
    		mLoadingImage.setVisibility(View.GONE);
    	}
    	if (mTitleView != null) {
    		mTitleView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * 当没有网络时，标题没有数据动画
     */
    public void loadingUnconnected(){
    	if (mTitleLoadingView != null) {
    		// The unconnected string is formatted with the current title text. If the end flag is
    		// true, stopAnimation then hides the loading area and shows the title again, so this
    		// message stays visible only after setEndAnimationState(false).
    		mTitleLoadingText.setText(String.format(ResUtil.getStringRes(R.string.unconnected),mTitleView.getText().toString()));
    		mLoadingImage.setVisibility(View.INVISIBLE);
    		stopAnimation();
    	}
    }
    
    /**
     * 设置是否结束动画
     * @param state
     */
    public void setEndAnimationState(boolean state) {
        mIsEndAnimation = state;
    }
    
    private boolean getEndAnimationState() {
        return mIsEndAnimation;
    }
    
    /**
     * 设置动画的运行状态
     * @param state
     */
    public void setRunningState(boolean state) {
        mIsRunning = state;
    }
    
    private boolean getRunningState() {
        return mIsRunning;
    }
    
    /**
     * 设置是否已经停止
     * @param state
     */
    public void setEndState(boolean state) {
    	mIsEnded = state;
    }
    
    private boolean getEndState() {
        return mIsEnded;
    }
}
