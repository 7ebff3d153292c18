/*
 * Logs a patient in with a phone number and an SMS code. A number matching the pattern enables the
 * send button. Its click asks the server to send a code, starts a 30-second countdown and
 * registers an SMS observer bound to the code field. A four-character code enables login, which
 * verifies the pair, stores the login on the current patient, then fires the status,
 * last-week-message and push-token requests. mIsCountingDown is shared by the countdown and the
 * phone watcher, so typing cannot re-enable sending while the countdown runs. The status reply
 * picks the next screen: name entry, or the main screen.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.SmsContent;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginMobileActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read once in onCreate from the push SDK; postPatientTokenAndStatus sends the token update
	 * only when this is not blank.
	 */
	private String mClientId;
    ImageView mHelpImageView;
	EditText mPhoneEdit;
	EditText mPasswordEdit;
	Button mSendButton;
	Button btnLogin;
    CountDownTimer mCountDownTimer;
    /**
     * True from launchCountdown until onFinish; while it is set, the phone watcher leaves the send
     * button alone.
     */
    boolean mIsCountingDown = false;
	/**
	 * Counts send clicks for the life of this activity and is never reset; onTick uses it to
	 * decide when to reveal the help button.
	 */
	int mGetPasswordCount;
	/**
	 * The SMS observer currently registered, if any; postAddUser swaps it and onDestroy
	 * unregisters it.
	 */
	SmsContent content;
    ImageView mPhoneIcon;
    ImageView mPasswordIcon;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this); 
		setContentView(R.layout.login_mobile1);
		mClientId = PushManager.getInstance().getClientid(this);
        initActionBar();
		initViews();

	}

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTitleTextView = (TextView) findViewById(R.id.title);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mTitleTextView.setText(R.string.mobile_login);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    private void initViews() {
        mPhoneIcon = (ImageView) findViewById(R.id.login_mobile_img);
        mPasswordIcon = (ImageView) findViewById(R.id.login_password_img);
		mPhoneEdit = (EditText) findViewById(R.id.phone_num);
		mPasswordEdit = (EditText) findViewById(R.id.pwd);
        mHelpImageView = (ImageView) findViewById(R.id.help);
        mSendButton = (Button) findViewById(R.id.btnSend);
		btnLogin = (Button) findViewById(R.id.btnLogin);
        // Sending stays disabled until a matching number is typed.
        setSendBtnGrey();
		mPhoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // During the countdown the button must stay disabled, so text changes are ignored;
                // onFinish turns it on again.
                if (!mIsCountingDown) {
                    // Needs exactly eleven characters: a 1, then one of 3, 4, 5, 7 or 8, then nine
                    // digits. For example "13812345678" enables send, while "12812345678" or a
                    // ten-digit entry greys it.
                    Pattern pattern = Pattern.compile("^([1][3,4,5,7,8])([0-9]{9})$");
                    Matcher matcher = pattern.matcher(charSequence);
                    if (matcher.matches()) {
                        setSendBtnGreen();
                    } else {
                        setSendBtnGrey();
                    }
                }
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		mPasswordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only a length of exactly four enables login: "1234" enables it, while "123" or
                // "12345" disables it again.
                setLoginBtnActiveOrNot(s.toString().length() == 4);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        mSendButton.setOnClickListener(this);
        // Login starts disabled, because the password watcher only fires once the text changes.
        btnLogin.setEnabled(false);
        btnLogin.setOnClickListener(this);

		TextView userAgree = (TextView) findViewById(R.id.user_agree);
		userAgree.setText(Html.fromHtml("<u>用户协议</u>"));
		userAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity,"Login_License_Agreement");
                Intent intent = new Intent(LoginMobileActivity.this, BaseWebViewActivity.class);
                intent.putExtra("WEB_VIEW_URL", "http://testenv.example/wap/disclaimer/for_patient/");
                intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "用户协议");
                startActivity(intent);
			}
		});

        mHelpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(), "Login_Contact_Support");
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.confirm_call_customer_service));
                alert.setPositiveButtonText("确定");
                alert.setNegativeButtonText("取消");
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the dialog starts a phone-call intent to the support number.
                        startActivity(IntentUtil.createIntentPhoneCall("400-000-0000"));
                    }
                });
                alert.setSupportCancel(true);
                // The dialog is added as a tagged fragment without a back-stack entry.
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }
        });
	}

    private void setSendBtnGrey() {
        // The phone icon mirrors the send button, inactive art while disabled.
        mSendButton.setEnabled(false);
        mPhoneIcon.setImageResource(R.drawable.login_mobile_inactive);
    }

    private void setSendBtnGreen() {
        mSendButton.setEnabled(true);
        mPhoneIcon.setImageResource(R.drawable.login_mobile);
    }

    private void setLoginBtnActiveOrNot(boolean value) {
        btnLogin.setEnabled(value);
        if (value) {
            mPasswordIcon.setImageResource(R.drawable.login_pword);
        } else {
            mPasswordIcon.setImageResource(R.drawable.login_pword_inactive);
        }
    }
	/**
	 * Counts down 30 seconds in 1-second ticks. The button is greyed and the flag set before
	 * start, so the watcher cannot re-enable sending mid-count.
	 */
	private void launchCountdown() {
		mCountDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long l) {
                // l is milliseconds left, truncated to whole seconds: 20900 gives 20, which meets
                // the help-button condition below.
                long count = (l/1000);
                mSendButton.setText(String.format(ResUtil.getStringRes(R.string.verification_countdown), l/1000));
                // From the second request on, reveal the help button in the last 20 seconds.
                if (mGetPasswordCount > 1 && count <= 20) {
                    // The visibility check makes the fade-in play only once, on the first
                    // qualifying tick.
                    if (mHelpImageView.getVisibility() == View.GONE) {
                        Animation alphaAnimation = AnimationUtils.loadAnimation(LoginMobileActivity.this, R.anim.alpha);
                        mHelpImageView.startAnimation(alphaAnimation);
                        mHelpImageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                // Restores the label, re-enables sending and clears the flag, so the watcher again
                // judges new input.
                mSendButton.setText(R.string.send_validation_code);
                setSendBtnGreen();
                mIsCountingDown = false;
            }
        };
        setSendBtnGrey();
        mIsCountingDown = true;
        mCountDownTimer.start();
	}
	/**
	 * Asks the server to send a code to the typed number, along with the device id. On success it
	 * shows a toast, replaces the SMS observer, starts the countdown and moves focus to the code
	 * field.
	 */
	private void postAddUser() {
		KKHVolleyClient.newConnection("patients/add/")
			.addParameter("phone_num", mPhoneEdit.getText().toString())
			.addParameter("device_id", MyApplication.getInstance().deviceid)	
			.doPost(new KKHIOAgent() {
				public void success(JSONObject json) {
					ToastUtil.showMidLong(LoginMobileActivity.this, getResources().getString(R.string.tips_captcha));
					// Unregistering the previous observer first means repeated sends never leave
					// more than one registered.
					if (content != null) {
						getContentResolver().unregisterContentObserver(content);
					}
					content = new SmsContent(LoginMobileActivity.this, new Handler(), mPasswordEdit);
					getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, content);
					launchCountdown();
					mPasswordEdit.requestFocus();
				}

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    // onClick disabled the button before this request; a failure turns it back on
                    // at once, since no countdown was started.
                    mSendButton.setEnabled(true);
                    ToastUtil.showShort(myHandler.activity, "总有几次获取验证码失败，请重新获取吧");
                }
            });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the observer so it does not outlive the activity.
		if (content != null) {
			getContentResolver().unregisterContentObserver(content);
		}
	}

	/**
	 * Posts the phone and code with a loading dialog on the fragment manager. On success it
	 * records the login on the current patient and then sends the follow-up requests.
	 */
	private void verifyPassword() {
		KKHVolleyClient.newConnection("patients/verpwd/").addParameter("phone_num", mPhoneEdit.getText().toString()).
				addParameter("pwd", mPasswordEdit.getText().toString()).doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
					public void success(JSONObject json) {
						Patient.currentPatient().login(json);
						postPatientTokenAndStatus();
					}
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // Fills in a message only when the server gave none. A 400 or 401 gets the
                        // verification-failed text, a 404 the mobile-not-found text, and any other
                        // code the params-error text. For example, 404 with a blank message shows
                        // mobile_not_found, while 500 with a blank message shows params_error.
                        if (errorCode == 401 || errorCode == 400) {
                            if (StringUtil.isBlank(errorMsgToUser)) {
                                errorMsgToUser = ResUtil.getStringRes(R.string.verification_failed);;
                            }
                        } else if (errorCode == 404) {
                            if (StringUtil.isBlank(errorMsgToUser)) {
                                errorMsgToUser = ResUtil.getStringRes(R.string.mobile_not_found);
                            }
                        }
                        if (StringUtil.isBlank(errorMsgToUser)) {
                            errorMsgToUser = ResUtil.getStringRes(R.string.params_error);
                        }

                        ToastUtil.showLong(myHandler.getActivity(), errorMsgToUser);
                    }
                });
	}

    /**
     * onBackPressed runs first; the slide-down transition then replaces the default animation of
     * the closing activity.
     */
    private void back() {
        onBackPressed();
        overridePendingTransition(R.anim.slider_in_up, R.anim.slide_out_to_bottom);
    }

    /**
     * Skipped entirely when the patient key is not positive. Otherwise it posts app, device, OS
     * and channel details with the announcement timestamp, and the reply is stored through
     * openApp.
     */
    public void postPatientStatus() {
		if (Patient.getPK() > 0)
			KKHVolleyClient.newConnection(String
					.format("patients/%d/accountstatus/", Patient.getPK()))
					.addParameter("app_version", app.version)
					.addParameter("device_type", app.mobileType)
					.addParameter("device_id", app.deviceid)
					.addParameter("os", "android")
					.addParameter("os_version", app.osVersion)
					.addParameter("channel", app.channelCode)
					.addParameter("announcement_ts",
							Patient.getAnnouncementsTs())
					.doPost(new KKHIOAgent() {
						public void success(JSONObject json) {
							Patient.currentPatient().openApp(json);
							MLog.i("patients accountstatus %s updated successfully.");

							// A patient with no name is sent to the name-only profile screen;
							// otherwise MainActivity is opened through MyHandlerManager with the
							// finish flag set.
							if (StringUtil.isBlank(Patient.currentPatient()
									.getName())) {
								Intent intent = new Intent(myHandler.getActivity(), PatientProfileOnlyNameActivity.class);
                                startActivity(intent);
							} else {
                                PauseData pd = new PauseData();
                                pd.setClassName(MainActivity.class);
                                pd.setFinish(true);
                                MyHandlerManager.gotoActivity(myHandler, pd);
							}
						}
					});
	}

	/**
	 * The three requests go out back to back and answer independently, so no order among their
	 * replies can be relied on.
	 */
	public void postPatientTokenAndStatus() {
		postPatientStatus();
		getLastWeekMessages();
		// The token request sends empty token and channel fields, the push method and the client
		// id, and is skipped when the id is blank.
		if (StringUtil.isNotBlank(mClientId)) {
			KKHVolleyClient
					.newConnection(
							String.format("patients/%d/updatetoken/",
									Patient.getPK()))
					.addParameter("token", "")
					.addParameter("push_user_id", "")
					.addParameter("push_channel_id", "")
					.addParameter("push_method", "getui")
					.addParameter("push_client_id", mClientId)
					.doPost(new KKHIOAgent() {
						@Override
						public void success(JSONObject json) {
							LogWrapper.getInstance().v(
									"user token %s updated successfully.");
						}
					});
		}
	}
    
    private void getLastWeekMessages() {
		KKHVolleyClient.newConnection(String.format("messages/last_week/"))
				.addParameter("user_type", "PAT")
				.addParameter("user_pk", Patient.getPK())
				.doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// optJSONArray yields null when "objects" is missing or not an array, and
						// that null is passed on as is.
						JSONArray messages = json.optJSONArray("objects");
						MessageRepository.saveMessages(messages, true, true);
					}
				});
	}

	@Override
	public void onClick(View v) {
        // Taps that come too quickly after the previous one are dropped before any request is
        // sent.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
		switch (v.getId()) {
		case R.id.btnSend:
            MobclickAgent.onEvent(getApplicationContext(), "Login_Password_Button");
            // Disabling before the request stops a second send while the first is pending. The
            // count goes up first, so the first send makes it 1 and the help button can only
            // appear from the second send on.
            mSendButton.setEnabled(false);
			mGetPasswordCount ++;
			postAddUser();
			break;
		case R.id.btnLogin:
            MobclickAgent.onEvent(getApplicationContext(), "Login_Mobile_Name_Input_Submit");
			verifyPassword();
			break;
		default:
			break;
		}
		
		
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through back(), which calls onBackPressed. Every key then returns
        // false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MobclickAgent.onEvent(getApplicationContext(), "Login_Mobile_Cancel_Click");
            back();
        }
        return false;
    }
}
