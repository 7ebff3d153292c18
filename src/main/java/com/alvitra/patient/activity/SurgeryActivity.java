/*
 * Collects a surgery request (name, phone, optional referral code and details) and hands it,
 * together with a deposit amount, to ConsultationPaymentActivity. Each time the screen comes to
 * the front it fetches the deposit from the server and writes it into the pay button label. A
 * referral code of six characters triggers a lookup that shows the matching doctor name or an
 * invalid notice. The pay button follows two inputs, the name text and the protocol tick, and both
 * the name watcher and the tick toggle rewrite it. The phone number is validated only when the
 * button is tapped.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SurgeryActivity extends BaseActivity implements View.OnClickListener {

	EditText mNameEdit, mPhoneEdit, mRecommendCodeEdit, mDetailEdit;
	TextView mTips4ReferralCodeView;
	Button mPayBtn;
	ImageView mSelectProtocolImg;
	/**
	 * Starts as agreed, so typing a name alone enables the pay button until the tick is cleared.
	 */
	boolean isAgreeGreenAppleProtocol = true;

    /**
     * Holds the server's "deposit" value divided by 100. It stays 0 until the first deposit
     * response arrives.
     */
    int mDeposit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_surgery);
		initActionBar();
		initViews();
	}

	/**
	 * Requests the deposit again on every resume, so the pay label follows the current server
	 * value instead of a value fixed at creation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(this, 2);

        // 获取订金
        getConsultationDeposit();
	}

	// Methods
	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("手术申请");
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mNameEdit = (EditText) findViewById(R.id.name_et);
		mPhoneEdit = (EditText) findViewById(R.id.phone_et);
		mRecommendCodeEdit = (EditText) findViewById(R.id.recommend_code_et);
		mDetailEdit = (EditText) findViewById(R.id.detail_et);
		mPayBtn = (Button) findViewById(R.id.pay_btn);
		mTips4ReferralCodeView = (TextView) findViewById(R.id.tips_4_referral_code_tv);
		mSelectProtocolImg = (ImageView) findViewById(R.id.select_protocal_img);
        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Only the name and the protocol flag decide the button here. The phone is checked
                // later, on tap, and the referral code never gates the button.
                if (StringUtil.isNotBlank(s)
                        && isAgreeGreenAppleProtocol) {
                    mPayBtn.setEnabled(true);
                } else {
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly six characters sends a lookup on each such change, and the tip view
                // later shows what the response says. An empty field clears the tip, and any other
                // length (for example 5 or 7 characters) shows the format hint.
                if(s.length() == 6) {
                    getDoctorByReferralCode(s.toString());
                } else if(s.length() == 0) {
                    mTips4ReferralCodeView.setText("");
                } else {
                    mTips4ReferralCodeView.setText("邀请码为6位数字");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
		findViewById(R.id.protocol_tv).setOnClickListener(this);
		findViewById(R.id.refund_rule_tv).setOnClickListener(this);
		mSelectProtocolImg.setOnClickListener(this);
		mPayBtn.setOnClickListener(this);


	}

	/**
	 * Called from the deposit callback. For example, a deposit of 50 gives a label ending in
	 * "50元".
	 */
	private void bindData() {
        // 订金
        mPayBtn.setText("支付订金 " + mDeposit + "元");
    }

	/**
	 * Returns true only for an 11-character number that matches the anchored pattern; in every
	 * other case it shows a dialog and returns false. Blank input gets the empty-number message,
	 * "1381234567" (10 digits) fails the length check, "12812345678" fails the pattern and
	 * "13812345678" passes. Anything longer than 11 characters fails the pattern.
	 */
	private boolean checkPhoneNum() {
		boolean result = false;
		if (StringUtil.isBlank(mPhoneEdit.getText())) {

			showAlertDialog("电话号码不能为空哦~");
		} else if (mPhoneEdit.getText().length() < 11) {
			showAlertDialog("电话号码不正确哦~");
		} else {
			Pattern pattern = Pattern.compile("^([1][3,4,5,7,8])([0-9]{9})$");
			Matcher matcher = pattern.matcher(mPhoneEdit.getText().toString());
			if (!matcher.matches()) {
				showAlertDialog("电话号码不正确哦~");
			} else {
				result = true;
			}
		}
		return result;
	}

	private void showAlertDialog(String errorMsg) {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(errorMsg);
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
		MyHandlerManager.showDialog(myHandler, alert);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.pay_btn:
			// A valid phone is the only gate before payment. The other fields are passed exactly
			// as typed, and mDeposit is passed as it stands, which is 0 if the deposit request has
			// not answered yet.
			if (checkPhoneNum()) {
                Intent intent = new Intent(this,ConsultationPaymentActivity.class);
                intent.putExtra("arg_name",mNameEdit.getText().toString());
                intent.putExtra("arg_phone",mPhoneEdit.getText().toString());
                intent.putExtra("arg_refer_code",mRecommendCodeEdit.getText().toString());
                intent.putExtra("arg_remark",mDetailEdit.getText().toString());
                intent.putExtra("arg_deposit",mDeposit);
                startActivity(intent);
			}
			break;
		case R.id.select_protocal_img:
			// Clearing the tick always disables the button. Setting it again enables the button
			// only when the name field is non-blank, matching the rule in the name watcher.
			if (isAgreeGreenAppleProtocol == true) {
				isAgreeGreenAppleProtocol = false;
				mSelectProtocolImg
						.setImageResource(R.drawable.tick_unselected_icon);
				mPayBtn.setEnabled(false);
			} else {
				isAgreeGreenAppleProtocol = true;
				mSelectProtocolImg
						.setImageResource(R.drawable.tick_selected_icon);
				mPayBtn.setEnabled(StringUtil.isNotBlank(mNameEdit));
			}
			break;
		case R.id.protocol_tv:
            // Both web pages are built from the application's urlhost plus a fixed path. Each
            // opens in BaseWebViewActivity with its own action bar title.
            Intent intent = new Intent(this, BaseWebViewActivity.class);
            intent.putExtra("WEB_VIEW_URL",
                    MyApplication.getInstance().urlhost + "wap/expert_consultation/protocol/");
            intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "用户协议");
            startActivity(intent);
			break;
		case R.id.refund_rule_tv:
            Intent intent2 = new Intent(this, BaseWebViewActivity.class);
            intent2.putExtra("WEB_VIEW_URL",
                    MyApplication.getInstance().urlhost + "wap/expert_consultation/refund_rule/");
            intent2.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "退款规则");
            startActivity(intent2);
			break;
		default:
			break;
		}
	}

    // Network Method
    private void getConsultationDeposit() {
        KKHVolleyClient.newConnection("wap/expert_consultation/deposit/")
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Uses integer division, so 5000 gives 50 and 5099 also gives 50. A
                        // missing key gives 0 through optInt.
                        mDeposit = json.optInt("deposit") / 100;
                        bindData();
                    }
                });
    }

    private void getDoctorByReferralCode(String referralCode) {
        KKHVolleyClient.newConnection("wap/referral_code/")
                .addParameter("referral_code",referralCode)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Needs both a true flag and a non-blank name. A missing flag reads as
                        // false and a missing name as empty, and either leads to the invalid
                        // message.
                        boolean valid = json.optBoolean("is_valid");
                        String doctorName = json.optString("name");
                        if(valid && StringUtil.isNotBlank(doctorName)) {
                            mTips4ReferralCodeView.setText(doctorName);
                        } else {
                            mTips4ReferralCodeView.setText("该邀请码无效");
                        }
                    }
                });
    }

}
