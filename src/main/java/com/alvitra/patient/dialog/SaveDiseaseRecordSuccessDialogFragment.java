/*
 * Shows a full-screen confirmation after a disease record is saved. Its only button opens the main
 * screen on tab 4 with MyServicesActivity on top, then closes the dialog and the hosting activity.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.activity.MyServicesActivity;
import com.alvitra.patient.utility.SystemServiceUtil;

public class SaveDiseaseRecordSuccessDialogFragment extends DialogFragment
		implements android.view.View.OnClickListener {

	private Dialog dialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
		View layout = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.dialog_4_save_disease_record_success, null);

		layout.findViewById(R.id.ok_btn).setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		return dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ok_btn:
			Intent i = new Intent(MyApplication.getInstance(), MainActivity.class);
			i.putExtra("TAG_CURRENT_TAB_ID", 4);
			
			Intent i2 = new Intent(MyApplication.getInstance(), MyServicesActivity.class);
			// startActivities builds a back stack, so MyServicesActivity is shown and pressing
			// back returns to MainActivity on the given tab.
			getActivity().startActivities(new Intent[] {i, i2});
			
			// The dialog is cancelled and the hosting activity finished 200 ms later, through a
			// runnable posted on the button's view.
			view.postDelayed(new Runnable() {

				@Override
				public void run() {
					dialog.cancel();
					getActivity().finish();
				}
			}, 200);
			break;
		}
	}
}
