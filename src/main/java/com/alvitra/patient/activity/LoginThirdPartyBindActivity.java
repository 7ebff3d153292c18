/*
 * Shows the current patient's bound phone number and avatar, with a button that opens
 * LoginThirdPartyRegisterActivity. onCreate reads the patient key and the from_type extra before
 * building views, because the button forwards that value. It then loads the patient's details from
 * the server into the current patient and the views. The screen closes when a BindMobilePhoneEvent
 * reaches onEvent. Back pops a fragment or, when none is left, goes to the main screen for a
 * logged-in patient.
 */
package com.alvitra.patient.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.bindphone.BindMobilePhoneEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.SmsContent;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class LoginThirdPartyBindActivity extends BaseActivity {

	private LinearLayout mLinBind;
	private Button mBtnBind;
	private TextView mTxtBindPhone;
	private RoundedImageView patientPicView;
	private long patientId;
	private View mView;
	private String mClientId;
	/**
	 * Taken from the from_type extra, 0 when absent, and passed unchanged to the register screen.
	 */
	public int mFromType;
	private SmsContent content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.frag_third_party_bind_page);
		mClientId = PushManager.getInstance().getClientid(this);
		checkParam();
		initActionBar();
		initView();

		getPatientDetail();
	}

	private void checkParam() {
		patientId = Patient.getPK();
		mFromType = getIntent().getIntExtra("from_type", 0);
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText("绑定手机号");
		ImageView mLeftView = (ImageView) findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		mView = findViewById(R.id.view);
		mLinBind = (LinearLayout) findViewById(R.id.form_layout_bind);
		mTxtBindPhone = (TextView) findViewById(R.id.bind_telephone);
		patientPicView = (RoundedImageView) findViewById(R.id.patient_pic);

		mBtnBind = (Button) findViewById(R.id.submit_btn_bind);
		if (mFromType == 1) {
		}
		mBtnBind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(),
						LoginThirdPartyRegisterActivity.class);
				i.putExtra("from_type", mFromType);
				startActivity(i);
			}
		});
		// Applied after all views are found and the listener is set.
		ThemeUtil.applyTheme(mView);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (content != null) {
			getContentResolver().unregisterContentObserver(content);
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		// With an empty back stack and a key of zero or less, nothing happens and the screen stays
		// open.
		if (count == 0) {
			if (Patient.getPK() > 0) {
				MyHandlerManager.gotoActivity(myHandler, MainActivity.class);
			}
		} else {
			fm.popBackStack();
		}
	}

	private void getPatientDetail() {
		KKHVolleyClient
				.newConnection(
						String.format("patients/%d/", Patient.getPK()))
				.doGet(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						Patient user = Patient.currentPatient();
						// The current patient is updated first, because Patient.getMobile and
						// getPicUrl read from it.
						user.set(json);
						// A blank number leaves the text view as the layout set it.
						if (StringUtil.isNotBlank(Patient.getMobile())) {
							mTxtBindPhone.setText(Patient.getMobile());
						}
						Patient patient = Patient.currentPatient();
						// The default head picture resource is passed in case the patient has no
						// picture or it cannot be loaded.
						ImageManager.imageLoader(patient.getPicUrl(),
								patientPicView, R.drawable.ic_headpic_pat_default);
					}
				});
	}
	
	/**
	 * Closing on this event ends the bind screen once a phone number has been bound.
	 */
	public void onEvent(BindMobilePhoneEvent event) {
		finish();
	}
}
