/*
 * Builds the back bar inline in onCreate and keeps its title view for the setTitle overrides. On a
 * fresh start it copies the parcelable from the intent into the payment fragment's arguments under
 * the same key.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.PayServiceFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Hosts PayServiceFragment, which pays for the PayService in the "PAY_SERVICE_OBJECT" extra with
 * the patient's apples. The fragment sets the title and the back arrow.
 */
public class PayServiceActivity extends BaseActivity {

    /**
     * Bar title view, looked up right after the bar is inflated.
     */
    TextView mTitleTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_simple);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);

        if (savedInstanceState == null) {
            Fragment fragment = new PayServiceFragment();
            Bundle bundle = new Bundle();
            // The object is passed across as-is. If the extra is missing, null is stored and the
            // fragment receives no object under that key.
            bundle.putParcelable("PAY_SERVICE_OBJECT", getIntent().getParcelableExtra("PAY_SERVICE_OBJECT"));
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Window title first, then the bar's text view when it exists.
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
