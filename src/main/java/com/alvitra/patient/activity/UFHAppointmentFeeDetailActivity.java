/*
 * Builds the back bar and keeps its title view, then on a fresh start adds a web fragment whose
 * arguments carry the fee page url and a title resource id. Whatever title the fragment sets is
 * mirrored into the bar by the setTitle overrides.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.fragment.WebSiteFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Shows the hospital's outpatient fee page (Constant.URL_4_UFH_FEE_DETAIL) in a WebSiteFragment,
 * which sets the title and the back arrow.
 */
public class UFHAppointmentFeeDetailActivity extends BaseActivity {
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_simple);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        // Looked up right after the bar is inflated, so it is set before the fragment can call
        // setTitle.
        mTitleTextView = (TextView) findViewById(R.id.title);
        // Only on a fresh start; a restore brings the saved fragment back by itself.
        if (savedInstanceState == null) {
            WebSiteFragment fragment = new WebSiteFragment();
            Bundle args = new Bundle();
            args.putString("url", Constant.URL_4_UFH_FEE_DETAIL);
            args.putInt("titleId", R.string.ufh_fee_detail);
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Window title first, then the bar when its view exists.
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
