/*
 * Offers a phone consultation after a booking. Cancel logs an analytics event and pops the back
 * stack. Confirm logs an event and opens PhoneBookingActivity for the doctor. onCreate also reads
 * conv_pk, phone_fee and phone_fee_unit, but only the doctor id is passed on.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.PhoneBookingActivity;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class AppointSpeedUpFragment extends BaseFragment {

	Button mCancelBtn;
	Button mConsultPhoneBtn;
	
	long mDoctorId;
	long mConvPk;
	int mPhoneFee;
	int mPhoneFeeUnit;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The doctor id defaults to 0 when the DOCTOR_ID argument is missing.
		mDoctorId = getArguments().getLong("DOCTOR_ID", 0);
		mConvPk = getArguments().getLong("conv_pk");
		mPhoneFee = getArguments().getInt("phone_fee");
		mPhoneFeeUnit = getArguments().getInt("phone_fee_unit");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.appoint_speed_up, null);

		mCancelBtn = (Button) view.findViewById(R.id.cancel);
		mConsultPhoneBtn = (Button) view.findViewById(R.id.consult_by_phone);
		
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "Appointment_CallDoctor_Cancel");
				// AppointSuccessFragment adds this screen with addToBackStack, so popping here
				// returns to that screen.
				getFragmentManager().popBackStack();
			}
		});
		
		mConsultPhoneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "Appointment_CallDoctor_Confirm");
				final Intent intent = new Intent(getActivity(),
						PhoneBookingActivity.class);
				// Only DOCTOR_ID travels in the intent. The fee and conversation values stay in
				// this fragment.
				intent.putExtra("DOCTOR_ID", mDoctorId);
				startActivity(intent);				
			}
		});
	}

}
