/*
 * Lets a patient confirm a doctor's custom paid service before paying. It shows the doctor's
 * picture, name and department and the price from the PayService argument, with an optional
 * message to the doctor. When the service has no record key yet, the pay button first posts an
 * application and stores the returned record key in the PayService. It then opens
 * PayServiceActivity. After a successful application the message field is locked and the doctor is
 * followed if not stored locally.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.PayServiceActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateDoctorDetailEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class BakPayServiceCustomPreFragment extends BaseFragment {

	PayService mPayService;
	RoundedImageView mPicImageView;
	TextView mNameTextView;
	TextView mDepartmentTextView;
	TextView mPriceTextView;
	EditText mMessageForDoctorEditText;
	Button mPayBtn;
	long recordPk;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPayService = getArguments().getParcelable("PAY_SERVICE_OBJECT");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bak_frag_pay_service_custom_pre, null);
		mPicImageView = (RoundedImageView) view.findViewById(R.id.doctor_pic);
		mNameTextView = (TextView) view.findViewById(R.id.doctor_name_show);
		mDepartmentTextView = (TextView) view.findViewById(R.id.doctor_department_show);
		mPriceTextView = (TextView) view.findViewById(R.id.price_show);
		mMessageForDoctorEditText = (EditText) view.findViewById(R.id.message_for_doctor_edit);

		
		mPayBtn = (Button) view.findViewById(R.id.pay_btn);
		mPayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A source key of 0 means no service record exists yet, so the application is sent
				// first. Once applyForCustomService has stored a record key, later presses go
				// straight to payment.
				if (mPayService.getSourcePk() == 0) {
					applyForCustomService();
				} else {
					gotoPayServiceActivity();
				}
			}
		});
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		bindData();
	}

	private void bindData() {
		ImageManager.imageLoader(mPayService.getDoctorPic(), mPicImageView, R.drawable.ic_headpic_dor_default);
		mNameTextView.setText(mPayService.getDoctorName());
		mDepartmentTextView.setText(mPayService.getDoctorDepartment());
		// The gift amount fills the price string resource.
		mPriceTextView.setText(String.format(ResUtil.getStringRes(R.string.price),
				mPayService.getGiftAmount()));
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.custom_service);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The doctor detail screen is told to refresh before this activity closes.
				eventBus.post(new UpdateDoctorDetailEvent());
				getActivity().finish();
			}
		});
	}

	private void applyForCustomService() {
		// The path uses the service's source id, not its record key. For patient 42 and source id
		// 7 it reads "patients/42/custom_services/7/apply/".
		KKHVolleyClient request = new KKHVolleyClient(String.format(
				"patients/%d/custom_services/%d/apply/",
				Patient.getPK(), mPayService.getSourceId()));
		// The message is sent only when it is non-blank after trimming. The value sent is the
		// untrimmed text.
		if (StringUtil.isNotBlank(mMessageForDoctorEditText.getText().toString().trim())) {
			request.addParameter("patient_message",
					mMessageForDoctorEditText.getText().toString());
		}
		request.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

			@Override
			public void success(JSONObject responseJson) {
				postAddFollower();
				// A chat message, when the server returns one, is saved locally.
				JSONObject customMsgObj = responseJson.optJSONObject("message");
				if (customMsgObj != null) {
					Message message = new Message(customMsgObj);
					MessageRepository.saveMessage(message);
				}

				JSONObject customRecordObj = responseJson.optJSONObject("custom_service_record");
				recordPk = customRecordObj.optLong("pk");
				
				// Removing the key listener stops further edits, so the note shown matches what
				// was submitted. A blank note is replaced by the no_note text.
				mMessageForDoctorEditText.setKeyListener(null);
				if (StringUtil.isBlank(mMessageForDoctorEditText.getText().toString().trim())) {
					mMessageForDoctorEditText.setText(R.string.no_note);
				}
				
				// Storing the record key in the PayService carries it into the payment screen and
				// makes later pay presses skip the application.
				mPayService.setSourcePk(recordPk);
				gotoPayServiceActivity();
			}
		});
		

	}



	private void gotoPayServiceActivity() {
		Intent intent = new Intent(myHandler.getActivity(),
				PayServiceActivity.class);
		// The PayService travels under the same key this fragment reads in onCreate.
		intent.putExtra("PAY_SERVICE_OBJECT", mPayService);
		startActivity(intent);
	}

	/**
	 * Follows the doctor only when no local Doctor row exists for the service's doctor key. The
	 * reply is ignored.
	 */
	private void postAddFollower() {
		Doctor doctor = DoctorRepository.getDoctorForId(mPayService.getDoctorPk());
		if (doctor == null) {
			KKHVolleyClient request = KKHVolleyClient
					.newConnection(String.format("doctors/%s/followers/add/",
							mPayService.getDoctorPk()));
			request.addParameter("patient_pk", Patient.getPK());
			request.doPost(new KKHIOAgent() {

				@Override
				public void success(JSONObject responseJson) {

				}
			});
		}
	}

	

}
