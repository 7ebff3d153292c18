/*
 * Hosts one of two rating fragments in R.id.main, chosen by the "RATE_LIST_IS_SKIP" extra. When it
 * is true, the edit fragment opens directly with the doctor id, question pk, name and picture URL;
 * otherwise the rating fragment gets the doctor id plus the following and rated flags. Title
 * changes made through setTitle are mirrored into the custom action bar. Closing the activity
 * posts UpdateDoctorDetailEvent so subscribers can refresh the doctor detail.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.UpdateDoctorDetailEvent;
import com.alvitra.patient.fragment.DoctorRateEditFragment;
import com.alvitra.patient.fragment.DoctorRateFragment;
import com.alvitra.patient.manager.ActionBarFactory;

import de.greenrobot.event.EventBus;

public class DoctorRateActivity extends BaseActivity {

    TextView mTitleTextView;
    long mDoctorId;
    boolean mIsFollowing;
    boolean mIsRated;
    boolean mIsSkip;
    String doctorName;
    String doctorPicUrl;
    long mQuestionPk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        mDoctorId = getIntent().getLongExtra("DOCTOR_ID", 0);
        mIsFollowing = getIntent().getBooleanExtra("IS_FOLLOWING", false);
        mIsRated = getIntent().getBooleanExtra("IS_RATED", false);
        mIsSkip = getIntent().getBooleanExtra("RATE_LIST_IS_SKIP", false);
        mQuestionPk = getIntent().getLongExtra("QUESTION_PK", 0);
        doctorName = getIntent().getStringExtra("DOCTOR_NAME");
        doctorPicUrl = getIntent().getStringExtra("DOCTOR_PIC_URL");
        // The action bar is set up before the fragment is committed, so mTitleTextView is normally
        // ready for later setTitle calls.
        initActionBar();
        initData();
    }

    private void initData() {
        if (mIsSkip) {
            Fragment fragment = new DoctorRateEditFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("DOCTOR_ID", mDoctorId);
            bundle.putBoolean("RATE_LIST_IS_SKIP", mIsSkip);
            bundle.putLong("QUESTION_PK", mQuestionPk);
            bundle.putString("DOCTOR_NAME",doctorName);
            bundle.putString("DOCTOR_PIC_URL",doctorPicUrl);
            fragment.setArguments(bundle);
            // replace is used without adding to the back stack, so back from this first fragment
            // closes the activity.
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
        } else {
            Fragment fragment = new DoctorRateFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("DOCTOR_ID", mDoctorId);
            bundle.putBoolean("IS_FOLLOWING", mIsFollowing);
            bundle.putBoolean("IS_RATED", mIsRated);
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
        }
    }

    private void initActionBar(){
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    /**
     * Keeps the custom action bar title in step with the activity title; the null check covers
     * calls made before initActionBar runs.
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
    protected void onDestroy() {
        super.onDestroy();
        // Posted on every destruction, whether or not a rating was made, after super.onDestroy has
        // run.
        EventBus.getDefault().post(new UpdateDoctorDetailEvent());
    }

    /**
     * Pops a pushed fragment first; only with an empty back stack does back finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
