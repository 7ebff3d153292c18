/*
 * Second step of a UFH appointment. It takes a fee and a pk from the launching intent and lets the
 * user pick a time in UFHAppointmentTimeActivity. It then forwards the name, phone, fee and chosen
 * time to UFHAppointmentPaymentActivity. The chosen time arrives through onEvent and is kept in
 * mUfhTime; until one is set, the order button only shows a toast. Two text watchers keep the
 * button enabled only while the name is non-blank and the phone holds exactly 11 characters.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.UFHAppointmentTimeSelectedEvent;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.UFHAppointmentTime;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;

public class UFHAppointmentOrderCompleteActivity extends BaseActivity implements View.OnClickListener {

    TextView mTimeView;
    EditText mNameView,mPhoneView;
    TextView mUfhFeeView;
    Button mOrderBtn;
    UFHAppointmentTime mUfhTime;
    /**
     * Kept in the server's smaller unit. It is shown divided by 100 and forwarded unchanged.
     */
    int mUfhAppointmentFee;
    /**
     * Read from the "patient_pk" extra and passed on under that same key to the time screen.
     */
    long mDoctorPk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_ufh_appointment_order_complete);
        initData();
        initActionBar();
        initViews();

    }

    // Method

    private void initData() {
        mUfhAppointmentFee = getIntent().getIntExtra("arg_ufh_fee",0);
        mDoctorPk = getIntent().getLongExtra("patient_pk",0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("和睦家预约加号");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(){
        mTimeView = (TextView) findViewById(R.id.time_tv);
        mNameView = (EditText) findViewById(R.id.name_et);
        mPhoneView = (EditText) findViewById(R.id.phone_et);
        mUfhFeeView = (TextView) findViewById(R.id.ufh_fee_tv);
        mOrderBtn = (Button) findViewById(R.id.order_btn);
        // Uses integer division, so a fee of 30050 shows as "300元".
        mUfhFeeView.setText(mUfhAppointmentFee/100 + "元");

        // Starts disabled because both fields start empty. Only the watchers below can enable it.
        mOrderBtn.setEnabled(false);

        mOrderBtn.setOnClickListener(this);
        findViewById(R.id.time_select_layout).setOnClickListener(this);
        mNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each watcher checks its own new text plus the other field's current text, so the
                // button reflects both fields whichever one changes. For example, name "A" with a
                // 10-digit phone keeps the button disabled.
                if(StringUtil.isNotBlank(s)
                        && StringUtil.isNotBlank(mPhoneView.getText())
                        && mPhoneView.getText().length() == 11) {
                    mOrderBtn.setEnabled(true);
                } else {
                    mOrderBtn.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPhoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(StringUtil.isNotBlank(mNameView.getText())
                        && StringUtil.isNotBlank(s)
                        && s.length() == 11) {
                    mOrderBtn.setEnabled(true);
                } else {
                    mOrderBtn.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // OnClickListener

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.time_select_layout:
                Intent intent = new Intent(this,UFHAppointmentTimeActivity.class);
                intent.putExtra("patient_pk",mDoctorPk);
                // Passes the current selection's timestamp so the time screen can receive it. On
                // the first visit no time is set, so the extra is left out.
                if(mUfhTime != null) {
                    intent.putExtra("arg_selected_time_ts",mUfhTime.getTs());
                }
                startActivity(intent);
                break;
            case R.id.order_btn:
                // The button state covers only name and phone, so the time is checked here.
                if(mUfhTime != null) {
                    Intent intent2 = new Intent(this, UFHAppointmentPaymentActivity.class);
                    intent2.putExtra("arg_ufh_fee",mUfhAppointmentFee);
                    intent2.putExtra("arg_ufh_appointment_time_ts",mUfhTime.getTs());
                    intent2.putExtra("arg_ufh_appointment_time_pk",mUfhTime.getPk());
                    intent2.putExtra("arg_ufh_appointment_real_name",mNameView.getText().toString());
                    intent2.putExtra("arg_ufh_appointment_phone_num",mPhoneView.getText().toString());
                    startActivity(intent2);
                } else {
                    ToastUtil.showMidShort(this,"请选择预约时间");
                }
            default:
                break;
        }
    }

    // EventBus Event
    public void onEvent(UFHAppointmentTimeSelectedEvent event) {
        // Replaces any earlier choice. The label shows the timestamp formatted as date, weekday
        // and hour.
        mUfhTime = new UFHAppointmentTime(event.getPk(),event.getTs());
        mTimeView.setText(DateTimeUtil.convertTs2DateWeekAndHour(event.getTs()));
    }
}
