/*
 * Opens the duty room. It installs the badge variant of the back-arrow bar, adds DutyroomFragment
 * on a fresh start only and copies every setTitle into the bar's title view.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.DutyroomFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * The duty room screen: hosts DutyroomFragment, which sets the title, the history button and
 * the unread dot of this action bar.
 */
public class DutyRoomActivity extends BaseActivity {
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        initActionBar();
        // Skipped after recreation, where the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new DutyroomFragment();
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
        }
    }

    private void initActionBar() {
        // The badge layout carries the extra views the fragment drives; the other screens here use
        // plain actionbar_back.
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back_badge);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The title view is null until initActionBar has found it.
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
