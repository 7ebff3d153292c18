/*
 * Shows a doctor's phone-consultation fee and lets the patient book a call. After the activity is
 * created it fetches the doctor by the id in the arguments and stores the result locally. It then
 * fills the views, and only after that does it wire the confirm button. Confirming posts a new
 * call straight away when the patient already has a mobile number; otherwise it hands the same
 * doctor id to PhoneNumberRequestedFragment to collect one. A created call opens
 * CallDetailFragment and posts an UpdateCallListEvent on the event bus.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhoneBookingFragment extends BaseFragment {

    /**
     * Read once in onCreate. It is 0 when the arguments carry no DOCTOR_ID, and that 0 is then
     * used as is in the request path and the call request.
     */
    long doctorId;

    /**
     * Null until getDoctorDetail succeeds; bindData and the confirm click read it, so both must
     * run after the response.
     */
    Doctor doctor;
    private RoundedImageView mDoctorPic;
    private TextView mDoctorName;
    private TextView mPhoneFee;
    private TextView mPhoneFeeUnit;
    private TextView mPhoneFeePromotion;
    private Button confirmBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so callers have to set arguments with DOCTOR_ID
        // before adding the fragment.
        doctorId = getArguments().getLong("DOCTOR_ID", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_booking,null);
        mDoctorPic = (RoundedImageView)view.findViewById(R.id.doctor_pic);
        mDoctorName = (TextView)view.findViewById(R.id.doctor_name);
        mPhoneFee = (TextView)view.findViewById(R.id.phone_fee);
        mPhoneFeeUnit = (TextView)view.findViewById(R.id.phone_fee_unit);
        mPhoneFeePromotion = (TextView)view.findViewById(R.id.phone_fee_promotion);
        confirmBtn = (Button)view.findViewById(R.id.confirm_btn);

        // Applied to the whole inflated tree once all views have been found.
        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both steps need getActivity(), which is available by onActivityCreated. The request also
        // needs the views from onCreateView, because its success handler binds them.
        initActionBar();
        getDoctorDetail();
    }

    private void initActionBar() {
        // The back arrow belongs to the activity layout, and here it closes the whole activity
        // rather than popping a fragment.
        getActivity().setTitle(R.string.reservation_telephone_consultation);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void getDoctorDetail() {
        // GETs doctorsforpatient/{doctorId}/ with the patient's pk; for example, id 42 gives
        // "doctorsforpatient/42/". The agent is given the fragment manager and the
        // LoadingDialogFragment class.
        KKHVolleyClient
                .newConnection(String.format("doctorsforpatient/%d/", doctorId))
                .addParameter("patient_pk", Patient.getPK())
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        doctor = new Doctor(json.optJSONObject("doctor"));
                        // The fetched doctor is saved locally before it is shown.
                        DoctorRepository.insertOrUpdate(doctor);
                        bindData();
                    }
                });
    }

    private void bindData() {
        ImageManager.imageLoader(doctor.getPicUrl(), mDoctorPic, R.drawable.ic_headpic_dor_default);
        mDoctorName.setText(doctor.getName());
        // The unit label is "/" plus the unit plus the minutes suffix; for example, unit 10 gives
        // "/10分钟".
        mPhoneFeeUnit.setText("/" + doctor.getPhoneFeeUnit() + "分钟");
        // A gift amount of 0 shows the free string instead of "0个苹果". Any other value is formatted
        // in, so 5 gives "5个苹果".
        if (doctor.getPhoneGiftAmount() == 0) {
            mPhoneFee.setText(R.string.free);
        } else {
            mPhoneFee.setText(String.format("%d个苹果", doctor.getPhoneGiftAmount()));
        }
        // The listener is set only here, so taps before the doctor has loaded do nothing.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Call_Confirm");

                Map<String, String> params = new HashMap<String, String>();
                params.put("Doctor_ID", doctor.getName());
                MobclickAgent.onEvent(getActivity(), "Call_List_Call_Select", params);


                String mobile = Patient.getMobile();
                // With a stored mobile number the call is created directly. Otherwise the number
                // screen is pushed onto the back stack, so its back arrow returns here.
                if (StringUtil.isNotBlank(mobile)) {
                    postAddCall();
                } else {
                    Fragment fragment = new PhoneNumberRequestedFragment();
                    Bundle args = new Bundle();
                    args.putLong("DOCTOR_ID", doctorId);
                    fragment.setArguments(args);
                    getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
                }
            }
        });
    }

    /**
     * POSTs to calls/add/ with the patient and doctor pks; the response carries the new call's pk
     * inside the call_pk object.
     */
    private void postAddCall() {
        KKHVolleyClient
                .newConnection("calls/add/")
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("doctor_pk", doctorId)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        long callId = json.optJSONObject("call_pk").optLong("pk");
                        gotoCallDetail(callId);
                    }
                });
    }

    private void gotoCallDetail(long callId) {
        Fragment fragment = new CallDetailFragment();
        Bundle args = new Bundle();
        args.putLong("call_id", callId);
        fragment.setArguments(args);
        MyHandlerManager.gotoFragment(myHandler, R.id.main, fragment);
        // Posted after the navigation request so that subscribers holding the call list reload it
        // with the new call.
        eventBus.post(new UpdateCallListEvent());
    }

}
