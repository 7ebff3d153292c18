/*
 * Shown after a booking succeeds. It displays how many slots are left and how many people are
 * waiting, with a Done button and an optional Speed up button. onCreate records this fragment's
 * tag in MyApplication and reads the counts, ids and phone settings from the arguments. Done, and
 * a delivered GoToConversationDetailEvent, both go through gotoConversationDetail to open the
 * conversation with the doctor. Speed up, visible only when phone_enable is true, pushes
 * AppointSpeedUpFragment onto the back stack with the doctor id, phone fee, fee unit and
 * conversation key.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.domain.event.GoToConversationDetailEvent;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Appoint success and do you want to speed up fragment
 * 
 * 
 */
public class AppointSuccessFragment extends BaseFragment {
	/**
	 * Tag written into MyApplication.CURRENT_FRAGMENT_NAME when this fragment is created.
	 */
	public static final String APPOINT_SUCCESS_FRAGMENT = "APPOINT_SUCCESS_FRAGMENT";

	Button mDone;
	Button mSpeedUp;
	TextView mAppointQuota;

	long mDoctorId;
	long mConvPk;
	int mAvailNum;
	int mWaitNum;
	boolean mPhoneEnable;
	int mPhoneFee;
	int mPhoneFeeUnit;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set in onCreate, so the application-wide name changes as soon as the instance is
		// created, before any view exists.
		MyApplication.getInstance().CURRENT_FRAGMENT_NAME = APPOINT_SUCCESS_FRAGMENT;
		mAvailNum = getArguments().getInt("availNum");
		mWaitNum = getArguments().getInt("waitNum");
		mConvPk = getArguments().getLong("conv_pk");
		mDoctorId = getArguments().getLong("DOCTOR_ID");
		mPhoneEnable = getArguments().getBoolean("phone_enable");
		mPhoneFee = getArguments().getInt("phone_fee");
		mPhoneFeeUnit = getArguments().getInt("phone_fee_unit");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater
				.inflate(R.layout.appoint_success_form, null);

		mDone = (Button) view.findViewById(R.id.done);
		mSpeedUp = (Button) view.findViewById(R.id.speed_up);
		mAppointQuota = (TextView) view.findViewById(R.id.appoint_quota);

		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// GONE removes the button from the layout when phone consultation is off, so no space is
		// left for it.
		if (mPhoneEnable) {
			mSpeedUp.setVisibility(View.VISIBLE);
		} else {
			mSpeedUp.setVisibility(View.GONE);
		}
		// Example: availNum 3 and waitNum 5 give a line saying only 3 extra slots remain, and a
		// second line saying 5 people are waiting for review.
		mAppointQuota.setText(String.format(
				"加号名额只剩下%d位\n" + "已有%d人在等待审核", mAvailNum, mWaitNum));

		mDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "Appointment_Done");
				gotoConversationDetail();
			}
		});

		mSpeedUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "Appointment_CallDoctor");
				final Fragment fragment = new AppointSpeedUpFragment();
				final Bundle bundle = new Bundle();
				bundle.putLong("DOCTOR_ID", mDoctorId);
				bundle.putInt("phone_fee", mPhoneFee);
				bundle.putInt("phone_fee_unit", mPhoneFeeUnit);
				bundle.putLong("conv_pk", mConvPk);
				fragment.setArguments(bundle);
				// The fragment is added to the back stack, so Cancel in AppointSpeedUpFragment
				// pops back to this screen.
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).addToBackStack(null)
						.commit();

			}
		});
	}
	
	public void onEvent(GoToConversationDetailEvent event) {
		gotoConversationDetail();
	}

	/**
	 * Builds PauseData that holds a conversation bundle keyed by the doctor-type message id and
	 * names ConversationDetailActivity as the target, then hands it to
	 * MyHandlerManager.gotoActivity with myHandler.
	 */
	private void gotoConversationDetail() {
		final PauseData pd = new PauseData();
		final Bundle bundle = ConversationListFragment.setConversationBundle(Message
				.combinationDoctorType(mDoctorId));
		pd.setBundle(bundle);
		pd.setClassName(ConversationDetailActivity.class);
		MyHandlerManager.gotoActivity(myHandler, pd);
	}
}
