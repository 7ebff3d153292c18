/*
 * Reads the order pk from the intent (0 when it is absent), builds the back bar, then adds the
 * order detail fragment with that pk in fresh arguments. Only the CharSequence form of setTitle is
 * overridden here, so a title given as a resource id reaches the window but not the bar's text
 * view.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.OrderDetailFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Hosts OrderDetailFragment for the drug order whose pk comes in the "order_pk" extra. The
 * fragment titles the screen with the prescribing doctor's name.
 */
public class OrderDetailActivity extends BaseActivity {
    /**
     * Copied from the intent in onCreate before initData passes it on.
     */
    long mOrderPk;
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        mOrderPk = getIntent().getLongExtra("order_pk", 0);
        initActionBar();
        // initData runs on every create, a restore included, so each recreation replaces the
        // container with a new fragment for the same pk.
        initData();
    }

    private void initData() {
        Fragment fragment = new OrderDetailFragment();
        Bundle args = new Bundle();
        args.putLong("order_pk", mOrderPk);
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
}
