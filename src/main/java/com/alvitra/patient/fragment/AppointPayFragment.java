/*
 * Shows the doctor and fee for one appointment, then replaces itself with PayServiceFragment,
 * passing a PayService built from the appointment and the doctor. onCreate reads the appointment
 * key. onActivityCreated requests the appointment detail, and its success callback calls bindData.
 * bindData looks the doctor up in DoctorRepository. If the doctor is not there, getDoctorDetail
 * fetches it, stores it and calls bindData again, which reads the repository once more. The back
 * arrow in the host activity finishes the whole activity.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.AppointDetail;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class AppointPayFragment extends BaseFragment implements
		View.OnClickListener {

	RoundedImageView doctorImageView;
	TextView doctorNameTextView;
	TextView departmentTextView;
	TextView feeTextView;

	Doctor doctor;
	AppointDetail appointDetail;
	PayService mPayService;

	/**
	 * Appointment key from the "id" argument. It is used in the detail URL and as the PayService
	 * source key.
	 */
	long appointPk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the arguments lack "id", Bundle.getLong returns 0, and the request then goes to
		// "appointments/0/".
		appointPk = getArguments().getLong("id");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.frag_appoint_pay, null);

		doctorImageView = (RoundedImageView) view.findViewById(R.id.doctor_img);
		doctorNameTextView = (TextView) view.findViewById(R.id.doctor_name_show);
		departmentTextView = (TextView) view.findViewById(R.id.doctor_department_show);
		feeTextView = (TextView) view.findViewById(R.id.fee_show);

		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();

		// The request starts only once the activity exists, because bindData needs the fragment
		// manager and the views inflated above.
		getAppointDetail();
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.appoint_service);
		final ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(this);
	}

	private void getAppointDetail() {
		final KKHVolleyClient client = KKHVolleyClient.newConnection(String
				.format("appointments/%d/", appointPk));
		// "forpatient" is sent with an empty value, so only the parameter's presence is set here.
		client.addParameter("forpatient", "");
		// Only success is overridden, so a failed request gets KKHIOAgent's default handling and
		// bindData never runs.
		client.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {

			@Override
			public void success(final JSONObject json) {
				appointDetail = new AppointDetail(json);
				bindData();
			}
		});
	}

	private void bindData() {
		// A reply that comes after the user left the screen has nothing to fill.
		if (!isAdded()) {
			return;
		}
		// The result overwrites any Doctor assigned earlier, including the one getDoctorDetail
		// just built, so the repository is the only source used here.
		doctor = DoctorRepository.getDoctorForId(appointDetail.getDoctorId());
		if (doctor == null) {
			getDoctorDetail();
		} else {
			ImageManager.imageLoader(doctor.getPicUrl(), doctorImageView,
					R.drawable.ic_headpic_dor_default);
			doctorNameTextView.setText(doctor.getName());
			departmentTextView.setText(doctor.getDepartment());
			// Two formats are nested: the gift amount goes into the price pattern, and that text
			// goes into the service_price_2 pattern.
			final String fee = String.format(
					ResUtil.getStringRes(R.string.service_price_2),
					String.format(ResUtil.getStringRes(R.string.price), doctor.getAppointGiftAmount()));
			feeTextView.setText(fee);

			mPayService = new PayService();
			mPayService.setDoctorPk(doctor.getId());
			mPayService.setDoctorName(doctor.getName());
			mPayService.setDoctorDepartment(doctor.getDepartment());
			mPayService.setDoctorPic(doctor.getPicUrl());
			mPayService.setSourcePk(appointPk);
			mPayService.setSourceName(ResUtil.getStringRes(R.string.appoint_service));
			mPayService.setSourceType(PayService.PayServiceType.APT.name());
			// Status, status text and gift amount come from the appointment. The fee shown above
			// comes from the doctor's appoint gift amount.
			mPayService.setStatus(appointDetail.getStatus());
			mPayService.setStatusDesc(appointDetail.getStatusDesc());
			mPayService.setGiftAmount(appointDetail.getGiftAmount());

			final Fragment fragment = new PayServiceFragment();
			final Bundle args = new Bundle();
			args.putParcelable("PAY_SERVICE_OBJECT", mPayService);
			fragment.setArguments(args);
			// Puts PayServiceFragment into fragment_layout without a back stack entry. The
			// PayService goes with it under "PAY_SERVICE_OBJECT". A reply that comes while the app
			// is in the background still commits.
			getFragmentManager().beginTransaction()
					.replace(R.id.fragment_layout, fragment).commitAllowingStateLoss();
		}
	}

	private void getDoctorDetail() {
		final KKHVolleyClient client = KKHVolleyClient.newConnection(String
				.format("doctorsforpatient/%d/", appointDetail.getDoctorId()));
		client.addParameter("patient_pk", Patient.getPK());
		client.doGet(new KKHIOAgent(myHandler.activity, KKHIOAgent.TITLE_LOADING) {

			@Override
			public void success(final JSONObject json) {
				doctor = new Doctor(json.optJSONObject("doctor"));
				// The doctor is stored before bindData runs, because bindData reads the doctor
				// from the repository rather than from this object.
				DoctorRepository.insertOrUpdate(doctor);
				bindData();
			}
		});
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.left:
			// The back arrow finishes the activity instead of popping the back stack.
			getActivity().finish();
			break;
		default:
			break;
		}

	}
}
