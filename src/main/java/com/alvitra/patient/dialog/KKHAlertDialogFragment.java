/*
 * Settings are kept in fields by the setters and read only when onCreateDialog builds the dialog,
 * so they must be set before show. The dialog is a plain Dialog in R.style.Dialog whose content is
 * the inflated layout. setText and setButton hide the blank parts and wire each button to its
 * listener and to dismiss. The int setters resolve their string resources when they are called.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;

/**
 * The app's alert: an optional title, image and message, and up to two buttons. A part left unset
 * is hidden. A button runs its listener, then closes the dialog. setLayoutId swaps in another
 * layout with the same ids.
 */
public class KKHAlertDialogFragment extends BaseDialogFragment {

    String mTitle;
    String mMessage;
    String mPositiveButtonText;
    String mNegativeButtonText;
    /**
     * 0 means no image, since no resource id is 0.
     */
    int mImageId = 0;
    /**
     * A replacement layout must contain all six alert ids, or findViewById returns null and
     * building the dialog throws.
     */
    int mLayoutId = R.layout.frag_alert;
    /**
     * Protected so the back-key subclass can run the negative listener.
     */
    protected DialogInterface.OnClickListener mPositiveButton;
    protected DialogInterface.OnClickListener mNegativeButton;
    /**
     * Whether back and a touch outside close the dialog.
     */
    boolean bSupportCancel = true;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitle(int titleId) {
        mTitle = ResUtil.getStringRes(titleId);
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setMessage(int messageId) {
        mMessage = ResUtil.getStringRes(messageId);
    }

    public void setPositiveButtonText(String text) {
        mPositiveButtonText = text;
    }

    public void setPositiveButtonText(int textId) {
        mPositiveButtonText = ResUtil.getStringRes(textId);
    }

    public void setNegativeButtonText(String text) {
        mNegativeButtonText = text;
    }

    public void setNegativeButtonText(int textId) {
        mNegativeButtonText = ResUtil.getStringRes(textId);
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

    public void setSupportCancel(boolean supportCancel) {
        bSupportCancel = supportCancel;
    }

    public void setbSupportCancel(boolean supportCancel) {
        bSupportCancel = supportCancel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        // Inflated without a parent, because setContentView on the Dialog attaches it.
        View view = LayoutInflater.from(getActivity()).inflate(mLayoutId, null);
        setText((TextView) view.findViewById(R.id.alert_title), mTitle);
        setText((TextView) view.findViewById(R.id.alert_message), mMessage);
        ImageView imageView = (ImageView) view.findViewById(R.id.alert_image);
        if (mImageId != 0) {
            imageView.setImageResource(mImageId);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // A button with blank text is hidden but keeps its click handler; the listener receives
        // this Dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
        setButton(dialog, (TextView) view.findViewById(R.id.alert_positive_btn), mPositiveButtonText, mPositiveButton, DialogInterface.BUTTON_POSITIVE);
        setButton(dialog, (TextView) view.findViewById(R.id.alert_negative_btn), mNegativeButtonText, mNegativeButton, DialogInterface.BUTTON_NEGATIVE);
        dialog.setContentView(view);
        // setCancelable on the DialogFragment controls both back and outside touches for the
        // dialog it shows.
        setCancelable(bSupportCancel);
        return dialog;
    }

    private void setText(TextView textView, String text) {
        // Text that StringUtil.isBlank rejects makes the view GONE, so it takes no space.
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
                // The listener runs first, while the dialog is still open, and the fragment is
                // dismissed afterwards whether or not a listener was set.
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                dismiss();
            }
        });
    }
}
