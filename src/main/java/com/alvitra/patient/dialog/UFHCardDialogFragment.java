/*
 * Shows a card with an appointment's details, read from the "appoint" entry of the app session,
 * and lets the user save the card as a gallery image. onCreateDialog looks up the appointment's
 * doctor by id and fills in the patient name, the formatted time, the doctor's name and
 * department, the appointment pk as the code, and the address. The save button renders the card
 * layout to a bitmap and then closes the dialog.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.model.AppointDetail;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;

public class UFHCardDialogFragment extends DialogFragment implements
		android.view.View.OnClickListener {

	TextView mUfhNameView;

	TextView mUfhTimeView;

	TextView mUfhNameAndDepartmentView;

	TextView mUfhCodeView;

	TextView mUfhAddressView;

	Button mUfhSaveBtn;

	private Dialog dialog;
	
	View mCardLayout;
	private AppointDetail mAppointDetail;
	
	Doctor mDoctor;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.Dialog);
		// The session must already hold an AppointDetail under "appoint", and its doctor id must
		// match a stored doctor, because both values are dereferenced below.
		mAppointDetail = (AppointDetail) MyApplication.getInstance().session
				.get("appoint");
		mDoctor = DoctorRepository.getDoctorForId(mAppointDetail.getDoctorId());
		
		View layout = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.dialog_4_ufh_card, null);
		mUfhNameView = (TextView) layout.findViewById(R.id.ufh_name_tv);
		mUfhTimeView = (TextView) layout.findViewById(R.id.ufh_time_tv);
		mUfhNameAndDepartmentView = (TextView) layout
				.findViewById(R.id.ufh_doctor_and_department_tv);
		mUfhAddressView = (TextView) layout.findViewById(R.id.ufh_address_tv);
		mUfhCodeView = (TextView) layout.findViewById(R.id.ufh_code_tv);
		mUfhSaveBtn = (Button) layout.findViewById(R.id.ufh_save_btn);
		mCardLayout = layout.findViewById(R.id.card_layout);

		// A blank patient name is shown as an empty string.
		mUfhNameView.setText(StringUtil.isNotBlank(mAppointDetail
				.getPatientName()) ? mAppointDetail.getPatientName() : "");
		mUfhTimeView.setText(DateTimeUtil.convertTs2DateWeekAndHour(mAppointDetail
				.getWorkTs()));
		mUfhNameAndDepartmentView.setText(mDoctor.getName() + " " + mDoctor.getDepartment());
		// The appointment pk serves as the code printed on the card.
		mUfhCodeView.setText(String.valueOf(mAppointDetail.getPk()));
		mUfhAddressView.setText(mAppointDetail.getUfhAddress());

		mUfhSaveBtn.setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(layout);
		return dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ufh_save_btn:
			// Only the card_layout view is rendered, and a null bitmap shows a failure toast in
			// place of saving; either way the dialog is cancelled afterwards.
			Bitmap cardBitmap = BitmapUtil.convertViewToBitmap(mCardLayout);
			if (cardBitmap != null) {
				BitmapUtil.saveImageToGallery(getActivity(), cardBitmap);
			} else {
				Toast.makeText(getActivity(), "保存图片失败", Toast.LENGTH_SHORT).show();
			}
			dialog.cancel();
			break;
		}
	}
}
