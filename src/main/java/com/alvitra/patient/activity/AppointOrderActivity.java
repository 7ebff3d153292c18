/*
 * Hosts the appointment detail screen. onCreate reads the "pk" extra, and initData passes it to an
 * AppointDetailFragment as its "id" argument. Back pops fragment back-stack entries before it
 * closes the activity.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.fragment.AppointDetailFragment;

public class AppointOrderActivity extends BaseActivity {
    
    int mId;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        // Defaults to 0 when the intent carries no "pk" extra.
        mId = getIntent().getIntExtra("pk", 0);
        initData();
    };
    
    private void initData() {
        Fragment fragment = new AppointDetailFragment();
        Bundle bundle = new Bundle();
        // The int is stored as a long, so the fragment has to read it with getLong.
        bundle.putLong("id", mId);
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }
    
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();

        }
    }
    
}
