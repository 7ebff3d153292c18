/*
 * Presents customer-service options as an overlay: a phone call, an in-app conversation, a WeChat
 * account notice and cancel, all routed through onClick. The in-app path looks for the service
 * account among the locally stored followers. If it is found, the local conversation pk is looked
 * up; otherwise getDoctorDetail fetches and saves the doctor first. gotoConversationDetail then
 * opens the conversation, or, when the pk is 0, postAddConversation creates one and calls back
 * with the new pk.
 */
package com.alvitra.patient.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.db.DoctorServer;
import com.alvitra.patient.db.MessageServer;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.Doctor;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class ContactCustomerServiceFragment extends BaseFragment implements
		View.OnClickListener {

	Context mContext;
	DoctorServer server;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.frag_contact_service, null);
		contentView.findViewById(R.id.call_service).setOnClickListener(this);
		contentView.findViewById(R.id.conv_service).setOnClickListener(this);
		contentView.findViewById(R.id.wechat_service).setOnClickListener(this);
		contentView.findViewById(R.id.cancel).setOnClickListener(this);
		// The outer layout consumes every touch, so taps on the dimmed area never reach views
		// beneath the overlay.
		contentView.findViewById(R.id.out_layout).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true; // 防止事件传递，布局处于变灰状态
					}
				});
		ThemeUtil.applyTheme(contentView);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_service:
			FlurryAgent.logEvent("Profile_Contact_Service_Call_Customer_Click");
			String phoneNum = "021-55501234";
			startActivity(IntentUtil.createIntentPhoneCall(phoneNum));
			break;
		case R.id.conv_service:
			FlurryAgent.logEvent("Profile_Contact_Service_APP_Customer_Click");
			final int servicePK = (int) MyApplication.getInstance().getKKHServicePK();
			// DoctorServer is created on the first conversation click and reused for later clicks.
			if (server == null) {
				server = new DoctorServer();
			}

			// A null result means the service account is not yet stored locally, so its details
			// are fetched from the server instead.
			Doctor doctor = server.getFollowerByPk(servicePK);
			if (doctor != null) {
				MessageServer messageServer = new MessageServer();
				int convPK = messageServer.getConversationPk(doctor.getPk());
				gotoConversationDetail(servicePK, convPK);
			} else {
				getDoctorDetail(servicePK);
			}
			break;
		case R.id.wechat_service:
			FlurryAgent
					.logEvent("Profile_Contact_Service_WX_Customer_Click");
			KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
			// Shows the service account text with an acknowledge button whose listener does
			// nothing. setbSupportCancel(false) is applied before the alert is added under the
			// ALERT tag.
			alert.setMessage(ResUtil.getStringRes(R.string.customer_service_wechat_account));
			alert.setPositiveButtonText(ResUtil.getStringRes(R.string.I_know));
			alert.setPositiveButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			});
			alert.setbSupportCancel(false);
			getFragmentManager().beginTransaction().add(alert, "ALERT")
					.commit();
			break;
		case R.id.cancel:
			FlurryAgent.logEvent("Profile_Contact_Service_Cancel_Click");
			// Cancel only pops this overlay off the back stack.
			getFragmentManager().popBackStack();
			break;
		}

	}

	/**
	 * Posts the patient and service pks to conversations/add/ and reads the new pk from the pk
	 * field inside the reply's conversation_pk object before handing it to gotoConversationDetail.
	 */
	private void postAddConversation(final int servicePK) {
		KKHHttpClient conn = KKHHttpClient.newConnection("conversations/add/")
				.addParameter("patient_pk", Patient.getPK())
				.addParameter("doctor_pk", servicePK);

		conn.doPost(new KKHIOAgent(getFragmentManager(),
				LoadingDialogFragment.class) {
			@Override
			public void success(JSONObject json) {
				int convPk = json.optJSONObject("conversation_pk").optInt("pk");
				gotoConversationDetail(servicePK,
						json.optJSONObject("conversation_pk").optInt("pk"));
			}

			@Override
			public void failure(Exception ex) {

			}
		});
	}

	/**
	 * A pk of 0 asks the server to create a conversation, which calls back here with the server's
	 * pk. Any other value pops this overlay and opens the conversation through the handler with
	 * code 704, passing both pks.
	 */
	private void gotoConversationDetail(final int doctorPK, int convPK) {
		// 没有会话时先创建会话
		if (convPK == 0) {
			postAddConversation(doctorPK);
		} else {
			MyHandlerManager.fragmentPopBackStack(myHandler);
			Bundle bundle = new Bundle();
			bundle.putInt("CONVERSATION_PK", convPK);
			bundle.putInt("DOCTOR_PK", doctorPK);
			MyHandlerManager.gotoActivity(myHandler, 704, bundle);
		}

	}

	/**
	 * Fetches the service doctor's details for the current patient and saves the doctor locally.
	 * It then looks up the local conversation pk and passes it to gotoConversationDetail, where 0
	 * leads to creating one.
	 */
	private void getDoctorDetail(final int doctorPK) {
		KKHHttpClient conn = KKHHttpClient.newConnection(String.format(
				"doctorsforpatient/%d/", doctorPK));

		conn.addParameter("patient_pk", Patient.getPK());

		conn.doGet(new KKHIOAgent(getFragmentManager(),
				LoadingDialogFragment.class) {
			@Override
			public void success(JSONObject json) {
				Doctor doctor = new Doctor(json.optJSONObject("doctor"));
				doctor.save();
				MessageServer messageServer = new MessageServer();
				int convPK = messageServer.getConversationPk(doctor.getPk());
				gotoConversationDetail(doctorPK, convPK);
			}

			@Override
			public void failure(Exception ex) {
			}

		});
	}
}
