/*
 * Full-screen confirmation shown after a paid service request is submitted. It chooses its
 * headline and tip text from serviceType. When it is dismissed, it posts an EventBus event so that
 * other screens can react. setServiceType must be called before showing, because both
 * onCreateDialog and onDismiss read the field.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.ApplyServiceSuccessEvent;
import com.alvitra.patient.domain.event.UpdatePaySuccessEvent;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

import de.greenrobot.event.EventBus;

public class ApplyServiceSuccessDialogFragment extends DialogFragment {

    TextView submittedTextView;

    TextView tipsTextView;

    Button okButton;

    /**
     * Compared against PayServiceType enum names, for example "PHN". It is not saved in the
     * instance state.
     */
    String serviceType;


    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_apply_service_success, null);
        submittedTextView = (TextView) v.findViewById(R.id.submitted_show);
        tipsTextView = (TextView) v.findViewById(R.id.tips_show);
        okButton = (Button) v.findViewById(R.id.ok_btn);
        // Empty defaults mean an unknown or null type shows blank text instead of failing.
        String submittedStr = "";
        String desStr = "";
        // APT, ORD and CSR share the review tip; only PHN tells the patient to wait for the
        // doctor's call.
        if (PayService.PayServiceType.APT.name().equals(serviceType)) {
            submittedStr = ResUtil.getStringRes(R.string.appointment_has_been_submitted);
            desStr = ResUtil.getStringRes(R.string.be_patient_for_review);
        } else if (PayService.PayServiceType.PHN.name().equals(serviceType)) {
            submittedStr = ResUtil.getStringRes(R.string.appointment_has_been_submitted);
            desStr = ResUtil.getStringRes(R.string.be_patient_for_doctor_call);
        } else if (PayService.PayServiceType.ORD.name().equals(serviceType)) {
            submittedStr = ResUtil.getStringRes(R.string.order_has_been_submitted);
            desStr = ResUtil.getStringRes(R.string.be_patient_for_review);
        } else if (PayService.PayServiceType.CSR.name().equals(serviceType)) {
            submittedStr = ResUtil.getStringRes(R.string.order_has_been_submitted);
            desStr = ResUtil.getStringRes(R.string.be_patient_for_review);
        }
        submittedTextView.setText(submittedStr);
        tipsTextView.setText(desStr);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the dialog, and DialogFragment relays that to onDismiss below,
                // which posts the event.
                dialog.cancel();
            }
        });
        ThemeUtil.applyTheme(v);
        dialog.setContentView(v);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // PHN posts UpdatePaySuccessEvent. Every other value, null included, posts
        // ApplyServiceSuccessEvent.
        if (PayService.PayServiceType.PHN.name().equals(serviceType)) {
            EventBus.getDefault().post(new UpdatePaySuccessEvent());
        } else {
            EventBus.getDefault().post(new ApplyServiceSuccessEvent());
        }
    }
}
