/*
 * Shows bank-transfer payment details for one billed item and lets the patient confirm that they
 * have paid. The details are the amount and a remark made of the doctor name plus the patient's
 * mobile number. Arguments read in onCreate drive both the display and two server calls: a pre-pay
 * call made when the activity is created, and a confirmation POST made from the dialog's positive
 * button. After the server accepts the confirmation, the fragment pops itself off the back stack
 * and broadcasts list-refresh events.
 */
package com.alvitra.patient.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateAppointListEvent;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
import com.alvitra.patient.domain.event.UpdatePrescribeListEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class BankPayFragment extends BaseFragment {
	long mPK;
	String mDoctorName;
	int mTotalAmount;
	String mSourceType;
	TextView paynumView;
	TextView remarkInfoView;
	Button mBtnPaid;
	String mMsg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key falls back to the Bundle default (0 or null), but a fragment created with
		// no arguments at all fails here because getArguments() returns null.
		mPK = getArguments().getLong("pk");
		mDoctorName = getArguments().getString("doctor_name");
		mTotalAmount = getArguments().getInt("total_amount");
		mSourceType = getArguments().getString("source_type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bank, null);
		paynumView = (TextView) view.findViewById(R.id.pay_num);
		remarkInfoView = (TextView) view.findViewById(R.id.remark_info);
		mBtnPaid = (Button)view.findViewById(R.id.btn_paid);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The amount is shown as the integer with the 元 suffix, so 150 shows "150元".
		paynumView.setText(mTotalAmount + "元");
		remarkInfoView.setText(mDoctorName + " " + Patient.getMobile());
		// Only PHN and APT select a dialog message; any other source type leaves mMsg null when
		// the dialog is built.
		if ("PHN".equals(mSourceType)) {
			mMsg = ResUtil.getStringRes(R.string.pay_success_call_msg);
		}else if("APT".equals(mSourceType)){
			mMsg = ResUtil.getStringRes(R.string.pay_success_appointment_msg);
		}
		mBtnPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                dialogFragment.setTitle(ResUtil.getStringRes(R.string.pay_success_title));
                dialogFragment.setImageId(R.drawable.paid);
                dialogFragment.setMessage(mMsg);
                dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.have_paid));
                dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    	// Confirms with the fixed method code BANKCD, the same code passed to
                    	// postGenPrePay below.
                    	postFrontPaySuccess(mPK, mSourceType, "BANKCD");
                    }
                });
                dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.back));
                dialogFragment.setSupportCancel(true);
                dialogFragment.setLayoutId(R.layout.frag_alert_custom_image);
                dialogFragment.show(getFragmentManager().beginTransaction(), "bank");
            }
        });
		// Runs on every onActivityCreated, so recreating the activity repeats this call with the
		// same pk, source type and BANKCD.
		PayOtherFragment.postGenPrePay(mPK, mSourceType, "BANKCD");
	}

	private void initActionBar() {
		ImageView mLeftView = (ImageView)getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		getActivity().setTitle(R.string.pay_bank_title);
	}
	
	/**
	 * POSTs source_id, source_type and payment_method to frontpaysuccess/. Only the success
	 * callback is overridden here, so a failed request leaves the screen open and posts no events.
	 */
	public void postFrontPaySuccess(long pk, String sourceType, String paymentMethod){
		KKHVolleyClient.newConnection("frontpaysuccess/")
			.addParameter("source_id", pk)
			.addParameter("source_type", sourceType)
			.addParameter("payment_method", paymentMethod)
			.doPost(new KKHIOAgent() {
				@Override
				public void success(JSONObject object) {
					MyHandlerManager.fragmentPopBackStack(myHandler);
					eventBus.post(new UpdateCallListEvent());
					eventBus.post(new UpdateAppointListEvent());
					eventBus.post(new UpdatePrescribeListEvent());
				}
			});
	}
}
