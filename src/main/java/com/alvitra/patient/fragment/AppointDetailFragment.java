/*
 * Shows one appointment, identified by the "id" argument, and lets the patient open or save its
 * card. Once the activity exists, it sets the title and back arrow and requests the appointment
 * from the server. Each success is parsed into appointDetail and passed to bindData, which picks
 * the layout from the UFH flag or the status code. bindData then looks the doctor up in
 * DoctorRepository. On a miss, getDoctorDetail fetches the doctor, stores it and calls bindData
 * again, so the header and dates are only filled once the doctor is known. Click handlers read
 * appointDetail, which is only set by the appointment request.
 */
package com.alvitra.patient.fragment;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.AppointCardDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.dialog.UFHCardDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.AppointDetail;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class AppointDetailFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Appointment pk read in onCreate and used to build the request path.
     */
    long appointPk;
    /**
     * Null until the appointment request succeeds; every bindData pass and every click handler
     * reads it.
     */
    AppointDetail appointDetail;
    /**
     * Filled either from the local repository in bindData or by getDoctorDetail; the success-card
     * dialog receives this field.
     */
    Doctor doctor;

    //head
    TextView statusDescTextView;
    TextView doctorNameAndDepartmentTextView;

    //success state
    TextView dateTextView;
    TextView dayOfWeekTextView;
    TextView timeTextView;
    TextView realNameTextView;
    View successView;

    //fail state
    View failView;
    TextView doctorMessageTextView;

    //ufh Card
    View mUfhLayout;
    TextView mUfhPatientNameView;
    View mUfhRightIcon;

    Button mSaveBtn;
    View mTimeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getLong returns 0 when "id" is absent, so a missing argument requests appointment
        // 0 rather than failing here.
        appointPk = getArguments().getLong("id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_appoint_detail, null);

        statusDescTextView = (TextView) view.findViewById(R.id.status_desc_show);
        doctorNameAndDepartmentTextView = (TextView) view.findViewById(R.id.doctor_name_and_department_show);

        dateTextView = (TextView) view.findViewById(R.id.date_show);
        dayOfWeekTextView = (TextView) view.findViewById(R.id.day_of_week_show);
        timeTextView = (TextView) view.findViewById(R.id.am_or_pm_show);
        successView = view.findViewById(R.id.success_ll);
        realNameTextView = (TextView) view.findViewById(R.id.real_name_show);

        failView = view.findViewById(R.id.fail_ll);
        doctorMessageTextView = (TextView) view.findViewById(R.id.doctor_message_show);

        mUfhLayout = view.findViewById(R.id.ufh_layout);
        mSaveBtn = (Button) view.findViewById(R.id.save_btn);
        mUfhPatientNameView = (TextView) view.findViewById(R.id.patient_name_tv);
        mUfhRightIcon = view.findViewById(R.id.ufh_right_icon);
        mTimeView = view.findViewById(R.id.add_time_ll);

        // Taps on the success panel, the UFH card and the save button all go to onClick, which
        // dispatches on view id.
        view.findViewById(R.id.success_ll).setOnClickListener(this);
        view.findViewById(R.id.ufh_card_layout).setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because initActionBar looks up R.id.left in the
        // activity's own layout.
        initActionBar();
        getAppointDetail();
    }

    private void getAppointDetail() {
        // For appointPk 42 the path is "appointments/42/"; "forpatient" is sent with an empty
        // value.
        final KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("appointments/%d/", appointPk));
        client.addParameter("forpatient", "");

        client.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {

            @Override
            public void success(JSONObject json) {
                // Each successful response replaces the whole model and rebinds the screen from
                // scratch.
                appointDetail = new AppointDetail(json);
                bindData();
            }
        });
    }

    /**
     * Can run twice per load: once after the appointment arrives and again after a doctor fetch.
     * Every branch sets its own visibilities, so a second pass yields the same layout.
     */
    private void bindData() {
        // UFH appointments always show "已预约" in green with the patient line, whatever their status
        // code. The date/time row is hidden, and the success and fail panels are left unchanged.
        if (appointDetail.isUfhAppointment()) {
            mUfhLayout.setVisibility(View.VISIBLE);
            mUfhPatientNameView.setText("患者:  " + appointDetail.getPatientName());
            statusDescTextView.setText("已预约");
            statusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
            mUfhRightIcon.setVisibility(View.VISIBLE);
            mTimeView.setVisibility(View.GONE);
        } else {
            mUfhLayout.setVisibility(View.GONE);
            statusDescTextView.setText(appointDetail.getStatusDesc());
            mUfhRightIcon.setVisibility(View.GONE);
            mTimeView.setVisibility(View.VISIBLE);

            // Non-UFH status codes: NEW is red with neither panel. APV is green with the success
            // panel and patient name. DCL is red with the fail panel and the doctor's message. Any
            // other code is red with neither panel.
            if ("NEW".equals(appointDetail.getStatus())) {
                statusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                successView.setVisibility(View.GONE);
                failView.setVisibility(View.GONE);
            } else if ("APV".equals(appointDetail.getStatus())) {
                statusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                successView.setVisibility(View.VISIBLE);
                failView.setVisibility(View.GONE);
                // Uses getmPatientName, a different getter from the getPatientName used on the UFH
                // line.
                realNameTextView.setText(String.format(ResUtil.getStringRes(R.string.appoint_patient_name), appointDetail.getmPatientName()));
            } else if ("DCL".equals(appointDetail.getStatus())) {
                statusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                successView.setVisibility(View.GONE);
                failView.setVisibility(View.VISIBLE);
                doctorMessageTextView.setText(appointDetail.getDoctorMessage());
            } else {
                statusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                successView.setVisibility(View.GONE);
                failView.setVisibility(View.GONE);
            }
        }

        // A cache miss skips the header and date text this pass. getDoctorDetail stores the doctor
        // and re-enters bindData, which then takes the else branch.
        doctor = DoctorRepository.getDoctorForId(appointDetail.getDoctorId());
        if (doctor == null) {
            getDoctorDetail();
        } else {
            String content = String.format(ResUtil.getStringRes(R.string.doctor_name_and_department), doctor.getName(), doctor.getDepartment());
            // The first occurrence of the department text is coloured gray. For instance, if
            // content were "张三 内科" with department "内科", start is 3 and end is 5.
            int startIndex = content.indexOf(doctor.getDepartment());
            int endIndex = startIndex + doctor.getDepartment().length();
            DisplayUtil.setColorOfTextInTextView(doctorNameAndDepartmentTextView, content, startIndex, endIndex, R.color.text_gray);

            // UFH appointments format the work timestamp. Others concatenate year, month and day
            // with "-", then a space and the time-slot description.
            if (appointDetail.isUfhAppointment()) {
                dateTextView.setText(String.format(ResUtil.getStringRes(R.string.appoint_time), DateTimeUtil.convertTs2DateWeekAndHour(appointDetail
                .getWorkTs())));
            } else {
                dateTextView.setText(String.format(ResUtil.getStringRes(R.string.appoint_time), appointDetail.getYear() + "-" + appointDetail.getMonth() + "-" + appointDetail
                        .getDay() + " " + appointDetail.getTimesLotDesc()));
            }

            dayOfWeekTextView.setText(appointDetail.getWeekdayDesc());
            timeTextView.setText(appointDetail.getTimesLotDesc());
        }

    }

    private void initActionBar() {
        getActivity().setTitle("专家预约");

        // The back arrow belongs to the activity's layout; its clicks reach onClick, which
        // finishes the activity.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(this);
    }

    private void getDoctorDetail() {
        // Asks for the doctor with the current patient's pk attached as "patient_pk".
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctorsforpatient/%d/", appointDetail.getDoctorId()));
        client.addParameter("patient_pk", Patient.getPK());
        client.doGet(new KKHIOAgent(myHandler.activity, KKHIOAgent.TITLE_LOADING) {

            @Override
            public void success(JSONObject json) {
                // bindData looks the doctor up in the repository again rather than using this
                // field, so this insert is what keeps the second pass from requesting the doctor
                // again.
                doctor = new Doctor(json.optJSONObject("doctor"));
                DoctorRepository.insertOrUpdate(doctor);
                bindData();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left:
            getActivity().finish();
            break;

        case R.id.save_btn:
            // The card layout is inflated detached from any window and filled in here purely so it
            // can be rendered into a bitmap.
            View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_4_ufh_card, null);
            TextView ufhNameView = (TextView) view.findViewById(R.id.ufh_name_tv);
            TextView ufhTimeView = (TextView) view.findViewById(R.id.ufh_time_tv);
            TextView ufhNameAndDepartmentView = (TextView) view.findViewById(R.id.ufh_doctor_and_department_tv);
            TextView ufhAddressView = (TextView) view.findViewById(R.id.ufh_address_tv);
            TextView ufhCodeView = (TextView) view.findViewById(R.id.ufh_code_tv);
            View cardLayout = view.findViewById(R.id.card_layout);

            // This local shadows the field and reads the repository directly; if the doctor is not
            // cached, the tap does nothing and shows no message.
            Doctor doctor = DoctorRepository.getDoctorForId(appointDetail.getDoctorId());
            if (doctor == null) {
                break;
            }

            // A blank patient name is shown as an empty string.
            ufhNameView.setText(StringUtil.isNotBlank(appointDetail.getPatientName()) ? appointDetail.getPatientName() : "");
            ufhTimeView.setText(DateTimeUtil.convertTs2DateWeekAndHour(appointDetail.getWorkTs()));
            ufhNameAndDepartmentView.setText(doctor.getName() + " " +  doctor.getDepartment());
            // The code printed on the card is the appointment pk.
            ufhCodeView.setText(String.valueOf(appointDetail.getPk()));
            ufhAddressView.setText(appointDetail.getUfhAddress());

            // A null bitmap shows "保存图片失败"; otherwise the image is written to the gallery.
            Bitmap bitmap = BitmapUtil.convertViewToBitmap(cardLayout);

            if(bitmap != null) {
                BitmapUtil.saveImageToGallery(getActivity(), bitmap);
            }else {
                Toast.makeText(getActivity(), "保存图片失败", Toast.LENGTH_SHORT).show();
            }


            break;

        case R.id.success_ll:
            AppointCardDialogFragment alert = new AppointCardDialogFragment();
            // this.doctor is set only by bindData's repository lookup or by getDoctorDetail.
            alert.setDoctor(this.doctor);
            alert.setAppointDetail(appointDetail);
            MyHandlerManager.showDialog(myHandler, alert);
            break;

        case R.id.ufh_card_layout:
            // The UFH card dialog only opens once the doctor is cached.
            if (DoctorRepository.getDoctorForId(appointDetail.getDoctorId()) == null) {
                break;
            }
            DialogFragment dialogFragment = new UFHCardDialogFragment();
            // The appointment reaches the dialog through the application session under "appoint",
            // not through arguments, and is stored before the dialog is shown.
            MyApplication.getInstance().session.put("appoint", appointDetail);
            MyHandlerManager.showDialog(myHandler, dialogFragment);
            break;
        }

    }
}
