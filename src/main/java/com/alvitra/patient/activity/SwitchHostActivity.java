/*
 * Builds a back-bar screen and, on a fresh start only, fills its container with the host switching
 * fragment. The bar's title view is kept so both setTitle overrides can copy the title the
 * fragment sets into it.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.SwitchHostFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Debug screen that hosts SwitchHostFragment, which sets the title and the back arrow.
 */
public class SwitchHostActivity extends BaseActivity {
    /**
     * Bar title view; null until initActionBar, hence the null checks below.
     */
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_simple);
        initActionBar();
        // A restore re-adds the saved fragment, so a new one is created only on a fresh start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.main, new SwitchHostFragment()).commit();
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Updates the window title and then the bar's text.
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
