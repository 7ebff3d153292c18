/*
 * Logs a patient in by phone number and a one-time password, with WeChat sign-in offered beside
 * it. The flow runs in order: a valid phone number enables the send button. AddUserTask asks the
 * server for a code, and on success starts a 30-second countdown that locks the button. A
 * non-empty password enables login, and verifyPassword posts both fields. A successful login opens
 * MainActivity and then chains postPatientTokenAndStatus, which calls postPatientStatus. The flag
 * mIsCountingDown is shared between the phone watcher and the countdown, so the button's state is
 * not changed by typing while the timer runs.
 */
package com.alvitra.patient.activity;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.salesuite.saf.http.rest.HttpResponseHandler;
import cn.salesuite.saf.http.rest.RestClient;
import cn.salesuite.saf.http.rest.RestUtil;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.app.BaseAsyncTask;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.dialog.AlertDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.AddPatientResponse;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.fragment.UserAgreementFragment;
import com.alvitra.patient.http.BasicHttpException;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.URLRepository;
import com.alvitra.patient.util.AppUtil;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends com.alvitra.patient.app.BaseActivity {

    public static final int profileRequestCode = 1;
    @InjectView(id = R.id.login_layout)
    private View loginView;
    @InjectView(id = R.id.phone_num)
    private EditText phoneNum;
    @InjectView(id = R.id.password)
    private EditText password;
    @InjectView(id = R.id.send_btn)
    private Button sendBtn;
    @InjectView(id = R.id.login_btn)
    private Button loginBtn;
    @InjectView(id = R.id.tvWx)
    private Button loginBtnWx;
    @InjectView(id=R.id.title)
    private TextView titleView;
    @InjectView(id = R.id.text_notuse)
    private TextView mNotUseTxt;
    @InjectView(id = R.id.user_agree)
    private TextView mUserAgree;
    @InjectView(id = R.id.help)
    private ImageView mHelpImageView;
    
    /**
     * Set only by launchCountdown; each send request that succeeds builds and starts a new timer.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * While true, the phone-number watcher leaves the send button alone; only the timer's onFinish
     * clears it.
     */
    private boolean mIsCountingDown = false;
    private IWXAPI api;
    /**
     * Filled inside AddUserTask's response callback; onExecute treats null here as a failed
     * request.
     */
    private AddPatientResponse addPatientResponse;
    /**
     * Static, so the count belongs to the class rather than to one screen. It is bumped on every
     * send click before the request, and a value above 1 lets the countdown reveal the help icon.
     */
    static int mGetPasswordCount = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
      
        setContentView(R.layout.activity_login);
        Injector.injectInto(this);
        regToWx();
        initViews();
    }

	private void regToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// 将该app注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

    private void initViews() {
    	ThemeUtil.applyTheme(findViewById(R.id.layout));
    	ThemeUtil.applyTheme(titleView);
    	titleView.setText(R.string.login);
        // Focus goes to a non-input view so that neither text field is focused when the screen
        // opens.
        mNotUseTxt.requestFocus();
        // The send button starts disabled, because an empty number can never match the phone
        // pattern.
        setSendBtnGrey();
        phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	// Checked before the change: when the field is still empty, the first typed
            	// character switches it to the larger 23-point size.
            	if (s.length() == 0) {
            		phoneNum.setTextSize(23.0f);
            	}
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!mIsCountingDown) {
                    // The text must be exactly 11 characters: a 1, one character from the second
                    // bracket class, then nine digits. For example, "13812345678" matches and
                    // turns the button green, while ten digits leave it grey.
                    Pattern phonePattern = Pattern.compile("^([1][3,4,5,7,8])([0-9]{9})$");
                    Matcher matcher = phonePattern.matcher(s);
                    if (matcher.matches()) {
                        setSendBtnGreen();
                    } else {
                        setSendBtnGrey();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            	// Checked after the change: clearing the field drops it back to 18 points, the
            	// size it had before typing began.
            	if (s.length() == 0) {
            		phoneNum.setTextSize(18.0f);
            	}
            }
        });

        password.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	if (s.length() == 0) {
            		password.setTextSize(23.0f);
            	}
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabling depends only on the text being non-empty, so a single character is
                // enough to allow a login attempt.
                loginBtn.setEnabled(!TextUtils.isEmpty(s));
                if (!TextUtils.isEmpty(s)) {
                    loginBtn.setBackgroundResource(R.drawable.selector_button);
                    loginBtn.setTextColor(ResUtil.getResources().getColor(R.color.white));
                } else {
                    loginBtn.setBackgroundResource(R.drawable.background_login_btn);
                    loginBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if (s.length() == 0) {
            		password.setTextSize(18.0f);
            	}
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Login_Password_Button");
                // Counted at click time, before the request result is known, so failed sends count
                // toward showing the help icon too.
                mGetPasswordCount++;
                AsyncTaskExecutor.executeAsyncTask(new AddUserTask(), new String[0]);
            }
        });
        
        // Disabled until the password watcher sees text; the watcher alone enables it after this.
        loginBtn.setEnabled(false);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FlurryAgent.logEvent("Login_Login_Button");
                verifyPassword();
            }
        });
        
        loginBtnWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FlurryAgent.logEvent("Login_Weixin_Button");
            	// Only sends the auth request; no result handling for it appears in this activity.
            	loginWechat(); 
            }
        });
        
        mUserAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Login_License_Agreement");
                // Added to the back stack, so the Back key closes the agreement and returns to the
                // login form.
                getFragmentManager().beginTransaction().replace(R.id.main, new UserAgreementFragment()).addToBackStack(null).commit();
            }
        });
        
        mHelpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FlurryAgent.logEvent("Login_Contact_Support");
            	DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(ResUtil.getStringRes(R.string.confirm_call_customer_service), null, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						startActivity(IntentUtil.createIntentPhoneCall("000-00000000"));
					}
                }, true);
                // Shown by adding the dialog fragment under the tag "ALERT" in a plain
                // transaction.
                getFragmentManager().beginTransaction().add(alertDialogFragment, "ALERT").commit();
            }
        });
    }
    
    private void setSendBtnGrey() {
        sendBtn.setEnabled(false);
        sendBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
    }
    
    private void setSendBtnGreen() {
        sendBtn.setEnabled(true);
        sendBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
    }
    
    private void loginWechat() {
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);
	}
    
    private void launchCountdown() {
        // Runs for 30 s and ticks once a second; each tick rewrites the button label with the
        // whole seconds left.
        mCountDownTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
            	long second = millisUntilFinished / 1000;
                sendBtn.setText(String.format(ResUtil.getStringRes(R.string.verification_countdown), millisUntilFinished / 1000));
                // The help icon appears only from the second send request onward, once 20 s or
                // less remain (about 10 s into the countdown). The GONE check makes the fade-in
                // play only once.
                if (mGetPasswordCount > 1 && second <= 20 && mHelpImageView.getVisibility() == View.GONE) {
                	Animation anim = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.alpha);
                	mHelpImageView.startAnimation(anim);
                	mHelpImageView.setVisibility(View.VISIBLE);
                }
            }

            public void onFinish() {
                sendBtn.setText(R.string.send_validation_code);
                // Re-enables sending when the timer ends, then clears the flag so the phone
                // watcher takes control of the button again.
                setSendBtnGreen();
                mIsCountingDown = false;
            }
        };
        // The button is greyed and the flag set before start(), so a keystroke arriving right
        // after cannot turn the button green again.
        setSendBtnGrey();
        mIsCountingDown = true;
        mCountDownTimer.start();
    }

    private void verifyPassword() {
        KKHHttpClient
                .newConnection("patients/verpwd/")
                .addParameter("phone_num", phoneNum.getText().toString())
                .addParameter("pwd", password.getText().toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
					@Override
					public void success(JSONObject json) {
						// The session is stored before MainActivity starts. The push-token and
						// status calls run after finish(), and they read the patient key that
						// login set.
						Patient.currentPatient().login(json);
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
						postPatientTokenAndStatus();
					}

					@Override
					public void failure(Exception ex) {
						// The message is chosen in layers. First comes the server's
						// "errorMsgToUser" field from the JSON error body. Then a status-based
						// default: 400 or 401 means verification failed, and 404 means the number
						// was not found. Anything still blank, including non-HTTP exceptions,
						// falls back to params_error.
						String errorMsgToUser = "";
	                    if (ex instanceof BasicHttpException) {
	                        BasicHttpException e = (BasicHttpException) ex;
	                        String detailMsg = e.getMessage();
	
	                        if (StringUtil.isNotBlank(detailMsg)) {
	                            try {
	                                JSONObject json = new JSONObject(detailMsg);
	                                errorMsgToUser = json.optString("errorMsgToUser");
	                            } catch (JSONException e1) {
	                                MLog.e(e1);
	                            }
	                        }
	
	                        if (e.getStatusCode() == 401 || e.getStatusCode() == 400) {
	                            if (StringUtil.isBlank(errorMsgToUser)) {
	                                errorMsgToUser = ResUtil.getStringRes(R.string.verification_failed);
	                            }
	                        } else if (e.getStatusCode() == 404) {
	                            if (StringUtil.isBlank(errorMsgToUser)) {
	                                errorMsgToUser = ResUtil.getStringRes(R.string.mobile_not_found);
	                            }
	                        }
	                    }
	                    if (StringUtil.isBlank(errorMsgToUser)) {
	                        errorMsgToUser = ResUtil.getStringRes(R.string.params_error);
	                    }
	                    Toast.makeText(getApplicationContext(), errorMsgToUser, Toast.LENGTH_LONG).show();
					}
				});
    }
    
	// Registers the phone number so that a verification code is sent.
	class AddUserTask extends BaseAsyncTask<String, String[], Integer> {

		@Override
		protected Integer onExecute(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone_num", phoneNum.getText().toString());
				// The plain parameter map is replaced by the map that AppUtil builds for the
				// "patients/add/" path, and that returned map is what gets posted.
				map = AppUtil.getEncryptMap(map, "patients/add/");
				UrlBuilder builder = new UrlBuilder(URLRepository.URL_HOST
						+ "patients/add/");
				String urlString = builder.buildUrl();
				RestClient.post(urlString, map, new HttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							addPatientResponse = RestUtil.parseAs(
									AddPatientResponse.class, content);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				// A null response here, from a parse failure or no success callback, is turned
				// into an IOException so that both cases return -2.
				if (addPatientResponse == null) {
					throw new IOException();
				}
			} catch (IOException e) {
				e.printStackTrace();

				return -2;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only result 1 starts the countdown; -2 and null leave the send button as it is and
			// show no message.
			if (result != null) {
				if (result == 1) {
					launchCountdown();
					password.requestFocus();
				}
			}
		}
	}
    
    /**
     * Reports the device and app details for the current patient key. A patient with a friendship
     * but a blank name is then sent to PatientProfileOnlyNameActivity, with profileRequestCode as
     * the request code.
     */
    public void postPatientStatus() {
        KKHHttpClient
                .newConnection(String.format("patients/%d/accountstatus/", Patient.getPK()))
                .addParameter("app_version", app.version)
                .addParameter("device_type", app.mobileType)
                .addParameter("device_id", app.deviceid)
                .addParameter("os", "android")
                .addParameter("os_version", app.osVersion)
                .addParameter("channel", app.channelCode)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
					@Override
					public void success(JSONObject json) {
						Patient.currentPatient().openApp(json);
						MLog.i("patients accountstatus %s updated successfully.");
						// Both conditions are read from the patient data that openApp just updated
						// from this response.
						if (Patient.currentPatient().isHasFriendship() && StringUtil.isBlank(Patient.currentPatient().getName())) {
							Intent intent = new Intent(getApplicationContext(), PatientProfileOnlyNameActivity.class);
							startActivityForResult(intent, profileRequestCode);
						}
					}

					@Override
					public void failure(Exception ex) {
						MLog.i("patients accountstatus update failed.");
					}
				});
    }

    /**
     * The status post always runs after the token update. It is skipped when a token update is
     * tried and fails. Without both push ids, the token step is skipped and the status is posted
     * at once.
     */
    public void postPatientTokenAndStatus() {
        // Refreshes app.userId and app.channelId, which the check below reads.
        app.getPushInfo();
        if (StringUtil.isNotBlank(app.userId) && StringUtil.isNotBlank(app.channelId)) {
            KKHHttpClient.newConnection(String.format("patients/%d/updatetoken/", Patient.getPK())).addParameter("token", "")
                    .addParameter("push_user_id", app.userId)
                    .addParameter("push_channel_id", app.channelId)
                    .doPost(new KKHIOAgent() {
						@Override
						public void success(JSONObject json) {
							MLog.i("user token %s updated successfully.");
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

}
