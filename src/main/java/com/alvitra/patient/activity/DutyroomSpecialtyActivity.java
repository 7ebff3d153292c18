/*
 * Opens the specialty picker. On a fresh start it passes the intent's SPECIALTY_PK to
 * DutyroomSpecialtyFragment, and it copies every setTitle into the bar's title view.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.DutyroomSpecialtyFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Lets the patient pick the duty room specialty: hosts DutyroomSpecialtyFragment with the
 * current choice (SPECIALTY_PK) from the intent.
 */
public class DutyroomSpecialtyActivity extends BaseActivity {
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        initActionBar();
        // After recreation the restored fragment keeps its arguments, so nothing is added.
        if (savedInstanceState == null) {
            Fragment fragment = new DutyroomSpecialtyFragment();
            Bundle bundle = new Bundle();
            // An intent without SPECIALTY_PK gives 0; the value is copied as an int under the same
            // key.
            bundle.putInt("SPECIALTY_PK", getIntent().getIntExtra("SPECIALTY_PK", 0));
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
        // The title view is null until initActionBar has found it; earlier calls only change the
        // window title.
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
