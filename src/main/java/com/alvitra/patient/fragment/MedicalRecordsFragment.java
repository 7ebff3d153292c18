/*
 * Collects optional consultation details: a disease name, a last-visit date and up to three
 * pictures. These are sent as one SendMessagesEvent when the activity finishes. The disease name
 * comes from DiseaseChooseFragment and the pictures from MedicalUploadPicFragment. Both come back
 * through onEvent(UpdateMedicalEvent), which updates the shared fields and views. The submit
 * button turns green once anything is filled in, and otherwise reads "skip". refreshView must run
 * in onActivityCreated before the listeners are used, because it makes mDiseasePics non-null.
 */
package com.alvitra.patient.fragment;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.domain.event.UpdateMedicalEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MedicalRecordsFragment extends BaseFragment {
	/**
	 * Bundle key for the picture path list, used both in saved state and in the arguments for
	 * MedicalUploadPicFragment.
	 */
	public static final String MEDICAL_PICS = "MEDICAL_PICS";
	/**
	 * Today's date, used only as the date picker's starting selection. A picked date does not
	 * update these fields, so the picker always opens on today.
	 */
	int mYear, mMonth, mDay;
	View mLastTimeView;
	TextView mDateTxt;
	ImageView mUploadImage;
	Button mSubmitBtn;
	String mDiseaseDate;
	ArrayList<String> mDiseasePics;
	EditText mDiseaseNameEdit;
	String mDiseaseName;
	int mDiseaseId;
	long mDoctorId;
	TextView mUploadNum;
	View mUploadLayoutView, mDiseaseNameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Calendar c = Calendar.getInstance();
		final Date mDate = new Date();
		c.setTime(mDate);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// Defaults to 0 when no DOCTOR_ID argument is given; the value goes into the add-disease
		// request path.
		mDoctorId = getArguments().getLong("DOCTOR_ID", 0L);
		if (savedInstanceState != null) {
			mDiseasePics = savedInstanceState.getStringArrayList(MEDICAL_PICS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty list is not saved, so it comes back as null and refreshView replaces it with a
		// new empty list.
		if (mDiseasePics != null && !mDiseasePics.isEmpty()) {
			outState.putStringArrayList(MEDICAL_PICS, mDiseasePics);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_medical_records, null);
		ThemeUtil.applyTheme(view);
		mLastTimeView = view.findViewById(R.id.case_last_time_layout);
		mDateTxt = (TextView) view.findViewById(R.id.date);
		mUploadImage = (ImageView) view.findViewById(R.id.upload_image);
		mSubmitBtn = (Button) view.findViewById(R.id.submit);
		mDiseaseNameEdit = (EditText) view.findViewById(R.id.disease_name);
		mUploadNum = (TextView) view.findViewById(R.id.upload_num);
		mUploadLayoutView = view.findViewById(R.id.upload_layout);
		mDiseaseNameLayout = view.findViewById(R.id.disease_name_layout);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must come before the listeners below, which call mDiseasePics.size() and would fail on a
		// null list.
		refreshView();
		initActionBar();
		mLastTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(),
						"Chat_Fill_Consulation_Info_Last_Clinic_Time");
				DatePickerDialog dpd = new DatePickerDialog(getActivity(),
						dateSetListener, mYear, mMonth, mDay);
				dpd.show();
			}
		});
		mDiseaseNameEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoDiseaseChooseFragment();
			}
		});
		mDiseaseNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The button reads "skip" only while nothing at all has been filled in
				if (s.toString().isEmpty() && mDiseasePics.size() == 0
						&& StringUtil.isBlank(mDateTxt.getText().toString())) {
					setButtonGray();
				} else {
					setButtonGreen();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		mUploadLayoutView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(),
						"Chat_Fill_Consulation_Info_Pic_Upload_Start");
				Fragment fragment = new MedicalUploadPicFragment();
				Bundle args = new Bundle();
				// Hands over the current list so the upload screen starts from the pictures
				// already chosen.
				args.putStringArrayList(MEDICAL_PICS, mDiseasePics);
				fragment.setArguments(args);
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).addToBackStack(null)
						.commit();
			}
		});

		mDiseaseNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoDiseaseChooseFragment();
			}
		});

		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns a null date into "" so the event never carries null for the date.
				if (StringUtil.isBlank(mDiseaseDate)) {
					mDiseaseDate = "";
				}
				mDiseaseName = mDiseaseNameEdit.getText().toString();
				// The server request is made only for a non-blank name, and it reads the
				// mDiseaseName set just above.
				if (StringUtil.isNotBlank(mDiseaseName)) {
					addDoctorDisease();
				}
				// The event goes out if any one of the three fields is filled in, and otherwise
				// only the skip is logged. The activity finishes in both cases.
				if (StringUtil.isNotBlank(mDiseaseName)
						|| StringUtil.isNotBlank(mDiseaseDate)
						|| mDiseasePics.size() != 0) {
					eventBus.post(new SendMessagesEvent(mDiseaseName,
							mDiseaseDate, mDiseasePics));
				} else {
					MobclickAgent.onEvent(getActivity(),
							"Chat_Fill_Consulation_Info_Skip");
				}
				getActivity().finish();
			}
		});
	}

    private void initActionBar() {
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

	private void addDoctorDisease() {
		// The path is built from mDoctorId and the patient's key, for example doctor 12 and
		// patient 34 give "doctors/12/followers/34/doctordiseases/add/".
		KKHVolleyClient client = KKHVolleyClient.newConnection(String
				.format("doctors/%d/followers/%d/doctordiseases/add/",
						mDoctorId, Patient.getPK()));
		// A zero id means the name was not matched to a listed disease, so only the name is sent.
		if (mDiseaseId != 0) {
			client.addParameter("id", mDiseaseId);
		}
		client.addParameter("name", mDiseaseName);
		client.doPost(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {

			}
		});
	}

	private void gotoDiseaseChooseFragment() {
		MobclickAgent.onEvent(getActivity(),
				"Chat_Fill_Consulation_Info_Diagnose");
		Fragment fragment = new DiseaseChooseFragment();
		Bundle args = new Bundle();
		args.putLong("DOCTOR_ID", mDoctorId);
		args.putString("disease_name", mDiseaseName);
		fragment.setArguments(args);
		getFragmentManager().beginTransaction()
				.replace(R.id.main, fragment).addToBackStack(null)
				.commit();
	}

	/**
	 * A non-blank disease name marks an update from the disease chooser. Anything else is taken as
	 * a picture-list update.
	 */
	public void onEvent(final UpdateMedicalEvent event) {
		if (StringUtil.isNotBlank(event.getDiseaseName())) {
			// The text is set through a post to the view's queue, so it lands later than
			// mDiseaseName. Setting it also fires the TextWatcher, which recolors the button.
			mDiseaseNameEdit.post(new Runnable() {
				@Override
				public void run() {
					mDiseaseNameEdit.setText(event.getDiseaseName());
				}
			});
			mDiseaseName = event.getDiseaseName();
			if (event.getDiseaseId() != 0) {
				mDiseaseId = event.getDiseaseId();
			} else {
				mDiseaseId = 0;
			}
		} else {
			mDiseasePics = event.getDiseasePics();
			// A null list is replaced with an empty one, and the early return leaves the count and
			// the image as they were.
			if (mDiseasePics == null) {
				mDiseasePics = new ArrayList<String>();
				return;
			}
			String picPath = "";
			mUploadNum.setText("0");
			// With two paths the count reads "2/3" and the image shows the second, most recently
			// added, path.
			if (mDiseasePics.size() > 0) {
				mUploadNum.setText(String.format("%d/3", mDiseasePics.size()));
				picPath = mDiseasePics.get(mDiseasePics.size() - 1);
			}
			ImageManager.imageLoader(picPath, mUploadImage);
		}
	}

	/**
	 * Builds the date as year-month-day with the month shifted from 0-based. For example,
	 * monthOfYear 0 and dayOfMonth 5 give "-01-05" after the year.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// A chosen date counts as filled-in data, so the button switches to submit.
			setButtonGreen();
			mDiseaseDate = year + "-" + pad(monthOfYear + 1) + "-"
					+ pad(dayOfMonth);
			mDateTxt.setText(mDiseaseDate);
		}
	};

	private void refreshView() {
		if (mDiseasePics == null) {
			mDiseasePics = new ArrayList<String>();
		}
		// Restores the date kept in mDiseaseDate, which is null until a date is picked.
		mDateTxt.setText(mDiseaseDate);
		String picPath = "";
		mUploadNum.setText("0");
		if (mDiseasePics.size() > 0) {
			mUploadNum.setText(String.format("%d/3", mDiseasePics.size()));
			picPath = mDiseasePics.get(mDiseasePics.size() - 1);
		}
		ImageManager.imageLoader(picPath, mUploadImage);
	}

	/**
	 * Zero-pads to two digits, so 7 becomes "07" and 12 stays "12".
	 */
	private String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * The state used once any field has data: the submit label on a green background.
	 */
	private void setButtonGreen() {
		mSubmitBtn.setText(R.string.submit);
		mSubmitBtn.setTextColor(getResources().getColor(R.color.text_white));
		mSubmitBtn.setBackgroundResource(R.drawable.background_button_corners_green);
	}

	/**
	 * The state used when nothing is filled in: the skip label on a light grey background.
	 */
	private void setButtonGray() {
		mSubmitBtn.setText(R.string.skip);
		mSubmitBtn.setTextColor(getResources().getColor(R.color.black_text));
		mSubmitBtn.setBackgroundResource(R.drawable.background_light_grey_corners);
	}

}
