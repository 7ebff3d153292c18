/*
 * A Dialog that shows a loading layout and animates its loadingImage view from when the dialog is
 * created until it is dismissed. The animator set loaded from loading_heart plays once per start.
 * A separate infinite ValueAnimator of 893 ms restarts that set on every repeat, so the set
 * replays every 893 ms.
 */
package com.alvitra.patient.dialog;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;

public class LoadingDialog extends Dialog {
    /**
     * The default layout, replaced by the two-argument constructor; any layout used must contain a
     * view with id loadingImage.
     */
    private int LAYOUT = R.layout.dialog_loading;
    private Context mContext;

    private AnimatorSet mAnimatorSet;
    private ValueAnimator mAnimator;
    private ImageView mLoadingImage;

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
        mContext = context;
    }

    public LoadingDialog(Context context, int layout) {
        super(context, R.style.Dialog);
        mContext = context;
        LAYOUT = layout;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops both animators whenever the dialog closes, so the repeat listener no longer
        // restarts the set.
        stopAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) MyApplication
                .getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View loading = inflater.inflate(LAYOUT, null);
        setContentView(loading);
        setCanceledOnTouchOutside(false);

        mLoadingImage = (ImageView) loading.findViewById(R.id.loadingImage);
        startAnimation();
    }

    /**
     * Nulling the fields matters: the repeat listener checks mAnimatorSet for null before
     * restarting it.
     */
    private void stopAnimation() {
        if(mAnimatorSet != null){
            mAnimatorSet.cancel();//动画停止
            mAnimatorSet.end();
            mAnimatorSet = null;
        }

        if(mAnimator != null){
            mAnimator.cancel();
            mAnimator.end();
            mAnimator = null;
        }
    }

    public void startAnimation() {
        mAnimatorSet = (AnimatorSet)AnimatorInflater.loadAnimator(mContext, R.animator.loading_heart);
        mAnimatorSet.setTarget(mLoadingImage);
        mAnimatorSet.start();

        // Used only as a timer: it has no target and no update listener, and the values 0 to 1 are
        // never read.
        mAnimator = new ValueAnimator();
        mAnimator.setDuration(893);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setIntValues(0, 1);
        mAnimator.start();
        // The listener is added after start, but the first repeat comes 893 ms later, so it is
        // still caught.
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                if(mAnimatorSet != null){
                    mAnimatorSet.start();
                }

            }
        });
    }

}
