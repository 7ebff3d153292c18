/*
 * Reads the doctor id from the intent (0 when it is absent), builds the back bar, and on a fresh
 * start adds the booking fragment with that id. Fragment titles are mirrored into the bar. Back
 * pops the fragment back stack one step at a time and closes the activity only when the stack is
 * empty.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.PhoneBookingFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Hosts PhoneBookingFragment, booking a phone consultation with the doctor whose id comes in the
 * "DOCTOR_ID" extra. The booking steps go on the back stack, and Back walks them back.
 */
public class PhoneBookingActivity extends BaseActivity {
    /**
     * Kept as a field so initData can pass it to the fragment's arguments.
     */
    long mDoctorId;
    /**
     * Bar title view; null until initActionBar runs.
     */
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        mDoctorId = getIntent().getLongExtra("DOCTOR_ID", 0);
        initActionBar();
        // Skipped on a restore because the fragment manager re-adds the saved fragment and its
        // back stack.
        if (savedInstanceState == null) {
            initData();
        }
    }

    private void initData() {
        Fragment fragment = new PhoneBookingFragment();
        Bundle args = new Bundle();
        args.putLong("DOCTOR_ID", mDoctorId);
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

    @Override
    public void onBackPressed() {
        // For example, after two booking steps were pushed, the first two presses pop them and the
        // third finishes the activity.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
