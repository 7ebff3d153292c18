/*
 * Shows a member-centre landing page that greets the current patient by name and offers a button
 * to the member order list. onCreate reads the "paytype" extra into mFromType, sets the action bar
 * title with a back arrow that finishes the screen, binds the views, and fills the greeting from
 * Patient.currentPatient(). Clicks go through the activity's own onClick, which dispatches on the
 * view id.
 */
package com.alvitra.patient.activity.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.activity.mall.order.UserOrderTotalActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.manager.ActionBarFactory;

public class RechargeMemberActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values for the "paytype" extra; the default of 0 when the extra is absent equals
     * FROM_TYPE_PAY_FAILURE.
     */
    public static final int FROM_TYPE_PAY_FAILURE = 0;
    public static final int FROM_TYPE_PAY_SUCCESS = 1;
    private TextView mTxtTitle, mTxtAgain;
    private Button mButOrder, mButShare;
    private TextView mTxtName;
    private int mFromType = 0;
    private LinearLayout mLinearFailure, mLinearSuccess;

    /**
     * Puts no extras, so checkParam leaves mFromType at 0.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, RechargeMemberActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_recharge_member_page);
        MyApplication.getInstance().addActivity(this);
        checkParam();
        initActionBar();
        initView();
        bindDataView();
    }

    private void checkParam() {
        mFromType = getIntent().getIntExtra("paytype", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray_detail_nokuang);
        mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);
        ImageView mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
        ImageView imgCart = (ImageView) findViewById(R.id.title_mall_right_cart);
        mTxtTitle.setText("青苹果会员中心");
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mButOrder = (Button) findViewById(R.id.finish_btn_order);
        mTxtName = (TextView) findViewById(R.id.rechage_member_name);
        // The activity itself is the listener, so the order button is handled in onClick below.
        mButOrder.setOnClickListener(this);
    }

    private void bindDataView() {
        // The greeting is built as "亲爱的" followed by the patient's name and a colon.
        mTxtName.setText("亲爱的" + Patient.currentPatient().getName() + ":");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_btn_order:
                // Opens the member order screen starting on UserOrderTotalActivity.Tab_1.
                RechargeMemberMineActivity.startActivity(this, UserOrderTotalActivity.Tab_1);
                break;
            case R.id.finish_btn_share:
                // Goes to MainActivity with 2 under "TAG_CURRENT_TAB_ID", which MainActivity reads
                // to choose its tab.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("TAG_CURRENT_TAB_ID", 2);
                startActivity(intent);
                break;
        }
    }
}
