/*
 * Collects and verifies a mobile number for a patient who has none, then books a phone call with
 * the doctor passed in DOCTOR_ID. The send button requests a verification code for the typed
 * number, then starts a 30-second countdown during which it stays disabled. The submit button is
 * enabled only while the code field has text. Submitting verifies the number and code; on success
 * it posts the same call request as the booking screen, saves the number in preferences and opens
 * CallDetailFragment. mIsCountingDown is shared by the number watcher and the countdown, so
 * editing the number cannot re-enable the send button mid-countdown.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PhoneNumberRequestedFragment extends BaseFragment {

    EditText mPhoneNum;
    EditText mPassword;
    Button mSendBtn;
    Button mSubmitBtn;
    ImageView mHelpImageView;

    long doctorId;
    /**
     * True from launchCountdown until onFinish or onDestroyView. While it is true, edits to the
     * number leave the send button as the countdown set it.
     */
    boolean mIsCountingDown = false;
    /**
     * Kept so that onDestroyView can cancel it. It is null before the first successful code
     * request and after the view is destroyed.
     */
    CountDownTimer mCountDownTimer;

    /**
     * Static, so the count of send taps is shared by all instances and survives this fragment
     * being recreated while the process lives. Once it is above 1, the countdown can reveal the
     * help image.
     */
    static int mGetPasswordCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.phonenum_requested, null);
        // Read here rather than in onCreate, so it is re-read each time the view is rebuilt; it is
        // 0 when the argument is missing.
        doctorId = getArguments().getLong("DOCTOR_ID", 0);
        mPhoneNum = (EditText) mView.findViewById(R.id.phone_num);
        mPassword = (EditText) mView.findViewById(R.id.password);
        mSendBtn = (Button) mView.findViewById(R.id.send_btn);
        mHelpImageView = (ImageView) mView.findViewById(R.id.help);
        mSubmitBtn = (Button) mView.findViewById(R.id.submit_btn);
        mPhoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // s is the text before the edit, so an empty field grows to size 23 as its first
                // character arrives. afterTextChanged shrinks it back to 18 once the field is
                // emptied.
                if (s.length() == 0)
                    mPhoneNum.setTextSize(23);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!mIsCountingDown) {
                    // Accepts exactly 11 digits that start with 1 followed by 3, 4, 5, 7 or 8. For
                    // example, "13000000000" enables sending, while "12000000000" or any 10-digit
                    // entry disables it.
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
                if (s.length() == 0)
                    mPhoneNum.setTextSize(18);
            }
        });

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0)
                    mPassword.setTextSize(23);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The submit button's enabled state and styling follow whether the code field has
                // any text. This also re-enables submit after a send tap disabled it.
                mSubmitBtn.setEnabled(!TextUtils.isEmpty(s));
                if (!TextUtils.isEmpty(s)) {
                    mSubmitBtn.setBackgroundResource(R.drawable.selector_button);
                    mSubmitBtn.setTextColor(ResUtil.getResources().getColor(R.color.white));
                } else {
                    mSubmitBtn.setBackgroundResource(R.drawable.background_login_btn);
                    mSubmitBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0)
                    mPassword.setTextSize(18);
            }
        });

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Login_Password_Button");

                // Submit is held off while a new code is requested. It comes back on request
                // failure or as soon as the code field is edited.
                mSubmitBtn.setEnabled(false);
                // Counted before the request is made, so failed requests count too.
                mGetPasswordCount++;
                getVerificationCode();
            }
        });

        mSubmitBtn.setEnabled(false);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Login_Login_Button");
                verifyPassword();
            }
        });
        return mView;
    }

    private void verifyPassword() {
        // POSTs the typed number and code to patients/{pk}/thirdparty_verpwd/; only a success goes
        // on to create the call.
        KKHVolleyClient
                .newConnection(String.format("patients/%d/thirdparty_verpwd/", Patient.getPK()))
                .addParameter("phone_num", mPhoneNum.getText().toString())
                .addParameter("password", mPassword.getText().toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        postAddCall();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // Fills a blank message by status: 400 and 401 get the verification-failed
                        // string, and 404 gets the mobile-not-found string. Other codes keep the
                        // server's text.
                        switch (errorCode) {
                            default:
                                break;
                            case 400:
                            case 401:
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
                        // Any message still blank after the switch, such as a 500 with no text,
                        // falls back to the params-error string before being shown as a long
                        // toast.
                        errorMsgToUser = StringUtil.isBlank(errorMsgToUser) ? ResUtil.getStringRes(R.string.params_error) : errorMsgToUser;
                        ToastUtil.showLong(getActivity(), errorMsgToUser);
                    }
                });
    }

    private void gotoCallDetail(long callId) {
        // The number is stored under patient_mobile only after verification has passed and the
        // call has been created.
        Preference.putString("patient_mobile", mPhoneNum.getText().toString());
        Fragment fragment = new CallDetailFragment();
        Bundle args = new Bundle();
        args.putLong("call_id", callId);
        fragment.setArguments(args);
        MyHandlerManager.gotoFragment(myHandler, R.id.main, fragment);
        eventBus.post(new UpdateCallListEvent());
    }

    private void postAddCall() {
        KKHVolleyClient
                .newConnection("calls/add/")
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("doctor_pk", doctorId)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        long callId = json.optJSONObject("call_pk").optLong("pk");
                        gotoCallDetail(callId);
                    }
                });
    }


    /**
     * Requests a code for the typed number. Success starts the countdown and moves focus to the
     * code field; failure re-enables submit.
     */
    private void getVerificationCode() {
        KKHVolleyClient
                .newConnection(String.format("patients/%d/thirdparty_genpwd/", Patient.getPK()))
                .addParameter("phone_num", mPhoneNum.getText().toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        launchCountdown();
                        mPassword.requestFocus();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout,errorCode,errorMsgToUser,jsonObject);
                        mSubmitBtn.setEnabled(true);
                    }
                });
    }

    private void launchCountdown() {

        // Runs for 30 seconds with a tick every second. Each tick writes the remaining whole
        // seconds into the send button's label through the verification_countdown format, so 29999
        // ms shows 29.
        mCountDownTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                long second = millisUntilFinished / 1000;
                mSendBtn.setText(String.format(ResUtil.getStringRes(R.string.verification_countdown), millisUntilFinished / 1000));
                if (mGetPasswordCount > 1) {
                    // From the second send tap on, the help image fades in once 20 or fewer
                    // seconds remain, about 10 seconds into the run. The GONE check keeps it from
                    // animating again on later ticks.
                    if (second <= 20 && mHelpImageView.getVisibility() == View.GONE) {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha);
                        mHelpImageView.startAnimation(anim);
                        mHelpImageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            public void onFinish() {
                // Restores the label and enables sending without re-checking the number, because
                // the watcher skipped its check during the countdown.
                mSendBtn.setText(R.string.send_validation_code);
                setSendBtnGreen();
                mIsCountingDown = false;
            }
        };
        // The button is greyed before the flag is set and the timer starts, so it stays disabled
        // for the whole run.
        setSendBtnGrey();
        mIsCountingDown = true;
        mCountDownTimer.start();
    }

    private void setSendBtnGrey() {
        mSendBtn.setEnabled(false);
        mSendBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
    }

    private void setSendBtnGreen() {
        mSendBtn.setEnabled(true);
        mSendBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops ticks from writing to views of a destroyed layout. Clearing the flag
        // lets the next view's number watcher control the send button again.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mIsCountingDown = false;
        super.onDestroyView();
    }

    private void initActionBar() {

        // The back arrow pops the back stack, returning to the booking screen that pushed this
        // one.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }
}
