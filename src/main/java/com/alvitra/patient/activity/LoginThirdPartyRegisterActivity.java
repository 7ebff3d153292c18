/*
 * Runs the screen where a user enters a phone number, asks the server to send a verification code,
 * and submits that code to log in or to bind the phone to the current account. The value of
 * Patient.getPK() read at creation picks the path. If it is positive, the screen uses the
 * thirdparty_genpwd and thirdparty_verpwd endpoints, which may lead to a confirm dialog and a data
 * migration call. Otherwise it uses patients/add and then patients/verpwd, which logs in, opens
 * MainActivity and posts the account status and push token. A code request must succeed before
 * verification, because only its success registers the SMS observer, starts the countdown and sets
 * isNewUser for verifyPassword.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.bindphone.BindMobilePhoneEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.SmsContent;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginThirdPartyRegisterActivity extends BaseActivity {
    View mView;
    private LinearLayout mLinNoBind;
    EditText mPhoneNumEdit;
    EditText mPasswordEdit;
    Button mSendBtn;
    Button mBtnNoBind;
    /**
     * Read once in checkParam and kept for the activity's life, even after Patient.reset() runs,
     * so every click takes the same branch and postDataMigration posts to this same id.
     */
    long patientId;
    String thirdPartyType;
    String thirdPartyId;
    /**
     * True from launchCountdown until the timer's onFinish; while it is set, the phone watcher
     * leaves the send button alone.
     */
    private boolean mIsCountingDown = false;
    /**
     * Taken from the "from_type" extra, defaulting to 0; the value 1 makes the no-migration bind
     * path return a result instead of posting BindMobilePhoneEvent.
     */
    public int mFromType;
    private CountDownTimer mCountDownTimer;
    /**
     * SMS content observer tied to the password field; the old one is unregistered before a new
     * one is registered, so at most one is active, and onDestroy releases the last.
     */
    SmsContent content;
    private String mClientId;
    /**
     * Set only from the "isnewuser" flag in the patients/add response and false before that;
     * verifyPassword reads it to decide whether to push the profile details.
     */
    boolean isNewUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.frag_third_party_register_success);
        // If the push client id is blank, postPatientTokenAndStatus skips the token update and
        // only posts the status.
        mClientId = PushManager.getInstance().getClientid(this);
        // Fills patientId, the third-party values and mFromType from the intent before the views
        // and their click handlers are built.
        checkParam();
        initActionBar();
        initView();
    }

    private void checkParam() {
        thirdPartyType = getIntent().getStringExtra("thirdPartyType");
        thirdPartyId = getIntent().getStringExtra("thirdPartyId");
        patientId = Patient.getPK();
        mFromType = getIntent().getIntExtra("from_type", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTvTitle = (TextView) findViewById(R.id.title);
        mTvTitle.setText("绑定手机号");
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
        mLinNoBind = (LinearLayout) findViewById(R.id.form_layout_nobind);
        mPhoneNumEdit = (EditText) findViewById(R.id.phone_num);
        mPasswordEdit = (EditText) findViewById(R.id.password);
        mSendBtn = (Button) findViewById(R.id.send_btn);
        mBtnNoBind = (Button) findViewById(R.id.submit_btn);
        // Both buttons start disabled: the phone watcher enables send only for a matching number,
        // and the password watcher enables submit only for non-empty input.
        setSendBtnGrey();
        mBtnNoBind.setEnabled(false);

        if (mFromType == 1) {
        }


        mPhoneNumEdit.requestFocus();
        mPhoneNumEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs while the field is still empty, so the first typed character switches the
                // text to size 23.
                if (s.length() == 0) {
                    mPhoneNumEdit.setTextSize(23);
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped during the countdown, so editing the number cannot re-enable sending
                // before the 30 seconds end.
                if (!mIsCountingDown) {//如果不是在发送
                    // Needs exactly 11 characters starting with 1: "13812345678" enables send,
                    // "12812345678" fails on the second digit, and the 10-digit "1381234567" fails
                    // on length.
                    Pattern phonePattern = Pattern.compile("^([1][3,4,5,7,8])([0-9]{9})$");
                    Matcher matcher = phonePattern.matcher(s);
                    if (matcher.matches()) {
                        setSendBtnGreen();
                    } else {
                        setSendBtnGrey();
                    }
                }
            }

            public void afterTextChanged(Editable s) {
                // After the last character is deleted the size drops back to 18, undoing the
                // change made in beforeTextChanged.
                if (s.length() == 0) {
                    mPhoneNumEdit.setTextSize(18);
                }
            }
        });

        mPasswordEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0) {
                    mPasswordEdit.setTextSize(23);
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the password length is checked here; the phone number is not validated
                // before submitting.
                mBtnNoBind.setEnabled(!s.toString().isEmpty());
            }

            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mPasswordEdit.setTextSize(18);
                }
            }
        });

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(), "Login_Password_Button");
                // A positive id means an account already exists, so the third-party endpoints are
                // used for both the code request and the verification.
                if (patientId > 0) {
                    thirdPartyAskForPassword();
                } else {
                    askForPassword();
                }
            }
        });
        mBtnNoBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击登录按钮
                MobclickAgent.onEvent(getApplicationContext(), "Login_Login_Button");
                if (patientId > 0) {
                    thirdPartyVerifyPassword();
                } else {
                    verifyPassword();
                }
            }
        });

        ThemeUtil.applyTheme(mView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (content != null) {
            getContentResolver().unregisterContentObserver(content);
        }
    }

    private void setSendBtnGrey() {
        mSendBtn.setEnabled(false);
    }

    private void setSendBtnGreen() {
        mSendBtn.setEnabled(true);
    }

    private void launchCountdown() {
        // Runs for 30000 ms with a tick every 1000 ms; integer division shows whole seconds, so
        // 25400 ms left displays 25.
        mCountDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mSendBtn.setText(String.format(ResUtil.getStringRes(R.string.verification_countdown_new),
                        millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                mSendBtn.setText(R.string.send_validation_code);
                setSendBtnGreen();
                mIsCountingDown = false;
            }
        };
        // The button is disabled and the flag set before start, so neither a tick nor the phone
        // watcher can re-enable it mid-countdown.
        setSendBtnGrey();
        mIsCountingDown = true;
        mCountDownTimer.start();
    }

    private void askForPassword() {
        // The number is stored before the request is sent, so it is saved even when the request
        // fails.
        Preference.putString("phone_num", mPhoneNumEdit.getText().toString());
        KKHVolleyClient.newConnection("patients/add/")
                .addParameter("phone_num", mPhoneNumEdit.getText().toString())
                .addParameter("device_id", MyApplication.getInstance().deviceid)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        // Unregistering first prevents a second observer from stacking up when the
                        // user asks for another code.
                        if (content != null) {
                            getContentResolver().unregisterContentObserver(content);
                        }
                        content = new SmsContent(LoginThirdPartyRegisterActivity.this, new Handler(), mPasswordEdit);
                        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, content);
                        launchCountdown();
                        mPasswordEdit.requestFocus();
                        Patient.reset();
                        JSONObject patient = json.optJSONObject("patient");
                        // This is the only place isNewUser is set, so verifyPassword depends on
                        // this request having succeeded first.
                        isNewUser = patient.optBoolean("isnewuser");
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // A blank server message falls back to the generic params_error string.
                        String ensureMsg = StringUtil.isBlank(errorMsgToUser) ? ResUtil.getStringRes(R.string.params_error) : errorMsgToUser;
                        ToastUtil.showShort(myHandler.getActivity(), ensureMsg);
                    }
                });
    }

    private void thirdPartyAskForPassword() {
        KKHVolleyClient.newConnection(String.format("patients/%d/thirdparty_genpwd/", Patient.getPK()))
                .addParameter("phone_num", mPhoneNumEdit.getText().toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        if (content != null) {
                            getContentResolver().unregisterContentObserver(content);
                        }
                        content = new SmsContent(LoginThirdPartyRegisterActivity.this, new Handler(), mPasswordEdit);
                        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, content);
                        launchCountdown();
                        mPasswordEdit.requestFocus();
                        Patient.reset();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

                        // On failure the submit button is enabled regardless of whether a password
                        // was typed.
                        mBtnNoBind.setEnabled(true);
                    }
                });
    }

    /**
     * Sends the phone, the typed code, the channel and the third-party type and id. On success it
     * logs in first, because postPatientDetail and postPatientTokenAndStatus build their URLs from
     * Patient.getPK(). It then opens MainActivity, pushes the profile details for a new user,
     * posts status and token, and finishes.
     */
    public void verifyPassword() {
        KKHVolleyClient.newConnection("patients/verpwd/")
                .addParameter("phone_num", mPhoneNumEdit.getText().toString())
                .addParameter("pwd", mPasswordEdit.getText().toString())
                .addParameter("channel", MyApplication.getInstance().channelCode)
                .addParameter("thirdparty_type", thirdPartyType)
                .addParameter("thirdparty_id", thirdPartyId)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        Patient.currentPatient().login(json);
                        MyHandlerManager.gotoActivity(myHandler, MainActivity.class);
                        if (isNewUser) {
                            postPatientDetail();
                        }
                        postPatientTokenAndStatus();
                        finish();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // A non-blank server message always wins; otherwise 400 or 401 shows
                        // verification_failed, 404 shows mobile_not_found, and any other code
                        // reaches params_error below.
                        if (errorCode == 401 || errorCode == 400) {
                            if (StringUtil.isBlank(errorMsgToUser)) {
                                errorMsgToUser = ResUtil.getStringRes(R.string.verification_failed);
                            }
                        } else if (errorCode == 404) {
                            if (StringUtil.isBlank(errorMsgToUser)) {
                                errorMsgToUser = ResUtil.getStringRes(R.string.mobile_not_found);
                            }
                        }
                        String ensureMsg = StringUtil.isBlank(errorMsgToUser) ? ResUtil.getStringRes(R.string.params_error) : errorMsgToUser;
                        ToastUtil.showLong(getApplicationContext(), ensureMsg);
                    }
                });
    }

    /**
     * The positive button logs in with the verification response and then starts the migration
     * with the same phone, password and migrate value. The negative listener is empty, so choosing
     * another number only closes the dialog.
     */
    private void showConfirmDialog(final String phoneNum, final String pass, final String migrate, String result, final JSONObject json) {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(result);
        alert.setPositiveButtonText("立刻绑定");
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Patient.currentPatient().login(json);
                postDataMigration(phoneNum, pass, migrate);
            }
        });

        alert.setNegativeButtonText("换个号码");
        alert.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.setSupportCancel(false);
        // Allowing state loss lets the dialog be added from a network callback that may arrive
        // after the activity has saved its state.
        getFragmentManager().beginTransaction().add(alert, "ALERT").commitAllowingStateLoss();
    }

    /**
     * Posts to the id captured at creation rather than the id of the login just made. Only status
     * 200 logs in with the migration response, posts BindMobilePhoneEvent and finishes; any other
     * status leaves the screen open without a message.
     */
    private void postDataMigration(String phoneNum, String pass, String migrate) {
        KKHVolleyClient.newConnection(String.format("patients/%d/data_migration/", patientId))
                .addParameter("phone_number", phoneNum)
                .addParameter("password", pass)
                .addParameter("migrate", migrate)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        MLog.i("patients accountstatus %s updated successfully.");
                        int status = json.optInt("status");
                        String msg = json.optString("msg");
                        if (status == 200) {
                            // Only a migrated account replaces the login.
                            Patient.currentPatient().login(json);
                            eventBus.post(new BindMobilePhoneEvent());
                            finish();
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // Shows the server message as is, with no fallback when it is blank.
                        Toast.makeText(LoginThirdPartyRegisterActivity.this, errorMsgToUser, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Phone and password are captured when the button is clicked, so the confirm dialog and the
     * migration use those values even if the fields are edited afterwards.
     */
    private void thirdPartyVerifyPassword() {
        final String phoneNum = mPhoneNumEdit.getText().toString();
        final String password = mPasswordEdit.getText().toString();
        KKHVolleyClient.newConnection(String.format("patients/%d/thirdparty_verpwd/", patientId))
                .addParameter("phone_number", phoneNum)
                .addParameter("password", password)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("status");
                        String msg = json.optString("msg");
                        JSONObject jso = json.optJSONObject("data");
                        String result = jso.optString("result");
                        String migrate = jso.optString("migrate");
                        if (status == 200) {
                            // Both "true" and "false" need the user's confirmation, and the value
                            // is passed on unchanged to the migration. "none" logs in directly,
                            // and any other value, or a status other than 200, does nothing.
                            if (migrate.equals("true") || migrate.equals("false")) {
                                showConfirmDialog(phoneNum, password, migrate, result, json);
                            } else if (migrate.equals("none")) {
                                Patient.currentPatient().login(json);
                                // With from_type 1 the caller receives a result; otherwise the
                                // bind event is broadcast and the screen closes.
                                if (mFromType == 1) {
                                    MyHandlerManager.finishActivityReturnResult(myHandler);
                                } else {
                                    eventBus.post(new BindMobilePhoneEvent());
                                    finish();
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        String ensureMsg = StringUtil.isBlank(errorMsgToUser) ? ResUtil.getStringRes(R.string.params_error) : errorMsgToUser;
                        ToastUtil.showLong(getApplicationContext(), ensureMsg);
                    }
                });
    }


    /**
     * Sends app version, device, OS, channel and the announcement timestamp, but only when a
     * patient is logged in; the response is applied through openApp.
     */
    public void postPatientStatus() {
        if (Patient.getPK() > 0) {
            KKHVolleyClient.newConnection(String.format("patients/%d/accountstatus/", Patient.getPK()))
                    .addParameter("app_version", MyApplication.getInstance().version)
                    .addParameter("device_type", MyApplication.getInstance().mobileType)
                    .addParameter("device_id", MyApplication.getInstance().deviceid)
                    .addParameter("os", "android")
                    .addParameter("os_version", MyApplication.getInstance().osVersion)
                    .addParameter("channel", MyApplication.getInstance().channelCode)
                    .addParameter("announcement_ts", Patient.getAnnouncementsTs())
                    .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                        @Override
                        public void success(JSONObject json) {
                            Patient.currentPatient().openApp(json);
                            MLog.i("patients accountstatus %s updated successfully.");
                        }
                    });
        }
    }

    /**
     * The status is posted first in every case, while the token update depends on a push client
     * id. The token and the other push fields are sent empty, and only the client id and the
     * method "getui" carry values.
     */
    public void postPatientTokenAndStatus() {
        postPatientStatus();
        if (StringUtil.isNotBlank(mClientId)) {
            KKHVolleyClient.newConnection(String.format("patients/%d/updatetoken/", Patient.getPK())).
                    addParameter("token", "").
                    addParameter("push_user_id", "").
                    addParameter("push_channel_id", "").
                    addParameter("push_method", "getui").
                    addParameter("push_client_id", mClientId).
                    doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject json) {
                            LogWrapper.getInstance().v("user token %s updated successfully.");
                        }
                    });
        }
    }

    /**
     * Sends the name, gender and picture URL held in MyApplication's wx fields and merges the
     * response into the current patient with set.
     */
    private void postPatientDetail() {
        KKHVolleyClient.newConnection(String.format("patients/%d/update/", Patient.getPK()))
                .addParameter("name", MyApplication.getInstance().wxName)
                .addParameter("gender", MyApplication.getInstance().wxSex)
                .addParameter("header_pic_url", MyApplication.getInstance().wxPicUrl)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        Patient patient = Patient.currentPatient();
                        patient.set(json);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // With no fragment on the back stack, super is not called, so back never closes this
        // screen by itself; it only opens MainActivity when a patient is logged in.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            if (Patient.getPK() > 0) {
                MyHandlerManager.gotoActivity(myHandler, MainActivity.class);
            }
        } else {
            // A fragment on the back stack is popped first, before back is handled for the screen
            // itself.
            getFragmentManager().popBackStack();
        }
    }
}
