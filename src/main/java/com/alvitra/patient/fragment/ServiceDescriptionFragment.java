/*
 * Shows one of a doctor's services (appointment, phone call, prescription, custom paid service or
 * the "service_type_ufh" appointment) and, on submit, sends the patient to that service's next
 * step. onCreate reads the doctor, service type, custom service, condition and fee from the
 * fragment arguments. onCreateView looks up the views and routes their clicks to onClick.
 * onActivityCreated fills the action bar and content, so it relies on both earlier steps having
 * run. The display and submit() switch on the same serviceType string, and the call and
 * custom-service paths post to the server and navigate only from the success callbacks.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.activity.DrugListActivity;
import com.alvitra.patient.activity.PayServiceCustomDetailActivity;
import com.alvitra.patient.activity.UFHAppointmentFeeDetailActivity;
import com.alvitra.patient.activity.UFHAppointmentOrderCompleteActivity;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetFollowingsEvent;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServiceDescriptionFragment extends BaseFragment implements
		View.OnClickListener {

	RoundedImageView doctorImageView;
	TextView doctorNameTextView;
	TextView departmentTextView;
	TextView feeTextView;
	TextView conditionTextView;
	TextView serviceDescTextView;

	TextView mUfhFeeView;

	View mUfhLayout;

	View conditionView;
	Button submitButton;
	View rulesView;
	TextView appointRulesTextView;

	/**
	 * Matched exactly and case-sensitively against the switch labels; any other value leaves
	 * title, description and button text empty, shows the "free" fee, and makes submit do nothing.
	 */
	String serviceType;
	Doctor doctor;

	PayService payService;
	String condition;
	/**
	 * An integer amount that is divided by 100 for display; Bundle.getInt yields 0 when the key is
	 * absent.
	 */
	int mUfhAppointmentFee;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here; any missing key simply yields null (or 0 for the
		// fee).
		serviceType = getArguments().getString("SERVICE_TYPE");
		doctor = getArguments().getParcelable("DOCTOR");
		payService = getArguments().getParcelable("PAY_SERVICE_OBJECT");
		condition = getArguments().getString("condition");
		mUfhAppointmentFee = getArguments().getInt("arg_ufh_fee");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rv = inflater.inflate(R.layout.frag_service_description, null);
		doctorImageView = (RoundedImageView) rv.findViewById(R.id.doctor_img);
		doctorNameTextView = (TextView) rv.findViewById(R.id.doctor_name_show);
		departmentTextView = (TextView) rv
				.findViewById(R.id.doctor_department_show);
		feeTextView = (TextView) rv.findViewById(R.id.fee_show);
		serviceDescTextView = (TextView) rv.findViewById(R.id.service_desc_show);
		conditionView = rv.findViewById(R.id.condition_ll);
		conditionTextView = (TextView) rv.findViewById(R.id.condition_show);
		submitButton = (Button) rv.findViewById(R.id.submit_btn);
		rulesView = rv.findViewById(R.id.rules_ll);
		appointRulesTextView = (TextView) rv
				.findViewById(R.id.appoint_rules_show);

		mUfhLayout = rv.findViewById(R.id.ufh_fee_layout);
		mUfhFeeView = (TextView) rv.findViewById(R.id.ufh_fee_tv);


		// All three clickable views share onClick, which dispatches on the view id.
		submitButton.setOnClickListener(this);
		appointRulesTextView.setOnClickListener(this);
		rv.findViewById(R.id.ufh_detail_icon).setOnClickListener(this);

		ThemeUtil.applyTheme(rv);

		return rv;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The action bar lookups use the host activity's views, which are only reliable once the
		// activity is created; bindData then fills views from onCreateView with data from
		// onCreate.
		initActionBar();
		bindData();
	}

	private void initActionBar() {
		// The left button is routed to onClick, which finishes the whole activity rather than
		// popping a fragment.
		getActivity().findViewById(R.id.right).setVisibility(View.GONE);
		getActivity().findViewById(R.id.left).setOnClickListener(this);
	}

	private void bindData() {
		// The default head picture is used when the doctor's picture is missing or still loading.
		ImageManager.imageLoader(doctor.getPicUrl(), doctorImageView, R.drawable.ic_headpic_dor_default);
		doctorNameTextView.setText(doctor.getName());
		departmentTextView.setText(doctor.getDepartment());
		setTitleAndFeeAndServiceDescFeeAndButton();
	}

	private void setTitleAndFeeAndServiceDescFeeAndButton() {
		// Defaults used by any branch that does not override them: a "free" fee and a hidden
		// condition row.
		String title = "";
		String fee = String.format(ResUtil.getStringRes(R.string.service_price_2),
				ResUtil.getStringRes(R.string.free));
		String serviceDesc = "";
		int conditionViewAndAgreementVisibility = View.GONE;
		String submitBtnText = "";

		// A switch on a null String throws NullPointerException, so a missing SERVICE_TYPE
		// argument crashes here.
		switch (serviceType) {
			case "SERVICE_TYPE_APPOINT":
				// Only this branch changes rulesView; the other types keep whatever visibility the
				// layout gives it.
				rulesView.setVisibility(View.VISIBLE);
				if (StringUtil.isNotBlank(condition)) {
					conditionViewAndAgreementVisibility = View.VISIBLE;
				} else {
					conditionViewAndAgreementVisibility = View.GONE;
				}
				title = ResUtil.getStringRes(R.string.srv_by_appoint);
				// A zero gift amount keeps the "free" text; otherwise the amount goes into the
				// price format.
				if (doctor.getAppointGiftAmount() != 0) {
					fee = String.format(
							ResUtil.getStringRes(R.string.service_price_2),
							String.format(ResUtil.getStringRes(R.string.price),
									doctor.getAppointGiftAmount()));
				}
				serviceDesc = ResUtil.getStringRes(R.string.appoint_service_desc);
				submitBtnText = ResUtil.getStringRes(R.string.appoint_right_now);
				conditionTextView.setText(condition);
				break;

			case "SERVICE_TYPE_CALL":
				title = ResUtil.getStringRes(R.string.consult_by_phone);
				// Unlike the other types, the call fee is always shown as a price followed by a
				// per-minute unit, even when the amount is zero.
				fee = String.format(
						ResUtil.getStringRes(R.string.service_price_2),
						String.format(ResUtil.getStringRes(R.string.price),
								doctor.getPhoneGiftAmount())
								+ String.format(
										ResUtil.getStringRes(R.string.fee_per_min),
										doctor.getPhoneFeeUnit()));
				serviceDesc = ResUtil.getStringRes(R.string.call_service_desc);
				submitBtnText = ResUtil.getStringRes(R.string.appoint_right_now);
				break;

			// Prescription keeps the default "free" fee and the hidden condition row.
			case "SERVICE_TYPE_PRESCRIBE":
				title = ResUtil.getStringRes(R.string.srv_by_drug);
				serviceDesc = ResUtil.getStringRes(R.string.prescribe_service_desc);
				submitBtnText = ResUtil.getStringRes(R.string.i_wanna_prescribe);
				break;

			case "SERVICE_TYPE_CUSTOM":
				// With a null payService every text stays empty for this type.
				if (payService != null) {
					title = payService.getSourceName();
					if (payService.getGiftAmount() != 0) {
						fee = String.format(
								ResUtil.getStringRes(R.string.service_price_2),
								String.format(ResUtil.getStringRes(R.string.price),
										payService.getGiftAmount()));
					}
					serviceDesc = payService.getCondition();
					submitBtnText = ResUtil.getStringRes(R.string.apply_for_service);
				}
				break;
			// This label is lowercase, unlike the others, and must match the string sent by
			// whoever launches this fragment.
			case "service_type_ufh":
				title = ResUtil.getStringRes(R.string.ufh_appointment);
				serviceDesc = "和睦家致力于满足患者的各种医疗需求，努力为患者及其家人提供高质量的个性化医疗服务。提供便利的就医环境及舒适的就医感受。\n" +
						"预约成功后，和睦家客服将与您联系，请保持手机畅通";

				submitBtnText = ResUtil.getStringRes(R.string.appoint_right_now);
				break;
		}

		getActivity().setTitle(title);
		if ("service_type_ufh".equals(serviceType)) {
			mUfhLayout.setVisibility(View.VISIBLE);
			feeTextView.setVisibility(View.GONE);

			// Integer division: 5000 shows "50元", and 5050 also shows "50元" because the remainder
			// is dropped.
			mUfhFeeView.setText(mUfhAppointmentFee / 100 + "元");
		} else {
			feeTextView.setText(fee);
			feeTextView.setVisibility(View.VISIBLE);
			mUfhLayout.setVisibility(View.GONE);
		}

		serviceDescTextView.setText(serviceDesc);
		conditionView.setVisibility(conditionViewAndAgreementVisibility);
		submitButton.setText(submitBtnText);
	}

	private void submit() {
		// The bundle and event map are shared by the branches; each branch fills only the keys it
		// needs.
		Bundle bundle = new Bundle();
		Map<String, String> event = new HashMap<String, String>();
		switch (serviceType) {
			case "SERVICE_TYPE_APPOINT":
				MobclickAgent.onEvent(getActivity(), "Appointment_Confirm");
				Fragment fragment = new AppointTimeFragment();
				bundle.putLong("DOCTOR_ID", doctor.getId());
				fragment.setArguments(bundle);
				// Replacing R.id.main with a back-stack entry lets Back return to this
				// description.
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).addToBackStack(null)
						.commit();
				break;

			case "SERVICE_TYPE_CALL":
				MobclickAgent.onEvent(getActivity(), "Call_Confirm");
				event.put("Doctor_ID", doctor.getName());
				MobclickAgent.onEvent(getActivity(),
						"Call_List_Call_Select", event);
				String mobile = Patient.getMobile();
				// A patient with a known mobile number gets the call created at once; otherwise a
				// number is requested first.
				if (StringUtil.isNotBlank(mobile)) {
					postAddCall();
				} else {
					fragment = new PhoneNumberRequestedFragment();
					bundle.putLong("DOCTOR_ID", doctor.getId());
					fragment.setArguments(bundle);
					getFragmentManager().beginTransaction()
							.replace(R.id.main, fragment).addToBackStack(null)
							.commit();
				}
				break;

			case "SERVICE_TYPE_PRESCRIBE":
				Intent i = new Intent(getActivity(), DrugListActivity.class);
				i.putExtra("DOCTOR_ID", doctor.getId());
				i.putExtra("DOCTOR_NAME", doctor.getName());
				startActivity(i);
				break;

			case "SERVICE_TYPE_CUSTOM":
				event.put("custom_name", payService.getSourceName());
				event.put("custom_id", payService.getSourcePk() + "");
				MobclickAgent.onEvent(myHandler.activity,
						"Custom_Service_Apply", event);
				// A non-zero gift amount goes straight to the paid detail screen; a free service
				// is applied for on the server first.
				if (payService.getGiftAmount() != 0) {
					i = new Intent(getActivity(),
							PayServiceCustomDetailActivity.class);
					i.putExtra("PAY_SERVICE_OBJECT", payService);
					startActivity(i);
				} else {
					applyForCustomService();
				}
				break;

			case "service_type_ufh":
				i = new Intent(getActivity(), UFHAppointmentOrderCompleteActivity.class);
				i.putExtra("arg_ufh_fee", mUfhAppointmentFee);
				i.putExtra("patient_pk", doctor.getId());
				startActivity(i);
				break;
		}
	}


	/**
	 * Posts the application for payService's source id with a centered loading indicator. On
	 * success it follows the doctor, stores any returned message and then routes by the fee in the
	 * returned record.
	 */
	private void applyForCustomService() {
		KKHVolleyClient rc = new KKHVolleyClient(String.format(
				"patients/%d/custom_services/%d/apply/", Patient.getPK(),
				payService.getSourceId()));
		rc.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
			@Override
			public void success(JSONObject json) {
				// Fired before the response is parsed, so the follow request goes out whatever the
				// rest of the body holds.
				postAddFollower();
				JSONObject messageJSON = json.optJSONObject("message");
				if (messageJSON != null) {
					Message message = new Message(messageJSON);
					MessageRepository.saveMessage(message);
				}
				JSONObject jsonRecord = json
						.optJSONObject("custom_service_record");
				long pk = jsonRecord.optLong("pk");
				int patient_fee = jsonRecord.optInt("patient_fee");
				// A non-zero patient_fee opens the payment detail for the new record's pk; zero
				// opens the conversation with the service's doctor.
				if (patient_fee != 0) {
					Intent i = new Intent(myHandler.getActivity(),
							PayServiceCustomDetailActivity.class);
					i.putExtra("CUSTOM_SERVICE_PK", pk);
					startActivity(i);
				} else {
					// PauseData carries the target activity class and its bundle, which
					// MyHandlerManager.gotoActivity uses to start it.
					PauseData pauseData = new PauseData();
					pauseData.setBundle(ConversationListFragment
							.setConversationBundle(Message
							.combinationDoctorType(payService.getDoctorPk())));
					pauseData.setClassName(ConversationDetailActivity.class);
					MyHandlerManager.gotoActivity(myHandler, pauseData);
				}
			}
		});
	}

	/**
	 * Does nothing when payService is null; on success it posts GetFollowingsEvent on the event
	 * bus.
	 */
	private void postAddFollower() {
		if (payService != null) {
			KKHVolleyClient
					.newConnection(
							String.format("doctors/%s/followers/add/",
									payService.getDoctorPk()))
					.addParameter("patient_pk", Patient.getPK())
					.doPost(new KKHIOAgent() {
						@Override
						public void success(JSONObject json) {
							eventBus.post(new GetFollowingsEvent());
						}
					});
		}
	}

	/**
	 * Creates a call for this patient and doctor with a LoadingDialogFragment shown, then reads
	 * the new call's pk from the nested "call_pk" object.
	 */
	private void postAddCall() {
		KKHVolleyClient
				.newConnection("calls/add/")
				.addParameter("patient_pk", Patient.getPK())
				.addParameter("doctor_pk", doctor.getId())
				.doPost(
						new KKHIOAgent(getFragmentManager(),
								LoadingDialogFragment.class) {
							@Override
							public void success(JSONObject json) {
								long call_id = json.optJSONObject("call_pk")
										.optLong("pk");
								gotoCallDetail(call_id);
							}
						});
	}

	/**
	 * Opens the call's detail in R.id.main through MyHandlerManager, then posts
	 * UpdateCallListEvent so subscribers can refresh call lists.
	 */
	private void gotoCallDetail(long call_id) {
		Fragment fragment = new CallDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("call_id", call_id);
		fragment.setArguments(bundle);
		MyHandlerManager.gotoFragment(myHandler, R.id.main, fragment);
		eventBus.post(new UpdateCallListEvent());
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored, so one quick double tap cannot submit twice or stack
		// duplicate fragment transactions.
		if (CommonUtils.isFastDoubleClick())
			return;
		switch (v.getId()) {
			case R.id.left:
				getActivity().finish();
				break;
			case R.id.ufh_detail_icon:
				Intent i = new Intent(getActivity(), UFHAppointmentFeeDetailActivity.class);
				startActivity(i);
				break;
			case R.id.submit_btn:
				submit();
				break;

			case R.id.appoint_rules_show:
				// The rules link opens the appointment agreement over this screen, with Back
				// returning here.
				Fragment fragment = new AgreeAppointFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).addToBackStack(null)
						.commit();
				break;
		}
	}
}
