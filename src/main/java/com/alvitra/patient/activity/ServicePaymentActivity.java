/*
 * Shows the chosen doctor and the fee for a paid phone or video consultation, then posts the
 * purchase to the server. onCreate reads the intent extras first because initActionBar and
 * bindData branch on mType, and bindData reads doctor and mGiftAmount; the views must be found in
 * initViews before bindData fills them. A tap on the pay button posts to buy_service. Success
 * shows a confirmation dialog that carries the doctor pk, and error 4001 opens an alert that leads
 * to BuyGiftsActivity.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.ServicePaySuccessDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServicePaymentActivity extends BaseActivity implements View.OnClickListener {
    ImageView mDoctorImg;
    TextView mDoctorNameView;
    TextView mDoctorDepartmentView;
    TextView mFeeView;
    TextView mNeedPayView;
    Button mPayBtn;

    /**
     * Service type taken from the intent. "SERVICE_TYPE_CALL" selects the call title, the
     * 10-minute fee text and source type PHN; any other value takes the video branches of the UI.
     */
    String mType;
    long mDoctorPk;
    /**
     * Shown both in the fee line and as the amount to pay; it is 0 when the intent has no such
     * extra.
     */
    int mGiftAmount;
    Doctor doctor;
    /**
     * Sent as source_pk in the purchase request; it is 0 when the intent has no order_pk extra.
     */
    long mServicePk;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_service_payment);
        initData();
        initActionBar();
        initViews();
        bindData();
    }

    private void initData() {
        mType = getIntent().getStringExtra("arg_service_type");
        mDoctorPk = getIntent().getLongExtra("arg_service_doctor_pk", 0);
        mGiftAmount = getIntent().getIntExtra("arg_service_money_need_pay", 0);
        // bindData dereferences this Parcelable with no check, so callers must put a DOCTOR extra
        // in the intent.
        doctor = getIntent().getParcelableExtra("DOCTOR");
        mServicePk = getIntent().getLongExtra("order_pk", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        if ("SERVICE_TYPE_CALL".equals(mType)) {
            titleView.setText("电话咨询付费");
        } else {
            titleView.setText("视频问诊付费");
        }
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mDoctorImg = (ImageView) findViewById(R.id.doctor_img);
        mDoctorNameView = (TextView) findViewById(R.id.doctor_name_tv);
        mDoctorDepartmentView = (TextView) findViewById(R.id.doctor_department_tv);
        mFeeView = (TextView) findViewById(R.id.fee_tv);
        mNeedPayView = (TextView) findViewById(R.id.need_pay_tv);
        mPayBtn = (Button) findViewById(R.id.pay_btn);

        mPayBtn.setOnClickListener(this);
    }

    private void bindData() {
        ImageManager.imageLoader(doctor.getPicUrl(), mDoctorImg, R.drawable.ic_headpic_dor_default);
        mDoctorNameView.setText(doctor.getName());
        mDoctorDepartmentView.setText(doctor.getDepartment());
        if ("SERVICE_TYPE_CALL".equals(mType)) {
            // Only the number inside the fee text is highlighted. For example, an amount of 5
            // gives a fee line with "5" emphasised and a 10-minute unit, while the else branch
            // uses 15 minutes.
            StringUtil.highLight(mFeeView, "服务费：" + mGiftAmount + "个苹果/10分钟", String.valueOf(mGiftAmount));
        } else {
            StringUtil.highLight(mFeeView, "服务费：" + mGiftAmount + "个苹果/15分钟", String.valueOf(mGiftAmount));
        }

        mNeedPayView.setText(mGiftAmount + "个苹果");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.pay_btn:
                // isFastDoubleClick filters rapid repeat taps so that one press does not post two
                // purchases.
                if (!CommonUtils.isFastDoubleClick()) {
                    postBuyService();
                }
                break;
        }
    }

    private void postBuyService() {
        // Maps the intent type to the server's code. The call type gives PHN, the lowercase
        // "service_type_video" gives VDO, and any other value leaves source_type as an empty
        // string.
        String type = "";
        if ("SERVICE_TYPE_CALL".equals(mType)) {
            type = "PHN";
        } else if ("service_type_video".equals(mType)) {
            type = "VDO";
        }
        // The path embeds the current patient pk from Patient.getPK(), formatted as a decimal by
        // %d.
        KKHVolleyClient.newConnection(String.format("patients/%d/buy_service/", Patient.getPK()))
                .addParameter("doctor_pk", mDoctorPk)
                .addParameter("source_type", type)
                .addParameter("source_pk", mServicePk)
                .doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // The success dialog receives only the doctor pk in its arguments.
                        ServicePaySuccessDialogFragment dialogFragment = new ServicePaySuccessDialogFragment();
                        Bundle args = new Bundle();
                        args.putLong("arg_service_doctor_pk", mDoctorPk);
                        dialogFragment.setArguments(args);
                        MyHandlerManager.showDialog(myHandler, dialogFragment);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // The base failure handling runs for every error; only code 4001 adds the
                        // buy-more alert on top of it.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // 余额不足错误
                        if (4001 == errorCode) {
                            ServicePaymentActivity.this.showDialog(errorMsgToUser);
                        }
                    }
                });

    }

    /**
     * Builds a cancellable alert around the server's message. The positive button logs an
     * analytics event tagged with mType and opens BuyGiftsActivity for a result with request code
     * 1000. The negative button only logs a cancel event, also tagged with mType.
     */
    private void showDialog(String errorMsgToUser) {
        KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
        dialogFragment.setMessage(errorMsgToUser);
        dialogFragment.setSupportCancel(true);
        dialogFragment.setPositiveButtonText("去购买");
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source_type", mType);
                MobclickAgent.onEvent(myHandler.activity, "Apple_Not_Enough_Buy", params);
                Intent intent = new Intent(ServicePaymentActivity.this, BuyGiftsActivity.class);
                startActivityForResult(intent, 1000);
            }
        });
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source_type", mType);
                MobclickAgent.onEvent(myHandler.activity, "Apple_Not_Enough_Cancel", params);
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

}
