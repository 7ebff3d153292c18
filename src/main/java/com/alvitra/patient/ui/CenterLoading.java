/*
 * Keeps a single loading dialog for the session. getInstance looks up a shared object in the
 * application session map and only creates and stores one when none is there, so later callers get
 * the first FragmentManager and dialog class. startAnimation shows the dialog while the running
 * flag is false. killAnimation dismisses it, clears the flag and drops the object from the
 * session, so the next getInstance builds a fresh one. stopAnimation kills only while the end
 * flag, true by default, is still set.
 */
package com.alvitra.patient.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.utility.SystemServiceUtil;

public class CenterLoading {

	private static final String CENTER_LOADING_INSTANCE = "center_loading";
	
    boolean mIsRunning = false;
    // 标识是否结束动画
	boolean mIsEndAnimation = true;
	FragmentManager mFragmentManager;
	Class<? extends DialogFragment> mLoadingIndicatorClass;
	DialogFragment mLoadingIndicator;

    /**
     * If the class cannot be instantiated, the exception is printed and mLoadingIndicator stays
     * null; startAnimation may later try to create it again.
     */
    private CenterLoading(FragmentManager fm, Class<? extends DialogFragment> c) {
    	mFragmentManager = fm;
    	mLoadingIndicatorClass = c;
    	try {
			mLoadingIndicator = c.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    public static CenterLoading getInstance(FragmentManager fragmentManager,
			Class<? extends DialogFragment> c) {
    	CenterLoading mLoading = null;
		// When an instance is already stored, both arguments are ignored and the cached object
		// keeps its original FragmentManager and indicator class.
		if (MyApplication.getInstance().session.get(CENTER_LOADING_INSTANCE) != null) {
        	mLoading = (CenterLoading) MyApplication.getInstance().session
					.get(CENTER_LOADING_INSTANCE);
        }
		
        if (mLoading == null) {
        	mLoading = new CenterLoading(fragmentManager, c);
            MyApplication.getInstance().session.put(CENTER_LOADING_INSTANCE, mLoading);
        }
        
        return mLoading;
    }
   
    public void startAnimation() {
        // The running flag stops repeated calls from showing a second dialog.
        if (!getRunningState()) {
        	try {
        		// 如果mLoadingIndicator 为null 则重新创建
        		if(mLoadingIndicator == null 
        				&& mLoadingIndicatorClass != null && 
        				SystemServiceUtil.checkNetworkStatus(MyApplication.getInstance())){
        			// A missing indicator is recreated only when the network check passes;
        			// otherwise nothing is shown and the running flag stays false.
        			mLoadingIndicator = mLoadingIndicatorClass.newInstance();
        		}
            	if (mLoadingIndicator != null && mFragmentManager != null) {
            		mLoadingIndicator.show(mFragmentManager, "LOADING");
            		// The flag is set only after show returns, so a throwing show leaves it false.
            		setRunningState(true);
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    public void killAnimation() {
    	try {
			if (mLoadingIndicator != null) {
				// The field and the session entry are cleared before dismissing, so this object is
				// already detached even if the dismiss throws.
				DialogFragment indicator = mLoadingIndicator;
				mLoadingIndicator = null;
				MyApplication.getInstance().session.remove(CENTER_LOADING_INSTANCE);
				setRunningState(false);
				indicator.dismissAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Call this method to stop the animation.
     */
    public void stopAnimation() {
    	// After setEndAnimationState(false), this call does nothing and the dialog stays until
    	// killAnimation is called directly.
    	if (getEndAnimationState()) {
    		killAnimation();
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
   
}
