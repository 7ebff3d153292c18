/*
 * Base agent that shows a loading indicator while a request runs and turns raw callbacks into
 * success(JSONObject) or failure(Exception). The constructor picks one indicator mode, and
 * onPreExecute, read and failure start and stop that indicator. mLoadingState lets the delayed
 * title start see whether a result has already arrived. Subclasses implement success and may
 * override failure(Exception).
 */
package com.alvitra.patient.http;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Handler;

import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.ui.CenterLoading;
import com.alvitra.patient.ui.TitleLoading;

import org.json.JSONObject;

public abstract class KKHIOAgent implements IOAgent {
    /**
     * The values are bit flags but are compared with ==, so modes cannot be combined.
     */
    public static final int NONE_LOADING = 0x01;
    public static final int TITLE_LOADING = 0x02;
    public static final int CENTER_LOADING = 0x04;
    protected int mAnimationMode;
    LoadingState mLoadingState = LoadingState.IDLE;
    TitleLoading mTitleLoading;
    CenterLoading mCenterLoading;

    public KKHIOAgent() {
        mAnimationMode = NONE_LOADING;
    }

    public KKHIOAgent(Activity activity, int animationMode) {
        this(activity, animationMode, true);
    }

    /**
     * Any mode other than TITLE_LOADING or CENTER_LOADING, NONE_LOADING included, leaves
     * mAnimationMode at 0, which no later check matches, so no indicator runs. isEndLoading is
     * passed to the chosen indicator; the shorter constructor passes true.
     */
    public KKHIOAgent(Activity activity, int animationMode, boolean isEndLoading) {
        super();
        switch (animationMode) {
            case TITLE_LOADING:
                mTitleLoading = TitleLoading.getInstance(activity);
                mTitleLoading.setEndAnimationState(isEndLoading);
                mAnimationMode = TITLE_LOADING;
                break;
            case CENTER_LOADING:
                mCenterLoading = CenterLoading.getInstance(activity.getFragmentManager(), LoadingDialogFragment.class);
                mCenterLoading.setEndAnimationState(isEndLoading);
                mAnimationMode = CENTER_LOADING;
                break;
        }
    }

    public KKHIOAgent(FragmentManager fragmentManager, Class<? extends DialogFragment> dialogFragmentClass) {
        this(fragmentManager, dialogFragmentClass, true);
    }

    /**
     * Always center mode, with the caller's dialog class in place of LoadingDialogFragment.
     */
    public KKHIOAgent(FragmentManager fragmentManager, Class<? extends DialogFragment> dialogFragmentClass, boolean isEndLoading) {
        super();
        mCenterLoading = CenterLoading.getInstance(fragmentManager, dialogFragmentClass);
        mCenterLoading.setEndAnimationState(isEndLoading);
        mAnimationMode = CENTER_LOADING;
    }

    @Override
    public void onPreExecute() {
        if (mAnimationMode == TITLE_LOADING) {
            mLoadingState = LoadingState.PRE;
            // The title animation starts only after 500 ms and only if the state is still PRE; a
            // result that arrives first sets END, so quick requests never show it. new Handler()
            // needs a Looper on the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (mLoadingState) {
                        case START:
                            break;
                        case PRE:
                            mLoadingState = LoadingState.START;
                            mTitleLoading.startAnimation();
                            break;
                    }
                }
            }, 500);
        } else if (mAnimationMode == CENTER_LOADING) {
            mCenterLoading.startAnimation();
        }
    }

    @Override
    public void read(JSONObject obj) {
        // Loading stops before success, so the subclass runs with the indicator already down.
        loadingEnd();
        success(obj);
    }

    /**
     * Left empty because read and failure stop the indicator.
     */
    @Override
    public void onPostExecute() {

    }

    @Override
    public void failure(boolean timeout, int errorCode,
                        String errorMsgToUser, org.json.JSONObject results) {
        // On a timeout, title mode calls loadingUnconnected instead of stopAnimation, while center
        // mode stops either way; the results object is not passed on.
        if (timeout) {
            loadingUnconnected();
        } else {
            loadingEnd();
        }
        failure(new BasicHttpException(errorMsgToUser, errorCode));
    }

    /**
     * Called by failure above, for agents that handle a failure as an exception.
     */
    public void failure(Exception ex) {
    }

    private void loadingEnd() {
        if (mAnimationMode == NONE_LOADING) {
            return;
        } else if (mAnimationMode == TITLE_LOADING) {
            mLoadingState = LoadingState.END;
            mTitleLoading.stopAnimation();
        } else if (mAnimationMode == CENTER_LOADING) {
            mCenterLoading.stopAnimation();
        }
    }

    private void loadingUnconnected() {
        if (mAnimationMode == NONE_LOADING) {
            return;
        } else if (mAnimationMode == CENTER_LOADING) {
            mCenterLoading.stopAnimation();
        } else if (mAnimationMode == TITLE_LOADING) {
            mLoadingState = LoadingState.END;
            mTitleLoading.loadingUnconnected();
        }
    }

    public abstract void success(JSONObject obj);

    /**
     * IDLE before any request, PRE during the 500 ms delay, START once the title animation runs,
     * END after a result.
     */
    enum LoadingState {
        IDLE, PRE, START, END;
    }
}
