/*
 * Shows a custom service from a doctor and leads the patient through applying for it and then
 * paying. With a non-zero CUSTOM_SERVICE_PK extra, it loads that record from the server and binds
 * it; otherwise it works from the PAY_SERVICE_OBJECT extra. A PayService whose sourcePk is 0 shows
 * an apply form; any other sourcePk opens PayServiceFragment at once. Applying posts the message,
 * stores the returned chat message and record pk, and reloads the record, which switches the
 * screen into record mode. An UpdatePaySuccessEvent reloads the record, removes the payment
 * fragment and sets isUpdateEvent, which makes leaving the screen post
 * UpdateCustomServiceListEvent.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateCustomServiceListEvent;
import com.alvitra.patient.domain.event.UpdateDoctorDetailEvent;
import com.alvitra.patient.domain.event.UpdatePaySuccessEvent;
import com.alvitra.patient.fragment.PayServiceFragment;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.CustomService;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayServiceCustomDetailActivity extends BaseActivity {

    TextView titleView;
    TextView mStatusTextView;
    RoundedImageView mPicImageView;
    TextView mDoctorNameTextView;
    TextView mDoctorDepartmentTextView;
    TextView mFeeTextView;

    EditText mMessageForDoctorTextView;
    Button mPayBtn;

    /**
     * Comes from the intent and can be null when only a pk is passed. setPayService creates it
     * when needed.
     */
    PayService mPayService;
    /**
     * Set only after getCustomServiceDetail succeeds. Until then, the pay button's existing-record
     * branch does nothing.
     */
    CustomService service;
    /**
     * 0 means no record exists yet. After a successful apply it holds the pk of the new record.
     */
    long customServicePk;
    /**
     * Set by UpdatePaySuccessEvent and never cleared.
     */
    boolean isUpdateEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_service_custom_detail);

        // When the extra is missing the value defaults to 0, which sends initData down the
        // PayService branch.
        customServicePk = getIntent().getLongExtra("CUSTOM_SERVICE_PK", 0);
        mPayService = getIntent().getParcelableExtra("PAY_SERVICE_OBJECT");

        // The extras must be read first because initActionBar reads mPayService. initView must run
        // before initData because initData writes to the views.
        initActionBar();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isUpdateEvent) {
            eventBus.post(new UpdateCustomServiceListEvent() );
        }
    }

    private void initData() {
        // The else branch dereferences mPayService, so when no pk is passed the PAY_SERVICE_OBJECT
        // extra is required.
        if (0 != customServicePk) {
            getCustomServiceDetail();
        } else {
            // A sourcePk of 0 means no record exists yet. The message field is enabled and the pay
            // button shown so the patient can apply.
            if (0 == mPayService.getSourcePk()) {
                mMessageForDoctorTextView.setHint(R.string.message_for_doctor_hint_new);
                mPayBtn.setVisibility(View.VISIBLE);
                mMessageForDoctorTextView.setEnabled(true);
            } else {
                gotoPayServiceFragment();
            }
            bindDataPre();
        }
    }

    private void bindDataPre() {
        ImageManager.imageLoader(mPayService.getDoctorPic(), mPicImageView, R.drawable.ic_headpic_dor_default);
        mDoctorNameTextView.setText(mPayService.getDoctorName());
        mDoctorDepartmentTextView.setText(mPayService.getDoctorDepartment());
        // The fee starts as the "free" string placed in service_price_2. A non-zero giftAmount
        // replaces it with that amount formatted by the price string.
        String fee = String.format(ResUtil.getStringRes(R.string.service_price_2),
                ResUtil.getStringRes(R.string.free));
        if (mPayService.getGiftAmount() != 0) {
            fee = String.format(ResUtil.getStringRes(R.string.service_price_2),
                    String.format(ResUtil.getStringRes(R.string.price), mPayService.getGiftAmount()));
        }
        mFeeTextView.setText(fee);
    }

    /**
     * 设置标题
     */
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        titleView = (TextView)findViewById(R.id.title);
        ImageView leftView = (ImageView) findViewById(R.id.left);
        // Without a PayService the title stays unset here; bindData sets it from the loaded
        // record.
        if (mPayService != null) {
            titleView.setText(mPayService.getSourceName());
        }
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpdateEvent) {
                    eventBus.post(new UpdateCustomServiceListEvent());
                }
                // The back arrow always posts UpdateDoctorDetailEvent. The list-refresh event is
                // posted only after a payment succeeded.
                eventBus.post(new UpdateDoctorDetailEvent() );
                finish();
            }
        });
    }

    private void initView() {

        mStatusTextView = (TextView) findViewById(R.id.status_show);

        mPicImageView = (RoundedImageView) findViewById(R.id.doctor_pic);
        mDoctorNameTextView = (TextView) findViewById(R.id.doctor_name_show);
        mDoctorDepartmentTextView = (TextView) findViewById(R.id.doctor_department_show);
        mFeeTextView = (TextView) findViewById(R.id.fee_show);

        mMessageForDoctorTextView = (EditText) findViewById(R.id.message_for_doctor_show);

        mPayBtn = (Button) findViewById(R.id.pay_btn);
        mPayBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("custom_name",mPayService.getSourceName());
                params.put("custom_id",mPayService.getSourcePk()+"");
                MobclickAgent.onEvent(myHandler.activity, "Custom_Service_Confirm", params);
                // A sourcePk of 0 sends an apply request. Otherwise the click copies the loaded
                // record into mPayService and opens payment, but only once the record has loaded.
                if (0 == mPayService.getSourcePk()) {
                    applyForCustomService();
                } else if (service != null) {
                    setPayService();
                    gotoPayServiceFragment();
                }
            }

        });

    }

    private void getCustomServiceDetail() {
        // Sends for_patient=1. On success it replaces service and rebinds every view, so it is
        // also used to refresh after apply and after payment.
        KKHVolleyClient.newConnection(String.format("custom_service_records/%d/", customServicePk)).addParameter("for_patient", 1)
                .doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        service = new CustomService(json);
                        bindData();
                    }
                });
    }

    private void bindData() {

        mStatusTextView.setVisibility(View.VISIBLE);
        titleView.setText(service.getName());
        // Statuses other than NEW and DCL show in green. NEW and DCL show in red and lock the
        // message field.
        if (!"NEW".equals(service.getStatus()) && !"DCL".equals(service.getStatus())) {
            mStatusTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        } else {
            mMessageForDoctorTextView.setEnabled(false);
            mStatusTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
        }
        mStatusTextView.setText(service.getStatusDesc());

        ImageManager.imageLoader(service.getDoctorPicUrl(), mPicImageView, R.drawable.ic_headpic_dor_default);
        mDoctorNameTextView.setText(service.getDoctorName());
        mDoctorDepartmentTextView.setText(service.getDoctorDepartment());

        // A giftAmount of 0 shows the plain "free" string. Unlike bindDataPre, this path does not
        // wrap the text in service_price_2.
        if (service.getGiftAmount() == 0 ) {
            mFeeTextView.setText(ResUtil.getStringRes(R.string.free));
        } else {
            mFeeTextView.setText(String.format(ResUtil.getStringRes(R.string.price), service.getGiftAmount()));
        }
        mMessageForDoctorTextView.setText(service.getPatientMessage());

        // An "UPD" record moves straight into payment without waiting for a click.
        if ("UPD".equals(service.getStatus())) {
            setPayService();
            gotoPayServiceFragment();
        }

    }

    /**
     * Copies the loaded record into mPayService, creating it if absent. The record pk fills both
     * sourceId and sourcePk, and the source type is fixed to CSR.
     */
    private void setPayService() {
        if (mPayService == null) {
            mPayService = new PayService();
        }
        mPayService.setDoctorPk(service.getDoctorPk());
        mPayService.setDoctorName(service.getDoctorName());
        mPayService.setDoctorDepartment(service.getDoctorDepartment());
        mPayService.setDoctorPic(service.getDoctorPicUrl());

        mPayService.setSourceId(service.getPk());
        mPayService.setSourcePk(service.getPk());
        mPayService.setSourceName(service.getName());
        mPayService.setSourceType(PayService.PayServiceType.CSR.name());
        mPayService.setCondition(service.getPatientMessage());
        mPayService.setGiftAmount(service.getGiftAmount());

        mPayService.setStatus(service.getStatus());
        mPayService.setStatusDesc(service.getStatusDesc());
    }

    private void applyForCustomService() {
        // The URL is built from getSourceId, while the record pk ends up in sourcePk. The message
        // is sent untrimmed, but only when its trimmed form is non-blank.
        KKHVolleyClient client = new KKHVolleyClient(String.format("patients/%d/custom_services/%d/apply/", Patient.getPK(), mPayService.getSourceId()));
        if (StringUtil.isNotBlank(mMessageForDoctorTextView.getText().toString().trim())) {
            client.addParameter("patient_message", mMessageForDoctorTextView.getText().toString());
        }
        client.doPost(new KKHIOAgent(myHandler.getActivity(), KKHIOAgent.CENTER_LOADING) {

            @Override
            public void success(JSONObject json) {
                // The follower request is started before the rest of the response is read and runs
                // on its own.
                postAddFollower();
                JSONObject msgObj = json.optJSONObject("message");
                if (msgObj != null) {
                    Message message = new Message(msgObj);
                    MessageRepository.saveMessage(message);
                }
                JSONObject recordObj = json.optJSONObject("custom_service_record");
                // The new pk goes into both the field and mPayService, so the next pay click takes
                // the existing-record branch. The reload that follows then binds the record.
                customServicePk = recordObj.optLong("pk");
                mPayService.setSourcePk(customServicePk);
                getCustomServiceDetail();
            }
        });
    }

    private void postAddFollower() {
        // A follower request is sent only when no Doctor with that pk is stored locally. Its
        // success handler ignores the response.
        Doctor doctor = DoctorRepository.getDoctorForId(mPayService.getDoctorPk());
        if (doctor == null) {
            KKHVolleyClient.newConnection(String.format("doctors/%s/followers/add/", mPayService.getDoctorPk())).addParameter("patient_pk", Patient.getPK()).doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                }
            });
        }
    }

    private void gotoPayServiceFragment(){
        // The apply controls are hidden and locked, and whatever is in fragment_layout is replaced
        // with a fresh payment fragment that gets mPayService as its argument.
        mMessageForDoctorTextView.setHint("");
        mPayBtn.setVisibility(View.GONE);
        mMessageForDoctorTextView.setEnabled(false);
        PayServiceFragment fragment = new PayServiceFragment();
        Bundle args = new Bundle();
        args.putParcelable("PAY_SERVICE_OBJECT", mPayService);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.fragment_layout, fragment)
                .commit();
    }

    public void onEvent(UpdatePaySuccessEvent event) {
        // Reloading rebinds the record. If its status is still "UPD", bindData opens the payment
        // fragment again after this removal.
        isUpdateEvent = true;
        getCustomServiceDetail();
        //删除fragment 
        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.fragment_layout))
                .commit();
    }
}
