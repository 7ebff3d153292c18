/*
 * Hosts a ServiceDescriptionFragment in the R.id.main container of a simple layout under a
 * back-style action bar. The fragment gets the intent's service type, doctor, condition,
 * pay-service object and fee as its arguments. Title changes are mirrored into the action bar's
 * title view, and Back pops the fragment back stack before closing the activity.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.ServiceDescriptionFragment;
import com.alvitra.patient.manager.ActionBarFactory;

public class ServiceActivity extends BaseActivity {

    /**
     * Argument key for the fee passed through to the fragment; the value is 0 when the intent
     * carries none.
     */
    public static final String ARG_UFH_FEE = "arg_ufh_fee";
    public static final String SERVICE_TYPE_CUSTOM = "SERVICE_TYPE_CUSTOM";
    public static final String SERVICE_TYPE_APPOINT = "SERVICE_TYPE_APPOINT";
    public static final String SERVICE_TYPE_PRESCRIBE = "SERVICE_TYPE_PRESCRIBE";
    public static final String SERVICE_TYPE_CALL = "SERVICE_TYPE_CALL";
    public static final String SERVICE_TYPE_UFH = "service_type_ufh";
    public static final String SERVICE_TYPE_VIDEO = "service_type_video";

    TextView mTitleTextView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_simple);
        initActionBar();

        // On recreation the fragment manager restores the existing fragment, so a new one is built
        // only on first launch.
        if (savedInstanceState == null) {
            initData();
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

        // 获取 title bar
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    private void initData() {
        Fragment fragment = new ServiceDescriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SERVICE_TYPE", getIntent().getStringExtra("SERVICE_TYPE"));
        bundle.putParcelable("DOCTOR", getIntent().getParcelableExtra("DOCTOR"));
        bundle.putString("condition", getIntent().getStringExtra("condition"));
        bundle.putParcelable("PAY_SERVICE_OBJECT", getIntent().getParcelableExtra("PAY_SERVICE_OBJECT"));
        bundle.putInt(ARG_UFH_FEE, getIntent().getIntExtra(ARG_UFH_FEE, 0));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    /**
     * The null check covers calls made before initActionBar has found the title view.
     */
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
        // Fragments on the back stack are popped one at a time, and the activity itself closes
        // only when none remain.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
