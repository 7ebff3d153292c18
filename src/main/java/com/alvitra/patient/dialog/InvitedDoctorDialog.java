/*
 * A plain Dialog in the app's Dialog style that shows one fixed layout; nothing is passed in, and
 * the only behaviour added is closing on an outside touch.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.alvitra.patient.R;

/**
 * Short confirmation that the doctor has been invited. The content is set in onCreate, so the
 * caller may still request window features between construction and show().
 */
public class InvitedDoctorDialog extends Dialog {

    public InvitedDoctorDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_invited_doctor);
        // Back also closes it, since the dialog stays cancelable.
        setCanceledOnTouchOutside(true);
    }
}
