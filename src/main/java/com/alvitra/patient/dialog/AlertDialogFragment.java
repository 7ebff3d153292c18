/*
 * Built only through newInstance: the message and title go in the arguments, while the listener
 * and the cancel flag are set directly on the fragment. onCreateDialog then builds a platform
 * AlertDialog and leaves out a blank title.
 */
package com.alvitra.patient.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.StringUtil;

/**
 * Confirmation dialog of the old login screen: the message, an optional title, a confirm button
 * that runs the listener and a cancel button that only closes.
 */
public class AlertDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener mPositiveListener;

    public static AlertDialogFragment newInstance(String message, String title,
            DialogInterface.OnClickListener positiveListener, boolean supportCancel) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        fragment.setArguments(args);
        fragment.mPositiveListener = positiveListener;
        fragment.setCancelable(supportCancel);
        // The listener is not in the arguments, so the instance is retained to keep it across
        // configuration changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title");
        if (StringUtil.isNotBlank(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton(R.string.sure, mPositiveListener);
        // With a null listener the button only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Without this, the retained dialog's dismiss message would close it when the view is
            // torn down on a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
