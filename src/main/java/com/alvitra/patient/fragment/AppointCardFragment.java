/*
 * Displays an appointment card filled from the fragment arguments and lets the user save it to the
 * gallery with a long press. onCreateView binds the text views and two layouts, and
 * onActivityCreated fills them in. When the patient_name argument is blank, the current patient's
 * name is used instead. On a long press the save tip is hidden first, so the bitmap captured from
 * the image layout leaves it out. On success the image goes to the gallery and the fragment pops;
 * otherwise the tip reappears and a failure toast is shown.
 */
package com.alvitra.patient.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.StringUtil;

public class AppointCardFragment extends BaseFragment {

    TextView mPatientName;

    TextView mDoctorName;

    TextView mAppointDate;

    TextView mAppointTime;

    TextView mHospitalAndDepartment;

    TextView mDoctorMessage;

    TextView mSaveTip;

    // 预约卡片的容器布局，在这个布局上注册长按事件
    View mAppointCardLayout;
    
    // 预约卡片去掉保存提示的布局
    View mImageLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.appoint_card, null);
        mPatientName = (TextView) contentView.findViewById(R.id.patient_name);
        mDoctorName = (TextView) contentView.findViewById(R.id.doctor_name);
        mAppointDate = (TextView) contentView.findViewById(R.id.appoint_date);
        mAppointTime = (TextView) contentView.findViewById(R.id.appoint_time);
        mHospitalAndDepartment = (TextView) contentView
                .findViewById(R.id.hospital_and_department);
        mDoctorMessage = (TextView) contentView.findViewById(R.id.doctor_message);
        mSaveTip = (TextView) contentView.findViewById(R.id.save_tip);
        mAppointCardLayout = contentView.findViewById(R.id.appoint_card_layout);
        mImageLayout = contentView.findViewById(R.id.imageLayout);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtil.isNotBlank(getArguments().getString("patient_name"))) {
            mPatientName.setText(getArguments().getString("patient_name"));
        } else {
            mPatientName.setText(Patient.currentPatient().getName());
        }
        // These fields are shown as passed. A missing key gives null, which TextView shows as
        // empty text.
        mDoctorName.setText(getArguments().getString("doctor_name"));
        mAppointDate.setText(getArguments().getString("date"));
        mAppointTime.setText(getArguments().getString("time"));
        mHospitalAndDepartment.setText(getArguments().getString("hospital_and_department"));
        mDoctorMessage.setText(getArguments().getString("doctor_message"));
        mAppointCardLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mSaveTip.setVisibility(View.INVISIBLE);
                // Only mImageLayout is captured, not the whole card layout that receives the long
                // press.
                Bitmap bitmap = BitmapUtil.convertAppointCartViewToBitmap(mImageLayout);
                if (bitmap != null) {
                    BitmapUtil.saveImageToGallery(getActivity(), bitmap);
                    getFragmentManager().popBackStack();
                } else {
                    mSaveTip.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "保存图片失败 ", Toast.LENGTH_SHORT).show();
                }
                // Returns false after either outcome, so the long press is not reported as
                // consumed.
                return false;
            }
        });
    }
}
