/*
 * Opens the drug list for one doctor, passing the doctor id and name from its intent into a
 * DrugListFragment shown in the main container.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.fragment.DrugListFragment;

public class SearchDrugActivity extends BaseActivity {

    int doctorId;
    String doctorName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        // A missing DOCTOR_ID extra gives 0, which is passed on to the fragment as is.
        doctorId = getIntent().getIntExtra("DOCTOR_ID", 0);
        doctorName = getIntent().getStringExtra("doctorName");
        initData();
    }

    private void initData(){
        Fragment fragment = new DrugListFragment();
        Bundle args = new Bundle();
        // The fragment reads the same keys, DOCTOR_ID and doctorName, from its arguments.
        args.putInt("DOCTOR_ID", doctorId);
        args.putString("doctorName", doctorName);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.main, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped first; the activity closes only when none are
        // left.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

}
