/*
 * Shows a list of articles for one doctor: the doctor id arrives as the "DOCTOR_ID" intent extra
 * and is handed to an ArticleListFragment in its arguments under the same key. Titles set through
 * setTitle are copied into the custom action bar's title view.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.fragment.ArticleListFragment;
import com.alvitra.patient.manager.ActionBarFactory;

public class ArticleActivity extends BaseActivity{

	long mDoctorId;
	TextView mTitleTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
      
        setContentView(R.layout.activity_simple);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
        // A missing extra gives 0, and that 0 is still passed on to the fragment.
        mDoctorId = getIntent().getLongExtra("DOCTOR_ID", 0);
        initData();
    }
    
    private void initData() {
        Fragment articleListFragment = new ArticleListFragment();

        Bundle args = new Bundle();
        args.putLong("DOCTOR_ID", mDoctorId);
        articleListFragment.setArguments(args);

        // Uses replace rather than add, so whatever already sits in R.id.main is swapped out
        // instead of stacked under the list.
        getFragmentManager().beginTransaction().replace(R.id.main, articleListFragment).commit();
    }

    /**
     * ArticleListFragment names the screen through setTitle; the custom action bar title mirrors it.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mTitleTextView != null) {
            mTitleTextView.setText(titleId);
        }
    }
}
