/*
 * Hosts AppointFragment in the plain activity_simple layout and passes the DOCTOR_ID, condition
 * and gift_amount extras on as its arguments. Both setTitle overloads also write to the action bar
 * title view. Back presses are routed by the fragment back stack and the application's
 * CURRENT_FRAGMENT_NAME.
 */
package com.alvitra.patient.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.GoToConversationDetailEvent;
import com.alvitra.patient.fragment.AppointFragment;
import com.alvitra.patient.manager.ActionBarFactory;

public class AppointActivity extends BaseActivity {
    long mDoctorId;
    String mCondition;
    int mGiftAmount;
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_simple);
        mDoctorId = getIntent().getLongExtra("DOCTOR_ID", 0);
        mCondition = getIntent().getStringExtra("condition");
        // gift_amount defaults to 0 when the extra is absent.
        mGiftAmount = getIntent().getIntExtra("gift_amount", 0);
        initActionBar();
        initData();
    }

    private void initData()   {
        AppointFragment appointFragment = new AppointFragment();
        Bundle args = new Bundle();
        args.putLong("DOCTOR_ID", mDoctorId);
        args.putString("condition", mCondition);
        args.putInt("gift_amount", mGiftAmount);
        appointFragment.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main, appointFragment).commit();  // Finally, update the main content by replacing fragments
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // mTitleTextView is null until initActionBar runs, so earlier title calls reach only the
        // default title.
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
        // With an empty back stack the activity closes normally. On the appoint success fragment,
        // back clears the marker and posts GoToConversationDetailEvent instead of popping.
        // Otherwise one fragment is popped.
        if (this.getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else if ("APPOINT_SUCCESS_FRAGMENT".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)) {
            MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
            eventBus.post(new GoToConversationDetailEvent());
        } else {
            this.getFragmentManager().popBackStack();
        }
    }
}
