/*
 * Collects a phone number and verifies it with an SMS code before a phone or video consultation
 * goes on. The phone watcher enables the code button only for a number that matches the pattern
 * while no countdown runs. A code request registers an SmsContent observer on the SMS provider,
 * hands it the password field, and starts a 30-second countdown. Verification either logs in at
 * once or, when the server reports migrate "true" or "false", asks the user to bind and then posts
 * data_migration. Both routes end the same way: the call type posts calls/add and passes the
 * returned call pk on, and other types go straight to ServiceLeaveDoctorMessageActivity with pk 0.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.SmsContent;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ServicePhoneNumActivity extends BaseActivity implements View.OnClickListener {

    EditText mPhoneNumView;
    EditText mPasswordView;
    Button mNextStepBtn;
    Button mCaptchaBtn;
    CountDownTimer mCountDownTimer;
    SmsContent content;
    int mGetPasswordCount;

    String serviceType;
    long mDoctorPk;
    Doctor doctor;
    PayService payService;
    /**
     * Set while the 30-second timer runs so that typing in the phone field cannot re-enable the
     * code button; onFinish clears it.
     */
    boolean mIsCountingDown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_service_phone_num);
        initData();
        initActionBar();
        initViews();
        // The code button starts disabled until a valid number is typed.
        setSendBtnGrey();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // content stays null until a code request succeeds; when set, it is unregistered here so
        // the observer does not outlive the activity.
        if (content != null) {
            getContentResolver().unregisterContentObserver(content);
        }
    }

    private void initData() {
        serviceType = getIntent().getStringExtra("arg_service_type");
        doctor = getIntent().getParcelableExtra("DOCTOR");
        payService = getIntent().getParcelableExtra("PAY_SERVICE_OBJECT");
        mDoctorPk = getIntent().getLongExtra("arg_service_doctor_pk", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("填写手机号");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mPhoneNumView = (EditText) findViewById(R.id.phone_num_tv);
        mPasswordView = (EditText) findViewById(R.id.pwd_tv);
        mNextStepBtn = (Button) findViewById(R.id.next_btn);
        mCaptchaBtn = (Button) findViewById(R.id.captcha_btn);

        mPhoneNumView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!mIsCountingDown) {
                    // Accepts a 1, then one of 3, 4, 5, 7 or 8, then exactly nine digits. For
                    // example, 13812345678 enables the button, while 12812345678 or a 10-digit
                    // number disables it.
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

            }
        });

        mPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next is enabled only when the code field holds exactly 4 characters; 3 or 5
                // characters disable it.
                setLoginBtnActiveOrNot(s.toString().length() == 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mCaptchaBtn.setOnClickListener(this);
        mNextStepBtn.setOnClickListener(this);
    }

    private void setSendBtnGrey() {
        mCaptchaBtn.setEnabled(false);
    }

    private void setSendBtnGreen() {
        mCaptchaBtn.setEnabled(true);
    }

    private void setLoginBtnActiveOrNot(boolean value) {
        mNextStepBtn.setEnabled(value);
    }

    private void launchCountdown() {
        // Runs for 30000 ms with a tick each 1000 ms. The button shows whole seconds left by
        // integer division, so a tick at 29400 ms shows 29.
        this.mCountDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long milliSecond) {
                long seconds = milliSecond / 1000;
                mCaptchaBtn.setText(String.format(
                        ResUtil.getStringRes(R.string.verification_countdown),
                        milliSecond / 1000));
            }

            @Override
            public void onFinish() {
                mCaptchaBtn.setText(R.string.send_validation_code);
                // Only onFinish re-enables the button and clears the flag, so a new code can be
                // requested only after 30 seconds.
                setSendBtnGreen();
                mIsCountingDown = false;
            }
        };

        // The button is disabled and the flag set before start, so the phone watcher cannot turn
        // the button back on during the countdown.
        setSendBtnGrey();
        mIsCountingDown = true;
        mCountDownTimer.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.captcha_btn:
                MobclickAgent.onEvent(getApplicationContext(), "Login_Password_Button");
                // Disabled at once so that a second tap cannot send another request while this one
                // is in flight. Failure re-enables it, and success leaves it to the countdown.
                mCaptchaBtn.setEnabled(false);
                mGetPasswordCount++;
                thirdPartyAskForPassword();
                break;
            case R.id.next_btn:
                // Disabled during verification. A failed request and the change-number button of
                // the bind dialog re-enable it.
                mNextStepBtn.setEnabled(false);
                thirdPartyVerifyPassword();
                break;
        }
    }

    private void gotoServiceLeaveDoctorMessage(String serviceType, long callPk) {
        Intent intent = new Intent(this, ServiceLeaveDoctorMessageActivity.class);
        intent.putExtra("arg_service_type", serviceType);
        intent.putExtra("arg_service_doctor_pk", mDoctorPk);
        intent.putExtra("call_pk", callPk);
        intent.putExtra("DOCTOR", doctor);
        startActivity(intent);
        // finish removes this screen, so going back from the message screen does not return here.
        finish();
    }

    private void postAddCall() {
        KKHVolleyClient.newConnection("calls/add/")
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("doctor_pk", doctor.getId())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        // The call pk is nested in the response and is read from call_pk.pk.
                        JSONObject jso = json.optJSONObject("call_pk");
                        long callPk = jso.optLong("pk");
                        gotoServiceLeaveDoctorMessage("SERVICE_TYPE_CALL", callPk);
                    }
                });
    }

    private void thirdPartyAskForPassword() {
        KKHVolleyClient.newConnection(String.format("patients/%d/thirdparty_genpwd/", Patient.getPK()))
                .addParameter("phone_num", mPhoneNumView.getText().toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        // Any observer from an earlier request is removed before a new one is
                        // registered, so repeated requests keep only one observer.
                        if (content != null) {
                            getContentResolver().unregisterContentObserver(content);
                        }
                        content = new SmsContent(ServicePhoneNumActivity.this, new Handler(), mPasswordView);
                        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, content);
                        launchCountdown();
                        mPasswordView.requestFocus();
                        Patient.reset();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mCaptchaBtn.setEnabled(true);
                    }
                });
    }

    private void thirdPartyVerifyPassword() {
        KKHVolleyClient.newConnection(String.format("patients/%d/thirdparty_verpwd/", Patient.getPK()))
                .addParameter("phone_num", mPhoneNumView.getText().toString())
                .addParameter("password", mPasswordView.getText().toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        // Only status 200 goes on, and migrate picks the path. "true" or "false"
                        // needs the bind confirmation, "none" logs in with this response at once,
                        // and any other value does nothing.
                        int status = json.optInt("status");
                        String msg = json.optString("msg");
                        JSONObject jso = json.optJSONObject("data");
                        String result = jso.optString("result");
                        String migrate = jso.optString("migrate");
                        if (status == 200) {
                            if (migrate.equals("true") || migrate.equals("false")) {
                                showConfirmDialog(mPhoneNumView.getText().toString(),
                                        mPasswordView.getText().toString(), migrate, result, json);
                            } else if (migrate.equals("none")) {
                                Patient.currentPatient().login(json);
                                if ("SERVICE_TYPE_CALL".equals(serviceType)) {
                                    postAddCall();
                                } else {
                                    gotoServiceLeaveDoctorMessage("service_type_video",0);
                                }

                            }
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mNextStepBtn.setEnabled(true);
                        // A blank server message gets a default by code: 400 and 401 map to the
                        // verification-failed string and 404 to the mobile-not-found string. Any
                        // other code, or a still blank message, falls through to the generic
                        // params-error string.
                        switch (errorCode) {
                            case 401:
                            case 400:
                                if (StringUtil.isBlank(errorMsgToUser)) {
                                    errorMsgToUser = ResUtil.getStringRes(R.string.verification_failed);
                                }
                                break;
                            case 404:
                                if (StringUtil.isBlank(errorMsgToUser)) {
                                    errorMsgToUser = ResUtil.getStringRes(R.string.mobile_not_found);
                                }
                                break;
                        }
                        if (StringUtil.isBlank(errorMsgToUser)) {
                            errorMsgToUser = ResUtil.getStringRes(R.string.params_error);
                        }
                        ToastUtil.showLong(myHandler.getActivity(), errorMsgToUser);
                    }
                });
    }

    /**
     * Shows the server's result text in an alert that cannot be cancelled, so the user must
     * choose. Bind logs in with the verify response and then posts the migration with the same
     * phone, code and migrate flag. Change number only re-enables the next button.
     */
    private void showConfirmDialog(final String phoneNum, final String pass, final String migrate, String result, final JSONObject json) {
        final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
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
                mNextStepBtn.setEnabled(true);
            }
        });
        alert.setSupportCancel(false);
        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
    }

    private void postDataMigration(String phoneNum, String pass, String migrate) {
        KKHVolleyClient.newConnection(String.format("patients/%d/data_migration/", Patient.getPK()))
                .addParameter("phone_number", phoneNum)
                .addParameter("password", pass)
                .addParameter("migrate", migrate)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        MLog.i("patients accountstatus %s updated successfully.");
                        int status = json.optInt("status");
                        String msg = json.optString("msg");
                        // On status 200 the migration response replaces the login made by the bind
                        // button, and the flow then continues exactly as on the direct path.
                        if (status == 200) {
                            // Only a migrated account replaces the login.
                            Patient.currentPatient().login(json);
                            if("SERVICE_TYPE_CALL".equals(serviceType)) {
                                postAddCall();
                            } else {
                                gotoServiceLeaveDoctorMessage("service_type_video",0);
                            }
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // After the base handling, the server's message is shown in a short toast.
                        Toast.makeText(ServicePhoneNumActivity.this, errorMsgToUser, Toast.LENGTH_SHORT).show();
                    }
                });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key logs a cancel event before the normal back handling. Every key, the back
        // key included, returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MobclickAgent.onEvent(getApplicationContext(), "Login_Mobile_Cancel_Click");
            onBackPressed();
        }
        return false;
    }
}
