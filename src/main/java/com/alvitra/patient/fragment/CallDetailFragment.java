/*
 * Displays one phone consultation fetched from calls/<id>/ and routes the patient either to
 * payment or to editing the call's symptom and attachments. getCallDetail loads the record and
 * bindData renders it; for NEW and PNG statuses bindData also embeds a PayServiceFragment in
 * fragment_layout. A pay-success event refetches the record, removes that embedded fragment and
 * marks this fragment so that it tells the call list to refresh when it is destroyed. Returning
 * from an activity with request code 1000 and RESULT_OK also refetches.
 */
package com.alvitra.patient.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.DoctorDetailActivity;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.CallType;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
import com.alvitra.patient.domain.event.UpdatePaySuccessEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Call;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class CallDetailFragment extends BaseFragment {

	private TextView statusView;
	private RoundedImageView doctorPicView;
	private TextView doctorNameView;
	private TextView departmentView;
	private TextView callDescView;
	private LinearLayout layout;
	private RelativeLayout reasonLayout;
	private RelativeLayout uploadLayout;
	private TextView fillinText;
	private TextView uploadNum;
	private ImageView uploadImage;
	private TextView reasonText;
	
	/**
	 * Id of the call, read from the "call_id" argument and reused for the fetch URL and for the
	 * child fragments' arguments.
	 */
	long callId;
	/**
	 * Holds the last fetched record, which is null until the first response arrives; every click
	 * listener set in bindData reads it at click time.
	 */
	private Call call;
	/**
	 * Set only when a pay-success event arrives, so onDestroy posts the list refresh only if
	 * payment happened while this screen was open.
	 */
	boolean isUpdateEvent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callId = getArguments().getLong("call_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_call_detail, null);
		statusView = (TextView) view.findViewById(R.id.status);
		doctorPicView = (RoundedImageView) view.findViewById(R.id.doctor_pic);
		doctorNameView = (TextView) view.findViewById(R.id.doctor_name);
		departmentView = (TextView) view.findViewById(R.id.department);
		callDescView = (TextView) view.findViewById(R.id.call_desc);
		layout = (LinearLayout) view.findViewById(R.id.layout);
		reasonLayout = (RelativeLayout) view.findViewById(R.id.reason_layout);
		uploadLayout = (RelativeLayout) view.findViewById(R.id.upload_layout);
		reasonText = (TextView) view.findViewById(R.id.reason_text);
		fillinText = (TextView) view.findViewById(R.id.fill_in);
		uploadNum = (TextView) view.findViewById(R.id.upload_num);
		uploadImage = (ImageView) view.findViewById(R.id.upload_image);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// Binding waits for the network response, so the views stay empty until success runs.
		getCallDetail();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code or request code is ignored.
		if(resultCode == Activity.RESULT_OK && requestCode == 1000){
			getCallDetail();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The list refresh is sent once, when this screen is destroyed, not at the moment the
		// payment succeeds.
		if(isUpdateEvent){
			eventBus.post(new UpdateCallListEvent());
		}
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.reservation_telephone_consultation);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyHandlerManager.finishActivity(myHandler);
			}
		});
	}

	private void bindData() {
		// NEW and PNG are treated as awaiting payment. The fee line is set only when the gift
		// amount is non-zero: for example, 20 and 10 give "收费：20个苹果/10分钟". The pay fragment is
		// then embedded and the detail layout is hidden.
		if(CallType.NEW.getStatus().equals(call.getStatus()) || CallType.PNG.getStatus().equals(call.getStatus())){
			statusView.setText(call.getStatusDesc());
			if(call.getGiftAmount() != 0){
				callDescView.setText(String.format(
						"收费：%d个苹果" + "/" + "%d分钟", call.getGiftAmount(), call.getPhoneFeeUnit()));
			}
			gotoPayServiceFragment();
			layout.setVisibility(View.GONE);
		}else if(CallType.PAID.getStatus().equals(call.getStatus())){
			statusView.setText(call.getStatusDesc());
			callDescView.setText("通话时间："+call.getPhoneFeeUnit()+"分钟");
			layout.setVisibility(View.VISIBLE);
		}else if(CallType.PTC.getStatus().equals(call.getStatus())){
			statusView.setText(call.getStatusDesc());
			callDescView.setText("通话时间："+call.getPhoneFeeUnit()+"分钟");
			layout.setVisibility(View.VISIBLE);
		}else{
			callDescView.setText("通话时间："+call.getPhoneFeeUnit()+"分钟");
			layout.setVisibility(View.VISIBLE);
			statusView.setText(call.getTimeDesc());
		}
		ImageManager.imageLoader(call.getDoctorPicUrl(), doctorPicView,R.drawable.ic_headpic_dor_default);
		doctorNameView.setText(call.getDoctorName());
		departmentView.setText(call.getDepartment());
		doctorPicView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
	            intent.setClass(getActivity(), DoctorDetailActivity.class);
	            // Passes the doctor pk from the fetched call, not from the local repository.
	            intent.putExtra("DOCTOR_ID", call.getDoctorPk());
	            getActivity().startActivity(intent);
			}
		});
		reasonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment frag = new ReasonFragment();
				Bundle bundle = new Bundle();
				bundle.putLong("call_id", callId);
				bundle.putString("symptom", call.getSymptom());
				frag.setArguments(bundle);
				// Replaces the content of R.id.main and is added to the back stack, so Back
				// restores the previous content.
				getFragmentManager().beginTransaction().replace(R.id.main, frag)
						.addToBackStack(null).commit();
			}
		});
		uploadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment frag = new UploadPicFragment();
				Bundle bundle = new Bundle();
				bundle.putLong("call_id", callId);
				// The attachment list is cast to Serializable for the bundle, so the list type
				// returned by getAttachedPics must implement it or this throws ClassCastException.
				bundle.putSerializable("attach_pics", (Serializable) call.getAttachedPics());
				frag.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.main, frag)
						.addToBackStack(null).commit();
			}
		});
		// Exactly one of the entered symptom and the fill-in prompt is visible.
		if(StringUtil.isNotBlank(call.getSymptom())){
			reasonText.setVisibility(View.VISIBLE);
			reasonText.setText(call.getSymptom());
			fillinText.setVisibility(View.GONE);
		}else{
			reasonText.setVisibility(View.GONE);
			fillinText.setVisibility(View.VISIBLE);
		}
		// The thumbnail is the last attachment: with 3 pictures the count shows "3" and index 2 is
		// loaded. A null or empty list shows "0" and the placeholder image.
		if(call.getAttachedPics() != null && call.getAttachedPics().size() > 0){
			uploadNum.setText(""+call.getAttachedPics().size());
			ImageManager.imageLoader(call.getAttachedPics().get(call.getAttachedPics().size()-1), uploadImage,
					R.drawable.background_attach_pic);
		}else{
			uploadNum.setText("0");
			uploadImage.setImageResource(R.drawable.background_attach_pic);
		}
	}
	
	/**
	 * Builds the PayService parcel from the call plus the cached doctor. When DoctorRepository has
	 * no row for the doctor pk, the doctor fields stay unset and only the call-derived fields are
	 * passed on.
	 */
	private void gotoPayServiceFragment(){
		Fragment frag = new PayServiceFragment();
		Bundle bundle = new Bundle();
		Doctor doctor = DoctorRepository.getDoctorForId(call.getDoctorPk());
		PayService payService = new PayService();
		if(doctor != null){
			payService.setDoctorPk(doctor.getId());
			payService.setDoctorName(doctor.getName());
			payService.setDoctorPic(doctor.getPicUrl());
			payService.setDoctorDepartment(doctor.getDepartment());
		}
		payService.setGiftAmount(call.getGiftAmount());
		payService.setStatus(call.getStatus());
		payService.setStatusDesc(call.getStatusDesc());
		payService.setSourcePk(callId);
		// Uses PHN as the source type, the same code BankPayFragment checks to pick its phone-call
		// message.
		payService.setSourceType(PayService.PayServiceType.PHN.name());
		payService.setSourceName(ResUtil
				.getStringRes(R.string.reservation_telephone_consultation));
		payService.setFeeUnit(call.getPhoneFeeUnit());
		bundle.putParcelable("PAY_SERVICE_OBJECT",
				payService);
		frag.setArguments(bundle);
		// The transaction is not added to the back stack, so each bindData in an unpaid status
		// replaces whatever is already in fragment_layout.
		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_layout, frag).commit();
	}

	private void getCallDetail() {
		// callId is formatted with %s, so 42 gives calls/42/.
		KKHVolleyClient.newConnection(String.format("calls/%s/", callId)).doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
			@Override
			public void success(JSONObject object) {
				call = new Call(object);
				bindData();
			}
		});
	}
	
	/**
	 * Called through the event bus when payment succeeds. The refetch is asynchronous, so the
	 * embedded pay fragment is removed before the new status arrives.
	 */
	public void onEvent(UpdatePaySuccessEvent event){
		isUpdateEvent = true;
		getCallDetail();
		getFragmentManager()
		.beginTransaction()
		.remove(
				getFragmentManager().findFragmentById(
						R.id.fragment_layout)).commit();
	}
}
