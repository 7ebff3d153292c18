/*
 * Builds a plain Dialog from the pay-success layout whose only control, the OK button, cancels it.
 * Outside touches are ignored, but back still closes it.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.SystemServiceUtil;

/**
 * Tells the patient that the appointment fee is paid and the appointment is booked. The payment
 * screen closes itself shortly after showing it; OK closes it at once.
 */
public class UFHPaySuccessDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Kept so onClick can cancel the same dialog that onCreateDialog returned.
     */
    Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.Dialog);
        View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_4_ufh_pay_success, null);
        layout.findViewById(R.id.ok_btn).setOnClickListener(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_btn:
                // cancel rather than dismiss, so the fragment's onCancel runs before the dialog
                // closes.
                dialog.cancel();
                break;
        }
    }
}
