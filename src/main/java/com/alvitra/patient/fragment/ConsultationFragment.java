/*
 * Builds the expert consultation order form: it inflates the layout, wires the text watchers and
 * click handlers, then, once the activity exists, fetches the deposit amount and writes it onto
 * the pay button. The pay button is enabled only while the name field is non-blank and the
 * protocol tick is on. Both conditions are checked from the name watcher and from the tick toggle.
 * Typing exactly six characters in the referral field looks the code up on the server and shows
 * either the doctor's name or an invalid-code message. Paying validates the phone number first,
 * then hands every form value plus the deposit to the payment activity.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseWebViewActivity;
import com.alvitra.patient.activity.ConsultationPaymentActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConsultationFragment extends com.alvitra.patient.app.BaseFragment implements View.OnClickListener {

    EditText mNameEdit;
    EditText mPhoneEdit;
    EditText mRecommendCodeEdit;
    EditText mDetailEdit;
    Button mPayBtn;
    TextView mTips4ReferralCodeView;
    ImageView mSelectProtocolImg;

    /**
     * Deposit in whole units as shown on the pay button, set from the server reply by integer
     * division of the returned value by 100. It stays 0 until that reply arrives, and 0 is what a
     * pay click passes on before then.
     */
    int mDeposit;
    /**
     * Starts true, so only the name field gates the pay button until the user unticks the protocol
     * image. Only the tick image's click handler flips it.
     */
    boolean isAgreeGreenAppleProtocol = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_4_consultation, null);
        initActionBar(view);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because it needs the hosting activity.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 2);
        // The deposit request starts after the views exist because its success callback writes to
        // the pay button.
        getConsultationDeposit();
    }

    private void initActionBar(View view) {
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText("名医会诊");
    }

    private void initViews(View view) {

        mNameEdit = (EditText) view.findViewById(R.id.name_et);
        mPhoneEdit = (EditText) view.findViewById(R.id.phone_et);
        mRecommendCodeEdit = (EditText) view.findViewById(R.id.recommend_code_et);
        mDetailEdit = (EditText) view.findViewById(R.id.detail_et);
        mPayBtn = (Button) view.findViewById(R.id.pay_btn);
        mTips4ReferralCodeView = (TextView) view.findViewById(R.id.tips_4_referral_code_tv);
        mSelectProtocolImg = (ImageView) view.findViewById(R.id.select_protocal_img);

        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
                // Both gates are re-evaluated on each edit, so clearing the name disables paying
                // even when the tick is on.
                if (StringUtil.isNotBlank(s) && isAgreeGreenAppleProtocol) {
                    mPayBtn.setEnabled(true);
                }
                else {
                    mPayBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mRecommendCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
                // Only a length of exactly six triggers a server lookup. Each edit that lands on
                // six, such as deleting back to six from seven, sends a new request. Any other
                // non-zero length shows the six-digit hint, and an empty field clears the hint.
                if (s.length() == 6) {
                    getDoctorByReferralCode(s.toString());
                }
                else if (s.length() == 0) {
                    mTips4ReferralCodeView.setText("");
                }
                else {
                    mTips4ReferralCodeView.setText("邀请码为6位数字");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        view.findViewById(R.id.protocol_tv).setOnClickListener(this);
        view.findViewById(R.id.refund_rule_tv).setOnClickListener(this);
        mSelectProtocolImg.setOnClickListener(this);
        mPayBtn.setOnClickListener(this);
    }

    private void bindData() {
        // Called from the deposit callback, so the label shows 0 until the reply lands; a deposit
        // of 50 renders the label with 50 in it.
        mPayBtn.setText("支付订金 " + mDeposit + "元");
    }

    /**
     * Checks in order: blank, fewer than 11 characters, then the pattern of a 1, one of the listed
     * second digits and nine more digits. A 12-digit entry passes the length test but fails the
     * anchored pattern. Each failure shows its own alert and returns false.
     */
    private boolean checkPhoneNum() {
        boolean valid = false;
        if (StringUtil.isBlank(mPhoneEdit.getText())) {
            showAlertDialog("电话号码不能为空哦~");
        }
        else if (mPhoneEdit.getText().length() < 11) {
            showAlertDialog("电话号码不正确哦~");
        }
        else {
            // 验证手机格式
            String num = "^([1][3,4,5,7,8])([0-9]{9})$";
            Pattern p = Pattern.compile(num);
            Matcher m = p.matcher(mPhoneEdit.getText().toString());
            if (!m.matches()) {
                showAlertDialog("电话号码不正确哦~");
            }
            else {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * The dialog is shown through the shared handler rather than directly on the fragment manager.
     */
    private void showAlertDialog(String errorMsg) {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(errorMsg);
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
        MyHandlerManager.showDialog(myHandler, alert);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.protocol_tv:
                Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
                // The page URL is the application's urlhost plus a fixed path. The refund page
                // below uses the same two extra keys for its URL and title.
                intent.putExtra("WEB_VIEW_URL", MyApplication.getInstance().urlhost + "wap/expert_consultation/protocol/");
                intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "用户协议");
                startActivity(intent);
                break;

            case R.id.refund_rule_tv:
                Intent intent2 = new Intent(getActivity(), BaseWebViewActivity.class);
                intent2.putExtra("WEB_VIEW_URL", MyApplication.getInstance().urlhost + "wap/expert_consultation/refund_rule/");
                intent2.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "退款规则");
                startActivity(intent2);
                break;

            case R.id.pay_btn:
                // Phone validation is the only check made at click time, because the name-and-tick
                // gate is enforced by the button's enabled state. The referral code is passed on
                // whatever the lookup returned.
                if (checkPhoneNum()) {
                    Intent intent3 = new Intent(getActivity(), ConsultationPaymentActivity.class);
                    intent3.putExtra("arg_name", mNameEdit.getText().toString());
                    intent3.putExtra("arg_phone", mPhoneEdit.getText().toString());
                    intent3.putExtra("arg_refer_code", mRecommendCodeEdit.getText().toString());
                    intent3.putExtra("arg_remark", mDetailEdit.getText().toString());
                    intent3.putExtra("arg_deposit", mDeposit);
                    startActivity(intent3);
                }
                break;

            case R.id.select_protocal_img:
                // Unticking always disables paying, while ticking again re-enables it according to
                // the name field.
                if (isAgreeGreenAppleProtocol) {
                    isAgreeGreenAppleProtocol = false;
                    mSelectProtocolImg.setImageResource(R.drawable.tick_unselected_icon);
                    mPayBtn.setEnabled(false);
                }
                else {
                    isAgreeGreenAppleProtocol = true;
                    mSelectProtocolImg.setImageResource(R.drawable.tick_selected_icon);
                    mPayBtn.setEnabled(StringUtil.isNotBlank(mNameEdit));
                }
                break;

            default:
                break;
        }
    }

    private void getConsultationDeposit() {
        KKHVolleyClient.newConnection("wap/expert_consultation/deposit/").doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // optInt yields 0 when the key is missing, and integer division drops any
                // remainder, so 19950 becomes 199.
                mDeposit = json.optInt("deposit") / 100;
                bindData();
            }
        });
    }

    /**
     * Sends the code as a query parameter. The hint shows the doctor's name only when the server
     * marks the code valid and also returns a non-blank name.
     */
    private void getDoctorByReferralCode(String referralCode) {
        KKHVolleyClient.newConnection("wap/referral_code/")
                .addParameter("referral_code", referralCode)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // optBoolean and optString fall back to defaults when a key is absent, so
                        // a reply missing either field ends in the invalid-code message.
                        boolean isValid = json.optBoolean("is_valid");
                        String doctorName = json.optString("name");

                        if (isValid && StringUtil.isNotBlank(doctorName)) {
                            mTips4ReferralCodeView.setText(doctorName);
                        }
                        else {
                            mTips4ReferralCodeView.setText("该邀请码无效");
                        }
                    }
                });
    }
}
