/*
 * Shows a back-bar screen whose container gets the medical record fragment, repacking only the
 * doctor id from the intent into fresh arguments. Titles the fragment sets are copied into the bar
 * through the setTitle overrides. Back unwinds the fragment back stack one entry per press before
 * it leaves the activity.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.MedicalRecordsFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * The medical record form sent to a doctor from the conversation: hosts MedicalRecordsFragment
 * for DOCTOR_ID. Its choosers go on the back stack.
 */
public class MedicalRecordsActivity extends BaseActivity {
    /**
     * Bar title view; stays null until initActionBar, so setTitle guards against it.
     */
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        initActionBar();
        if (savedInstanceState == null) {
            Fragment fragment = new MedicalRecordsFragment();
            Bundle bundle = new Bundle();
            // A missing extra becomes 0, and the fragment then receives 0 as the doctor id.
            bundle.putLong("DOCTOR_ID", getIntent().getLongExtra("DOCTOR_ID", 0L));
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
        }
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
        // One entry is popped per press. For example, with two choosers stacked, leaving takes
        // three presses: two pops, then the default finish.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
