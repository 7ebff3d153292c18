package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.alvitra.patient.R;
import com.alvitra.patient.app.PatientApp;
import com.alvitra.patient.fragment.ArticleListFragment;

public class ArticleActivity extends BaseActivity{

	int mDoctorId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PatientApp.getInstance().addActivity(this);
      
        setContentView(R.layout.activity_simple);
        mDoctorId = getIntent().getIntExtra("doctorId", 0);
        initData();
    }
    
    private void initData() {
        Fragment articleListFragment = new ArticleListFragment();

        Bundle args = new Bundle();
        args.putInt("doctorId", mDoctorId);
        articleListFragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.main, articleListFragment).commit();
    }
}
