/*
 * Fills an appointment card from an AppointDetail and a Doctor: patient name, date and time slot,
 * doctor, department and hospital, optional doctor message and hospital address. The save button
 * renders the card view to a bitmap, writes it to the gallery and pops the fragment back stack.
 * The button is put back only when rendering fails. Tapping the outer layout or outside the card
 * cancels the dialog.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.model.AppointDetail;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

/**
 * Shows an appointment card that can be saved to the gallery as an image. setDoctor and
 * setAppointDetail must both be called before showing, since onCreateDialog dereferences both
 * without checks; onSaveInstanceState keeps them for a recreation.
 */
public class AppointCardDialogFragment extends DialogFragment {

    Doctor doctor;
    AppointDetail appointDetail;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system (after a rotation, say), the setters are not called again.
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            doctor = savedInstanceState.getParcelable("doctor");
            appointDetail = (AppointDetail) savedInstanceState.getSerializable("appointDetail");
        }
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        // requestFeature must come before setContentView, or the Window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_appoint_card, null);
        final View appointCardView = v.findViewById(R.id.appoint_card_rl);
        TextView patientNameTextView = (TextView) v.findViewById(R.id.patient_name_show);
        TextView doctorNameTextView = (TextView) v.findViewById(R.id.doctor_name_show);
        TextView clinicTime = (TextView) v.findViewById(R.id.clinic_time_show);
        TextView hospitalAndDepartmentTextView = (TextView) v.findViewById(R.id.doctor_department_and_hospital_show);
        TextView doctorMessageTextView = (TextView) v.findViewById(R.id.doctor_message_show);
        final Button saveBtn = (Button) v.findViewById(R.id.save_pic_btn);
        TextView hospitalAddressView = (TextView) v.findViewById(R.id.hospital_address_show);

        final View line2 = v.findViewById(R.id.line_2_show);
        final TextView messageShow = (TextView) v.findViewById(R.id.message_show);

        patientNameTextView.setText(appointDetail.getmPatientName());
        // The date is formatted with the year_month_day resource from the year, month and day,
        // then a space and the time slot description are appended.
        clinicTime.setText(String.format(ResUtil.getStringRes(R.string.year_month_day), appointDetail.getYear(),
                appointDetail.getMonth(), appointDetail.getDay()) + " " + appointDetail.getTimesLotDesc());
        doctorNameTextView.setText(doctor.getName());
        // Department and hospital are joined with a single space.
        hospitalAndDepartmentTextView.setText(doctor.getDepartment() + " " + doctor.getHospital());
        if (StringUtil.isNotBlank(appointDetail.getDoctorMessage())) {
            doctorMessageTextView.setText(appointDetail.getDoctorMessage());
        } else {
            // INVISIBLE rather than GONE keeps the space, so the card's layout and the saved image
            // keep the same size.
            line2.setVisibility(View.INVISIBLE);
            messageShow.setVisibility(View.INVISIBLE);
        }
        // A blank address leaves whatever text the layout already holds.
        if (StringUtil.isNotBlank(appointDetail.getHospitalAddress())) {
            hospitalAddressView.setText(appointDetail.getHospitalAddress());
        }

        // The button is hidden so it doesn't appear in the saved card image
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBtn.setVisibility(View.GONE);
                // On success the button stays hidden, because the back stack has already been
                // popped.
                boolean saveSucess = savePic(appointCardView);
                if (!saveSucess) {
                    saveBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // out_layout is the area around the card, so tapping it cancels just as a touch outside
        // does.
        v.findViewById(R.id.out_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ThemeUtil.applyTheme(v);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(v);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Doctor is written as a Parcelable and AppointDetail as a Serializable, matching how
        // onCreateDialog reads them back.
        super.onSaveInstanceState(outState);
        outState.putParcelable("doctor", doctor);
        outState.putSerializable("appointDetail", appointDetail);
    }

    private boolean savePic(View view) {
        boolean isSave = false;
        // A null bitmap counts as failure: a toast is shown and nothing is written.
        Bitmap bitmap = BitmapUtil.convertAppointCartViewToBitmap(view);
        if (bitmap != null) {
            BitmapUtil.saveImageToGallery(getActivity(), bitmap);
            // Success here depends only on the bitmap being non-null; the result of the gallery
            // save is not checked.
            getFragmentManager().popBackStack();
            isSave = true;
        } else {
            Toast.makeText(getActivity(), "保存图片失败 ", Toast.LENGTH_SHORT).show();
        }
        return isSave;
    }

    public AppointDetail getAppointDetail() {
        return appointDetail;
    }

    public void setAppointDetail(AppointDetail appointDetail) {
        this.appointDetail = appointDetail;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }


}
