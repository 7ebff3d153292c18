/*
 * Opens the about screen. It sets up a back-arrow action bar, puts AboutsFragment into the layout
 * once, and copies every title change into the custom title view, so fragments can rename the
 * screen by calling setTitle.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.AboutsFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Hosts AboutsFragment in R.id.fragment_layout, where it also opens feedback and the website.
 * The fragments set the title and the back arrow themselves.
 */
public class AboutsActivity extends BaseActivity {
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_abouts);
        initActionBar();
        // Only a fresh start adds the fragment; after recreation the support fragment manager
        // restores the one already there.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_layout, new AboutsFragment()).commit();
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The title view is null until initActionBar has found it, so an earlier setTitle only
        // changes the window title.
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
