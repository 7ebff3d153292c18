/*
 * Opens one call's detail. onCreate sets up the back-arrow bar, then on a fresh start gives
 * CallDetailFragment the call pk under a new key. setTitle keeps the bar's title in step with the
 * fragments, and onBackPressed lets the fragment back stack unwind before the screen closes.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.CallDetailFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Hosts CallDetailFragment for the call in the "call_pk" extra. The fragment and the screens it
 * pushes (reason, pictures) set the title and the back arrow themselves.
 */
public class CallDetailActivity extends BaseActivity {

    TextView mTitleTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_simple);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);

        // After recreation the framework fragment manager restores the fragment and its back
        // stack, so the fragment is only added on a fresh start.
        if (savedInstanceState == null) {
            Fragment fragment = new CallDetailFragment();
            Bundle bundle = new Bundle();
            // The intent's "call_pk" becomes the fragment's "call_id"; a missing extra gives 0.
            bundle.putLong("call_id", getIntent().getLongExtra("call_pk", 0));
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
        }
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

    /**
     * Back pops the reason or picture screen first and leaves the activity only when none remain.
     */
    @Override
    public void onBackPressed() {
        // For example, with the reason screen pushed the count is 1, so back pops it; with the
        // count at 0 the activity closes.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
