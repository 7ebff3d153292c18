/*
 * Lets a patient pay to have a message to a doctor answered faster. On creation it reads the
 * doctor key, sets up the action bar and views, then fetches the price from the flash-gifts
 * endpoint and shows it. Tapping a payment row sets mChannel and swaps the radio images. Tapping
 * pay posts doctor_pk and channel to send_urgent_msg and hands the returned charge JSON to
 * Pingpp.createPayment. The outcome is read in onActivityResult: success posts an
 * UpdateConversationDetailEvent and closes the screen, and any other result shows a
 * PayResultDialogFragment.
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
import com.alvitra.patient.domain.event.UpdateConversationDetailEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.utility.MyHandlerManager;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class FasterMessagePaymentActivity extends BaseActivity implements View.OnClickListener{

    // ping++
    private static final int REQUEST_CODE_PAYMENT = 600;
    /**
     * Payment channel sent to the server. It starts as "wx" and changes only when the WeChat or
     * Alipay row is tapped.
     */
    private String mChannel = "wx";
    public static final String ARG_DOCTOR_PK = "arg_doctor_pk";
    /**
     * Read from ARG_DOCTOR_PK in initData; it is 0 when the extra is missing.
     */
    long mDoctorPk;
    /**
     * Price shown on screen. It is 100 until getFastGifts replaces it with amount plus fee from
     * the server.
     */
    int mMoneyAmount = 100;

    View mWeChatLayout;
    View mAliPayLayout;

    ImageView mWeChatRadioBtn;
    ImageView mAliPayRadioBtn;
    TextView mMoneyAmountView;

    Button mPayBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_faster_message_payment);
        // initData runs first so mDoctorPk is set before any tap can start a payment. initViews
        // must come before getFastGifts because that request's success callback writes to the
        // views.
        initData();
        initActionBar();
        initViews();
        getFastGifts();
    }

    private void initData(){
        mDoctorPk = getIntent().getLongExtra(ARG_DOCTOR_PK,0L);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("加快回复");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(){
        mWeChatLayout = findViewById(R.id.wechat_layout);
        mAliPayLayout = findViewById(R.id.alipay_layout);
        mWeChatRadioBtn = (ImageView) findViewById(R.id.wechat_radio_btn);
        mAliPayRadioBtn = (ImageView) findViewById(R.id.alipay_radio_btn);
        mMoneyAmountView = (TextView) findViewById(R.id.money_amount_tv);
        mPayBtn = (Button) findViewById(R.id.pay_btn);
        mPayBtn.setOnClickListener(this);
        mWeChatLayout.setOnClickListener(this);
        mAliPayLayout.setOnClickListener(this);
    }

    private void bindData(){
        // Skips the update when the price is zero or negative, for example a gift with amount 0
        // and fee 0, leaving the layout's own text in place.
        if(mMoneyAmount > 0){
            mMoneyAmountView.setText("￥" + mMoneyAmount);
            mPayBtn.setText(mMoneyAmount+"元 确定支付");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left:{
                finish();
                break;
            }
            case R.id.wechat_layout:{
                // Selecting a row changes only mChannel and the two radio icons; the price is the
                // same for both channels.
                mChannel = "wx";
                mWeChatRadioBtn.setImageResource(R.drawable.reg_stat_ok);
                mAliPayRadioBtn.setImageResource(R.drawable.pay_radio_unselected);
                break;
            }
            case R.id.alipay_layout:{
                mChannel = "alipay";
                mWeChatRadioBtn.setImageResource(R.drawable.pay_radio_unselected);
                mAliPayRadioBtn.setImageResource(R.drawable.reg_stat_ok);
                break;
            }
            case R.id.pay_btn:{
                MobclickAgent.onEvent(this, "Urgent_Message_Pay");
                postPaymentPingppCharge();
                break;
            }
        }
    }

    private void getFastGifts(){
        KKHVolleyClient.newConnection(
                String.format("patients/%d/gifts/flash_gifts/", Patient.getPK()))
                .doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // Only the first entry of "objects" sets the price, so amount 90 and fee
                        // 10 give 100. An empty or missing list keeps the previous value, and
                        // bindData still runs, so the current price is displayed either way.
                        JSONArray jsonArray = json.optJSONArray("objects");
                        if(jsonArray != null && jsonArray.length() > 0){
                            JSONObject fastGiftJson = jsonArray.optJSONObject(0);
                            if(fastGiftJson != null){
                                int amount = fastGiftJson.optInt("amount");
                                int fee = fastGiftJson.optInt("fee");
                                mMoneyAmount = amount + fee;
                            }
                        }
                        bindData();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return carrying Constant.REQUEST_CODE_PAYMENT is handled. Its extras
        // hold pay_result plus optional error and extra messages.
        if (resultCode == RESULT_OK) {
            if (Constant.REQUEST_CODE_PAYMENT == requestCode) {
                if (resultCode == RESULT_OK) {

                    String result = data.getExtras().getString("pay_result");
                    String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                    String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                    System.out.println(String.format("result:%s--errorMsg:%s--extraMsg:%s",result,errorMsg,extraMsg));
                    // Only the exact string "success" counts as paid. Any other result is passed
                    // to the dialog so it can show that outcome.
                    if("success".equals(result)){
                        // The event lets other screens refresh the conversation. The activity then
                        // finishes at once, and myHandler also schedules a second finish after
                        // 2000 ms.
                        eventBus.post(new UpdateConversationDetailEvent());
                        finish();
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
                    }else{
                        PayResultDialogFragment payResultDialogFragment = new PayResultDialogFragment();
                        payResultDialogFragment.setResult(result);
                        payResultDialogFragment.setShowLoading(false);
                        MyHandlerManager.showDialog(myHandler, payResultDialogFragment);
                    }
                }
            }
        }
    }

    /**
     * Asks the server to create an urgent-message charge for mDoctorPk over mChannel. The whole
     * response JSON is passed unchanged to Pingpp.createPayment as the charge.
     */
    private void postPaymentPingppCharge(){
        KKHVolleyClient.newConnection(
                String.format("patients/%d/messages/send_urgent_msg/", Patient.getPK()))
                .addParameter("doctor_pk",mDoctorPk)
                .addParameter("channel",mChannel)
                .doPost(new KKHIOAgent(){
                    @Override
                    public void success(JSONObject json) {
                        String str = json.toString();
                        Pingpp.createPayment(FasterMessagePaymentActivity.this, str);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // When the request fails, no payment UI opens. Instead the dialog gets the
                        // fixed result "cubi" and the server's message for the user.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        PayResultDialogFragment payResultDialogFragment = new PayResultDialogFragment();
                        payResultDialogFragment.setResult("cubi");
                        payResultDialogFragment.setErrorMsg(errorMsgToUser);
                        payResultDialogFragment.setShowLoading(false);
                        MyHandlerManager.showDialog(myHandler, payResultDialogFragment);
                    }
                });
    }


}
