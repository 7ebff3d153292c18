/*
 * Shows the amount of apples and the price passed in by the list screen, and lets the user choose
 * the wx or alipay channel, starting with wx. The pay button asks the server for a Ping++ charge
 * for the package and hands the returned JSON to Pingpp.createPayment. The result comes back
 * through onActivityResult: a "success" posts UpdateGiftPayingStatusEvent, so the list screen adds
 * the bought apples, and closes this screen after two seconds. The result dialog is shown for
 * every returned result, and a failed charge request shows it with the result "cubi".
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
import com.alvitra.patient.domain.event.UpdateGiftPayingStatusEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.MyHandlerManager;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BuyServiceActivity extends BaseActivity implements View.OnClickListener {

    public static final String APPLE_NUMBER = "APPLE_NUMBER";
    public static final String PAY_AMOUNT = "PAY_AMOUNT";
    private final static int REQUEST_CODE_PAYMENT = 600;

    private int packagePk;
    private int appleNumber;
    private int payAmount;
    private String channel;

    Button mPayBtn;
    ImageView mWechatRadioBtn;
    ImageView mAlipayRadioBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_service);
        initParams();
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        //支付页面返回处理
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results show no dialog and post no event.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constant.REQUEST_CODE_PAYMENT) {
                if (resultCode == RESULT_OK) {
                    // getExtras() is called on data without a null check, so this branch needs the
                    // payment screen to return an intent with extras.
                    String result = data.getExtras().getString("pay_result");
                    String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                    String extraMsg = data.getExtras().getString("extra_msg");
                    System.out.println(String.format("result:%s--errorMsg:%s--extraMsg:%s", result, errorMsg, extraMsg));
                    if ("success".equals(result)) {
                        // The event is posted before the dialog opens, so the balance update does
                        // not wait for the user.
                        eventBus.post(new UpdateGiftPayingStatusEvent());
                        // Closes the screen after a 2000 ms delay, which leaves the result dialog
                        // on screen briefly before it closes.
                        myHandler.postDelayed(() -> finish(), 2000L);
                    }
                    PayResultDialogFragment dialogFragment = new PayResultDialogFragment();
                    // The raw result string is passed to the dialog, so results other than
                    // "success" are shown there as well.
                    dialogFragment.setResult(result);
                    dialogFragment.setShowLoading(false);
                    MyHandlerManager.showDialog(myHandler, dialogFragment);
                }
            }
        }
    }

    private void initView() {
        ((TextView) findViewById(R.id.title)).setText("支付");
        TextView appleNumShow = (TextView) findViewById(R.id.apple_num_show);
         appleNumShow.setText(String.format("%d个", appleNumber));
        TextView payAmountShow = (TextView) findViewById(R.id.pay_amount_show);
        payAmountShow.setText(String.format("¥%d", payAmount));
        mPayBtn = (Button) findViewById(R.id.pay_btn);
        mPayBtn.setText(String.format("%d元 确认支付", payAmount));
        mWechatRadioBtn = (ImageView) findViewById(R.id.wechat_radio_btn);
        mAlipayRadioBtn = (ImageView) findViewById(R.id.alipay_radio_btn);

        findViewById(R.id.left).setOnClickListener(this);
        findViewById(R.id.wechat_layout).setOnClickListener(this);
        findViewById(R.id.alipay_layout).setOnClickListener(this);
        mPayBtn.setOnClickListener(this);
    }

    private void initParams() {
        // A missing extra defaults to 0, so opening this screen without the list's extras would
        // request a charge for package 0.
        packagePk = getIntent().getIntExtra("PACKAGE_PK", 0);
        appleNumber = getIntent().getIntExtra(APPLE_NUMBER, 0);
        payAmount = getIntent().getIntExtra(PAY_AMOUNT, 0);
        // Starts on wx so a tap on pay without choosing a method charges through that channel.
        channel = "wx";
    }

    private void postPaymentPingppCharge() {
        KKHVolleyClient.newConnection("payments/get_pingpp_charge/")
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("package_pk", packagePk)
                .addParameter("channel", channel)
                .doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // The whole server response is passed to Ping++ as the charge, and the
                        // payment result returns later in onActivityResult.
                        Pingpp.createPayment(BuyServiceActivity.this, json.toString());
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // The base failure handling still runs first; the result dialog is added
                        // on top of it.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        PayResultDialogFragment dialogFragment = new PayResultDialogFragment();
                        dialogFragment.setResult("cubi");
                        dialogFragment.setShowLoading(false);
                        MyHandlerManager.showDialog(myHandler, dialogFragment);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.wechat_layout:
                channel = "wx";
                mWechatRadioBtn.setImageResource(R.drawable.reg_stat_ok);
                mAlipayRadioBtn.setImageResource(R.drawable.pay_radio_unselected);
                break;
            case R.id.alipay_layout:
                // Only this field decides the channel sent to the server; the two images just
                // mirror it.
                channel = "alipay";
                mWechatRadioBtn.setImageResource(R.drawable.pay_radio_unselected);
                mAlipayRadioBtn.setImageResource(R.drawable.reg_stat_ok);
                break;
            case R.id.pay_btn:
                Map<String, String> params = new HashMap<>();
                params.put("method", channel);
                // The analytics event is logged before the double-tap check, so every tap is
                // counted even when no charge is requested.
                MobclickAgent.onEvent(myHandler.activity, "Gift_Purchase_Pay", params);
                if (!CommonUtils.isFastDoubleClick()) {
                    postPaymentPingppCharge();
                }
                break;
        }
    }
}
