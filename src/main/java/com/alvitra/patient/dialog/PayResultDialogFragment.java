/*
 * Shows a payment outcome chosen by the result string: success, fail, cancel, invalid, or anything
 * else. The outcome strings and the loading flag are saved in onSaveInstanceState and read back in
 * onCreateDialog, so a recreated dialog shows the same state. With showLoading set, a spinning
 * loader and loading message replace the outcome visuals. Otherwise a two-second countdown closes
 * the dialog. Neither back nor an outside touch can cancel it.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;

public class PayResultDialogFragment extends DialogFragment {
    Dialog dialog;
    private String result;
    private String errorMsg;
    private String extraMsg;
    CountDownTimer mCountDownTimer;

    private boolean showLoading;

    /**
     * The framework needs a public no-argument constructor to recreate a fragment, which is why
     * state travels through the Bundle rather than constructor arguments.
     */
    public PayResultDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values override anything set through the setters.
        if (savedInstanceState != null) {
            result = savedInstanceState.getString("result");
            errorMsg = savedInstanceState.getString("errorMsg");
            extraMsg = savedInstanceState.getString("extraMsg");
            showLoading = savedInstanceState.getBoolean("showLoading");
        }
        dialog = new Dialog(getActivity(), R.style.Dialog_NoPadding);
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.pay_result, null);
        TextView statusTextView = (TextView) v.findViewById(R.id.pay_status);
        ImageView imageView = (ImageView) v.findViewById(R.id.pay_image);
        TextView messageTextView = (TextView) v.findViewById(R.id.pay_message);
        ImageView loadSpinner = (ImageView) v.findViewById(R.id.pay_load_spinner);
        // Comparing with the literal first handles a null result, which falls through to the final
        // else branch.
        if ("success".equals(result)) {
            statusTextView.setText(R.string.pay_success_status_text);
            imageView.setImageResource(R.drawable.pay_success);
        } else if ("fail".equals(result)) {
            // A non-blank error message replaces the default fail status text; the fail message
            // text is set either way.
            if (StringUtil.isNotBlank(errorMsg)){
                statusTextView.setText(errorMsg);
            }else {
                statusTextView.setText(R.string.pay_fail_status_text);
            }
            imageView.setImageResource(R.drawable.pay_load_error);
            messageTextView.setText(R.string.pay_fail_message);
        } else if ("cancel".equals(result)) {
            statusTextView.setText(R.string.pay_cancel_status_text);
            imageView.setImageResource(R.drawable.pay_cancelled);
            messageTextView.setText(R.string.pay_cancel_message);
        } else if ("invalid".equals(result)) {
            imageView.setImageResource(R.drawable.pay_load_error);
            if (StringUtil.isNotBlank(errorMsg)){
                statusTextView.setText(errorMsg);
            }else {
                messageTextView.setText(R.string.pay_error);
            }
        } else {
            imageView.setImageResource(R.drawable.pay_load_error);
            if (StringUtil.isNotBlank(errorMsg)){
                statusTextView.setText(errorMsg);
            }else {
                messageTextView.setText(R.string.pay_error);
            }
        }
        // Overrides the message and image chosen above but keeps the status text; no countdown
        // starts, so the caller must close a loading dialog.
        if (showLoading){
            messageTextView.setText(R.string.pay_loading);
            imageView.setImageResource(R.drawable.pay_load_center);
            loadSpinner.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
            loadSpinner.startAnimation(anim);
        }else {
            launchCountdown();
        }
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("result", result);
        outState.putString("errorMsg", errorMsg);
        outState.putString("extraMsg", extraMsg);
        outState.putBoolean("showLoading", showLoading);
    }

    private void launchCountdown() {
        // A 2000 ms countdown that ticks every 1000 ms; onTick does nothing, and only onFinish
        // acts, cancelling the dialog.
        mCountDownTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                dialog.cancel();
            }
        };
        mCountDownTimer.start();
    }

    /**
     * These setters affect the display only if called before onCreateDialog runs.
     */
    public void setResult(String result) {
        this.result = result;
    }

    public void setErrorMsg(String message) {
        this.errorMsg = message;
    }

    public void setExtraMsg(String message) {
        this.extraMsg = message;
    }

    public void setShowLoading(boolean show){
        this.showLoading = show;
    }
}
