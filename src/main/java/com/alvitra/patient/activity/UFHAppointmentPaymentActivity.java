/*
 * Final payment step for a UFH appointment. It shows the fee, lets the user pick the "wx" or
 * "alipay" channel, and posts a purchase request with the channel, patient pk, clinic time pk,
 * name, phone and appointment date. The server's JSON reply goes to the Pingpp SDK, whose outcome
 * returns through onActivityResult. A "success" result shows a dialog and closes the screen two
 * seconds later; any other result shows a result dialog. All appointment data comes from the
 * intent extras set by the previous screen.
 */
package com.alvitra.patient.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.dialog.PayResultDialogFragment;
import com.alvitra.patient.dialog.UFHPaySuccessDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.pingplusplus.android.Pingpp;

import org.json.JSONObject;

public class UFHAppointmentPaymentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared with the caller. The fee is read under the literal key "arg_ufh_fee".
     */
    public static final String ARG_UFH_APPOINTMENT_TIME_TS = "arg_ufh_appointment_time_ts";
    public static final String ARG_UFH_APPOINTMENT_TIME_PK = "arg_ufh_appointment_time_pk";
    public static final String ARG_UFH_APPOINTMENT_PHONE_NUM = "arg_ufh_appointment_phone_num";
    public static final String ARG_UFH_APPOINTMENT_REAL_NAME = "arg_ufh_appointment_real_name";

    View mWeChatLayout,mAliPayLayout;
    ImageView mWeChatRadioBtn,mAliPayRadioBtn;
    Button mPayButton;
    TextView mUfhFeeView,mUfhFeeLeftView;
    int mUfhAppointmentFee;
    long mUfhAppointmentTs,mUfhAppointmentPk;
    String mPhoneNum, mRealName;

    /**
     * Defaults to "wx", so a request sent without touching either option uses that channel. Only
     * the two channel layouts change it.
     */
    private String mChannel = "wx";
    private static final int REQUEST_CODE_PAYMENT = 600;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_ufh_appointment_payment);
        initData();
        initActionBar();
        initViews();
    }

    // Method

    private void initData() {
        // Missing extras read as 0 for the numbers and null for the two strings. These values are
        // sent as request parameters unchanged.
        mUfhAppointmentFee = getIntent().getIntExtra("arg_ufh_fee",0);
        mUfhAppointmentTs = getIntent().getLongExtra(ARG_UFH_APPOINTMENT_TIME_TS,0);
        mUfhAppointmentPk = getIntent().getLongExtra(ARG_UFH_APPOINTMENT_TIME_PK,0);
        mPhoneNum = getIntent().getStringExtra(ARG_UFH_APPOINTMENT_PHONE_NUM);
        mRealName = getIntent().getStringExtra(ARG_UFH_APPOINTMENT_REAL_NAME);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("支付");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(){
        mWeChatLayout = findViewById(R.id.wechat_layout);
        mAliPayLayout = findViewById(R.id.alipay_layout);
        mWeChatRadioBtn = (ImageView) findViewById(R.id.wechat_radio_btn);
        mAliPayRadioBtn = (ImageView) findViewById(R.id.alipay_radio_btn);
        mUfhFeeLeftView = (TextView) findViewById(R.id.ufh_fee_left_tv);
        mUfhFeeView = (TextView) findViewById(R.id.ufh_fee_tv);
        mPayButton = (Button) findViewById(R.id.pay_btn);
        // Uses integer division, so 25000 and 25050 both show as "250元".
        mUfhFeeLeftView.setText(mUfhAppointmentFee/100 + "元");
        mUfhFeeView.setText(mUfhAppointmentFee/100 + "元");

        mWeChatLayout.setOnClickListener(this);
        mAliPayLayout.setOnClickListener(this);
        mPayButton.setOnClickListener(this);
    }

    // OnClickListener

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.wechat_layout:
                // Changes only mChannel and the two radio icons. The next purchase request reads
                // mChannel.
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
                // Guarded by CommonUtils.isFastDoubleClick, so a tap it reports as a fast repeat
                // sends no request.
                if (!CommonUtils.isFastDoubleClick())
                    postPaymentPingppCharge();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the request code from Constant together with RESULT_OK. The outcome is read
        // from the "pay_result" extra, and the error and extra messages are printed next to it.
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                System.out.println(String.format("result:%s--errorMsg:%s--extraMsg:%s", result, errorMsg, extraMsg));
                // "success" shows the success dialog and finishes the activity after 2000 ms
                // through the handler. Any other result string goes to PayResultDialogFragment
                // with its loading indicator turned off.
                if ("success".equals(result)) {
                    DialogFragment paySuccessDialogFragment = new UFHPaySuccessDialogFragment();
                    MyHandlerManager.showDialog(myHandler, paySuccessDialogFragment);
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                } else {
                    PayResultDialogFragment dailog = new PayResultDialogFragment();
                    dailog.setResult(result);
                    dailog.setShowLoading(false);
                    MyHandlerManager.showDialog(myHandler, dailog);
                }
            }
        }
    }

    // Network Method

    private void postPaymentPingppCharge() {
        // Converts the appointment timestamp into a JSON date. When that conversion returns null,
        // no request is sent and nothing is shown.
        JSONObject date = DateTimeUtil.convertTs2JsonObject(mUfhAppointmentTs);
        if(date != null) {
            KKHVolleyClient.newConnection(String.format("doctors/%d/services/UFH/purchase/", 0))
                    .addParameter("channel",mChannel)
                    .addParameter("patient_pk", Patient.getPK())
                    .addParameter("clinictime_pk",mUfhAppointmentPk)
                    .addParameter("real_name",mRealName)
                    .addParameter("phone_num",mPhoneNum)
                    .addParameter("date",date)
                    .doPost(new KKHIOAgent() {
                        // The whole reply is passed as the charge string, and the SDK's result
                        // comes back through onActivityResult.
                        @Override
                        public void success(JSONObject json) {
                            // 调用Pingpp的SDK
                            Pingpp.createPayment(UFHAppointmentPaymentActivity.this, json.toString());
                        }

                        @Override
                        public void failure(boolean isTimeout,int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                            // Runs the base failure handling first, then shows a result dialog
                            // with the fixed result "cubi" and the server's user-facing message.
                            super.failure(isTimeout,errorCode, errorMsgToUser, jsonObject);
                            PayResultDialogFragment dailog = new PayResultDialogFragment();
                            dailog.setResult("cubi");
                            dailog.setErrorMsg(errorMsgToUser);
                            dailog.setShowLoading(false);
                            MyHandlerManager.showDialog(myHandler, dailog);
                        }
                    });
        }

    }
}
