/*
 * Hosts MyAppleFragment under a back-style action bar whose right-hand text button opens
 * MyAppleRecordHistoryActivity. onCreate sets the layout first, so the action bar views and the
 * R.id.main container exist when initActionBar and initViews look them up.
 */
package com.alvitra.patient.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.fragment.MyAppleFragment;
import com.alvitra.patient.manager.ActionBarFactory;
import com.umeng.analytics.MobclickAgent;

public class MyAppleActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initViews();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mRightView = (TextView) findViewById(R.id.right);
        TextView mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.my_apple);
        mRightView.setText(R.string.history_record);
        mRightView.setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    /**
     * Uses replace rather than add, so any fragment already in the R.id.main container is swapped
     * out instead of stacked on top. The transaction is committed without being added to the back
     * stack.
     */
    private void initViews() {
        MyAppleFragment fragment = new MyAppleFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.main, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            // The right view is the history button set up in initActionBar; the tap is logged as
            // an analytics event before the history screen opens.
            case R.id.right:
                MobclickAgent.onEvent(this, "My_Apple_History");
                Intent intent = new Intent(this, MyAppleRecordHistoryActivity.class);
                startActivity(intent);
                break;
        }
    }
}
