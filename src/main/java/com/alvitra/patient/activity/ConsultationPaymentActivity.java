/*
 * Collects a consultation order's contact details and deposit from the launching intent, lets the
 * user pick a payment channel, submits the order to the server and hands the reply to Pingpp for
 * payment. The intent extras are read before any view is bound, so the deposit text can be filled
 * in. mChannel is shared between the click handler and the submit call, and mOrderPk is shared
 * between the submit callback and onActivityResult. A successful server reply stores the order id
 * and starts the Pingpp payment flow. Its result comes back through onActivityResult, which either
 * opens the success screen with the order id or shows a failure dialog.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.dialog.PayResultDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.MyHandlerManager;
import com.pingplusplus.android.Pingpp;

import org.json.JSONObject;

public class ConsultationPaymentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These are the intent extra keys a caller sets; ARG_DEPOSIT is read as an int and the others
     * are read as strings.
     */
    public static final String ARG_NAME = "arg_name";
    public static final String ARG_PHONE = "arg_phone";
    public static final String ARG_REMARK = "arg_remark";
    public static final String ARG_REFER_CODE = "arg_refer_code";
    public static final String ARG_DEPOSIT = "arg_deposit";

    private static final int REQUEST_CODE_PAYMENT = 600;

    String mArgName;
    String mArgPhone;
    String mArgReferCode;
    String mArgRemark;
    /**
     * The deposit amount in yuan is shown in three views; it is 0 when the extra is absent.
     */
    int mDeposit;
    TextView mSubscriptionView;
    TextView mConsultationFeeView;

    View mWeChatLayout;
    ImageView mWeChatRadioBtn;
    View mAliPayLayout;
    ImageView mAliPayRadioBtn;
    Button mPayBtn;

    /**
     * The server order id is set by the submit callback; it stays 0 until a reply arrives and is
     * passed on to the success screen.
     */
    long mOrderPk = 0;

    /**
     * Starts as "wx", so WeChat is the channel sent if the user never taps a channel row.
     */
    private String mChannel = "wx";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_consultation_payment);
        // initData and initViews must both run before bindData, which formats mDeposit into views
        // that initViews looks up.
        initData();
        initActionBar();
        initViews();
        bindData();
    }

    private void initData() {
        mArgName = getIntent().getStringExtra(ARG_NAME);
        mArgPhone = getIntent().getStringExtra(ARG_PHONE);
        mArgReferCode = getIntent().getStringExtra(ARG_REFER_CODE);
        mArgRemark = getIntent().getStringExtra(ARG_REMARK);
        mDeposit = getIntent().getIntExtra(ARG_DEPOSIT, 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText("支付");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mWeChatLayout = findViewById(R.id.wechat_layout);
        mAliPayLayout = findViewById(R.id.alipay_layout);
        mWeChatRadioBtn = (ImageView) findViewById(R.id.wechat_radio_btn);
        mAliPayRadioBtn = (ImageView) findViewById(R.id.alipay_radio_btn);
        mSubscriptionView = (TextView) findViewById(R.id.subscription_tv);
        mConsultationFeeView = (TextView) findViewById(R.id.consultation_fee_tv);
        mPayBtn = (Button) findViewById(R.id.pay_btn);

        mWeChatLayout.setOnClickListener(this);
        mAliPayLayout.setOnClickListener(this);
        mPayBtn.setOnClickListener(this);
    }

    private void bindData() {
        // For example, a deposit of 50 shows "50元", "￥50" and "50元确定支付".
        mSubscriptionView.setText(mDeposit + "元");
        mConsultationFeeView.setText("￥" + mDeposit);
        mPayBtn.setText(mDeposit + "元确定支付");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.wechat_layout:
                // Each channel row sets mChannel and swaps the two radio images, so only the
                // chosen row shows as selected.
                mChannel = "wx";
                mWeChatRadioBtn.setImageResource(R.drawable.reg_stat_ok);
                mAliPayRadioBtn.setImageResource(R.drawable.pay_radio_unselected);
                break;
            case R.id.alipay_layout:
                mChannel = "alipay";
                mWeChatRadioBtn.setImageResource(R.drawable.pay_radio_unselected);
                mAliPayRadioBtn.setImageResource(R.drawable.reg_stat_ok);
                break;
            case R.id.pay_btn:
                // A repeat tap flagged by CommonUtils.isFastDoubleClick does not submit a second
                // order request.
                if (!CommonUtils.isFastDoubleClick()) {
                    postPaymentPingppCharge();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pay result extras are read only for an OK result with the payment request code, and
        // every other result is ignored; for that case data must carry extras.
        if (resultCode == RESULT_OK && requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {
                // 处理支付返回值
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                System.out.println(String.format("result:%s--errorMsg:%s--extraMsg:%s", result, errorMsg, extraMsg));

                // Only the exact string "success" counts as paid; any other result value,
                // including null, is handed to PayResultDialogFragment.
                if ("success".equals(result)) {
                    // 支付成功 跳转支付成功Activity
                    Intent intent = new Intent(this, ConsultationPaymentSuccessActivity.class);
                    // Passes the order id stored by the submit callback, so the success screen can
                    // forward it.
                    intent.putExtra("arg_order_pk", mOrderPk);
                    startActivity(intent);
                    // finish
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                } else {
                    // 支付失败
                    PayResultDialogFragment dialogFragment = new PayResultDialogFragment();
                    dialogFragment.setResult(result);
                    dialogFragment.setShowLoading(false);
                    // The dialog is shown through MyHandlerManager with this activity's handler
                    // rather than directly.
                    MyHandlerManager.showDialog(myHandler, dialogFragment);
                }
            }
        }
    }

    /**
     * 提交订单
     */
    private void postPaymentPingppCharge() {
        // Posts the order with the chosen channel and contact fields; the reply JSON is both where
        // the order id comes from and the charge passed to Pingpp.
        KKHVolleyClient.newConnection("wap/expert_consultation/submit/")
                .addParameter("channel", mChannel)
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("user_name", mArgName)
                .addParameter("phone_num", mArgPhone)
                .addParameter("remark", mArgRemark)
                .addParameter("referral_code", mArgReferCode)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // optLong yields 0 when "qpg_order_id" is missing, so mOrderPk is then 0.
                        mOrderPk = json.optLong("qpg_order_id");
                        // Starts the payment flow with the whole reply as the charge; its outcome
                        // arrives in onActivityResult.
                        Pingpp.createPayment(ConsultationPaymentActivity.this, json.toString());
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // Runs the base KKHIOAgent failure handling first, then shows the failure
                        // dialog with the server's user-facing message.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        PayResultDialogFragment dialogFragment = new PayResultDialogFragment();
                        dialogFragment.setResult("cubi");
                        dialogFragment.setErrorMsg(errorMsgToUser);
                        dialogFragment.setShowLoading(false);
                        MyHandlerManager.showDialog(ConsultationPaymentActivity.this.myHandler, dialogFragment);
                    }
                });
    }
}
