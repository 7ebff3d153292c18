/*
 * Shows one appointment's details (doctor, date, time, patient and the doctor's message) as a
 * card, and lets the user save that card as an image. onCreate copies the argument strings into
 * fields, onCreateView finds the views and themes them, and onActivityCreated fills the views and
 * wires the clicks. This order matters because bindData needs both the fields and the views.
 * Tapping the layout closes the screen by popping the back stack. Tapping save logs an analytics
 * event, renders mLayout to a bitmap, inserts it into the media store, shows a toast and then pops
 * the back stack.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.ThemeUtil;

public class AppointDetailFragment1 extends Fragment {
    TextView mSave;
	View mLayout;
	
	ImageView mAppointCard;
	View mAppointCardView;
	
	TextView mDoctorName;
	TextView mDate;
	TextView mTime;
	TextView mPatientName;
	
	TextView mDoctorMessage;
	
	String doctorName;
	String date;
	String time;
	String patientName;
	String doctorMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments() must return a Bundle here, so the fragment has to be created with
		// arguments. Note that the message key is "doctor_message" with an underscore, while the
		// other keys are camel case.
		this.doctorName = this.getArguments().getString("doctorName");
		this.date = this.getArguments().getString("date");
		this.time = this.getArguments().getString("time");
		this.patientName = this.getArguments().getString("patientName");
		this.doctorMessage = this.getArguments().getString("doctor_message");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_appoint_detail2, null);
		mAppointCard = (ImageView)view.findViewById(R.id.appoint_card);
		mDoctorName = (TextView)view.findViewById(R.id.doctor_name);
		mDate = (TextView)view.findViewById(R.id.date);
		mTime = (TextView)view.findViewById(R.id.time);
		mPatientName = (TextView)view.findViewById(R.id.patient_name);
		mSave = (TextView)view.findViewById(R.id.save); 
		mAppointCardView = view.findViewById(R.id.appoint_card_view);
		mLayout = view.findViewById(R.id.layout);
		
		mDoctorMessage = (TextView)view.findViewById(R.id.doctor_message);
		
		ThemeUtil.applyTheme(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		bindData();
		
		mLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View paramView) {
				getFragmentManager().popBackStack();
			}
		});
		
		mSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FlurryAgent.logEvent("Appointment_Detail_Save_Card");
				// The button is hidden before convertViewToBitmap renders mLayout, so the capture
				// is taken while the button is not visible.
				mSave.setVisibility(View.GONE);
				Bitmap bitmap = BitmapUtil.convertViewToBitmap(mLayout);
				if (bitmap != null) {
					// MediaStore.Images.Media.insertImage returns the new image's content URI as a
					// string, or null if the insert fails, and that value is passed straight to
					// scanPhotos. The toast choice depends only on the bitmap being non-null.
					BitmapUtil.scanPhotos(AppointDetailFragment1.this.getActivity(), MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "", "")); 
					Toast.makeText(getActivity(), "保存图片成功", Toast.LENGTH_SHORT).show();
				} else {
		 			Toast.makeText(getActivity(), "保存图片失败", Toast.LENGTH_SHORT).show();
				}
				
				// The back stack is popped on both outcomes, so the card closes whether or not the
				// save worked.
				getFragmentManager().popBackStack();
			}
			
		});
	}

	/**
	 * Called from onActivityCreated, after onCreate has filled the strings and onCreateView has
	 * found the views.
	 */
	private void bindData() {
		mDoctorName.setText(doctorName);
		mDate.setText(date);
		mTime.setText(time);
		mPatientName.setText(patientName);
		
		mDoctorMessage.setText(doctorMessage);
	}
}
