/*
 * Shows a full-screen payment-success dialog for a service with a doctor whose pk comes from the
 * fragment arguments. Its button opens the main screen on tab 3 with that doctor's conversation on
 * top, then closes the dialog.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.utility.SystemServiceUtil;

public class ServicePaySuccessDialogFragment extends DialogFragment implements android.view.View.OnClickListener {
    long mDoctorPk;
    Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown; if the key is missing the pk is 0 and
        // the chat id becomes "doc_0".
        mDoctorPk = getArguments().getLong("arg_service_doctor_pk", 0);
        dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen_With_Window_Title);
        View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_4_service_pay_success, null);
        layout.findViewById(R.id.ok_btn).setOnClickListener(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_btn:
                Intent i = new Intent(getActivity(), MainActivity.class);
                i.putExtra("TAG_CURRENT_TAB_ID", 3);
                Intent i2 = new Intent(MyApplication.getInstance().getApplicationContext(), ConversationDetailActivity.class);
                // The chat id is the doctor's pk after a "doc_" prefix, so pk 42 gives "doc_42".
                i2.putExtra("CHAT_ID", "doc_" + mDoctorPk);
                getActivity().startActivities(new Intent[]{i, i2});
                dialog.cancel();
                dialog.dismiss();
                break;
        }
    }
}
