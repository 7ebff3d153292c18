/*
 * Links a third-party sign-in to a phone account in two steps. The user enters a mobile number and
 * requests a code, which is POSTed to patients/add/. The user then submits the password to
 * patients/verpwd/, together with the third-party type and id taken from the launching intent.
 * Fields carry state between the steps: isNewUser is set by the first response and read after
 * verification, and mIsCountingDown stops the phone text watcher from re-enabling the send button
 * during the 60-second resend countdown. When verification succeeds, MainActivity is started,
 * profile details are posted for new users, and the push-token update is chained into the
 * account-status update before the activity finishes.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.BasicHttpException;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyRegisterSuccessActivity extends BaseActivity {

	EditText mPhoneNumEdit;
	EditText mPasswordEdit;
	Button mSendBtn;
	Button mSubmitBtn;
	View mView;
	private CountDownTimer mCountDownTimer;
	/**
	 * True from launchCountdown until the timer's onFinish; while it is set, edits to the phone
	 * field leave the send button's state unchanged.
	 */
	private boolean mIsCountingDown = false;
	/**
	 * Read from the launching intent's extras (null if absent) and forwarded as they are to
	 * patients/verpwd/, together with thirdPartyId.
	 */
	String thirdPartyType;
	String thirdPartyId;
	/**
	 * Set from the "isnewuser" flag inside the "patient" object of the patients/add/ response; it
	 * stays false if the user verifies without a successful send in this activity instance.
	 */
	boolean isNewUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(ThirdPartyRegisterSuccessActivity.this);
		setContentView(R.layout.frag_third_party_register_success);

		thirdPartyType = getIntent().getStringExtra("thirdPartyType");
		thirdPartyId = getIntent().getStringExtra("thirdPartyId");
		
		mView = findViewById(R.id.view);
		mPhoneNumEdit = (EditText) findViewById(R.id.phone_num);
		mPasswordEdit = (EditText) findViewById(R.id.password);
		mSendBtn = (Button) findViewById(R.id.send_btn);

		mSubmitBtn = (Button) findViewById(R.id.submit_btn);

		// Both buttons start disabled; the text watchers below enable them once the input
		// qualifies.
		setSendBtnGrey();
		mSubmitBtn.setEnabled(false);

		TextView mLeft = (TextView) findViewById(R.id.left);
		mLeft.setVisibility(View.VISIBLE);
		mLeft.setText(R.string.back);
		mLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mPhoneNumEdit.requestFocus();
		mPhoneNumEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only a valid mobile number enables the send button, unless a countdown is running
				if (!mIsCountingDown) {
					// Accepts eleven digits: a leading 1, a second character from the class 3, 4,
					// 5 or 8, then nine digits. For example "13812345678" turns the button green,
					// while "12812345678" or a ten-digit entry keeps it grey.
					Pattern p = Pattern
							.compile("^([1][3,4,5,8])([0-9]{9})$");
					Matcher m = p.matcher(s);
					if (m.matches()) {
						setSendBtnGreen();
					} else {
						setSendBtnGrey();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// The size becomes 23 just before text enters an empty field and returns to 18
				// once the field is emptied again, so the empty state and typed text show at
				// different sizes.
				if (s.length() == 0) {
					mPhoneNumEdit.setTextSize(23);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					mPhoneNumEdit.setTextSize(18);
				}
			}
		});
		mPasswordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any non-empty password enables submit; no format is checked here.
				mSubmitBtn.setEnabled(!s.toString().isEmpty());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s.length() == 0) {
					mPasswordEdit.setTextSize(23);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					mPasswordEdit.setTextSize(18);
				}
			}
		});
		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Login_Password_Button");
				askForPassword();
			}
		});
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Login_Login_Button");
				verifyPassword();
			}
		});
		ThemeUtil.applyTheme(mView);
	}
	
	private void setSendBtnGrey() {
		mSendBtn.setEnabled(false);
		mSendBtn.setTextColor(getResources().getColor(R.color.text_gray));
	}

	private void setSendBtnGreen() {
		mSendBtn.setEnabled(true);
		mSendBtn.setTextColor(getResources().getColor(R.color.apple_green));
	}

	private void launchCountdown() {
		// A 60-second timer that ticks every second. Each tick shows the remaining whole seconds
		// through the verification_countdown format; for example, 59000 ms left gives 59 by
		// integer division.
		mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				mSendBtn.setText(String.format(
						ResUtil.getStringRes(R.string.verification_countdown),
						millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				// The button is re-enabled directly, without re-running the pattern check on the
				// number currently in the field.
				mSendBtn.setText(R.string.send_validation_code);
				setSendBtnGreen();
				mIsCountingDown = false;
			}
		};
		// The button is disabled and the flag set before start, so no second send can be triggered
		// while the timer runs.
		setSendBtnGrey();
		mIsCountingDown = true;
		mCountDownTimer.start();
	}


	private void askForPassword() {
		// The number is stored in preferences before the request is made, so it is kept even if
		// the request fails.
		Preference.putString("phone_num", mPhoneNumEdit.getText().toString());
		KKHHttpClient
				.newConnection("patients/add/")
				.addParameter("phone_num",
						mPhoneNumEdit.getText().toString())
				.doPost(new KKHIOAgent(this.getFragmentManager(),
						LoadingDialogFragment.class) {

					@Override
					public void success(JSONObject json) {
						// The countdown starts only on success; on failure the send button stays
						// enabled so the user can retry at once.
						launchCountdown();
						Patient.reset();
						JSONObject patient = json.optJSONObject("patient");
						isNewUser = patient.optBoolean("isnewuser");
					}

					@Override
					public void failure(Exception e) {
						// HTTP errors show the status code in front of the message; other
						// exceptions show only their message.
						if (e instanceof BasicHttpException) {
							BasicHttpException ex = (BasicHttpException) e;
							Toast.makeText(getApplicationContext(),
									ex.getStatusCode() + ": " + ex.getMessage(),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(),
									e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});
	}
	
	public void verifyPassword() {
		KKHHttpClient
				.newConnection("patients/verpwd/")
				.addParameter("phone_num",
						mPhoneNumEdit.getText().toString())
				.addParameter("pwd",
						mPasswordEdit.getText().toString())
				.addParameter("channel",
						MyApplication.getInstance().channelCode)
				.addParameter("thirdparty_type",
						thirdPartyType)
				.addParameter("thirdparty_id",
						thirdPartyId)
				.doPost(new KKHIOAgent(getFragmentManager(),
						LoadingDialogFragment.class) {

					@Override
					public void success(JSONObject json) {
						Patient.currentPatient().login(json);
						
						Patient.reset();
						
						Intent intent = new Intent(ThirdPartyRegisterSuccessActivity.this,
								MainActivity.class);
						startActivity(intent);

						// These follow-up requests build their paths from Patient.getPK(), so they
						// run after login(json) has updated the patient. Only new users get the
						// name, gender and picture from MyApplication.
						if (isNewUser) {
							postPatientDetail();
						}

						postPatientTokenAndStatus();
						finish();
						
					}

					@Override
					public void failure(Exception e) {
						// The error text is chosen in order. An errorMsgToUser field in a JSON
						// error body wins; otherwise 400 or 401 map to verification_failed and 404
						// to mobile_not_found. Anything else falls back to params_error, including
						// non-HTTP failures and bodies that are not JSON. For example, a 500 with
						// body {"errorMsgToUser":"x"} shows "x", and a 404 with a plain-text body
						// shows mobile_not_found.
						String errorMsg = "";
						if (e instanceof BasicHttpException) {
							BasicHttpException ex = (BasicHttpException) e;
							String detailMsg = ex.getMessage();
							if (StringUtil.isNotBlank(detailMsg)) {
								try {
									
									JSONObject json = new JSONObject(
											detailMsg);
									errorMsg = json
											.optString("errorMsgToUser");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
							if (ex.getStatusCode() == 401 || ex.getStatusCode() == 400) {
								if (StringUtil.isBlank(errorMsg)) {
									errorMsg = ResUtil
											.getStringRes(R.string.verification_failed);
								}
							} else if (ex.getStatusCode() == 404) {
								if (StringUtil.isBlank(errorMsg)) {
									errorMsg = ResUtil
											.getStringRes(R.string.mobile_not_found);
								}
							}
						}
						if (StringUtil.isBlank(errorMsg)) {
							errorMsg = ResUtil.getStringRes(R.string.params_error);
						}
						Toast.makeText(getApplicationContext(), errorMsg,
								Toast.LENGTH_LONG).show();
					}


				});
	}

	/**
	 * Sends app and device details for the patient's pk and applies the response through openApp.
	 * On success, if the patient has a friendship but a blank name, the name-only profile screen
	 * is opened.
	 */
	public void postPatientStatus() {
		KKHHttpClient
				.newConnection(
						String.format("patients/%d/accountstatus/",
								Patient.getPK()))
				.addParameter("app_version",
						MyApplication.getInstance().version)
				.addParameter("device_type",
						MyApplication.getInstance().mobileType)
				.addParameter("device_id",
						MyApplication.getInstance().deviceid)
				.addParameter("os", "android")
				.addParameter("os_version",
						MyApplication.getInstance().osVersion)
				.addParameter("channel", MyApplication.getInstance().channelCode)
				.doPost(new KKHIOAgent(getFragmentManager(),
						LoadingDialogFragment.class) {

					@Override
					public void success(JSONObject json) {
						Patient.currentPatient().openApp(json);

						MLog.i("patients accountstatus %s updated successfully.");

						if (Patient.currentPatient().isHasFriendship()) {
							if (StringUtil.isBlank(Patient.currentPatient().getName())) {
								Intent intent = new Intent(
										ThirdPartyRegisterSuccessActivity.this,
										PatientProfileOnlyNameActivity.class);
								startActivity(intent);
							}
						}
					}

					@Override
					public void failure(Exception ex) {
						MLog.i("patients accountstatus update failed.");
					}
				});
	}

	public void postPatientTokenAndStatus() {
		// Push registration info is refreshed first. The token update is posted only when both
		// userId and channelId are non-blank; otherwise the status update runs directly.
		app.getPushInfo();
		if (StringUtil.isNotBlank(app.userId)
				&& StringUtil.isNotBlank(app.channelId)) {
			KKHHttpClient
					.newConnection(
							String.format(
									"patients/%d/updatetoken/",
									Patient.getPK()))
					.addParameter("token", "")
					.addParameter("push_user_id",
							MyApplication.getInstance().userId)
					.addParameter("push_channel_id",
							MyApplication.getInstance().channelId)
					.doPost(new KKHIOAgent() {

						@Override
						public void success(JSONObject json) {
							MLog.i("user token %s updated successfully.");
							// The status update runs only after the token update succeeds; a token
							// failure is logged and the status update is skipped.
							postPatientStatus();
						}

						@Override
						public void failure(Exception ex) {
							MLog.i("user token update failed.");
						}
					});
		} else {
			postPatientStatus();
		}

	}
	
	/**
	 * Posts the name, gender and picture URL held in MyApplication to the patient's update
	 * endpoint. A successful response is applied to the current patient, and the failure callback
	 * does nothing.
	 */
	private void postPatientDetail() {
		KKHHttpClient
				.newConnection(
						String.format("patients/%d/update/",
								Patient.getPK()))
				.addParameter("name", MyApplication.getInstance().wxName)
				.addParameter("gender", MyApplication.getInstance().wxSex)
				.addParameter("header_pic_url", MyApplication.getInstance().wxPicUrl)
				.doPost(new KKHIOAgent(getFragmentManager(),
						LoadingDialogFragment.class) {

					@Override
					public void success(JSONObject json) {
						Patient patient = Patient.currentPatient();
						patient.set(json);
					}

					@Override
					public void failure(Exception ex) {
					}
				});
	}
}
