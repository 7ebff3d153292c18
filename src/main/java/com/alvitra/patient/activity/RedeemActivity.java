/*
 * Hosts a RedeemFragment in the simple layout's main container, and handles back by popping
 * fragments before leaving.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;

import cn.salesuite.saf.inject.Injector;

import com.alvitra.patient.R;
import com.alvitra.patient.app.BaseFragmentActivity;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.fragment.RedeemFragment;

public class RedeemActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        // Injection runs after setContentView so the views it looks up already exist.
        Injector.injectInto(this);
        initData();
    }

    private void initData() {
        // The replace is not added to the back stack, so back leaves the activity rather than
        // removing the fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.main, new RedeemFragment()).commit();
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
