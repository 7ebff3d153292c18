/*
 * Shows a doctor's details and the price and description of either a phone-call or a video
 * consultation, then starts that service. onCreate reads the service type, doctor, pay-service
 * object, condition, doctor pk and gift amount from the intent before building the action bar and
 * views, since binding reads the doctor and the title view. Submitting needs a mobile number on
 * the patient; without one it opens ServicePhoneNumActivity. With one, a call is first created on
 * the server while video goes straight on, and both end in ServiceLeaveDoctorMessageActivity.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServiceIntroActivity extends BaseActivity implements View.OnClickListener{


    String serviceType;
    Doctor doctor;
    PayService payService;
    String condition;

    /**
     * Forwarded unchanged to the next screens, and 0 when the extra is missing; postAddCall uses
     * doctor.getId() instead.
     */
    long mDoctorPk;
    /**
     * Gift count for a video consultation, shown per 15 minutes; it is 0 when the gift_amount
     * extra is missing.
     */
    int mGiftAmount;

    RoundedImageView doctorImageView;
    TextView doctorNameTextView;
    TextView departmentTextView;
    TextView feeTextView;
    TextView serviceDescTextView;
    Button submitButton;

    TextView mTitleView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_4_service_intro);

        // Order matters: bindData uses doctor and mTitleView, so the extras and the action bar
        // must be set up first.
        initData();
        initActionBar();
        initViews();
        bindData();
    }

    private void initData() {
        serviceType = getIntent().getStringExtra("SERVICE_TYPE");
        doctor = getIntent().getParcelableExtra("DOCTOR");
        payService = getIntent().getParcelableExtra("PAY_SERVICE_OBJECT");
        condition = getIntent().getStringExtra("condition");

        mDoctorPk = getIntent().getLongExtra("arg_service_doctor_pk", 0);
        mGiftAmount = getIntent().getIntExtra("gift_amount", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        doctorImageView = (RoundedImageView) findViewById(R.id.doctor_img);
        doctorNameTextView = (TextView) findViewById(R.id.doctor_name_show);
        departmentTextView = (TextView) findViewById(R.id.doctor_department_show);
        feeTextView = (TextView) findViewById(R.id.fee_show);
        serviceDescTextView = (TextView) findViewById(R.id.service_desc_show);
        submitButton = (Button) findViewById(R.id.submit_btn);

        submitButton.setOnClickListener(this);

    }

    private void bindData() {
        // The doctor extra must be non-null here.
        ImageManager.imageLoader(doctor.getPicUrl(), doctorImageView, R.drawable.ic_headpic_dor_default);

        doctorNameTextView.setText(doctor.getName());
        departmentTextView.setText(doctor.getDepartment());

        setTitleAndFeeAndServiceDescFeeAndButton();
    }

    /**
     * Only CALL and VIDEO fill in the texts. Any other type keeps the default free fee and an
     * empty title, description and button text.
     */
    private void setTitleAndFeeAndServiceDescFeeAndButton() {
        String title = "";
        String fee = String.format(ResUtil.getStringRes(R.string.service_price_2), ResUtil.getStringRes(R.string.free));
        String serviceDesc = "";
        String submitBtnText = "";
        switch (serviceType) {
            case ServiceActivity.SERVICE_TYPE_CALL:
                title = ResUtil.getStringRes(R.string.order_phone_consult);
                int feeUnit = doctor.getPhoneFeeUnit();
                int giftAmount = doctor.getPhoneGiftAmount();

                // The fee line nests three formats: the gift amount and the per-minute unit are
                // formatted separately, joined, then wrapped in service_price_2. Example: amount 3
                // and unit 10 give the price text for 3 followed by the per-minute text for 10.
                fee = String.format(
                        ResUtil.getStringRes(R.string.service_price_2),
                        (String.format(
                                ResUtil.getStringRes(R.string.price),
                                giftAmount
                        ) + String.format(
                                ResUtil.getStringRes(R.string.fee_per_min),
                                feeUnit))
                );
                serviceDesc = ResUtil.getStringRes(R.string.call_service_desc);
                submitBtnText = ResUtil.getStringRes(R.string.appoint_right_now);
                break;
            case ServiceActivity.SERVICE_TYPE_VIDEO:
                title = ResUtil.getStringRes(R.string.order_video_consult);
                serviceDesc = ResUtil.getStringRes(R.string.video_service_desc);
                submitBtnText = ResUtil.getStringRes(R.string.appoint_right_now);

                // 设置视频语音的价格
                fee = ResUtil.getStringRes(R.string.service_fee_apple_count_d_per_15_min, mGiftAmount);
                break;
        }

        feeTextView.setText(fee);
        feeTextView.setVisibility(View.VISIBLE);
        mTitleView.setText(title);
        serviceDescTextView.setText(serviceDesc);
        submitButton.setText(submitBtnText);
    }


    /**
     * Both branches send the patient to enter a phone number when Patient.getMobile() is blank,
     * passing the same type, doctor pk and doctor. Other service types do nothing.
     */
    private void submit() {
        Bundle args = new Bundle();
        Map<String, String> properties = new HashMap<String, String>();
        switch (serviceType) {
            case ServiceActivity.SERVICE_TYPE_CALL:       // 拨打电话
                MobclickAgent.onEvent(this, "Call_Confirm");
                // The Doctor_ID analytics property carries the doctor's name, not an id.
                properties.put("Doctor_ID", doctor.getName());
                MobclickAgent.onEvent(this, "Call_List_Call_Select", properties);

                if (StringUtil.isNotBlank(Patient.getMobile())) {
                    postAddCall();
                } else {
                    Intent intent = new Intent(this, ServicePhoneNumActivity.class);
                    intent.putExtra("arg_service_type", serviceType);
                    intent.putExtra("arg_service_doctor_pk", mDoctorPk);
                    intent.putExtra("DOCTOR", doctor);
                    startActivity(intent);
                }
                break;
            case ServiceActivity.SERVICE_TYPE_VIDEO:      // 视频
                if (StringUtil.isNotBlank(Patient.getMobile())) {
                    // Video creates nothing on the server here, so 0 is passed as the call pk.
                    gotoServiceLeaveDoctorMessage(ServiceActivity.SERVICE_TYPE_VIDEO, 0);
                } else {
                    Intent intent = new Intent(this, ServicePhoneNumActivity.class);
                    intent.putExtra("arg_service_type", serviceType);
                    intent.putExtra("arg_service_doctor_pk", mDoctorPk);
                    intent.putExtra("DOCTOR", doctor);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Creates the call for the current patient and this doctor while a loading dialog shows. The
     * response holds the new call's pk inside a call_pk object. That pk is forwarded to the
     * message screen, and an UpdateCallListEvent is posted to event bus subscribers.
     */
    private void postAddCall() {
        KKHVolleyClient.newConnection("calls/add/")
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("doctor_pk", doctor.getId())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        long callPk = json.optJSONObject("call_pk").optLong("pk");
                        gotoServiceLeaveDoctorMessage(ServiceActivity.SERVICE_TYPE_CALL, callPk);

                        eventBus.post(new UpdateCallListEvent());
                    }
                });
    }

    /**
     * 转到病情留言
     */
    private void gotoServiceLeaveDoctorMessage(String serviceTypeCall, long callPk) {
        Intent intent = new Intent(this, ServiceLeaveDoctorMessageActivity.class);
        intent.putExtra("arg_service_type", serviceTypeCall);
        intent.putExtra("arg_service_doctor_pk", mDoctorPk);
        intent.putExtra("call_pk", callPk);
        intent.putExtra("DOCTOR", doctor);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before dispatch, so a double tap on submit does not
        // create two calls or open two screens.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.submit_btn:
                submit();
                break;
        }
    }
}
