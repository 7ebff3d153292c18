/*
 * Opens one appointment. onCreate reads the pk and the pay flag from the intent, then initData
 * picks the fragment and hands it the pk. The custom action bar title follows whatever the
 * fragment sets through setTitle. Both fragments receive the same argument, so the flag alone
 * decides which screen appears.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.AppointDetailFragment;
import com.alvitra.patient.fragment.AppointPayFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Shows the appointment whose pk comes in the "pk" extra. With "need_pay" true it hosts the
 * payment form for the appointment's fee instead of its detail.
 */
public class AppointDetailActivity extends BaseActivity {
    long mAppointPk;
    boolean mNeedPay;
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        // A missing "pk" extra yields 0, which is passed on unchanged.
        mAppointPk = getIntent().getLongExtra("pk", 0);
        mNeedPay = getIntent().getBooleanExtra("need_pay", false);
        initActionBar();
        initData();
    }

    private void initData() {
        // For example, need_pay true gives AppointPayFragment; false or absent gives
        // AppointDetailFragment.
        Fragment fragment = mNeedPay ? new AppointPayFragment() : new AppointDetailFragment();
        Bundle args = new Bundle();
        // The key changes here: the activity reads "pk" but the fragments read "id".
        args.putLong("id", mAppointPk);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mTitleTextView != null) {
            mTitleTextView.setText(titleId);
        }
    }
}
