/*
 * The parts are kept in fields until onCreateDialog reads them, so every setter must run before
 * show; nothing is saved in the arguments. onCreateDialog inflates mLayoutId into a Dialog in
 * R.style.Dialog, hides the blank parts and gives each button a click that calls its listener and
 * then dismiss. Unlike KKHAlertDialogFragment it takes only plain strings, and it extends the
 * support DialogFragment so a support FragmentManager can show it.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.StringUtil;

/**
 * KKHAlertDialogFragment for screens built on support-library fragments: the same optional title,
 * image and message, up to two buttons and the same layouts. A part left unset is hidden, and a
 * button runs its listener, then closes the dialog.
 */
public class KKHAlertDialogFragmentForV4 extends DialogFragment {

    String mTitle;
    String mMessage;
    String mPositiveButtonText;
    String mNegativeButtonText;
    /**
     * Zero stands for no image and hides the ImageView.
     */
    int mImageId = 0;
    /**
     * Any layout set here needs the same six ids as frag_alert.
     */
    int mLayoutId = R.layout.frag_alert;
    DialogInterface.OnClickListener mPositiveButton;
    DialogInterface.OnClickListener mNegativeButton;
    /**
     * Whether back and a touch outside close the dialog.
     */
    boolean bSupportCancel = true;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setPositiveButtonText(String text) {
        mPositiveButtonText = text;
    }

    public void setNegativeButtonText(String text) {
        mNegativeButtonText = text;
    }

    public void setPositiveButton(DialogInterface.OnClickListener listener) {
        mPositiveButton = listener;
    }

    public void setNegativeButton(DialogInterface.OnClickListener listener) {
        mNegativeButton = listener;
    }

    public void setImageId(int imageId) {
        mImageId = imageId;
    }

    public void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    public void setbSupportCancel(boolean supportCancel) {
        bSupportCancel = supportCancel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        // Inflated with a null parent; setContentView attaches it.
        View view = LayoutInflater.from(getActivity()).inflate(mLayoutId, null);
        setText((TextView) view.findViewById(R.id.alert_title), mTitle);
        setText((TextView) view.findViewById(R.id.alert_message), mMessage);
        ImageView imageView = (ImageView) view.findViewById(R.id.alert_image);
        if (mImageId != 0) {
            imageView.setImageResource(mImageId);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // which tells a listener shared by both buttons which one fired.
        setButton(dialog, (TextView) view.findViewById(R.id.alert_positive_btn), mPositiveButtonText, mPositiveButton, DialogInterface.BUTTON_POSITIVE);
        setButton(dialog, (TextView) view.findViewById(R.id.alert_negative_btn), mNegativeButtonText, mNegativeButton, DialogInterface.BUTTON_NEGATIVE);
        dialog.setContentView(view);
        // Applied to the fragment, which passes it on to the dialog it shows.
        setCancelable(bSupportCancel);
        return dialog;
    }

    private void setText(TextView textView, String text) {
        if (StringUtil.isBlank(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    private void setButton(final Dialog dialog, TextView button, String text, final DialogInterface.OnClickListener listener, final int which) {
        setText(button, text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                // Runs after the listener, so the listener sees the dialog still open, and runs
                // even when no listener was given.
                dismiss();
            }
        });
    }
}
