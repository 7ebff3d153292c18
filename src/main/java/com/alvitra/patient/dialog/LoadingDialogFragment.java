/*
 * Shows the same looping heart animation as a DialogFragment, using the layout dialog_loading.
 * onCreateDialog finds mLoadingImage, onActivityCreated starts the animation once the image
 * exists, and onDismiss stops it. A key listener swallows every key, and only back closes the
 * dialog, by dismissing it directly. isCancelable is overridden to report false.
 */
package com.alvitra.patient.dialog;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;

public class LoadingDialogFragment extends DialogFragment {
    private AnimatorSet mAnimatorSet;
    private ValueAnimator mAnimator;
    ImageView mLoadingImage;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        LayoutInflater inflater = (LayoutInflater) MyApplication
                .getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_loading, null);
        mLoadingImage = (ImageView) v.findViewById(R.id.loadingImage);
        dialog.setContentView(v);
        // Set here, but setCancelable(false) in onActivityCreated runs later on the same dialog.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnKeyListener(new Dialog.OnKeyListener(){

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returns true for every key, so no key event reaches the dialog's default
                // handling; back alone dismisses.
                if (keyCode == KeyEvent.KEYCODE_BACK) {  
                    dialog.dismiss();  
                }  
                return true;
            }
        });
        return dialog;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the animators on every dismissal, including one triggered by the back key.
        stopAnimation();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so the dialog already exists; the animation starts here
        // because mLoadingImage has been found by now.
        setCancelable(false);
        startAnimation();
    }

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
        // Loaded from the activity context; each call creates new animators and stores them in the
        // fields that stopAnimation clears.
        mAnimatorSet = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(), R.animator.loading_heart);
        mAnimatorSet.setTarget(mLoadingImage);
        mAnimatorSet.start();

        mAnimator = new ValueAnimator();
        mAnimator.setDuration(893);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setIntValues(0, 1);
        mAnimator.start();
        // Restarts the one-shot set on each 893 ms repeat, unless stopAnimation has set the field
        // to null.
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
