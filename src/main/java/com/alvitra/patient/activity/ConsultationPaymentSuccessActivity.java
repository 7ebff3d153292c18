/*
 * Shows the payment-success screen and forwards the order id it was started with to the
 * medical-record screen. Back closes it, and the record button starts
 * CompleteMedicalRecordActivity and closes this screen shortly after.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.manager.ActionBarFactory;

public class ConsultationPaymentSuccessActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_consultation_payment_success);
        initActionBar();
        initViews();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText("支付");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        findViewById(R.id.complete_medical_record_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
            finish();
            break;
            case R.id.complete_medical_record_btn:
                Intent intent = new Intent(this, CompleteMedicalRecordActivity.class);
                // Reads "arg_order_pk" with a default of 0, so an intent without it passes 0 on.
                intent.putExtra("arg_order_pk", getIntent().getLongExtra("arg_order_pk", 0));
                startActivity(intent);
                // The 200 ms delay lets the next activity start before this one finishes, which
                // keeps this screen off the back stack.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
                break;
        }
    }
}
